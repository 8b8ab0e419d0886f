package ibm.nways.jdm.snmp;

/**
 * A requester that is handed its replies as they arrive.
 */
public interface Snmp_callback {
   public void handleResponse(SnmpPDU reply, Object userData);
}
