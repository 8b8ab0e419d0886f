/*
 * Runs a one-shot SNMP table poll: main opens a session to the host named by the first argument,
 * then registers a TableOneShotPoller over four column OIDs with this class as callback, and
 * handle prints each row beside its new value.
 */
package ibm.nways.jdm.snmp;

import java.util.Vector;

import org.apache.log4j.BasicConfigurator;

class OneShotExample implements OneShotPollingAction {
   public void handle(Vector rows, Vector newValues) {
      System.out.println("rows=" + rows);

      System.out.println("newVals=" + newValues + "\n");
      // Pairs rows and values by index, so newValues must hold at least as many elements as rows.
      for (int i = 0; i < rows.size(); i++) {
         System.out.println("row: " + rows.elementAt(i) + " value: " + newValues.elementAt(i));
      }

   }

   public static void main(String args[]) {

      BasicConfigurator.configure();
      BasicConfigurator.disableDebug();

      SnmpSession session = null;

      OneShotPollingAction oneShotAction = new OneShotExample();

      try {
         SnmpAPI.initialize();
         // With no host argument, args[0] throws inside the try, so main prints the exception and
         // returns before polling.
         session = SnmpSession.open(args[0], "public", "public", 3, 1000, 161);
      } catch (Exception e) {
         System.out.println("Exception caught: " + e.toString());
         return;
      }

      // Setup and start a one shot poll.
      String columnOids[] = new String[4];
      columnOids[0] = "1.3.6.1.3.96.1.9.1.2";
      columnOids[1] = "1.3.6.1.3.96.1.9.1.3";
      columnOids[2] = "1.3.6.1.3.96.1.9.1.8";
      columnOids[3] = "1.3.6.1.3.96.1.9.1.9";

      session.addOneShotPoller(new TableOneShotPoller(session, oneShotAction, columnOids));

   }
}
