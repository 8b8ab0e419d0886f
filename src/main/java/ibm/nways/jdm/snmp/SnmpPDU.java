/*
 * Builds and parses version 1 SNMP messages. The decoding constructor walks data with open, read
 * and readInt, which share the pos cursor; each call consumes one TLV and moves pos past it. The
 * bindings become parallel oids and values entries. encode works the other way: it builds each TLV
 * from the inside out with tlv and join, and records requestIdPos, where the four id bytes lie in
 * the result.
 */
package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * An SNMP version 1 message and its PDU, encoded and decoded in BER.
 */
public class SnmpPDU {
   int version = 0;
   OctetString communityString;
   /** 0 get, 1 get-next, 2 response, 3 set: the low bits of the PDU tag */
   int operation;
   int requestId, errorStatus, errorIndex;
   /** the variable bindings: names (OID) and values (Long, OctetString, OID, String or null) */
   Vector oids = new Vector(), values = new Vector();
   /** the requester's, copied back onto its reply */
   Object correlator;
   /** where encode wrote the four request id bytes */
   int requestIdPos;

   // decoding state
   private byte[] data;
   private int pos;

   SnmpPDU() {
   }

   SnmpPDU(byte[] data, int length) {
      this.data = data;
      // open returns the sequence's content length with pos already past its header, so length
      // plus pos is where the message ends; a datagram shorter than that is refused.
      if (open(0x30) + pos > length)
         throw new IllegalArgumentException("message longer than datagram");
      version = (int) readInt();
      communityString = new OctetString(read(open(4)));
      // The PDU tag is context-specific and constructed (0xa0 plus the operation), so its low five
      // bits give the operation; open is then given that same tag, so any PDU tag is accepted.
      operation = data[pos] & 0x1f;
      open(data[pos] & 0xff);
      requestId = (int) readInt();
      errorStatus = (int) readInt();
      errorIndex = (int) readInt();
      // end marks the close of the binding list; each pass consumes one binding sequence, an OID
      // name and then one value TLV.
      int end = open(0x30) + pos;
      while (pos < end) {
         open(0x30);
         oids.addElement(new OID(readOID(open(6))));
         int tag = data[pos] & 0xff;
         byte[] v = read(open(tag));
         // INTEGER (2) is read signed, while the application number types are read unsigned, so a
         // Counter of ff ff ff ff gives 4294967295, not -1.
         if (tag == 2 || tag == 0x41 || tag == 0x42 || tag == 0x43 || tag == 0x46) {
            values.addElement(new Long(number(v, tag == 2)));
         } else if (tag == 4) {
            values.addElement(new OctetString(v));
         } else if (tag == 6) {
            values.addElement(new OID(readOID(v.length)));
         } else if (tag == 0x40 && v.length == 4) {
            values.addElement((v[0] & 0xff) + "." + (v[1] & 0xff) + "." + (v[2] & 0xff) + "." + (v[3] & 0xff));
         } else {
            values.addElement(null);
         }
      }
   }

   /**
    * The msgID of a version 3 message: the first field of its global data.
    */
   static int getMessageId(byte[] data) {
      // Reads only the header: the outer sequence, the version integer, then the global data
      // sequence, whose first integer is returned. The rest of the message is never parsed.
      SnmpPDU p = new SnmpPDU();
      p.data = data;
      p.open(0x30);
      p.readInt();
      p.open(0x30);
      return (int) p.readInt();
   }

   int getCorrelatorValue() {
      return requestId;
   }

   void addVarBind(OID oid, Object value) {
      oids.addElement(oid);
      values.addElement(value);
   }

   int varBindListSize() {
      return oids.size();
   }

   /**
    * The community comes from communityString; securityInfo is not read here.
    */
   byte[] encode(Object securityInfo) throws SnmpEncodeException {
      if (communityString == null)
         throw new SnmpEncodeException("no community for the message");
      ByteArrayOutputStream vbs = new ByteArrayOutputStream();
      for (int i = 0; i < oids.size(); i++) {
         Object v = values.elementAt(i);
         byte[] value;
         // A null value goes out as NULL (05 00), as get and get-next requests carry.
         if (v == null)
            value = tlv(5, new byte[0]);
         else if (v instanceof Number)
            value = integer(((Number) v).longValue());
         else if (v instanceof OID)
            value = tlv(6, oidBytes((OID) v));
         else if (v instanceof OctetString)
            value = tlv(4, ((OctetString) v).getBytes());
         else
            throw new SnmpEncodeException("can't encode " + v);
         write(vbs, tlv(0x30, join(tlv(6, oidBytes((OID) oids.elementAt(i))), value)));
      }
      // The request id is always written as four bytes, never in minimal form, so its place and
      // size stay fixed whatever its value.
      byte[] id = { (byte) (requestId >> 24), (byte) (requestId >> 16), (byte) (requestId >> 8), (byte) requestId };
      byte[] body = join(join(tlv(2, id), integer(errorStatus)), join(integer(errorIndex), tlv(0x30, vbs.toByteArray())));
      byte[] message = tlv(0x30, join(join(integer(version), tlv(4, communityString.getBytes())), tlv(0xa0 | operation, body)));
      // the id is the first thing in the PDU body: after its tag and length bytes 02 04
      requestIdPos = message.length - body.length + 2;
      return message;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer("SNMP PDU type " + operation + ", request id " + requestId +
                                         ", error status " + errorStatus + ", index " + errorIndex);
      for (int i = 0; i < oids.size(); i++)
         sb.append("\n   " + oids.elementAt(i) + " = " + values.elementAt(i));
      return sb.toString();
   }

   /**
    * Reads a tag, which must be the one given, and its length; returns the length and leaves pos
    * at the content.
    */
   private int open(int tag) {
      if ((data[pos] & 0xff) != tag)
         throw new IllegalArgumentException("expected tag " + tag + " at " + pos);
      int n = SnmpBERlength.size(data, ++pos);
      // Short form: the byte is the length itself. Long form: the n - 1 following bytes, read
      // big-endian; 82 01 00 gives n = 3 and a length of 256.
      int length = (n == 1) ? data[pos] : 0;
      for (int i = 1; i < n; i++)
         length = (length << 8) | (data[pos + i] & 0xff);
      pos += n;
      return length;
   }

   private byte[] read(int length) {
      byte[] b = new byte[length];
      System.arraycopy(data, pos, b, 0, length);
      pos += length;
      return b;
   }

   private long readInt() {
      return number(read(open(2)), true);
   }

   /**
    * The big-endian number in b; INTEGER is signed, the application types are not.
    */
   private static long number(byte[] b, boolean signed) {
      // A signed value whose first byte has its top bit set starts from all ones, so ff fe gives
      // -2; read unsigned, the same bytes give 65534.
      long n = (signed && b.length > 0 && b[0] < 0) ? -1 : 0;
      for (int i = 0; i < b.length; i++)
         n = (n << 8) | (b[i] & 0xff);
      return n;
   }

   private int[] readOID(int length) {
      Vector subIds = new Vector();
      long x = 0;
      for (int end = pos + length; pos < end; pos++) {
         // Each byte adds seven bits, and a byte with the top bit clear ends a sub-identifier: 81
         // 00 gives 128.
         x = (x << 7) | (data[pos] & 0x7f);
         if ((data[pos] & 0x80) == 0) {
            subIds.addElement(new Long(x));
            x = 0;
         }
      }
      // the first sub-identifier holds the first two arcs: 40 * first + second
      int[] parts = new int[subIds.size() + 1];
      long first = ((Long) subIds.elementAt(0)).longValue();
      // The first arc is at most 2, so a first sub-identifier of 43 gives 1.3, and 88 gives 2.8,
      // because arc 2 takes every value from 80 up.
      parts[0] = (int) Math.min(first / 40, 2);
      parts[1] = (int) (first - 40 * parts[0]);
      for (int i = 1; i < subIds.size(); i++)
         parts[i + 1] = (int) ((Long) subIds.elementAt(i)).longValue();
      return parts;
   }

   private static byte[] oidBytes(OID oid) {
      int[] parts = oid.toArray();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 1; i < parts.length; i++) {
         // Sub-identifier 1 folds the first two arcs together (1.3 gives 43); later arcs are read
         // as unsigned 32-bit, so 4294967295 stays positive.
         long x = (i == 1) ? 40L * parts[0] + parts[1] : parts[i] & 0xffffffffL;
         // Writes seven-bit groups from bit 28 down, skipping leading zero groups, with 0x80 on
         // every byte but the last; 300 gives 82 2c.
         for (int shift = 28; shift > 0; shift -= 7)
            if ((x >> shift) != 0)
               out.write((int) ((x >> shift) & 0x7f) | 0x80);
         out.write((int) (x & 0x7f));
      }
      return out.toByteArray();
   }

   private static byte[] integer(long v) {
      int n = 1;
      // Finds the fewest bytes whose top bit matches the sign by stopping once the bits from 8n -
      // 1 up are all zeros or all ones: 127 takes 1 byte, 128 takes 2 (00 80) and -2 takes 1 (fe).
      while (n < 8 && (v >> (8 * n - 1)) != 0 && (v >> (8 * n - 1)) != -1)
         n++;
      byte[] b = new byte[n];
      for (int i = 0; i < n; i++)
         b[n - 1 - i] = (byte) (v >> (8 * i));
      return tlv(2, b);
   }

   private static byte[] tlv(int tag, byte[] content) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(tag);
      int length = content.length;
      // Lengths under 128 take one byte; longer ones take 81, 82 or 83 followed by that many
      // length bytes, so 200 gives 81 c8.
      if (length < 0x80) {
         out.write(length);
      } else {
         int n = (length < 0x100) ? 1 : (length < 0x10000) ? 2 : 3;
         out.write(0x80 | n);
         for (int i = n - 1; i >= 0; i--)
            out.write(length >> (8 * i));
      }
      write(out, content);
      return out.toByteArray();
   }

   private static byte[] join(byte[] a, byte[] b) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      write(out, a);
      write(out, b);
      return out.toByteArray();
   }

   private static void write(ByteArrayOutputStream out, byte[] b) {
      out.write(b, 0, b.length);
   }
}
