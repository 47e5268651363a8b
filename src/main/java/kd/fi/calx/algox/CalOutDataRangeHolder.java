/*
 * Works out which cost-account and accounting-range pairs take part in an outbound cost
 * calculation, with each pair's materials split into fixed-size batches. The constructor turns
 * each parameter entry into a range. It then reads the sort results to find other materials that
 * share a sort group with the requested ones, and collects them as association ranges on the cost
 * account's current period. getCalOutRangeList joins both sets and merges ranges that share an
 * account, period and range id. The cost-account set, the organization-to-period map and the
 * current-period cache are all derived lazily from that list, and ranges are inner objects that
 * share the holder's batch size and cost account cache.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

public class CalOutDataRangeHolder implements Serializable{
	
	private static final long serialVersionUID = 8646582388337199846L;

	//每批参与计算的物料数量
	private int MATERIALSETSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALOUT_MATERIALSPLIT_BATCHSIZE);
	//初始核算范围参数
	private Map<String,CalOutRange> originRangeMap = new HashMap<String, CalOutRange>(16);
	//排序结果中与初始核算范围关联的核算范围
	private Map<String,CalOutRange> associationRangeMap = new HashMap<String, CalOutRange>(16);
	//成本账簿缓存
	private Map<Long, CostAccount> costAccountMap = new HashMap<>();

	/**
	 * Period objects by id, filled on demand by getPeriodObj.
	 */
	private Map<Long, DynamicObject> periodMap = new HashMap<>();

	//核算组织对应的期间集合
	private Map<Long, Set<Long>> calorgMapPeriod = null;

	//最终的核算范围缓存
	private List<CalOutRange> rangeList = null;

	/**
	 * True when the run mode map has a non-zero value for the in-time moving average or the FIFO
	 * account type; set in the constructor and changeable through the setter.
	 */
	private boolean needCalculatedLater;


	//所有成本账簿ID集合
	private Set<Long> costAccountSet = null;
	//成本账簿当前核算期间缓存
	private Map<Long, Long>  costAccount2CurPeriodMap = null;

	public Long getCurrentPeirod(Long costAccountId) {

		// The first call, or any call while the cache is empty, loads current periods for every
		// cost account in the merged range list in one query; accounts with no current period are
		// left out of the cache.
		if (costAccount2CurPeriodMap == null || costAccount2CurPeriodMap.isEmpty()) {
			costAccount2CurPeriodMap = new HashMap<>(16);
			Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(getCostAccountSet());
			for(Map.Entry<Long, DynamicObject> entry : currentPeriods.entrySet()){
				Long caId = entry.getKey();
				DynamicObject period = entry.getValue();
				if (period == null) continue;
				costAccount2CurPeriodMap.put(caId, period.getLong("id"));
			}
		}
		// An account not covered by the bulk load is looked up alone and cached; null is returned
		// when it has no current period.
		Long curperiodId = costAccount2CurPeriodMap.get(costAccountId);
		if (curperiodId == null) {
			DynamicObject curperiod = PeriodHelper.getCurrentPeriod(costAccountId);
			if (curperiod == null) {return null;}
			curperiodId = curperiod.getLong("id");
			costAccount2CurPeriodMap.put(costAccountId,curperiodId);
		}
		return curperiodId;
	}

	public CalOutDataRangeHolder(CalCulateOutParams param) {
		Map<String, Integer> runningModeMap = param.getRunningModeMap();
		// Each lookup unboxes an Integer, so both account type values must be present in the run
		// mode map.
		needCalculatedLater = runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0|| runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0;

		for(CalCulateOutParamEntry paramEntry : param.getEntrys().values()){
			// The period part of the key is always 0, so entries with the same cost account and
			// range id replace each other in originRangeMap, the last one winning.
			Long period = 0L;
			String key = paramEntry.getCostAccountId()+"#"+paramEntry.getCalrangeId()+"#"+period;
			originRangeMap.put(key, new CalOutRange(paramEntry));
		}
		// Must run after originRangeMap is filled, since isInOriginal checks every sorted material
		// against it.
		loadAllAssociationRange();
		
	}

	/**
	 * 加载所有的排序结果中的关联核算范围数据
	 */
	private void loadAllAssociationRange(){
		associationRangeMap.clear();
		for(CalOutRange range : originRangeMap.values()){
			loadAssociationRange(range);
		}
	}
	
	/**
	 * 查询关联排序结果
	 */
	private void loadAssociationRange(CalOutRange range){
		// Works in two passes: first it collects the sort group numbers that touch this range,
		// then it reads every sort result row in those groups, whatever their account or range.
		Set<Long> groupNoSet = new HashSet<>(10);
		QFilter sortFilter = new QFilter("costaccount", "=", range.getCostAccountId());
		sortFilter = sortFilter.and("calrange","=",range.getCalRangeId());
		// Rows with a group number of -1 or less belong to no group and are left out.
		sortFilter = sortFilter.and("groupno", ">", -1);
		if(range.isAllMaterial()){
			DynamicObjectCollection resultCol = QueryServiceHelper.query("cal_sortresult", "groupno,groupseq", sortFilter.toArray());
			for (DynamicObject sortResult : resultCol) {
				Long groupNo = sortResult.getLong("groupno");
				groupNoSet.add(groupNo);
			}
		}else{
			// A partial range queries once per material batch, so the in-list never exceeds one
			// batch.
			for(Set<Object> materialId : range.getMaterialSetList()){
				QFilter materialFilter = sortFilter.copy().and("material","in",materialId);
				DynamicObjectCollection resultCol = QueryServiceHelper.query("cal_sortresult", "groupno,groupseq", materialFilter.toArray());
				for (DynamicObject sortResult : resultCol) {
					Long groupNo = sortResult.getLong("groupno");
					groupNoSet.add(groupNo);
				}
			}
		}
		
		QFilter filter = new QFilter("groupno", "in", groupNoSet);
		DataSet joinedSortGroup = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sortresult",
				"costaccount,calrange,material,period", filter.toArray(), null);
		try {
		for (Row sortResult : joinedSortGroup){
			Long costaccount = sortResult.getLong("costaccount");
			Long calrange = sortResult.getLong("calrange");
			Long period = 0L;
			Long materialid = sortResult.getLong("material");
			// Association keys use period 0 like the origin keys, so isInOriginal can compare them
			// directly; the real period is set by the CalOutRange constructor.
			String key = costaccount+"#"+calrange+"#"+period;
			// Materials the request already covers are skipped, so only extra materials in the
			// same groups become association ranges.
			if (isInOriginal(key,materialid)) {
				continue;
			}
			CalOutRange associationRange = associationRangeMap.get(key);
			if(associationRange == null){
				// The first material for a key creates the range; later ones go through add, which
				// batches them.
				associationRange = new CalOutRange(costaccount,calrange,period,materialid);
				associationRangeMap.put(key,associationRange);
			}else{
				associationRange.add(materialid);
			}
		}
		} finally {
			// The data set is closed even if reading a row throws.
			joinedSortGroup.close();
		}
	}
	
	/**
	 * 是否在原范围内
	 * @param key 成本账簿+核算范围+期间为key
	 */
	private boolean isInOriginal(String key,Long materialId){
		// No origin range for the key means the material is outside the request; an all-material
		// origin covers every material of that key.
		CalOutRange originRange = originRangeMap.get(key);
		if(originRange == null){
			return false;
		}
		if(originRange.isAllMaterial()){
			return true;
		}
		for(Set<Object> materialIdSet : originRange.getMaterialSetList()){
			if(materialIdSet.contains(materialId)){
				return true;
			}
		}
		return false;
	}

	public Map<Long, Set<Long>> getCalorgMapPeriod() {
		// Built once from the merged range list: each accounting organization maps to the set of
		// period ids its ranges use.
		if (calorgMapPeriod == null){
			List<CalOutRange> rangeList = getCalOutRangeList();
			calorgMapPeriod = new HashMap<>(rangeList.size());
			for (CalOutRange range : rangeList){
				Long calOrgId = range.getCalOrgId();
				Long periodId = range.getPeriodId();
				Set<Long> periodIdSet = calorgMapPeriod.computeIfAbsent(calOrgId, k -> new HashSet<>());
				periodIdSet.add(periodId);
			}
		}
		return calorgMapPeriod;
	}

	// 获取期间对象
	public DynamicObject getPeriodObj(Long  periodId){
		// A loaded period is cached by id so repeated calls reach the database once; only begin
		// and end dates, year and number are read.
		DynamicObject period = periodMap.get(periodId);
		if (period == null) {
			period = BusinessDataServiceHelper.loadSingle(periodId,
					"bd_period","begindate,enddate,periodyear,periodnumber");
			periodMap.put(periodId,period);
		}

		return period;
	}

	public Set<Long> getCostAccountSet() {
		// Built once, so later changes to the range list do not show up in it.
		if (costAccountSet == null){
			List<CalOutRange> rangeList = getCalOutRangeList();
			costAccountSet = new HashSet<>(rangeList.size());
			for (CalOutRange range : rangeList){
				costAccountSet.add(range.getCostAccountId());
			}
		}
		return costAccountSet;
	}

	//获取核算范围对象集合
	public List<CalOutRange> getCalOutRangeList(){
		// The raw list is built once from origin then association ranges, but the merge below runs
		// on every call and replaces the cache; a second merge finds one range per key and only
		// rebatches its materials.
		if (rangeList == null){
			rangeList = new ArrayList<CalOutRange>(originRangeMap.size()+associationRangeMap.size());
			rangeList.addAll(originRangeMap.values());
			rangeList.addAll(associationRangeMap.values());
		}
		rangeList = getMergeRangeListHasRangeId(rangeList);
		return rangeList;
	}

	/**
	 * Merges further than getCalOutRangeList, by cost account and period only, so ranges of
	 * different accounting ranges join; each result keeps the first range's range id, dates and
	 * organization, and is the same object cached by getCalOutRangeList, whose batches it
	 * rewrites.
	 */
	public List<CalOutRange> getMergeRangeListNoRangeId() {
		List<CalOutRange> rangeList = new ArrayList<>(16);
		List<CalOutRange> calOutRangeList = getCalOutRangeList();
		Map<String, CalOutRange> acctIdPeriodRangeMap = new HashMap<>(16);
		Map<String, Set<Object>> acctIdPeriodMatIdsMap = new HashMap<>(16);
		for (CalOutRange curOutRange : calOutRangeList) {
			String acctIdPeriodIdKey = curOutRange.getCostAccountId() + "_" + curOutRange.getPeriodId();
			// The first range seen for a key becomes the merged range and is changed in place.
			CalOutRange mergeRange = acctIdPeriodRangeMap.computeIfAbsent(acctIdPeriodIdKey, k -> curOutRange);
			Set<Object> mergeMatIds = acctIdPeriodMatIdsMap.computeIfAbsent(acctIdPeriodIdKey, k -> new HashSet<>(16));

			// One all-material range makes the whole merged group all-material, and the ids
			// collected for it are then ignored.
			if (curOutRange.isAllMaterial) {
				mergeRange.setAllMaterial(true);
			}
			for (Set<Object> matIds : curOutRange.getMaterialSetList()) {
				mergeMatIds.addAll(matIds);
			}
		}
		for (Map.Entry<String, CalOutRange> entry : acctIdPeriodRangeMap.entrySet()) {
			String key = entry.getKey();
			CalOutRange mergeRange = entry.getValue();
			rangeList.add(mergeRange);
			if (mergeRange.isAllMaterial) {
				continue;
			}
			mergeRange.getMaterialSetList().clear();
			Set<Object> mergeRangeMatIds = acctIdPeriodMatIdsMap.get(key);
			Set<Object> tmpMatIds = new HashSet<>(16);
			// Ids are rebatched: with a batch size of 2, three ids give a batch of 2 and one of 1,
			// while two ids give a full batch and an empty one, since the last batch is appended
			// even when empty.
			for (Object mergeRangeMatId : mergeRangeMatIds) {
				tmpMatIds.add(mergeRangeMatId);
				if (tmpMatIds.size() >= MATERIALSETSIZE) {
					mergeRange.getMaterialSetList().add(tmpMatIds);
					tmpMatIds = new HashSet<>(16);
				}
			}
			mergeRange.getMaterialSetList().add(tmpMatIds);
		}
		return rangeList;
	}

	/**
	 * Same merge as getMergeRangeListNoRangeId, but with the range id in the key, so only ranges
	 * of one account, period and range join; duplicate ids across the joined ranges collapse into
	 * one set before rebatching.
	 */
	public List<CalOutRange> getMergeRangeListHasRangeId(List<CalOutRange> srcRangeList) {
		List<CalOutRange> rangeList = new ArrayList<>(16);
		List<CalOutRange> calOutRangeList = srcRangeList;
		Map<String, CalOutRange> acctIdPeriodRangeMap = new HashMap<>(16);
		Map<String, Set<Object>> acctIdPeriodMatIdsMap = new HashMap<>(16);
		for (CalOutRange curOutRange : calOutRangeList) {
			String acctIdPeriodIdKey = curOutRange.getCostAccountId() + "_" + curOutRange.getPeriodId() + "_" + curOutRange.getCalRangeId();
			// The first range for a key is kept and changed in place; the others are dropped from
			// the result.
			CalOutRange mergeRange = acctIdPeriodRangeMap.computeIfAbsent(acctIdPeriodIdKey, k -> curOutRange);
			Set<Object> mergeMatIds = acctIdPeriodMatIdsMap.computeIfAbsent(acctIdPeriodIdKey, k -> new HashSet<>(16));

			if (curOutRange.isAllMaterial) {
				mergeRange.setAllMaterial(true);
			}
			for (Set<Object> matIds : curOutRange.getMaterialSetList()) {
				mergeMatIds.addAll(matIds);
			}
		}
		for (Map.Entry<String, CalOutRange> entry : acctIdPeriodRangeMap.entrySet()) {
			String key = entry.getKey();
			CalOutRange mergeRange = entry.getValue();
			rangeList.add(mergeRange);
			if (mergeRange.isAllMaterial) {
				continue;
			}
			mergeRange.getMaterialSetList().clear();
			Set<Object> mergeRangeMatIds = acctIdPeriodMatIdsMap.get(key);
			Set<Object> tmpMatIds = new HashSet<>(16);
			for (Object mergeRangeMatId : mergeRangeMatIds) {
				tmpMatIds.add(mergeRangeMatId);
				if (tmpMatIds.size() >= MATERIALSETSIZE) {
					mergeRange.getMaterialSetList().add(tmpMatIds);
					tmpMatIds = new HashSet<>(16);
				}
			}
			mergeRange.getMaterialSetList().add(tmpMatIds);
		}
		return rangeList;
	}

	//核算范围对象，用于分批次计算
	public class CalOutRange implements Serializable{
		
		private static final long serialVersionUID = -4555707914665431120L;
		/**
		 * Material id batches, each holding at most the batch size.
		 */
		private List<Set<Object>> materialSetList = new ArrayList<Set<Object>>();
		private Long costAccountId = null;
		private Long calOrgId = null;   ///核算组织id
		private Long calRangeId = null; ///核算范围id
		private Long periodId = null;
		private Date startDate;
		private Date endDate;
		private Integer period = null; //期间
		private boolean isAllMaterial = false;
		
		public CalOutRange(CalCulateOutParamEntry paramEntry){
			costAccountId = paramEntry.getCostAccountId();
			// CostAccount objects are shared through the holder's cache, one per account id.
			CostAccount costAccount = costAccountMap.computeIfAbsent(costAccountId, k -> new CostAccount(k));
			calOrgId = costAccount.getCalOrgId();
			calRangeId = paramEntry.getCalrangeId();
			periodId = paramEntry.getPeriodId();
			startDate = paramEntry.getStartDate();
			endDate = paramEntry.getEndDate();
			period = paramEntry.getPeriod();
			boolean isAllMaterial = paramEntry.isAllMaterial();
			this.isAllMaterial = isAllMaterial;
			
			if(!isAllMaterial){
				Set<Object> allIdSet = paramEntry.getMaterialIdSet();
				// A set that fits one batch is added as it is; a bigger one is split by add.
				if (allIdSet.size() <= MATERIALSETSIZE) {
					materialSetList.add(allIdSet);
				} else {
					for (Object materialId : allIdSet) {
						this.add(materialId);
					}
				}

			}
		}
		
		public CalOutRange(Long costAccountId,Long calRangeId, Long periodId,Object materialId){
			this.costAccountId = costAccountId;
			CostAccount costAccount = costAccountMap.computeIfAbsent(this.costAccountId, k -> new CostAccount(k));
			calOrgId = costAccount.getCalOrgId();
			this.calRangeId = calRangeId;
			// An association range always uses the cost account's current period, not the periodId
			// argument, and needs that period to exist.
			DynamicObject periodObj = PeriodHelper.getCurrentPeriod(costAccountId);
			periodId = periodObj.getLong("id");
			this.periodId = periodId;
			this.startDate = periodObj.getDate("begindate");
			this.endDate = periodObj.getDate("enddate");
			// Year times 100 plus period number: period 7 of year Y gives Y*100+7, so codes sort
			// by year, then by number.
			this.period = periodObj.getInt("periodyear")*100 + periodObj.getInt("periodnumber");
			//关联范围初始只包含当前物料
			Set<Object> materialIdSet = new HashSet<Object>();
			materialIdSet.add(materialId);
			materialSetList.add(materialIdSet);
		}
		
		private void add(Object materialId){
			// All-material ranges keep no ids.
			if(isAllMaterial){
				return;
			}
			Set<Object> materialIdSet = null;
			if(materialSetList.isEmpty()){
				materialIdSet = new HashSet<Object>();
				materialSetList.add(materialIdSet);
			}else{
				materialIdSet = materialSetList.get(materialSetList.size()-1);
				// The last batch is filled to the batch size before a new one starts; with size 2,
				// adding a, b and c gives [{a,b},{c}].
				if(materialIdSet.size() >= MATERIALSETSIZE){
					materialIdSet = new HashSet<Object>();
					materialSetList.add(materialIdSet);
				}
			}
			materialIdSet.add(materialId);
		}

		public List<Set<Object>> getMaterialSetList() {
			if(materialSetList == null){
				materialSetList = new ArrayList<Set<Object>>(4);
			}
			// Never returns an empty list: an empty batch is added so loops over batches run once,
			// which also makes isEmpty false afterwards.
			if(materialSetList.isEmpty()){
				materialSetList.add(new HashSet(4));
			}
			return materialSetList;
		}

		public Long getCostAccountId() {
			return costAccountId;
		}

		public Long getPeriodId() {
			return periodId;
		}
		
		public Date getStartDate() {
			return startDate;
		}

		public Date getEndDate() {
			return endDate;
		}
		
		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}

		public boolean isEmpty(){
			return materialSetList.isEmpty();
		}

		public Integer getPeriod() {
			return period;
		}

		public boolean isAllMaterial() {
			return isAllMaterial;
		}

		public void setAllMaterial(boolean isAllMaterial) {
			this.isAllMaterial = isAllMaterial;
			// Turning all-material on drops the batches; turning it off leaves them as they are.
			if(isAllMaterial){
				materialSetList.clear();
			}
		}

		public Long getCalRangeId() {
			return calRangeId;
		}

		public void setCalRangeId(Long calRangeId) {
			this.calRangeId = calRangeId;
		}

		public Long getCalOrgId() {
			return calOrgId;
		}

		public void setCalOrgId(Long calOrgId) {
			this.calOrgId = calOrgId;
		}
	}

	public Map<Long, CostAccount> getCostAccountMap() {
		return costAccountMap;
	}

	public boolean isNeedCalculatedLater() {
		return needCalculatedLater;
	}

	public void setNeedCalculatedLater(boolean needCalculatedLater) {
		this.needCalculatedLater = needCalculatedLater;
	}
}
