/*
 * Ties distributed locks to the current database transaction, so they are closed once it commits
 * or rolls back.
 */
package kd.fi.calx.algox.helper;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;

/**
 * 分布式锁
 */
public class CalDLockHelper {


    /**
     * 事务结束（提交或回滚）后释放锁
     * @param locks
     */
    public static void releaseLockAfterTxEnd(List<DLock> locks) {
        CommitListener commitListener = new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                // The list is read when the transaction ends, and null entries are skipped.
                for (DLock lock : locks) {
                    if(lock != null) {
                        lock.close();
                    }
                }

            }
        };
        TX.addCommitListener(commitListener);
    }



}
