// Stand-in for the host platform's distributed lock: a lock per key, held in this process.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final Map<String, ReentrantLock> LOCKS = new HashMap<>();

    private final ReentrantLock lock;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key, String description) {
        synchronized (LOCKS) {
            return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
        }
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
