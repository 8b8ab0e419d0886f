package ibm.nways.jdm.snmp;

public class SnmpAPI {
   /**
    * Sets up the statistics and the thread pool that SnmpV1API hands out; call it first.
    */
   public static void initialize() {
      if (SnmpV1API.threadpool == null) {
         SnmpV1API.stats = new SnmpStats();
         SnmpV1API.threadpool = new ThreadPool();
      }
   }
}
