/* Stand-in for the host platform: DLock, named locks held in this process. A lock belongs to the DLock
 * that took it (a reentrant one also lets its holder's thread take it again); closing a DLock that does
 * not hold the name leaves it to its holder. */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public interface DLock extends AutoCloseable {
    static DLock create(String key) {
        return new Named(key, false);
    }

    static DLock create(String key, String description) {
        return create(key);
    }

    static DLock createReentrant(String key) {
        return new Named(key, true);
    }

    boolean tryLock();

    void lock();

    @Override
    void close();

    final class Named implements DLock {
        private static final Map<String, Named> HOLDERS = new HashMap<>();
        private final String key;
        private final boolean reentrant;
        private Thread thread;

        Named(String key, boolean reentrant) {
            this.key = key;
            this.reentrant = reentrant;
        }

        @Override
        public boolean tryLock() {
            synchronized (HOLDERS) {
                Named holder = HOLDERS.get(key);
                if (holder == null) {
                    HOLDERS.put(key, this);
                    thread = Thread.currentThread();
                    return true;
                }
                return holder.reentrant && reentrant && holder.thread == Thread.currentThread();
            }
        }

        @Override
        public void lock() {
            synchronized (HOLDERS) {
                while (!tryLock()) {
                    try {
                        HOLDERS.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Override
        public void close() {
            synchronized (HOLDERS) {
                if (HOLDERS.get(key) == this) {
                    HOLDERS.remove(key);
                    HOLDERS.notifyAll();
                }
            }
        }
    }
}
