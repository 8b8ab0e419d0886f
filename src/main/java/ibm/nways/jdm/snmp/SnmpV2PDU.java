package ibm.nways.jdm.snmp;

/**
 * A version 2c message. Its layout is that of version 1; the v2 exception values
 * (noSuchObject, noSuchInstance, endOfMibView) decode as null.
 */
public class SnmpV2PDU extends SnmpPDU {
   SnmpV2PDU(byte[] data, int length) {
      super(data, length);
   }
}
