package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OID;

import java.util.Vector;

/**
 * Walks the given columns of a table once, with get-next requests for all of them together,
 * and hands the rows found to the action when the walk leaves the columns, ends in an error
 * (for version 1 the end of the MIB is noSuchName) or times out.
 */
public class TableOneShotPoller implements Snmp_callback {
   private SnmpSession session;
   private OneShotPollingAction action;
   private OID[] columns;
   private Vector rows = new Vector();
   private Vector newValues = new Vector();

   public TableOneShotPoller(SnmpSession session, OneShotPollingAction action, String[] columnOids) {
      this.session = session;
      this.action = action;
      columns = new OID[columnOids.length];
      for (int i = 0; i < columns.length; i++)
         columns[i] = new OID(columnOids[i]);
   }

   void start() {
      getNext(columns);
   }

   private void getNext(OID[] oids) {
      SnmpPDU pdu = session.makePDU();
      pdu.operation = 1;
      for (int i = 0; i < oids.length; i++)
         pdu.addVarBind(oids[i], null);
      session.socket.send(session, pdu, session.socket.encodeThePDU(session, pdu, true), null, this, null);
   }

   public void handleResponse(SnmpPDU reply, Object userData) {
      if (reply.errorStatus == 0 && reply.varBindListSize() == columns.length) {
         OID[] next = new OID[columns.length];
         OID row = ((OID) reply.oids.elementAt(0)).indexUnder(columns[0]);
         for (int i = 0; i < columns.length && row != null; i++) {
            next[i] = (OID) reply.oids.elementAt(i);
            if (next[i].indexUnder(columns[i]) == null)
               row = null;
         }
         if (row != null) {
            rows.addElement(row);
            newValues.addElement(reply.values);
            getNext(next);
            return;
         }
      }
      action.handle(rows, newValues);
   }
}
