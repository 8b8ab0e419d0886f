package ibm.nways.jdm.snmp;

import java.io.PrintStream;

public class SnmpV1API {
   static ThreadPool threadpool;
   static SnmpStats stats;
   private static PrintStream traceFile = null;

   /**
    * The stream that requests and replies are traced to; null while tracing is off.
    */
   public static PrintStream getTraceFile() {
      return traceFile;
   }

   public static void setTraceFile(PrintStream trace) {
      traceFile = trace;
   }

   public static SnmpStats getSnmpStats() {
      return stats;
   }
}
