package ibm.nways.jdm.snmp;

/**
 * Counts of what a session, or the whole API, has sent and received.
 */
public class SnmpStats {
   int sends, receives, retries, timeouts;
   int varBindsSent, varBindsReceived;
   long responseTime;

   synchronized void incrSends(int varbinds) {
      sends++;
      varBindsSent += varbinds;
   }

   synchronized void incrReceives(int responseMs, int varbinds) {
      receives++;
      responseTime += responseMs;
      varBindsReceived += varbinds;
   }

   synchronized void incrRetries() {
      retries++;
   }

   synchronized void incrTimeouts() {
      timeouts++;
   }
}
