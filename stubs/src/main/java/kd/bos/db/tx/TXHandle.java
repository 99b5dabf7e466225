// Stand-in for the host platform's TXHandle (a transaction scope), with only the members that this project calls.
// The data store has no transactions: a scope only records whether it was marked for rollback.
package kd.bos.db.tx;

import java.util.logging.Logger;

public class TXHandle {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            Logger.getLogger(TXHandle.class.getName()).warning("transaction marked for rollback; the store keeps its writes");
        }
    }
}
