/* Stand-in for the host platform: CloneUtils, deep copies of DynamicObjects (entries copied; references
 * shared by id); with clearPrimaryKeyValue the copies (and their entry rows) have no ids. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * This stub ignores onlyDbProperty and copies every property; with true, the host copies only
     * the properties stored in the database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /**
     * This stub ignores the type argument and always clones by the source's own type, as it does
     * for the entry rows.
     */
    public Object clone(IDataEntityType type, Object source) {
        DynamicObject from = (DynamicObject) source;
        DynamicObjectType t = from.getDynamicObjectType();
        DynamicObject to = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            int i = t.indexOf(p);
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
                    to.getDynamicObjectCollection(p.getName()).add((DynamicObject) clone(null, row));
                }
            } else if (i > 0 || !clearPrimaryKeyValue) {
                to.set(i, p instanceof BasedataProp ? from.getRefId(i) : from.get(i));
            }
        }
        return to;
    }
}
