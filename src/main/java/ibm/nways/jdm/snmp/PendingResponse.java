package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Queue;
import ibm.nways.jdm.common.Timer;

import java.net.DatagramPacket;

/**
 * A request waiting for its reply, with what is needed to resend it and to answer the requester.
 */
class PendingResponse {
   SnmpSession session;
   int reqID;
   int retries;
   int timeout;
   DatagramPacket pack;
   Object correlator;
   Timer timer;
   long sendTime = System.currentTimeMillis();
   private Queue outstandingQueue;
   private Snmp_callback callback;
   private Object userData;

   PendingResponse(SnmpSession session, int reqID, int retries, int timeout, DatagramPacket pack,
                   Object correlator, Queue outstandingQueue, Snmp_callback callback, Object userData) {
      this.session = session;
      this.reqID = reqID;
      this.retries = retries;
      this.timeout = timeout;
      this.pack = pack;
      this.correlator = correlator;
      this.outstandingQueue = outstandingQueue;
      this.callback = callback;
      this.userData = userData;
   }

   /**
    * Hands the reply to the requester's callback and to its queue, whichever it gave.
    */
   void handleResponse(SnmpPDU reply) {
      if (callback != null)
         callback.handleResponse(reply, userData);
      if (outstandingQueue != null)
         outstandingQueue.put(reply);
   }
}
