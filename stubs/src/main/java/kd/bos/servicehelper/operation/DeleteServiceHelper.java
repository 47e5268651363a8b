/* Stand-in for the host platform: deletes the entities (with their entries) that pass the filters. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(Meta.entity(entity), filters);
    }

    public static int delete(MainEntityType type, Object[] pks) {
        Orm.deleteRows(type, Arrays.asList(pks));
        return pks.length;
    }
}
