/* Stand-in for the host platform: the cal app's CalOutDataCheckService (checks before and after the
 * outbound cost calculation). The check rules are that app's; the stand-in finds nothing wrong: it writes
 * one finished cal_datacheck_result (status B) for the task and check task, with one passed row
 * (entrystatus A) per check item asked for. */
package kd.bos.host.services;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Orm;

public final class CalOutDataCheckService {
    private CalOutDataCheckService() {
    }

    public static void doCalOutDataCheck(Map<String, Map<Integer, Object>> ranges, Map<Long, String> checkItems, String taskId, Long checkTaskId) {
        DynamicObject result = new DynamicObject(Meta.entity("cal_datacheck_result"));
        result.set("checkplan", Long.valueOf(taskId));
        result.set("checktask", checkTaskId);
        result.set("status", "B");
        if (checkItems != null) {
            checkItems.forEach((item, level) -> {
                DynamicObject row = result.getDynamicObjectCollection("entryentity").addNew();
                if (row.containsProperty("checkitem")) {
                    row.set("checkitem", item);
                }
                row.set("entrystatus", "A");
            });
        }
        Orm.save(new DynamicObject[]{result});
    }
}
