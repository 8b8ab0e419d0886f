/*
 * Thrown when a session's socket isn't ready; the message is localized.
 */
package ibm.nways.jdm.snmp;

public class SnmpSocketException extends Exception {
   public SnmpSocketException() {
      super(RemoteSessionResourceBundle.getLocalizedString(RemoteSessionResourceBundle.Keys.SOCKET_ERROR));
   }
}
