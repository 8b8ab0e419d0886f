/*
 * Checks the encoding rules with no network: BER length sizes, a PDU round trip through encode and
 * the decoding constructor, OctetString's text or hex form, taking an index out of an OID, and the
 * request and poll id ranges.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.*;

import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;

import org.junit.Test;

public class SnmpRulesTest {

   @Test
   public void berLengthSize() {
      // 0x7f is short form, taking 1 byte; 81 and 82 say that one or two length bytes follow,
      // which gives sizes 2 and 3.
      assertEquals(1, SnmpBERlength.size(new byte[] { 0x30, 0x7f }, 1));
      assertEquals(2, SnmpBERlength.size(new byte[] { 0x30, (byte) 0x81, (byte) 0x80 }, 1));
      assertEquals(3, SnmpBERlength.size(new byte[] { 0x30, (byte) 0x82, 0x01, 0x00 }, 1));
   }

   @Test
   public void encodeWritesTheRequestIdAtRequestIdPosAndDecodesBack() throws Exception {
      SnmpPDU pdu = new SnmpPDU();
      pdu.communityString = new OctetString("public".getBytes());
      pdu.operation = 3;
      pdu.requestId = 0x01020304;
      // The 200 byte value needs a long-form length (81 c8), and the last arc is the largest
      // unsigned 32-bit sub-identifier, which must come back as 4294967295.
      pdu.addVarBind(new OID("1.3.6.1.4.1.300.4294967295"), new OctetString(new byte[200]));
      // -2 checks that a negative integer encodes in one byte and decodes as signed.
      pdu.addVarBind(new OID("1.3.6.1.2"), new Long(-2));
      byte[] data = pdu.encode(null);
      assertArrayEquals(new byte[] { 1, 2, 3, 4 }, new byte[] { data[pdu.requestIdPos], data[pdu.requestIdPos + 1],
                                                                 data[pdu.requestIdPos + 2], data[pdu.requestIdPos + 3] });

      SnmpPDU back = new SnmpPDU(data, data.length);
      assertEquals(3, back.operation);
      assertEquals(0x01020304, back.requestId);
      assertEquals("1.3.6.1.4.1.300.4294967295", back.oids.elementAt(0).toString());
      assertEquals(200, ((OctetString) back.values.elementAt(0)).getBytes().length);
      assertEquals(new Long(-2), back.values.elementAt(1));
   }

   @Test
   public void octetStringIsTextOrHex() {
      assertEquals("public", new OctetString("public".getBytes()).toString());
      assertEquals("0a 00 ff", new OctetString(new byte[] { 0x0a, 0, (byte) 0xff }).toString());
   }

   @Test
   public void oidIndexUnderAColumn() {
      OID column = new OID("1.3.6.1.3.96.1.9.1.2");
      assertEquals("7.1", new OID("1.3.6.1.3.96.1.9.1.2.7.1").indexUnder(column).toString());
      assertNull(new OID("1.3.6.1.3.96.1.9.1.3.7").indexUnder(column));
      // A column isn't under itself, because an empty index gives null.
      assertNull(column.indexUnder(column));
   }

   @Test
   public void requestAndPollIdsNeverMeet() {
      int request = RequestId.newRequestId(), poll = RequestId.newPollId();
      assertTrue(request >= RequestId.FIRST_REQUEST && request < RequestId.FIRST_POLL);
      assertTrue(poll >= RequestId.FIRST_POLL);
      // Ids are handed out in sequence, so the next request id is one more.
      assertEquals(request + 1, RequestId.newRequestId());
   }
}
