// Stand-in for the host platform's id service: new ids, increasing, from the store's sequence.
package kd.bos.id;

import kd.bos.host.Store;

public class ID {
    public static long genLongId() {
        return Store.get().newId();
    }
}
