/*
 * Thrown when a session's host can't be resolved; the message is localized.
 */
package ibm.nways.jdm.snmp;

public class SnmpUnknownHostException extends Exception {
   public SnmpUnknownHostException() {
      super(RemoteSessionResourceBundle.getLocalizedString(RemoteSessionResourceBundle.Keys.UNKNOWN_HOST));
   }
}
