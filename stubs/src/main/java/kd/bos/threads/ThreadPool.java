// Stand-in for the host platform: a named pool of worker threads (a real executor).
package kd.bos.threads;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** Runs the task; one given while the console runs a command starts when the command has ended. */
    public void execute(Runnable task) {
        CountDownLatch gate = ThreadPools.gate();
        ThreadPools.track(executor.submit(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            task.run();
        }));
    }

    /** Takes no more tasks; those already given run to their end. */
    public void close() {
        executor.shutdown();
    }
}
