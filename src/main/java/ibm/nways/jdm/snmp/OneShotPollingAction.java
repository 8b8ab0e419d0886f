package ibm.nways.jdm.snmp;

import java.util.Vector;

/**
 * Told the result of a one shot table poll: rows holds the row index OIDs, newValues for each
 * row (same index) a Vector of that row's column values.
 */
public interface OneShotPollingAction {
   public void handle(Vector rows, Vector newValues);
}
