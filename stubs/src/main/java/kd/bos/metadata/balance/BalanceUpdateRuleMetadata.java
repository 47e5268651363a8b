/* Stand-in for the host platform: BalanceUpdateRuleMetadata, a balance update rule. */
package kd.bos.metadata.balance;

import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;

/**
 * Wraps a field map policy in a rule element returning it.
 */
public class BalanceUpdateRuleMetadata {
    private final RuleElement element;

    BalanceUpdateRuleMetadata(BalanceFieldMapPolicy policy) {
        element = new RuleElement(policy);
    }

    public RuleElement getRuleElement() {
        return element;
    }

    public static class RuleElement {
        private final BalanceFieldMapPolicy policy;

        RuleElement(BalanceFieldMapPolicy policy) {
            this.policy = policy;
        }

        public BalanceFieldMapPolicy getFieldMapPolicy() {
            return policy;
        }
    }
}
