package ibm.nways.jdm.common;

import java.util.StringTokenizer;

/**
 * An SNMP object identifier, written in dotted form: "1.3.6.1.2.1".
 */
public class OID {
   private int[] parts;

   public OID(int[] parts) {
      this.parts = parts;
   }

   public OID(String dotted) {
      StringTokenizer st = new StringTokenizer(dotted, ".");
      parts = new int[st.countTokens()];
      for (int i = 0; i < parts.length; i++)
         parts[i] = (int) Long.parseLong(st.nextToken());
   }

   public int[] toArray() {
      return parts;
   }

   /**
    * The part of this OID after prefix (a table column's row index), or null when this OID
    * does not lie under prefix.
    */
   public OID indexUnder(OID prefix) {
      if (parts.length <= prefix.parts.length)
         return null;
      for (int i = 0; i < prefix.parts.length; i++)
         if (parts[i] != prefix.parts[i])
            return null;
      int[] index = new int[parts.length - prefix.parts.length];
      System.arraycopy(parts, prefix.parts.length, index, 0, index.length);
      return new OID(index);
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < parts.length; i++) {
         if (i > 0)
            sb.append('.');
         sb.append(parts[i] & 0xffffffffL);
      }
      return sb.toString();
   }
}
