/* Stand-in for the host platform: bill numbers from a counter: the entity's name and the next number. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject object, String orgId) {
        return entity.toUpperCase() + "-" + DB.genLongId(entity);
    }
}
