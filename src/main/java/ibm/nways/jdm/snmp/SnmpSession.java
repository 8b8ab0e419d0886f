package ibm.nways.jdm.snmp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A community (SNMP version 1) session with one agent, sending through the shared SnmpSocket.
 */
public class SnmpSession {
   Object securityInfo;
   int remotePort;
   int retries;
   int timeout;
   /** 1 while the session may not transmit: requests are answered with a timeout at once */
   int transmit_state = 0;
   boolean closed = false;
   String currentHostname;
   SnmpStats stats = new SnmpStats();
   SnmpSocket socket;
   private InetAddress address;

   public static SnmpSession open(String host, String getCommunity, String setCommunity,
                                  int retries, int timeoutMs, int port)
       throws SnmpUnknownHostException, SnmpSocketException {
      SnmpSession s = new SnmpSession();
      try {
         s.address = InetAddress.getByName(host);
      } catch (UnknownHostException e) {
         throw new SnmpUnknownHostException();
      }
      s.socket = SnmpSocket.getSocket(host);
      if (!s.socket.isReady())
         throw new SnmpSocketException();
      s.currentHostname = host;
      s.securityInfo = new SessionInfoCommString(getCommunity, setCommunity);
      s.retries = retries;
      s.timeout = timeoutMs;
      s.remotePort = port;
      return s;
   }

   /**
    * Starts the poller; its action is told the rows when the walk is done.
    */
   public void addOneShotPoller(TableOneShotPoller poller) {
      poller.start();
   }

   /**
    * Answers each pending request of this session with status 102; later requests get 102 at once.
    */
   public void close() {
      closed = true;
      socket.closedSession(this);
   }

   InetAddress getInetAddress() {
      return address;
   }

   /**
    * The textual address, as SnmpSocket keys its pending tables.
    */
   String getIpAddress() {
      return address.getHostAddress();
   }

   boolean isSwitching() {
      return false;
   }

   SnmpPDU makePDU() {
      return new SnmpPDU();
   }

   /**
    * A community session decodes only community messages; anything else throws.
    */
   SnmpPDU decodeMessage(byte[] data, int length) {
      return new SnmpPDU(data, length);
   }
}
