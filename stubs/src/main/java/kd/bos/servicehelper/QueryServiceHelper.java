/* Stand-in for the host platform: ORM queries as plain rows or DataSets. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Orm.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Orm.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return Orm.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return Orm.queryDataSet(entity, select, filters, orderBy, -1, null);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Orm.ids(Meta.entity(entity), filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = Orm.ids(Meta.entity(entity), filters, orderBy);
        return top < 0 || ids.size() <= top ? ids : new ArrayList<>(ids.subList(0, top));
    }
}
