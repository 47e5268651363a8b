/*
 * Turns a saved query scheme into a filter form object. The scheme record supplies a JSON string
 * and a form id, and the custfilters part of the JSON is deserialized against that form's entity
 * type. Referenced data is then loaded so reference fields are filled in. Callers may start from a
 * scheme id or from an already loaded scheme record.
 */
package kd.fi.calx.algox.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuerySchemeHelper {

    public static DynamicObject getFormDycBySchemeId(Object schemeId) {
        // A null id or a missing scheme record both give null.
        if (schemeId == null) return null;
        /**
         * id=schemeId
         */
        DynamicObject schemeDyc = BusinessDataServiceHelper.loadSingle("cal_query_scheme", new QFilter("id", "=", schemeId).toArray());
        return getFormDycByScheme(schemeDyc);
    }

    public static DynamicObject getFormDycByScheme(DynamicObject schemeDyc) {
        if (schemeDyc == null) return null;

        String filterSchemeStr = schemeDyc.getString("schemestr_tag");
        /**
         * 表单标识
         */
        String entityId = schemeDyc.getString("formid.id");
        /**
         * 反序列化成DynamicObject
         */
        DynamicObject formDyc = toDynamicObject(filterSchemeStr, entityId);
        return formDyc;
    }

    /**
     * 反序列化成DynamicObject
     */
    public static DynamicObject toDynamicObject(String schemeJson, String entityId) {
        // An empty scheme string yields a blank object of the form's type instead of null.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);

        /**
         * 方案内容为空
         */
        if (StringUtils.isEmpty(schemeJson)) {
            return new DynamicObject(type);
        }

        /**
         * 启用序列化插件
         */
        Map<String, Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        // Only custfilters is deserialized; the other keys of the JSON are not read.
        String custfilters = (String) filterMap.get("custfilters");
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // The binder ties the deserializer to the form's type, so the JSON properties map onto
        // that type's fields.
        DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);

        /**
         * 加载引用，如果有引用字段只存了id，调用是需要加载
         */
        BusinessDataReader.loadRefence(new DynamicObject[]{fromDataDyc}, type);

        return fromDataDyc;
    }
}
