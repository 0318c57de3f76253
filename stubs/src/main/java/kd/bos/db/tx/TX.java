// Stand-in for the host platform's transactions: a new transaction over the in-memory store.
package kd.bos.db.tx;

public class TX {
    /** Starts a transaction of its own; closing its handle commits it, or rolls it back if marked. */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
