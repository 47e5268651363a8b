/* Stand-in for the host platform: the cal app's CalGroupDiffBillService (group write-off bills,
 * cal_costdiffgroupbill, over difference bills). How diff bills are grouped is that app's rule, so
 * createDiffGroupBill makes none; DeleteSingleDimDiffGroupBill deletes the given group bills that carry
 * no voucher and names the diff bills whose group bill does. */
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public final class CalGroupDiffBillService {
    private CalGroupDiffBillService() {
    }

    public static Object createDiffGroupBill(Map<String, Set<Long>> diffBills) {
        return null;
    }

    public static Map<String, Set<Long>> DeleteSingleDimDiffGroupBill(Set<Long> groupBillIds, Map<Long, Set<Long>> diffBillGroupBills) {
        Set<Long> vouchered = new HashSet<>();
        List<Object> free = new ArrayList<>();
        for (DynamicObject g : Orm.load(Meta.entity("cal_costdiffgroupbill"), new ArrayList<Object>(groupBillIds))) {
            if (g.getBoolean("isvoucher")) {
                vouchered.add(g.getLong("id"));
            } else {
                free.add(g.getPkValue());
            }
        }
        if (!free.isEmpty()) {
            Orm.delete(Meta.entity("cal_costdiffgroupbill"), new QFilter[]{new QFilter("id", "in", free)});
        }
        Set<Long> hasVoucher = new HashSet<>();
        diffBillGroupBills.forEach((diffBill, groups) -> {
            if (groups.stream().anyMatch(vouchered::contains)) {
                hasVoucher.add(diffBill);
            }
        });
        Map<String, Set<Long>> out = new HashMap<>();
        out.put("hasvoucherdiffbill", hasVoucher);
        return out;
    }
}
