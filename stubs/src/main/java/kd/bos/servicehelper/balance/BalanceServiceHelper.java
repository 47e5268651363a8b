/* Stand-in for the host platform: BalanceServiceHelper, a balance model's fields by role (see BalanceTB). */
package kd.bos.servicehelper.balance;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.entity.balance.BizDataType;

public class BalanceServiceHelper {
    public static Map<BizDataType, Set<String>> loadBizData(String balanceModel, Set<BizDataType> types) {
        BalanceTB tb = BalanceTB.getBalanceTB(balanceModel);
        Map<BizDataType, Set<String>> out = new HashMap<>();
        for (BizDataType t : types) {
            out.put(t, tb.getColsByDataType(t));
        }
        return out;
    }
}
