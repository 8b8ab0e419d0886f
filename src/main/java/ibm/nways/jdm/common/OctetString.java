package ibm.nways.jdm.common;

/**
 * An SNMP OCTET STRING.
 */
public class OctetString {
   private byte[] value;

   public OctetString(byte[] value) {
      this.value = value;
   }

   public byte[] getBytes() {
      return value;
   }

   /**
    * The bytes as text when all of them are printable, else as hex: "0a 00 ff".
    */
   public String toString() {
      boolean printable = true;
      for (int i = 0; i < value.length; i++)
         if (value[i] < 0x20 || value[i] > 0x7e)
            printable = false;
      if (printable)
         return new String(value);

      StringBuffer hex = new StringBuffer();
      for (int i = 0; i < value.length; i++) {
         if (i > 0)
            hex.append(' ');
         hex.append(Character.forDigit((value[i] >> 4) & 0xf, 16));
         hex.append(Character.forDigit(value[i] & 0xf, 16));
      }
      return hex.toString();
   }
}
