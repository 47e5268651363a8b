package kd.fi.calx.algox.diff.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.diff.EntityExInfo;

/**
 * The caches are per instance and keyed by entity number, plus prefix for the select fragment. They only live as long as one helper
 * object.
 */
public class ExFieldHelper {

    //缓存配置的扩展字段，特殊字段及其顺序
    private Map<String, String> fieldStrCache = new HashMap<>();
    private Map<String, Field[]> simpleFieldStrCache = new HashMap<>();

    public String getAllExFields(String calbillEntityNumber){
        return getAllExFields(calbillEntityNumber,"");
    }

    /**
     * Builds a select fragment of extension fields present on the entity. Entry fields get the
     * entry name prefix. For entry e, field x and preStr p it appends ",e.x as px". The result
     * starts with a comma so it can follow an existing select list, and is empty when no field
     * matches.
     */
    public String getAllExFields(String calbillEntityNumber,String preStr){
        String fieldStr = fieldStrCache.get(calbillEntityNumber + "\u0000" + preStr);
        if(fieldStr != null){
            return fieldStr;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(calbillEntityNumber);

        StringBuilder sb = new StringBuilder();
        List<String> exFieldSet = getExFieldSet();
        for(String field : exFieldSet){
            IDataEntityProperty property = entityType.findProperty(field);
            if(property == null){
                continue;
            }
            IDataEntityType parentProp = property.getParent();
            boolean isEntryProp = parentProp instanceof EntryType;
            sb.append(',');
            if(isEntryProp) {
                sb.append(parentProp.getName());
                sb.append('.');
            }
            sb.append(field);
            sb.append(" as ");
            sb.append(preStr);
            sb.append(field);
        }
        fieldStr = sb.toString();
        fieldStrCache.put(calbillEntityNumber + "\u0000" + preStr,fieldStr);
        return fieldStr;
    }

    /**
     * Basedata fields are typed Long, since they carry the id, and all others String. A cache hit
     * returns the same array instance that was stored.
     */
    public Field[] getAllExSimpleFields(String calbillEntityNumber){
        Field[] fieldArrray = simpleFieldStrCache.get(calbillEntityNumber);
        if(fieldArrray != null){
            return fieldArrray;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(calbillEntityNumber);

        List<Field> dynamicFields = new ArrayList<>(16);
        List<String> exFieldSet = getExFieldSet();
        for(String field : exFieldSet){
            IDataEntityProperty property = entityType.findProperty(field);
            if(property == null){
                continue;
            }
            if(entityType.findProperty(field) instanceof BasedataProp){
                dynamicFields.add(new Field(field,DataType.LongType));
            }else{
                dynamicFields.add(new Field(field,DataType.StringType));
            }
        }
        simpleFieldStrCache.put(calbillEntityNumber,dynamicFields.toArray(new Field[0]));
        return dynamicFields.toArray(new Field[0]);
    }

    /**
     * Not cached: every call reads the metadata and reruns the rule query.
     */
    public List<EntityExInfo> getEntityExInfos(String calbillEntityNumber){
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(calbillEntityNumber);

        List<EntityExInfo> entityExInfos = new ArrayList<>(16);
        List<String> exFieldSet = getExFieldSet();
        Set<String> dealedFields = new HashSet<>(16);
        // Rules may repeat a field name, and repeats are not removed in the other methods here.
        for(String field : exFieldSet){
            if(dealedFields.contains(field)) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(field);
            if(property == null){
                continue;
            }
            IDataEntityType parentProp = property.getParent();
            boolean isEntryProp = parentProp instanceof EntryType;
            EntityExInfo entityExInfo = new EntityExInfo();
            if(isEntryProp) {
                entityExInfo.setEntryName(parentProp.getName());
            }
            entityExInfo.setPropertyName(field);
            entityExInfo.setDbField(property.getAlias());
            entityExInfos.add(entityExInfo);
            dealedFields.add(field);
        }
        return entityExInfos;
    }

    /**
     * Queries the enabled rules mapping im_saloutbill to cal_outcalbill on every call. It returns
     * extension field names ordered by rule id.
     */
    public List<String> getExFieldSet(){
        List<String> exFieldSet = new ArrayList<>(16);
        //销售出库单对应的出库核算单规则
        QFilter filter = new QFilter("sourcebill.number", "=", "im_saloutbill");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("calbill","=","cal_outcalbill"));
        DynamicObjectCollection purRules  = QueryServiceHelper.query("cal_calbillrule", "id,fieldmap.calfield,fieldmap.isextendfield", filter.toArray(),"id");
        for(DynamicObject rule : purRules){
            //扩展字段，先不考虑entryentity对象，处理起来比较麻烦
            if(rule.getBoolean("fieldmap.isextendfield")){
                exFieldSet.add(rule.getString("fieldmap.calfield"));
            }
        }
        return exFieldSet;
    }

    /**
     * Returns the extension field names as ",a,b" without checking that the entity has them. An
     * empty string means none.
     */
    public  String getExFieldNoCalSet(String entitynumber){
        //销售出库单对应的出库核算单规则
        QFilter filter = new QFilter("sourcebill.number", "=", "im_saloutbill");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("calbill","=","cal_outcalbill"));
        DynamicObjectCollection purRules  = QueryServiceHelper.query("cal_calbillrule", "id,fieldmap.calfield,fieldmap.isextendfield", filter.toArray(),"id");
        StringBuilder sb = new StringBuilder();
        for(DynamicObject rule : purRules){
            //扩展字段，先不考虑entryentity对象，处理起来比较麻烦
            if(rule.getBoolean("fieldmap.isextendfield")){
                sb.append(",").append(rule.getString("fieldmap.calfield"));
            }
        }
        return sb.toString();
    }

    /**
     * Static and uncached. Names not found on the entity are skipped. For "material,x" with x on
     * entry e and an empty preFlag, the result is "material as material,e.x as x". At least one
     * name must exist on the entity, or substring(1) on an empty builder throws
     * StringIndexOutOfBoundsException.
     */
    public static String getSelectFieldsStr(String calbillEntityNumber,String feilds,String preFlag){
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(calbillEntityNumber);

        StringBuilder sb = new StringBuilder();
        for(String field : feilds.split(",")){
            IDataEntityProperty property = entityType.findProperty(field);
            if(property == null){
                continue;
            }
            IDataEntityType parentProp = property.getParent();
            boolean isEntryProp = parentProp instanceof EntryType;
            sb.append(',');
            if(isEntryProp) {
                sb.append(parentProp.getName());
                sb.append('.');
            }
            sb.append(field);
            sb.append(" as ");
            sb.append(preFlag);
            sb.append(field);
        }
        return sb.substring(1);
    }
}
