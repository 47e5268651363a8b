/* Stand-in for the host platform: AbstractOperationServicePlugIn, an operation's plug-in. The host calls
 * onPreparePropertys, then beginOperationTransaction inside the operation's transaction, before the
 * operation's own work. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
