/* Stand-in for the host platform: ThreadPool, real threads that carry the submitter's request context;
 * close waits for the submitted work to end. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable work) {
        RequestContext ctx = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(ctx);
            work.run();
        });
    }

    public void close() {
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
