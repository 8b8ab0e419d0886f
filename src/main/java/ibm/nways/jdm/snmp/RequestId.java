package ibm.nways.jdm.snmp;

/**
 * Request ids and poll ids come from two ranges that never meet, so a request and a poll to
 * one host never share an id. Both need all four bytes, as SnmpPDU encodes them.
 */
class RequestId {
   static final int FIRST_REQUEST = 0x01000000;
   static final int FIRST_POLL = 0x40000000;

   private static int request = FIRST_REQUEST;
   private static int poll = FIRST_POLL;

   static synchronized int newRequestId() {
      if (request == FIRST_POLL)
         request = FIRST_REQUEST;
      return request++;
   }

   static synchronized int newPollId() {
      if (poll == Integer.MAX_VALUE)
         poll = FIRST_POLL;
      return poll++;
   }
}
