/* Stand-in for the host platform: ThreadPools. */
package kd.bos.threads;

import java.util.concurrent.Executors;

public class ThreadPools {
    private static final ThreadPool SHARED = new ThreadPool(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pool");
        t.setDaemon(true);
        return t;
    }));

    public static void executeOnce(String name, Runnable work) {
        SHARED.execute(work);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size));
    }
}
