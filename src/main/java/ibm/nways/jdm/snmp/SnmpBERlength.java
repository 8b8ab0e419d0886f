package ibm.nways.jdm.snmp;

class SnmpBERlength {
   /**
    * How many bytes the BER length field at offset takes: 1 in short form, else 1 plus the
    * count of length bytes that its low seven bits give.
    */
   static int size(byte[] data, int offset) {
      if ((data[offset] & 0x80) == 0)
         return 1;
      return 1 + (data[offset] & 0x7f);
   }
}
