package ibm.nways.jdm.snmp;

import static org.junit.Assert.*;

import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.Queue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through a session and the shared socket to a fake agent on 127.0.0.1.
 */
public class SnmpSocketTest {
   DatagramSocket peer;
   SnmpSession session;
   Queue replies = new Queue();
   ByteArrayOutputStream trace = new ByteArrayOutputStream();

   @BeforeClass
   public static void initialize() {
      // Sets up the shared statistics and thread pool once per class, before any session is
      // opened.
      SnmpAPI.initialize();
   }

   @Before
   public void openSession() throws Exception {
      // Port 0 lets the system pick a free port for the session to target; the 5 second timeout
      // makes a receive fail rather than hang when nothing arrives.
      peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
      peer.setSoTimeout(5000);
      session = SnmpSession.open("127.0.0.1", "pub", "priv", 2, 200, peer.getLocalPort());
      SnmpV1API.setTraceFile(new PrintStream(trace, true));
   }

   @After
   public void closePeer() {
      SnmpV1API.setTraceFile(null);
      peer.close();
   }

   SnmpPDU request(int operation, int varbinds, Object correlator) {
      SnmpPDU pdu = session.makePDU();
      pdu.operation = operation;
      pdu.correlator = correlator;
      for (int i = 1; i <= varbinds; i++)
         pdu.addVarBind(new OID("1.3.6.1.2.1.1." + i + ".0"), null);
      return pdu;
   }

   DatagramPacket receive() throws Exception {
      DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
      peer.receive(p);
      return p;
   }

   /** Answers the request in p with the given status, each binding's value its OID's last arc. */
   SnmpPDU answer(DatagramPacket p, int errorStatus) throws Exception {
      SnmpPDU req = new SnmpPDU(p.getData(), p.getLength());
      SnmpPDU resp = new SnmpPDU();
      resp.operation = 2;
      resp.requestId = req.requestId;
      resp.errorStatus = errorStatus;
      resp.communityString = req.communityString;
      for (int i = 0; i < req.varBindListSize(); i++) {
         int[] arcs = ((OID) req.oids.elementAt(i)).toArray();
         // The last arc is 0, so the second-to-last one is the binding number.
         resp.addVarBind((OID) req.oids.elementAt(i), new Long(arcs[arcs.length - 2]));
      }
      byte[] data = resp.encode(null);
      peer.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
      return req;
   }

   @Test(timeout = 10000)
   public void requestAndReply() throws Exception {
      int globalReceives = SnmpV1API.getSnmpStats().receives;
      assertTrue(session.socket.send(session, request(0, 2, "get"), replies, null, null, false));
      SnmpPDU req = answer(receive(), 0);
      assertEquals("pub", req.communityString.toString());
      SnmpPDU reply = (SnmpPDU) replies.get();
      assertEquals(req.requestId, reply.requestId);
      assertEquals("get", reply.correlator);
      assertEquals(new Long(2), reply.values.elementAt(1));

      session.socket.send(session, request(3, 1, "set"), replies, null, null, false);
      // A set (operation 3) is expected to carry the set community, priv, where the get carried
      // pub.
      assertEquals("priv", answer(receive(), 0).communityString.toString());
      assertEquals("set", ((SnmpPDU) replies.get()).correlator);

      assertEquals(2, session.stats.sends);
      assertEquals(2, session.stats.receives);
      assertEquals(3, session.stats.varBindsReceived);
      // The API-wide counters are shared with other tests, so only their increase is checked.
      assertEquals(globalReceives + 2, SnmpV1API.getSnmpStats().receives);
      assertTrue(trace.toString().indexOf("==> Sent request to 127.0.0.1") >= 0);
      assertTrue(trace.toString().indexOf("<== Response from 127.0.0.1 received") >= 0);
   }

   @Test(timeout = 10000)
   public void timeoutRetriesWithDoubledWaitThenAnswers100() throws Exception {
      int globalTimeouts = SnmpV1API.getSnmpStats().timeouts;
      session.socket.send(session, request(0, 1, "lost"), replies, null, null, false);
      long[] at = new long[3];
      for (int i = 0; i < 3; i++) {
         // The agent never answers, so the first send and both retries arrive.
         receive();
         at[i] = System.currentTimeMillis();
      }
      SnmpPDU reply = (SnmpPDU) replies.get();
      assertEquals(100, reply.errorStatus);
      assertEquals("lost", reply.correlator);
      // With a 200 ms timeout the waits are expected to double, to about 200 and then 400 ms, each
      // checked with 10 ms of slack.
      assertTrue("waits " + (at[1] - at[0]) + ", " + (at[2] - at[1]),
                 at[1] - at[0] >= 190 && at[2] - at[1] >= 390);
      assertEquals(2, session.stats.retries);
      assertEquals(1, session.stats.timeouts);
      assertEquals(globalTimeouts + 1, SnmpV1API.getSnmpStats().timeouts);
      assertTrue(trace.toString().indexOf("retrying") >= 0);
      assertTrue(trace.toString().indexOf("timed out") >= 0);
   }

   @Test(timeout = 10000)
   public void closingAnswersPendingAndLaterRequestsWith102() throws Exception {
      // Another session to the same host keeps a request pending past the test's timeout.
      SnmpSession other = SnmpSession.open("127.0.0.1", "pub", "priv", 0, 60000, peer.getLocalPort());
      Queue otherReplies = new Queue();
      other.socket.send(other, request(0, 1, "other"), otherReplies, null, null, false);
      receive();
      session.socket.send(session, request(0, 1, "pending"), replies, null, null, false);
      receive();
      // Closing one session must answer its own pending request with 102, while the other
      // session's request stays pending until that session closes.
      session.close();
      SnmpPDU reply = (SnmpPDU) replies.get();
      assertEquals(102, reply.errorStatus);
      assertEquals("pending", reply.correlator);
      other.close();
      assertEquals("other", ((SnmpPDU) otherReplies.get()).correlator);

      // After close, send is expected to return false and still answer the requester with 102.
      assertFalse(session.socket.send(session, request(0, 1, "later"), replies, null, null, false));
      assertEquals(102, ((SnmpPDU) replies.get()).errorStatus);
   }

   @Test(timeout = 10000)
   public void sendFailureAnswers101Once() throws Exception {
      // A session to remote port 0, used for a send that is expected to fail.
      SnmpSession bad = SnmpSession.open("127.0.0.1", "pub", "priv", 0, 100, 0);
      final Vector got = new Vector();
      Snmp_callback callback = new Snmp_callback() {
         public void handleResponse(SnmpPDU reply, Object userData) {
            got.addElement(reply);
         }
      };
      assertFalse(bad.socket.send(bad, request(0, 1, null), null, callback, null, false));
      // Waits well past the 100 ms timeout, long enough for a second answer from a timeout to have
      // arrived.
      Thread.sleep(400);
      assertEquals(1, got.size());
      assertEquals(101, ((SnmpPDU) got.elementAt(0)).errorStatus);
   }

   @Test(timeout = 10000)
   public void tooBigIsSplitInTwoAndJoined() throws Exception {
      session.socket.send(session, request(0, 3, "big"), replies, null, null, false);
      // Status 1 is tooBig, so the request is split and its halves arrive as two requests, one and
      // two bindings for three.
      SnmpPDU whole = answer(receive(), 1);
      int first = answer(receive(), 0).varBindListSize();
      int second = answer(receive(), 0).varBindListSize();
      assertEquals(3, first + second);
      SnmpPDU reply = (SnmpPDU) replies.get();
      assertEquals(0, reply.errorStatus);
      // The joined reply keeps the original id and correlator, and its values are in binding
      // order.
      assertEquals(whole.requestId, reply.requestId);
      assertEquals("big", reply.correlator);
      assertEquals("[1, 2, 3]", reply.values.toString());

      session.socket.send(session, request(0, 1, "single"), replies, null, null, false);
      answer(receive(), 1);
      // A single binding can't be split, so tooBig comes back as status 1.
      assertEquals(1, ((SnmpPDU) replies.get()).errorStatus);
   }

   @Test(timeout = 10000)
   public void encodedPacketIsResentUnderANewPollId() throws Exception {
      SnmpPDU pdu = request(1, 1, "poll");
      // Encodes the packet as a poll before send; the agent is expected to see an id from the poll
      // range that differs from the encoded one, and the reply to carry that new id.
      DatagramPacket pack = session.socket.encodeThePDU(session, pdu, true);
      int encodedId = pdu.requestId;
      session.socket.send(session, pdu, pack, replies, null, null);
      SnmpPDU req = answer(receive(), 0);
      assertTrue(req.requestId >= RequestId.FIRST_POLL && req.requestId != encodedId);
      SnmpPDU reply = (SnmpPDU) replies.get();
      assertEquals(req.requestId, reply.requestId);
      assertEquals("poll", reply.correlator);
   }

   /**
    * Polls every 50 ms, up to 100 times (about 5 seconds), and returns the output whether or not
    * the text appeared, so callers can assert on it.
    */
   static String waitFor(ByteArrayOutputStream out, String text) throws Exception {
      for (int i = 0; i < 100 && out.toString().indexOf(text) < 0; i++)
         Thread.sleep(50);
      return out.toString();
   }

   @Test(timeout = 20000)
   public void strayDatagrams() throws Exception {
      // Standard output and error are captured because stray datagrams are reported there; the
      // finally block restores both.
      PrintStream stdout = System.out, stderr = System.err;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      System.setErr(new PrintStream(out, true));
      DatagramSocket stranger = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
      try {
         InetAddress local = InetAddress.getByName("127.0.0.1");
         int port = session.socket.getLocalPort();
         stranger.send(new DatagramPacket("hi".getBytes(), 2, local, port));
         assertTrue(waitFor(out, "packet was: hi").indexOf("No pending queue for host 127.0.0.2") >= 0);

         // A well-formed sequence holding only an integer, from the session's host but too short
         // to decode as a message.
         byte[] junk = { 0x30, 0x03, 0x02, 0x01, 0x07 };
         peer.send(new DatagramPacket(junk, junk.length, local, port));
         assertTrue(waitFor(out, "30 03 02 01 07").indexOf("Received some kind of bad response") >= 0);

         // a version 3 message whose msgID is the pending request's id, which a community
         // session can't decode
         session.socket.send(session, request(0, 1, "v3"), replies, null, null, false);
         // Decodes the request the agent received to learn its id; 1500 is the buffer size, and
         // the decoder only checks that the message fits in it.
         int id = new SnmpPDU(receive().getData(), 1500).requestId;
         // A minimal version 3 header: version 3, then a global data sequence whose first integer
         // is the pending id, which getMessageId reads. The session can't decode the rest, so the
         // request is expected to be answered with 103.
         byte[] v3 = { 0x30, 0x0c, 0x02, 0x01, 0x03, 0x30, 0x06, 0x02, 0x04,
                       (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0x04 };
         peer.send(new DatagramPacket(v3, v3.length, local, port));
         SnmpPDU reply = (SnmpPDU) replies.get();
         assertEquals(103, reply.errorStatus);
         assertEquals("v3", reply.correlator);
      } finally {
         stranger.close();
         System.setOut(stdout);
         System.setErr(stderr);
      }
   }

   @Test(timeout = 10000)
   public void stopPacketEndsTheReceiveThread() throws Exception {
      SnmpSocket socket = session.socket;
      // A one byte datagram from the session's host is expected to end the socket's receive
      // thread, which join then waits for.
      peer.send(new DatagramPacket(new byte[1], 1, InetAddress.getByName("127.0.0.1"), socket.getLocalPort()));
      socket.join();
      // let the next session start a new socket
      SnmpSocket.closeSocket();
   }
}
