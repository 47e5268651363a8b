/*
 * Builds a CalCulateOutParams from an out-cost calculation form object and checks it before the
 * calculation runs. It copies the form's switches and running modes, then groups the checked check
 * items by purpose. For a cost call it stops there. Otherwise it checks every range entry, adds
 * each entry's cost book, range and resolved material set, and applies the cutoff-date rules. It
 * then stores the query scheme id and turns a saved bill-number filter into a QFilter string.
 * analyseMaterialSet resolves the materials of one entry from material groups first, then from a
 * from/to number range, then from a plain "from" list.
 */
package kd.fi.calx.algox.helper;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;

public class CalculateParamHelper {

	/**
	 * 构建分布式计算参数
	 * @param isCostCall 是否成本调用
	 * @param isConcurrency 是否高并发
	 */
	public static CalCulateOutParams buildDistributedParam(boolean isCostCall,boolean isConcurrency,
			DynamicObject calOutDyc,Long schemeId){
		CalCulateOutParams param = new CalCulateOutParams();

		DynamicObjectCollection checkEntryDycs = (DynamicObjectCollection) calOutDyc
				.getDynamicObjectCollection("checkentry");
		// Outer key is the purpose and the inner map is check item id to level, so a second
		// checked row with the same purpose and item overwrites the earlier level.
		Map<String, Map<Long, String>> allCheckItemMap = new HashMap<String, Map<Long, String>>(16);
		param.setWriteRpt(calOutDyc.getBoolean("cbxwriterpt"));
		param.setMatrix(calOutDyc.getBoolean("cbxmatrix"));
		param.setWriteErrRpt(calOutDyc.getBoolean("cbxwriteerrrpt"));
		param.setWeightavgRunningMode(calOutDyc.getInt("weightavg"));
		param.setSppriceRunningMode(calOutDyc.getInt("spprice"));
		param.setMovedavgRunningMode(calOutDyc.getInt("movedavg"));
		param.setFifoRunningMode(calOutDyc.getInt("fifo"));
		param.setFifoPeriodRunningMode(calOutDyc.getInt("fifo_period"));
		param.setConcurrency(calOutDyc.getInt("concurrency"));
		param.setCostatenddateenable(calOutDyc.getBoolean("costatenddateenable"));
		param.setCostatenddate(calOutDyc.getDate("costatenddate"));
		param.setVoucherdutweightedavgat(calOutDyc.getBoolean("voucherdutweightedavgat"));
		param.setDesigoutweightedavgat(calOutDyc.getBoolean("desigoutweightedavgat"));
		param.setCoverdesigoutcost(calOutDyc.getBoolean("coverdesigoutcost"));
		
		// Unchecked rows are skipped entirely, so a purpose that has no checked rows gets no key
		// in the map.
		for(DynamicObject checkEntryDyc : checkEntryDycs) {
			Boolean ischeck = checkEntryDyc.getBoolean("ischeck");
			if(!ischeck)continue;
			Long itemId = checkEntryDyc.getDynamicObject("checkitem").getLong("id");
			String level = checkEntryDyc.getString("level");
			String purpose = checkEntryDyc.getString("purpose");
			
			Map<Long, String> checkItemMap = allCheckItemMap.get(purpose);
			if(checkItemMap == null)
				checkItemMap = new HashMap<Long, String>(16);				
			checkItemMap.put(itemId, level);
			allCheckItemMap.put(purpose, checkItemMap);
		}
		param.setCheckItems(allCheckItemMap);
		
		// A cost call returns here with only the settings and check items filled. Entry
		// validation, the scheme id and the bill-number filter are all skipped.
		if(isCostCall) {
			return param;
		}
		DynamicObjectCollection calOutEntryDycs = (DynamicObjectCollection) calOutDyc
				.getDynamicObjectCollection("entry");
		int size = calOutEntryDycs.size();
		if( size == 0) {
			throw new KDBizException(
					ResManager.loadKDString("请至少录入一条有效核算范围分录进行出库核算。", "CalculateOutCostPlugin_12", "fi-calx-algox", new Object[0]));
		}
		
		Set<Long> periodidSet = new HashSet<>(16);
		/**
		 * 将单据中的成本账簿、核算范围、物料从列表中取出，并记录期间 
		 */
		for(int i=0; i < size; i++) {
			DynamicObject calEntryDyc = calOutEntryDycs.get(i);
			DynamicObject costAccount = calEntryDyc.getDynamicObject("costaccount");
			if(costAccount == null) {
				String msg = String.format(ResManager.loadKDString("第%1$s行请选择成本账簿进行出库核算。", "CalculateOutCostPlugin_18", "fi-calx-algox", new Object[0]),i+1);
				throw new KDBizException(msg);
			}
			
			DynamicObject periodObj = calEntryDyc.getDynamicObject("period");
			if(periodObj == null) {
				String msg = String.format(ResManager.loadKDString("第%1$s行成本账簿尚未进行期间初始化。", "CalculateOutCostPlugin_19", "fi-calx-algox", new Object[0]),i+1);
				throw new KDBizException(msg);
			}
			
			Long periodid = periodObj.getLong("id");
			// Holds the distinct period ids across all rows, so two rows in the same period count
			// once in the single-period cutoff rule below.
			periodidSet.add(periodid);
			DynamicObject calRangeObj = calEntryDyc.getDynamicObject("calrange");

			// matIds is null when the row has no group, no "material to" and no "from" entries. It
			// is passed on as is.
			Set<Object> matIds = analyseMaterialSet(calEntryDyc);
			// The isConcurrency flag selects addEntryNoHandle instead of addEntry. Both receive
			// the same arguments, and the range id is null when calrange is empty.
			if(!isConcurrency) {
				param.addEntry(costAccount.getLong("id"), calRangeObj ==null?null:calRangeObj.getLong("id"), matIds);
			}else{
				param.addEntryNoHandle(costAccount.getLong("id"), calRangeObj ==null?null:calRangeObj.getLong("id"), matIds);
			}
		}
		
		boolean costatenddateenable = param.isCostatenddateenable();
		/**
            * 规则校验之加权平均法、个别计价法校验：
            * 1、	若截止日期开启，核算算法包含加权平均法或个别计价法，须录入截止日期，否则报错：请填写截止日期；
            * 2、	若截止日期开启，核算范围中选择的【成本账簿】期间不能为多个期间，否则报错：成本核算截止日期开启时所选成本账簿的期间必须相同；
            * 3、	若截止日期开启，该范围的期间与截止日期需保选择正确，否则报错：截止日期必须在期间以内；
		 */
		if( (0 != param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue())
		||0 != param.getRunningModeMap().get(AccountTypeEnum.SPPRICE.getValue()))
			&&  costatenddateenable) {
			//截止到时，仅选择一个期间
			Date costatenddate = param.getCostatenddate();
			if(null == costatenddate) {
				String msg = String.format(ResManager.loadKDString("请填写截止日期。","CalculateOutCostPlugin_39","fi-calx-algox",new Object[0]));
				throw new KDBizException(msg);
			}
			// For example, rows in periods 101 and 102 give a set of size 2 and are rejected,
			// while several rows all in period 101 pass.
			if(!periodidSet.isEmpty() && periodidSet.size() > 1){
				String msg2 = String.format(ResManager.loadKDString("成本核算截止日期开启时所选成本账簿的期间必须相同。","CalculateOutCostPlugin_28","fi-calx-algox",new Object[0]));
				throw new KDBizException(msg2);
			}
			//检查区间合法性
			for(int i=0; i < size; i++) {
				DynamicObject calEntryDyc = calOutEntryDycs.get(i);
				DynamicObject periodObj = calEntryDyc.getDynamicObject("period");
				Date enddate = periodObj.getDate("enddate");
				Date begindate = periodObj.getDate("begindate");

				if(begindate.getTime() > costatenddate.getTime() || costatenddate.getTime() > enddate.getTime()) {
					String msg = String.format(ResManager.loadKDString("第%1$s行截止日期必须在账簿期间以内。","CalculateOutCostPlugin_29","fi-calx-algox",new Object[0]),i+1);
					throw new KDBizException(msg);
				}
			}
		}

		param.setQuerySchemeId(schemeId);

		// The saved filter is rebuilt against the cal_costrecord_subentity metadata. The
		// bill-number filter string is left unset when the JSON is empty or the builder yields no
		// QFilter.
		String billnofilterjson = calOutDyc.getString("billnofilterjson_tag");
		if(!StringUtils.isEmpty(billnofilterjson)) {
			FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(billnofilterjson, FilterCondition.class);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
			filterBuilder.buildFilter();
			QFilter billnofilter = filterBuilder.getQFilter();
			if(billnofilter != null) {
				param.setBillNoFilterStr(billnofilter.toString());
			}
		}

		return param;
	}
	
	/**
	 * 解析单据中核算范围的物料集合:物料分类优先于物料从至
	 */
	private static Set<Object> analyseMaterialSet(DynamicObject calEntryDyc){
		// Precedence is material groups, then a "material to" range, then the "from" list. When
		// none of them is filled it returns null, meaning no material restriction is built here.
		DynamicObjectCollection materialGroupCol = calEntryDyc.getDynamicObjectCollection("materialgroup");
		DynamicObjectCollection materialFromCol = calEntryDyc.getDynamicObjectCollection("materialfrom");
		DynamicObject materialTo = calEntryDyc.getDynamicObject("materialto");
		
		Set<Object> materialSet = null;
		if(materialGroupCol != null && !materialGroupCol.isEmpty()){
			Set<String> longNumbers = new HashSet<>(materialGroupCol.size());
			// Sorting by long-number length puts ancestor groups before their descendants, so the
			// prefix check below can drop nested groups. For example, with "01" and "0102", "01"
			// is kept and "0102" is skipped because it starts with "01".
			materialGroupCol.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    String num1 = o1.getDynamicObject("fbasedataid").getString("longnumber");
                    String num2 = o2.getDynamicObject("fbasedataid").getString("longnumber");
                    return Integer.compare(num1.length(), num2.length());
                }
            });
			for(DynamicObject materialGroup : materialGroupCol){
				boolean hasParentGroup = false;
				String longNum = materialGroup.getDynamicObject("fbasedataid").getString("longnumber");
				for(String longNumber : longNumbers){
					if(longNum.startsWith(longNumber)){
						hasParentGroup = true;
						break;
					}
				}
				if(!hasParentGroup)
					longNumbers.add(longNum);
			}
			materialSet = new HashSet< >(16);
			for(String longNumber : longNumbers){
				// The prefix "like" match on group.longnumber returns materials in the kept group
				// and in all of its subgroups.
				QFilter groupFilter =  new QFilter("group.longnumber","like",longNumber+"%");
				DynamicObjectCollection materialCol = 
						QueryServiceHelper.query("bd_materialgroupdetail","material.id", groupFilter.toArray());
				for(DynamicObject material : materialCol){
					materialSet.add(material.get("material.id"));
				}
			}
			// A group selection that resolves to no materials is an error rather than an empty
			// filter.
			if(materialSet == null || materialSet.isEmpty()){
				throw new KDBizException(
						ResManager.loadKDString("所选物料分类下没有物料。", "CalculateOutCostPlugin_10", "fi-calx-algox", new Object[0]));
			}
		}else if(materialTo != null){
			// A "material to" value without any "from" entry is rejected.
			if(materialFromCol == null || materialFromCol.isEmpty()){
				throw new KDBizException(
						ResManager.loadKDString("请选择“物料从”。", "CalculateOutCostPlugin_9", "fi-calx-algox", new Object[0]));
			}
			// Only the first "from" entry is used as the lower bound. The range is an inclusive
			// comparison on the material number strings.
			String fromMaterialNo = materialFromCol.get(0).getDynamicObject("fbasedataid").getString("number");
			String toMaterialNo = materialTo.getString("number");
			
			QFilter materialFilter =  new QFilter("number",">=",fromMaterialNo);
			materialFilter.and(new QFilter("number","<=",toMaterialNo));
			DynamicObjectCollection materialDyC = QueryServiceHelper.query("bd_material", "id", materialFilter.toArray());
			materialSet = new HashSet< >(16);
			for(DynamicObject dynamicObject : materialDyC){
				materialSet.add(dynamicObject.get("id"));
			}
			
			if(materialSet.isEmpty()){
				throw new KDBizException(
						ResManager.loadKDString("所选“物料从”、“物料至”下没有物料。", "CalculateOutCostPlugin_11", "fi-calx-algox", new Object[0]));
			}
		}else if(materialFromCol != null && !materialFromCol.isEmpty()){
			// With no groups and no "to", the ids of the selected "from" materials themselves form
			// the set.
			materialSet = new HashSet<>();
			for(DynamicObject materialfrom : materialFromCol){
				materialSet.add(materialfrom.get("fbasedataid_id"));
			}
		}

		return materialSet;
	}
}
