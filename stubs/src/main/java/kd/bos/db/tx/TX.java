/* Stand-in for the host platform: opens transaction scopes on the current thread. */
package kd.bos.db.tx;

import kd.bos.host.Database;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin(true));
    }

    public static TXHandle required() {
        return new TXHandle(Database.begin(false));
    }

    public static void addCommitListener(CommitListener listener) {
        Database.onEnd(listener::onEnded);
    }
}
