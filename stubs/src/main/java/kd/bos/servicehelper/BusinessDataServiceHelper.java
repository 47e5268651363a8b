/* Stand-in for the host platform: loads whole entities (header, entries, references) and makes new ones. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.entity(entity));
    }

    /**
     * The select list is ignored and whole entities come back, whereas the platform loads only the
     * listed fields.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Orm.load(Meta.entity(entity), filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return Orm.load(Meta.entity(entity), filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return Orm.load(type, Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        DynamicObject[] found = Orm.load(type, Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, Meta.entity(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, Meta.entity(entity));
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] found = Orm.load(Meta.entity(entity), filters, null);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /**
     * There is no cache here: each FromCache call reads storage just as the plain load does, where
     * the platform serves these from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byId(Orm.load(Meta.entity(entity), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byId(Orm.load(Meta.entity(entity), filters, null));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
