// Stand-in for the host platform: a named pool of worker threads (a real executor).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        ThreadPools.track(executor.submit(task));
    }

    /** Takes no more tasks; those already given run to their end. */
    public void close() {
        executor.shutdown();
    }
}
