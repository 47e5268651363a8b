/* Stand-in for the host platform: how long a cached DataSet is kept (the stand-in keeps it until removed). */
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private long timeoutMillis;

    public void setTimeout(int timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }
}
