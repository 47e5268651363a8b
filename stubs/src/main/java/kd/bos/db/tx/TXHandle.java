/* Stand-in for the host platform: an open transaction scope; closing it commits unless marked for rollback. */
package kd.bos.db.tx;

import kd.bos.host.Database;

public class TXHandle implements AutoCloseable {
    private final Database.Frame frame;

    TXHandle(Database.Frame frame) {
        this.frame = frame;
    }

    public void markRollback() {
        Database.markRollback(frame);
    }

    @Override
    public void close() {
        Database.end(frame);
    }
}
