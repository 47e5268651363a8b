/* Stand-in for the host platform: stores entities with their entries (new ids for new rows). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Orm.save(objects);
        return objects;
    }
}
