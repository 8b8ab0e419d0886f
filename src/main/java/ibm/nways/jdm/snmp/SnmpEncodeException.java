/*
 * Thrown when SnmpPDU.encode can't build a message; carries the reason.
 */
package ibm.nways.jdm.snmp;

public class SnmpEncodeException extends Exception {
   public SnmpEncodeException(String s) {
      super(s);
   }
}
