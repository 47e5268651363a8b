/*
 * Reads runtime parameters from the cal_dbparam entity by key and optional organization. The first
 * time a key is asked for, it creates a record holding the key's default value. getString does the
 * lookup and caches found values in the per-thread ThreadCache. The typed getters parse its string
 * and return null when it is empty.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * <pre>
 * 系统运行参数工具类
 * </pre>
 */
public class CalDbParamServiceHelper {

    private final static String KEY_NAME = "key";
    private final static String VALUE_NAME = "value";
    private final static String ORG_NAME = "org";

    /**
     * 获取系统参数，不存在时按默认值新建
     * @param key 系统参数key
     * @return
     */
    public static String getString(String key, String orgId) {
        // An empty orgId means org 0 for any new record, but no org filter is added to the query.
        // Records of every org then match, and the first one loaded wins.
        Long orgid = StringUtils.isEmpty(orgId) ? 0L : Long.valueOf(orgId);
        String paramValue = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_dbparam");
        List<QFilter> filters = new ArrayList<>(16);
        QFilter keyFilter = new QFilter(KEY_NAME, "=", key);
        filters.add(keyFilter);
        String cacheKey = key;
        if(StringUtils.isNotEmpty(orgId)){
            QFilter orgIdFilter = new QFilter(ORG_NAME, "=", orgid);
            filters.add(orgIdFilter);
            // The org id is appended to the cache key, so the same key for different orgs is
            // cached separately. For example, a key asked for with org 100 is cached under the key
            // followed by 100.
            cacheKey += orgid;
        }
        paramValue = (String) ThreadCache.get(cacheKey);
        if (paramValue == null) {
            DynamicObject[] paramDycs = BusinessDataServiceHelper.load("cal_dbparam", "key,value,org", filters.toArray(new QFilter[0]));
            // When no record exists yet, save one holding the default from
            // CalDbParamConstant.keyDefaultValueMap and return that default. The default is null
            // when the map has no entry for the key.
            if (paramDycs.length < 1) {
                DynamicObject newParamDyc = new DynamicObject(entityType);
                String defaultValue = CalDbParamConstant.keyDefaultValueMap.get(key);
                newParamDyc.set(KEY_NAME, key);
                newParamDyc.set(ORG_NAME, orgid);
                newParamDyc.set(VALUE_NAME, defaultValue);
                paramValue = defaultValue;
                SaveServiceHelper.save(new DynamicObject[]{newParamDyc});
            } else {
                paramValue = paramDycs[0].getString("value");
            }
            // A null value is not cached, so such a key is read from the database again on each
            // call in this thread.
            if (paramValue != null) {
                ThreadCache.put(cacheKey, paramValue);
            }
        }
        return paramValue;
    }

    /**
     * <pre>
     * 获取系统参数，int类型
     * </pre>
     *
     * @param key field
     * @return Integer return
     */
    public static Integer getInteger(String key) {
        return getInteger(key, null);
    }

    /**
     * <pre>
     * 获取系统参数，int类型
     * </pre>
     *
     * @param key field
     * @return Integer return
     */
    public static Integer getInteger(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        // Throws NumberFormatException when the stored text is not an integer.
        return Integer.valueOf(param);
    }

    /**
     * <pre>
     * 获取系统参数，Long类型
     * </pre>
     *
     * @param key field
     * @return Long
     */
    public static Long getLong(String key) {
        return getLong(key, null);
    }

    /**
     * <pre>
     * 获取系统参数，Long类型
     * </pre>
     *
     * @param key field
     * @return Long
     */
    public static Long getLong(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        return Long.valueOf(param);
    }

    /**
     * <pre>
     * 获取系统参数，BigDecimal类型
     * </pre>
     *
     * @param key field
     * @return BigDecimal
     */
    public static BigDecimal getBigDecimal(String key) {
        return getBigDecimal(key, null);
    }

    /**
     * <pre>
     * 获取系统参数，BigDecimal类型
     * </pre>
     *
     * @param key field
     * @return BigDecimal
     */
    public static BigDecimal getBigDecimal(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        // Throws NumberFormatException when the stored text is not a valid decimal.
        return new BigDecimal(param);
    }

    /**
     * <pre>
     * 获取系统参数，boolean类型
     * </pre>
     *
     * @param key field
     * @return Boolean
     */
    public static Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    /**
     * <pre>
     * 获取系统参数，boolean类型
     * </pre>
     *
     * @param key field
     * @return Boolean
     */
    public static Boolean getBoolean(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        // Only the text "true", in any letter case, yields TRUE; any other non-empty value yields
        // FALSE.
        return Boolean.valueOf(param);
    }

}
