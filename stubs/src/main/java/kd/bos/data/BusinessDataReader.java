/* Stand-in for the host platform: loads the references of entities; the stand-in loads them when first read. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
    }
}
