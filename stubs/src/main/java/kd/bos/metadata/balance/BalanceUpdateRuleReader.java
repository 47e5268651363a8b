/* Stand-in for the host platform: BalanceUpdateRuleReader. A stored rule (bal_balanceupdaterule:
 * sourceentitynumber, balancetablenumber) maps each main and dim field of the balance table that the
 * source entity also has, directly, field to field. */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.balance.BizDataType;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;

public class BalanceUpdateRuleReader {
    public BalanceUpdateRuleMetadata loadMeta(String ruleId, boolean fromCache) {
        DynamicObject rule = Orm.loadRef("bal_balanceupdaterule", Long.valueOf(ruleId));
        String source = rule.getString("sourceentitynumber");
        List<BalanceFieldMapItem> items = new ArrayList<>();
        for (String f : BalanceTB.getBalanceTB(rule.getString("balancetablenumber")).getColsByDataType(BizDataType.MAIN, BizDataType.DIM)) {
            if (Meta.entity(source).findProperty(f) != null) {
                items.add(new BalanceFieldMapItem(f, f));
            }
        }
        return new BalanceUpdateRuleMetadata(new BalanceFieldMapPolicy(items));
    }
}
