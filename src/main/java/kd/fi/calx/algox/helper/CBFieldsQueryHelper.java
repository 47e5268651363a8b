/*
 * Turns the configured calculation dimension and divide-basis field names into query select lists
 * and Field definitions for a given bill entity. The constructor fixes the field list once.
 * getAllCalFields and getAllCalSimpleFields resolve each name against the entity metadata and
 * cache the result per entity for the lifetime of the instance. getDimFileds works from the
 * balance model dimension list instead and is not cached.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

public class CBFieldsQueryHelper {

	private Map<String,String> fieldStrCache = new HashMap<String,String>();
	private Map<String,Field[]> simpleFieldStrCache = new HashMap<String,Field[]>();
	private String[] fields;

	public CBFieldsQueryHelper() {
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		String divideBasis = CommonSettingHelper.getDivideBasisStr();
		// calorg is placed first when the divide basis string does not contain it. For example,
		// divide basis costaccount and dimensions material,lot give calorg, costaccount, material,
		// lot.
		if (!divideBasis.contains("calorg"))
			divideBasis = "calorg,"+divideBasis;
		fields = (divideBasis+","+calDimensionStr).split(",");
	}
	
	/**
	 * 获取核算维度和分摊基础字段
	 * @return
	 */
	public String[] getCaldimensionAndDivideBasisFields() {
		// Returns the array held by this instance, not a copy, so changes made by a caller also
		// change later field lists built here.
		return fields;
	}

	/**
	 * 获取字段列表，如：costaccount,entry.material as material
	 * 
	 * @param billEntityNumber
	 * @return
	 */
	public String getAllCalFields(String billEntityNumber) {
		
		String fieldStr = fieldStrCache.get(billEntityNumber);
		if (fieldStr != null)
			return fieldStr;
		
		
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
		StringBuilder sb = new StringBuilder();
		// A field missing from the entity aborts with a business exception. Entry fields come out
		// as "entry.material as material", while header fields such as costaccount stay bare.
		for (String field : fields) {

			IDataEntityProperty property= entityType.findProperty(field);
			if(property==null){
			    String msg=String.format(ResManager.loadKDString("实体【%1$s】不存在属性%2$s", "CBFieldsQueryHelper_2","fi-calx-algox", new Object[0]),entityType.getName(),field);
			    throw new KDBizException(msg);
			}
			
			IDataEntityType parentProp = property.getParent();
			boolean isEntryProp = parentProp instanceof EntryType;
			if (isEntryProp) {
				sb.append(parentProp.getName());
				sb.append('.');
			}

			sb.append(field);
			if (isEntryProp) {
				sb.append(" as ");
				sb.append(field);
			}
			sb.append(',');
		}

		sb.deleteCharAt(sb.length() - 1);

		fieldStr=sb.toString();
		
		
		fieldStrCache.put(billEntityNumber, fieldStr);

		return fieldStr;
	}
	
	public Field[] getAllCalSimpleFields(String billEntityNumber) {
		
		Field[] fieldArrray = simpleFieldStrCache.get(billEntityNumber);
		// A cached array is handed out as a clone, so callers cannot reorder or replace its
		// entries; the Field objects themselves are shared.
		if (fieldArrray != null)
			return fieldArrray.clone();
		

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
		List<Field> dynamicFields = new ArrayList<Field>(16);
		for (String field : fields) {

			IDataEntityProperty property= entityType.findProperty(field);
			if(property==null){
			    String msg=String.format(ResManager.loadKDString("实体【%1$s】不存在属性%2$s", "CBFieldsQueryHelper_2","fi-calx-algox", new Object[0]),entityType.getName(),field);
			    throw new KDBizException(msg);
			}
			// Base data properties hold ids, so they are typed LongType; every other property type
			// is typed as a string.
			if(entityType.findProperty(field) instanceof BasedataProp) {
				dynamicFields.add(new Field(field,DataType.LongType));
			}else {
				dynamicFields.add(new Field(field,DataType.StringType));
			}
		}

		simpleFieldStrCache.put(billEntityNumber, dynamicFields.toArray(new Field[0]));

		return dynamicFields.toArray(new Field[0]);
	}
	public String getDimFileds(String billEntityNumber) {		
		return getDimFileds(billEntityNumber, true);
	}
	/**
	 * With showError false, a field missing from the entity is skipped instead of raising an
	 * exception, and the result is an empty string when no field resolves.
	 */
	public String getDimFileds(String billEntityNumber,boolean showError) {
		String[] dynamicFileds = CalBalanceModelHelper.getDimField().toArray(new String[0]);
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
		StringBuilder sb = new StringBuilder();
		for (String field : dynamicFileds) {

			IDataEntityProperty property= entityType.findProperty(field);
			if(property==null){
			    String msg=String.format(ResManager.loadKDString("实体【%1$s】不存在属性%2$s", "CBFieldsQueryHelper_2","fi-calx-algox", new Object[0]),entityType.getName(),field);
			    if (showError)throw new KDBizException(msg);
			}
			else {
				IDataEntityType parentProp = property.getParent();
				boolean isEntryProp = parentProp instanceof EntryType;
				if (isEntryProp) {
					sb.append(parentProp.getName());
					sb.append('.');
				}

				sb.append(field);
				if (isEntryProp) {
					sb.append(" as ");
					sb.append(field);
				}
				sb.append(',');
			}
			
		}

		// Guarded so that an empty builder, when no field resolved, is left as it is rather than
		// shortened.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}
}
