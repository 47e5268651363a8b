/* Stand-in for the host platform: BalanceServiceHelper, a balance model's fields by role (see BalanceTB);
 * empty when its metadata names no roles, so the callers take their default dimensions. */
package kd.bos.servicehelper.balance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.entity.balance.BizDataType;
import kd.bos.host.Meta;

public class BalanceServiceHelper {
    public static Map<BizDataType, Set<String>> loadBizData(String balanceModel, Set<BizDataType> types) {
        Map<BizDataType, Set<String>> out = new HashMap<>();
        com.fasterxml.jackson.databind.JsonNode j = Meta.json(balanceModel);
        for (BizDataType t : types) {
            out.put(t, j == null || !j.has("balance") ? new HashSet<>() : BalanceTB.getBalanceTB(balanceModel).getColsByDataType(t));
        }
        return out;
    }
}
