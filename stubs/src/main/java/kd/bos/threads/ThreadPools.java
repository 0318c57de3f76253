// Stand-in for the host platform: the thread pools plug-ins run background work on. They are real
// executors; the host keeps the tasks it was given so that the console can wait for them.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {
    private static final List<Future<?>> RUNNING = new ArrayList<>();
    private static CountDownLatch gate = new CountDownLatch(0);

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }

    /** Runs one task on a thread of its own. */
    public static void executeOnce(String name, Runnable task) {
        ThreadPool pool = newFixedThreadPool(name, 1);
        pool.execute(task);
        pool.close();
    }

    /** Runs one task on a thread of its own; the session's context is the one the task sees. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    /**
     * Holds the tasks given from now on until startTasks: the console holds those a command gives, as
     * work a request hands on starts once the request has ended.
     */
    public static synchronized void holdTasks() {
        gate = new CountDownLatch(1);
    }

    public static synchronized void startTasks() {
        gate.countDown();
    }

    static synchronized CountDownLatch gate() {
        return gate;
    }

    static synchronized void track(Future<?> future) {
        RUNNING.add(future);
    }

    /** Waits until every task given to a pool has ended (what the user does by waiting). */
    public static void awaitAll() {
        while (true) {
            Future<?> next;
            synchronized (ThreadPools.class) {
                if (RUNNING.isEmpty()) {
                    return;
                }
                next = RUNNING.remove(0);
            }
            try {
                next.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                // the task's own failure; the host only logs it
            }
        }
    }
}
