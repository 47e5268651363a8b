/* Stand-in for the host platform: the cal app's CostPrice4CostRecordService. Cost prices (the price
 * library the rework price object reads) belong to that app and none are kept here, so no cost record
 * gets a price: the result maps nothing. */
package kd.bos.host.services;

import java.util.HashMap;
import java.util.Map;

public final class CostPrice4CostRecordService {
    private CostPrice4CostRecordService() {
    }

    public static Map<Object, Object> updateCostFromCostPrice(Map<Long, ?> accountMaterials, Map<String, Object> common) {
        return new HashMap<>();
    }
}
