// Stand-in for the host platform: an open transaction. The store's state at its start comes back
// when it closes marked for rollback.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Store before;
    private boolean rollback;

    TXHandle() {
        this.before = Store.get().snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(before);
        }
    }
}
