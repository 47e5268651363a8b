/*
 * Builds SQL-style select lists and matching column aliases for the balance dimensions of the
 * costing balance entity, so that balance rows and cost detail rows can be read with the same
 * column names. The constructor fills dimFieldMap once from either the new balance table model or
 * the older balance model, then falls back to a fixed default list. Every public method walks that
 * map. Base-data properties that are not flex properties also get ".number" and ".name" columns.
 * Entity metadata is loaded through registerEntity, which keeps one cached copy per entity key for
 * the life of the parser.
 */
package kd.fi.calx.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;

// 实体字段与余额对象关联类。
public class BalanceDimFieldParser {
    /**
     * Fallback dimension keys, used only when neither balance model yields any MAIN or DIM field.
     */
    private static final String[] DEFAULT_DIM_FIELDS = {"costaccount", "storageorgunit", "ownertype", "owner", "material", "assist", "lot", "warehouse", "location", "invtype", "invstatus", "project", "mversion"};

    /**
     * Keyed by dimension field; the value is that field's property on the balance entity, and its
     * type decides whether number and name columns are added.
     */
    private final Map<String, IDataEntityProperty> dimFieldMap;
    /**
     * Metadata cache filled by registerEntity; it is per instance, so each new parser loads
     * metadata again.
     */
    private Map<String, MainEntityType> entityCache = new HashMap<>();
    private static final String COST_RECORD_ENTRY_KEY = "entry";
    private static final String COST_ADJUST_ENTRY_KEY = "entryentity";

    /**
     * Field initializers run before the constructor body, so this flag is already set when the
     * constructor branches on it.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    public BalanceDimFieldParser() {
        this.dimFieldMap = new HashMap<>();
        MainEntityType balanceType = null;
        if (isNewBalance) {
            balanceType = registerEntity("cal_bal");
        } else {
            balanceType = registerEntity("cal_balance");
        }
        Set<BizDataType> bizDataTypeSet = new HashSet<>();
        bizDataTypeSet.add(BizDataType.MAIN);
        bizDataTypeSet.add(BizDataType.DIM);
        Map<BizDataType, Set<String>> fieldMap = null;
        if (isNewBalance) {
            BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
            // Both MAIN and DIM columns of the new balance table are treated as dimensions.
            Set<String> dimFields = tb.getColsByDataType(new BizDataType[]{BizDataType.DIM, BizDataType.MAIN});
            List<String> dimList = new ArrayList<>(dimFields);
            Collections.sort(dimList);
            for (String field : dimList) {
                // Cost element and cost sub-element columns are left out, so they never appear in
                // any select list built here.
                if (!"costelement".equals(field) && !"costsubelement".equals(field)) {
                    dimFieldMap.put(field, balanceType.findProperty(field));
                }
            }
        } else {
            // The older model reads MAIN and DIM field sets from the balance model; either set may
            // be absent, hence the null checks.
            fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
            if (fieldMap.get(BizDataType.MAIN) != null) {
                for (String dimField : fieldMap.get(BizDataType.MAIN)) {
                    dimFieldMap.put(dimField, balanceType.findProperty(dimField));
                }
            }
            if (fieldMap.get(BizDataType.DIM) != null) {
                for (String dimField : fieldMap.get(BizDataType.DIM)) {
                    dimFieldMap.put(dimField, balanceType.findProperty(dimField));
                }

            }
        }
        // Used when both sources return nothing, so callers always get a non-empty dimension set.
        if (dimFieldMap.isEmpty()) {
            for (String defaultdim : DEFAULT_DIM_FIELDS) {
                dimFieldMap.put(defaultdim, balanceType.findProperty(defaultdim));
            }
        }
    }

    public Set<String> getDimFields() {
        // Returns a copy, so callers can change the set without touching dimFieldMap.
        return new HashSet<>(dimFieldMap.keySet());
    }

    // 获取维度名称列表
    public Set<String> getDimFieldsWithBaseName(boolean hasDimFieldName, boolean hasDimFieldNumber) {
        // Sized for about two entries per field. With hasDimFieldNumber and hasDimFieldName both
        // true, "material" yields "material", "material.number as materialnumber" and
        // "material.name as materialname".
        Set<String> fieldSet = new HashSet<>(dimFieldMap.size() * 2);
        for (Map.Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
            final String fieldKey = entry.getKey();
            // 添加字段
            fieldSet.add(fieldKey);
            // Only plain base data gets lookup columns; flex properties and scalar fields
            // contribute just their key.
            if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
                if (hasDimFieldNumber) {
                    // 添加基础资料的编码字段
                    fieldSet.add(fieldKey + ".number" + " as " + fieldKey + "number");
                }
                if (hasDimFieldName) {
                    // 添加基础资料名字字段
                    fieldSet.add(fieldKey + ".name" + " as " + fieldKey + "name");
                }
            }

        }
        return fieldSet;
    }

    // 获取维度名称列表
    public Set<String> getDimFieldsWithBaseNameNotAs(boolean hasDimFieldName, boolean hasDimFieldNumber) {
        // Same selection rules as getDimFieldsWithBaseName, but gives bare dotted paths such as
        // "material.number" with no alias.
        Set<String> fieldSet = new HashSet<>(dimFieldMap.size() * 2);
        for (Map.Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
            final String fieldKey = entry.getKey();
            // 添加字段
            fieldSet.add(fieldKey);
            if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
                if (hasDimFieldNumber) {
                    // 添加基础资料的编码字段
                    fieldSet.add(fieldKey + ".number");
                }
                if (hasDimFieldName) {
                    // 添加基础资料名字字段
                    fieldSet.add(fieldKey + ".name");
                }
            }

        }
        return fieldSet;
    }

    // 余额取数
    public Set<String> getBalanceFields(boolean hasDimFieldName, boolean hasDimFieldNumber) {
        // Adds id, period and the costing org's number and name to the dimension columns; calorg
        // is handled here and not through dimFieldMap.
        Set<String> fieldSet = getDimFieldsWithBaseName(hasDimFieldName, hasDimFieldNumber);
        fieldSet.add("id");
        fieldSet.add("period");

        if (hasDimFieldNumber) {
            fieldSet.add("calorg.number" + " as calorgnumber");
        }
        if (hasDimFieldName) {
            fieldSet.add("calorg.name" + " as calorgname");
        }

        return fieldSet;
    }


    public Set<String> getDimAliasWithBaseName(boolean hasDimFieldName, boolean hasDimFieldNumber) {
        // Gives the result column names that getDimFieldsWithBaseName produces through its "as"
        // aliases, e.g. "materialnumber" for "material.number as materialnumber".
        Set<String> fieldSet = new HashSet<>(dimFieldMap.size() * 2);
        for (Map.Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
            final String fieldKey = entry.getKey();
            // 添加字段
            fieldSet.add(fieldKey);
            if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
                if (hasDimFieldNumber) {
                    // 添加基础资料的编码字段
                    fieldSet.add(fieldKey + "number");
                }
                if (hasDimFieldName) {
                    // 添加基础资料名字字段
                    fieldSet.add(fieldKey + "name");
                }
            }

        }
        return fieldSet;
    }

    public Set<String> getDimAliasWithBaseNameNotAs(boolean hasDimFieldName, boolean hasDimFieldNumber) {
        // Builds exactly the same set as getDimFieldsWithBaseNameNotAs for the same flags.
        Set<String> fieldSet = new HashSet<>(dimFieldMap.size() * 2);
        for (Map.Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
            final String fieldKey = entry.getKey();
            // 添加字段
            fieldSet.add(fieldKey);
            if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
                if (hasDimFieldNumber) {
                    // 添加基础资料的编码字段
                    fieldSet.add(fieldKey + ".number");
                }
                if (hasDimFieldName) {
                    // 添加基础资料名字字段
                    fieldSet.add(fieldKey + ".name");
                }
            }

        }
        return fieldSet;
    }

    public Set<String> getBalanceAlias(boolean hasDimFieldName, boolean hasDimFieldNumber) {
        // Matches the aliases of getBalanceFields except that "id" is not added.
        Set<String> fieldSet = getDimAliasWithBaseName(hasDimFieldName, hasDimFieldNumber);
        fieldSet.add("period");
        if (hasDimFieldNumber) {
            fieldSet.add("calorgnumber");
        }
        if (hasDimFieldName) {
            fieldSet.add("calorgname");
        }

        return fieldSet;
    }

    public Set<String> getDetailAlias(boolean hasDimFieldName, boolean hasDimFieldNumber) {
        // Detail rows are read under the same aliases as balance rows, so both share one alias
        // set.
        return getBalanceAlias(hasDimFieldName, hasDimFieldNumber);
    }

    // 获取核算维度字段名
    public String getCostRecordFields() {
        return getDetailDimFieldsAndBaseName("cal_costrecord_subentity", COST_RECORD_ENTRY_KEY);
    }

    // 获取调整维度字段名
    public String getCostAdjustFields() {
        return getDetailDimFieldsAndBaseName("cal_costadjust_subentity", COST_ADJUST_ENTRY_KEY);
    }

    // 获取明细对象维度字段名
    public String getDetailDimFieldsAndBaseName(String entityType, String entryKey) {
        StringBuilder fieldsStr = new StringBuilder();
        // The detail entity's metadata decides where each dimension lives, header or entry; fields
        // whose parent is neither are skipped.
        MainEntityType detailEntityType = registerEntity(entityType);
        for (Map.Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
            final String fieldKey = entry.getKey();
            if (detailEntityType.findProperty(fieldKey).getParent() instanceof MainEntityType) {
                // Header fields always get a ".number" column, whatever their type. The result is
                // comma-separated and keeps a trailing comma, and is empty when no field matches.
                fieldsStr.append(fieldKey).append(',');
                // 额外增加基础资料
                fieldsStr.append(fieldKey).append(".number as ").append(fieldKey).append("number").append(',');
            } else if (detailEntityType.findProperty(fieldKey).getParent() instanceof EntryType) {
                // Entry fields are prefixed with entryKey and aliased back to the bare key. For
                // entryKey "entry", material gives "entry.material as
                // material,entry.material.number as materialnumber,".
                fieldsStr.append(entryKey).append('.').append(fieldKey).append(" as ").append(fieldKey).append(',');
                // 额外增加基础资料
                if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
                    fieldsStr.append(entryKey).append('.').append(fieldKey).append(".number").append(" as ").append(fieldKey).append("number").append(',');
                }
            }
        }
        return fieldsStr.toString();
    }

    // 获取明细对象维度字段名
    public String getDetailDimFieldsAndBaseNumberName(String entityType, String entryKey) {
        // Same layout as getDetailDimFieldsAndBaseName, with an extra ".name as <key>name" column
        // next to each number column.
        StringBuilder fieldsStr = new StringBuilder();
        MainEntityType detailEntityType = registerEntity(entityType);
        for (Map.Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
            final String fieldKey = entry.getKey();
            if (detailEntityType.findProperty(fieldKey).getParent() instanceof MainEntityType) {
                fieldsStr.append(fieldKey).append(',');
                // 额外增加基础资料
                fieldsStr.append(fieldKey).append(".number as ").append(fieldKey).append("number").append(',');
                fieldsStr.append(fieldKey).append(".name as ").append(fieldKey).append("name").append(',');
            } else if (detailEntityType.findProperty(fieldKey).getParent() instanceof EntryType) {
                fieldsStr.append(entryKey).append('.').append(fieldKey).append(" as ").append(fieldKey).append(',');
                // 额外增加基础资料
                if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
                    fieldsStr.append(entryKey).append('.').append(fieldKey).append(".number").append(" as ").append(fieldKey).append("number").append(',');
                    fieldsStr.append(entryKey).append('.').append(fieldKey).append(".name").append(" as ").append(fieldKey).append("name").append(',');
                }
            }
        }
        return fieldsStr.toString();
    }

    public String getFieldName(String field) {
        // field must be one of the keys from getDimFields; an unknown key has no property to read.
        return dimFieldMap.get(field).getDisplayName().toString();
    }

    public String getFieldDisplayField(String field) {
        IDataEntityProperty prop = dimFieldMap.get(field);
        // Any BasedataProp, flex included, maps to its "<field>number" alias, the column the
        // select builders use for the code value.
        if (prop instanceof BasedataProp) {
            return field + "number";
        }
        return field;
    }

    private MainEntityType registerEntity(String entityType) {
        // Loads metadata for an entity key on first use and serves later calls from entityCache.
        MainEntityType entityTypeObj = entityCache.get(entityType);
        if (entityTypeObj == null) {
            entityTypeObj = MetadataServiceHelper.getDataEntityType(entityType);
            entityCache.put(entityType, entityTypeObj);
        }
        return entityTypeObj;
    }

    public String getDetailDimFields(String entityType, String entryKey) {
        StringBuilder fieldsStr = new StringBuilder();
        MainEntityType detailEntityType = registerEntity(entityType);
        for (Map.Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
            final String fieldKey = entry.getKey();
            // Header fields are also aliased to their own key here, so header and entry columns
            // share one naming scheme with no number columns.
            if (detailEntityType.findProperty(fieldKey).getParent() instanceof MainEntityType) {
                fieldsStr.append(fieldKey).append(" as ").append(fieldKey).append(',');
            } else if (detailEntityType.findProperty(fieldKey).getParent() instanceof EntryType) {
                fieldsStr.append(entryKey).append('.').append(fieldKey).append(" as ").append(fieldKey).append(',');
            }
        }
        return fieldsStr.toString();
    }
}
