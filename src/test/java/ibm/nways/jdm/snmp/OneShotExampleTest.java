/*
 * Runs OneShotExample.main as a command-line run would, capturing standard output and waiting for
 * a marker text before checking it. One test walks a three-row table and checks the rows and
 * values printed. The other checks what is printed for a missing argument and for a host that
 * can't be resolved.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs the example program as a user does; the table walk needs the agent of stubs/agent.
 */
public class OneShotExampleTest {

   static String run(String[] args, String waitFor) throws Exception {
      PrintStream stdout = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Output is captured with autoflush, and the finally block restores it so that a failing run
      // doesn't leave System.out redirected for later tests.
      System.setOut(new PrintStream(out, true));
      try {
         OneShotExample.main(args);
         return SnmpSocketTest.waitFor(out, waitFor);
      } finally {
         System.setOut(stdout);
      }
   }

   @Test
   public void pollsTheTable() throws Exception {
      // Waits until row 3, the last of the agent's three rows, is printed before checking.
      String out = run(new String[] { "127.0.0.1" }, "row: 3 ");
      assertTrue(out, out.indexOf("rows=[1, 2, 3]") >= 0);
      assertTrue(out, out.indexOf("row: 1 value: [alpha, 10, 1000, 192.0.2.1]") >= 0);
      assertTrue(out, out.indexOf("row: 3 value: [gamma, 30, 3000, 192.0.2.3]") >= 0);
   }

   @Test
   public void reportsBadArguments() throws Exception {
      String out = run(new String[0], "Exception caught");
      assertTrue(out, out.startsWith("Exception caught: java.lang.ArrayIndexOutOfBoundsException"));

      out = run(new String[] { "no.such.host.invalid" }, "Exception caught");
      assertTrue(out, out.indexOf("Exception caught: ibm.nways.jdm.snmp.SnmpUnknownHostException: " +
                                  "Unknown Host. Bad hostname/ ip address") >= 0);
      assertEquals("Server Error: socket Error",
                   RemoteSessionResourceBundle.getLocalizedString(RemoteSessionResourceBundle.Keys.SOCKET_ERROR));
   }
}
