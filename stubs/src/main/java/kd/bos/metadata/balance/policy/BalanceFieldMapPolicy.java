/* Stand-in for the host platform: BalanceFieldMapPolicy, the field maps of a balance update rule. */
package kd.bos.metadata.balance.policy;

import java.util.List;

public class BalanceFieldMapPolicy {
    private final List<BalanceFieldMapItem> items;

    public BalanceFieldMapPolicy(List<BalanceFieldMapItem> items) {
        this.items = items;
    }

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return items;
    }
}
