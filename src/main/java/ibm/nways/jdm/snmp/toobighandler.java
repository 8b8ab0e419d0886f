package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Queue;

import java.net.DatagramPacket;

/**
 * Answers a request whose reply was tooBig: splits its bindings into two requests sent through
 * the same socket, waits for both, and hands the joined reply (or the failing half's status) to
 * the original requester. A single binding that is still too big is answered with status 1.
 */
class toobighandler implements Runnable {
   private PendingResponse ps;

   toobighandler(PendingResponse ps) {
      this.ps = ps;
   }

   public void run() {
      DatagramPacket pack = ps.pack;
      SnmpPDU request = new SnmpPDU(pack.getData(), pack.getLength());
      SnmpPDU reply = ps.session.makePDU();
      int n = request.varBindListSize();

      if (n < 2) {
         reply.errorStatus = 1;
      } else {
         Queue[] answers = { new Queue(), new Queue() };
         for (int half = 0; half < 2; half++) {
            SnmpPDU part = ps.session.makePDU();
            part.operation = request.operation;
            int from = half * (n / 2), to = (half == 0) ? n / 2 : n;
            part.oids.addAll(request.oids.subList(from, to));
            part.values.addAll(request.values.subList(from, to));
            ps.session.socket.send(ps.session, part, answers[half], null, null, false);
         }
         for (int half = 0; half < 2; half++) {
            SnmpPDU answer = (SnmpPDU) answers[half].get();
            if (reply.errorStatus == 0 && answer.errorStatus != 0) {
               reply.errorStatus = answer.errorStatus;
               reply.errorIndex = answer.errorIndex == 0 ? 0 : answer.errorIndex + half * (n / 2);
            }
            reply.oids.addAll(answer.oids);
            reply.values.addAll(answer.values);
         }
      }
      reply.operation = 2;
      reply.requestId = ps.reqID;
      reply.correlator = ps.correlator;
      ps.handleResponse(reply);
   }
}
