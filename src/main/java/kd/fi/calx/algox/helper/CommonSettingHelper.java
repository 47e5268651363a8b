/*
 * Reads the single cal_setting record identified by ID from the cache and exposes parts of it.
 * These are comma-separated column lists, cost adjustment bill types chosen with a preference for
 * a default, and sets of business type ids. It also reads the field mappings marked as extension
 * fields from enabled purchase-in bill rules. It copies those fields from a source object to a
 * destination object when both entity types define the property.
 */
package kd.fi.calx.algox.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonSettingHelper {

    /**
     * Primary key of the cal_setting record. Every getter in this class loads the setting through
     * getSettingObj with this id.
     */
    public static final long ID = 683799445774680063L;
	
	public static String getDivideBasisStr(){
		DynamicObject setting = getSettingObj();
		String divideBasisStr = setting.getString("dividebasiscols");
		// Strips at most one comma from each end, so ",a,b," becomes "a,b" and the inner
		// separators stay.
		if ( divideBasisStr.startsWith(",")) {
			divideBasisStr = divideBasisStr.substring(1, divideBasisStr.length());
		}
		if (divideBasisStr.endsWith(",")) {
			divideBasisStr   = divideBasisStr.substring(0, divideBasisStr.length()-1);
		}
		return divideBasisStr;
	}
	
	public static String getCalDimensionStr(){
		DynamicObject setting = getSettingObj();
		String calDimensionStr = setting.getString("caldimensioncols");
		if ( calDimensionStr.startsWith(",")) {
			calDimensionStr = calDimensionStr.substring(1, calDimensionStr.length());
		}
		if (calDimensionStr.endsWith(",")) {
			calDimensionStr   = calDimensionStr.substring(0, calDimensionStr.length()-1);
		}
		return calDimensionStr;
	}

	/**
	 * 取得单据规则中，标注为扩展字段的单据字段
	 */
	public static Set<String> getExFieldSet(){
		Set<String> exFieldSet = new HashSet<String>();
		// Only rules whose source bill is im_purinbill and whose enable flag is "1" are read. The
		// query flattens the fieldmap entries, so each returned row is one field mapping.
		QFilter filter = new QFilter("sourcebill.number", "=", "im_purinbill");
		filter.and(new QFilter("enable", "=", "1"));
		DynamicObjectCollection purRules= QueryServiceHelper.query("cal_calbillrule","id,fieldmap.calfield,fieldmap.isextendfield",filter.toArray(),null);
		for(DynamicObject rule : purRules){
			if(rule.getBoolean("fieldmap.isextendfield")){
				exFieldSet.add(rule.getString("fieldmap.calfield"));
			}
		}
		return exFieldSet;
	}

	/**
	 * 将单据规则中标注为扩展字段的值从源对象复制到目标对象
	 */
	public static void setExFieldValue(MainEntityType destEntiyType, MainEntityType srcEntityType, DynamicObject destInfo, DynamicObject srcInfo){
		// Runs the rule query again on every call. It copies the raw value even for base-data
		// fields, unlike the overload that takes the field set.
		Set<String> exFieldSet = getExFieldSet();
		if(exFieldSet == null || exFieldSet.isEmpty()){
			return;
		}
		for(String exField : exFieldSet){
			IDataEntityProperty srcProperty = srcEntityType.findProperty(exField);
			IDataEntityProperty destProperty = destEntiyType.findProperty(exField);
			// A field that either entity type lacks is skipped rather than failing the copy.
			if(srcProperty == null || destProperty == null){
				continue;
			}
			destInfo.set(exField, srcInfo.get(exField));
		}
	}
	
	public  static DynamicObject getSettingObj(){
		DynamicObject setting =BusinessDataServiceHelper.loadSingleFromCache(ID, "cal_setting");
		return setting;
	}
	
	public  static DynamicObject getCostAdjustOutBillType(){
		return getBillType("caloutbilltypes", "im_SalOutBill_STD_BT_S");
	}
	
	public  static DynamicObject getCostAdjustInBillType(){
		return getBillType("calinbilltypes", "im_PurInBill_STD_BT_S");
	}
	
	private  static DynamicObject getBillType(String billTypeName,String defaultBillTypeNum){
		DynamicObject setting =getSettingObj();
		DynamicObjectCollection billTypes = setting.getDynamicObjectCollection(billTypeName);
		// The default bill type is looked up by number and may not exist, in which case
		// defaultBillType stays null.
		DynamicObject[] defaultBillTypes = BusinessDataServiceHelper.load("bos_billtype", "billtype",new QFilter[] {new QFilter("number","=",defaultBillTypeNum)});//单据类型
		DynamicObject defaultBillType = null;
		if(defaultBillTypes != null && defaultBillTypes.length > 0 )
			defaultBillType = defaultBillTypes[0];
		boolean isContain = false;
		// If the configured list contains the default, the default is returned. Otherwise the
		// first configured entry's type is returned, which can be null if that entry is empty. An
		// empty list returns null.
		if(billTypes.size()>=1){
			for(DynamicObject billtype : billTypes){
				DynamicObject billTypeDyc = billtype.getDynamicObject("fbasedataid");
				if(billTypeDyc == null)
					continue;
				if(defaultBillType  != null && defaultBillType.getString("id").equals(billTypeDyc.getString("id"))) {
					isContain = true;
					break;
				}
			}
			if(isContain)
				return defaultBillType;
			else
				return billTypes.get(0).getDynamicObject("fbasedataid");
		}else{
			return null;
		}
	}
	
	public  static Set<Long> getNotUpdBalBizType(){
		DynamicObject setting =getSettingObj();
		DynamicObjectCollection bizTypeColl = setting.getDynamicObjectCollection("notupdatebalance");
		Set<Long> bizTypeIdSet = new HashSet<Long>(16);
		// Entries with no base data set are skipped, so the set holds only real business type ids.
		for(DynamicObject bizType : bizTypeColl){
			DynamicObject bizTypeDyc = bizType.getDynamicObject("fbasedataid");
			if(bizTypeDyc == null)
				continue;
			else
				bizTypeIdSet.add(bizTypeDyc.getLong("id"));
		}
		return bizTypeIdSet;
	}

	/**
	 * 将给定扩展字段的值从源对象复制到目标对象，基础资料字段取其id
	 */
	public static void setExFieldValue(Set<String> exFieldSet,MainEntityType destEntiyType, MainEntityType srcEntityType, DynamicObject destInfo, DynamicObject srcInfo){
		if(exFieldSet == null || exFieldSet.isEmpty()){
			return;
		}
		for(String exField : exFieldSet){
			IDataEntityProperty srcProperty = srcEntityType.findProperty(exField);
			IDataEntityProperty destProperty = destEntiyType.findProperty(exField);
			if(srcProperty == null || destProperty == null){
				continue;
			}
			// For base-data source properties the value is read through the "<field>_id" key, so
			// the destination receives the referenced id rather than the object.
			if(srcProperty instanceof BasedataProp){
				destInfo.set(exField, srcInfo.get(exField+"_id"));
			}else{
				destInfo.set(exField, srcInfo.get(exField));
			}
		}
	}


	/**
	 * 取得0出入方式的业务类型
	 * @return 配置的0出入方式的业务类型id集合
	 */
	public static Set<Long> getZeroInOutBizTypeIds(){
		DynamicObject setting =getSettingObj();
		DynamicObjectCollection col = setting.getDynamicObjectCollection("zeroinoutbiztype");
		Set<Long> billtypeids = new HashSet<Long>(16);
		// Works like getNotUpdBalBizType but reads the zeroinoutbiztype collection, skipping
		// entries with no base data.
		for(DynamicObject dynamicObject : col){
			DynamicObject bizDyc = dynamicObject.getDynamicObject("fbasedataid");
			if(bizDyc == null)
				continue;
			else
				billtypeids.add(bizDyc.getLong("id"));
		}
		return billtypeids;
	}
	
}
