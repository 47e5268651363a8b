/*
 * Builds account-level group records (cal_account_grouprecord) from business group records
 * (cal_groupbillrecord) by joining each business group's entries to completed cost record entries
 * through calentryid. The public entry points each pick a set of business group ids: by day
 * windows, by update time after the newest account record, by ids with no account record, or all
 * ids. They all pass those ids to createAccountRecordByBizRecord. That method holds a per-account
 * distributed lock and processes the ids in configurable partitions. It builds one GroupRecord per
 * business group and book type, keeps only valid ones, and then either hands them to
 * AutoSortHelperNew or saves them in chunks. The time-based and rebuild entry points wrap the work
 * in a required transaction that is marked for rollback and rethrown on any Throwable.
 */
package kd.fi.calx.algox.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.util.DateUtils;

/**
 * 计算引擎中成本核算表中 账簿级成组数据
 */
public class CostAccountGroupRecordHelper {

	/**
	 * Together with the next statement, this splits one cost account's entries at a period id:
	 * entries below it get flag '1', and entries at or above it get '0'.
	 */
	public final static String UPDATE_ISBEFOREPERIOD = "update t_cal_atgrouprecord_entry set fisbeforeperiod = '1' where fcostaccountid = ? and fperiodid < ?";
	public final static String UPDATE_NOTISBEFOREPERIOD = "update t_cal_atgrouprecord_entry set fisbeforeperiod = '0' where fcostaccountid = ? and fperiodid >= ?";
	/**
	 * Largest number of records passed to one SaveServiceHelper.save call in saveCostGroupRecord.
	 */
	public static final int BATCH_SIZE = 50000;
	
	/**
	 * Returns every business group id that no account-level record references through
	 * fbizgrouprecordid.
	 */
	private static final String QUERY_NOTCREATED_GROUPRECORD = "select fid from t_cal_groupbillrecord where fid not in (select fbizgrouprecordid from t_cal_accountgrouprecord)";

	/**
	 * A business record counts as missing when no account record has both the same id and the same
	 * fupdatetime inside the window, so a business record updated after its account record was
	 * built is returned too. The parameters are start and end for the join side, then start and
	 * end for the business side, and both bounds are inclusive.
	 */
	private final static String QUERY_NOTCREATED_GROUPRECORD_BYTIME_SQL = "select a.fid from t_cal_groupbillrecord  a"
			+ " left join t_cal_accountgrouprecord b on a.fid = b.fbizgrouprecordid and a.fupdatetime = b.fupdatetime and b.fupdatetime >= ? and b.fupdatetime <= ?" 
			+ " where  a.fupdatetime >= ? and a.fupdatetime <= ? and b.fid is null;";

	private static Log log = LogFactory.getLog(CostAccountGroupRecordHelper.class);
	
	/**
	 * The suffix appended in createAccountRecordByBizRecord is CacheKeyUtil.getAcctId(), so one
	 * lock exists per account id value.
	 */
	private static final String DLOCK_KEY = "cal_refreshGroupLock#";

	/**
	 * 按照时间补齐成组数据，按日期分片查询不存在账簿级成组记录的业务成组id
	 */
	public static void refreshGroupRecordByTime() {

		// When the new group model parameter is on, this time-based refill returns without doing
		// anything.
		Boolean isNewGroup = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);
		if (isNewGroup) {
			return;
		}
		
		TXHandle handle = TX.required();
		try {
			// One set gathers ids from all windows, so an id returned by two adjacent windows at
			// their shared boundary is processed only once.
			Set<Long> bizRecordIdSet = new HashSet<>(16);
			log.info("查询业务成组关系开始");
			List<DbInput> inputs = getDbInputs();
			DataSet splitDataSet = Algo.create(CostAccountGroupRecordHelper.class.getName()).createDataSet(inputs.toArray(new DbInput[inputs.size()]));
			for (Row row : splitDataSet) {
				bizRecordIdSet.add(row.getLong("fid"));
			}
			splitDataSet.close();
			
			if (bizRecordIdSet.isEmpty()) {
				return;
			}
			// Goes through refreshGroupRecordByBiz, which passes isSort true, so the built records
			// go to the sort refresh instead of a plain save.
			refreshGroupRecordByBiz(bizRecordIdSet, null);
		} catch (Throwable ex) {
			handle.markRollback();
			log.error("刷新账簿级成组关系出现异常", ex);
			throw ex;
		} finally {
			if(handle != null) handle.close();
		}

	}

	/**
	 * Builds one query per day window, running from beforeDay days ago up to now. Example:
	 * beforeDay 30 and splitDay 7 give diffDay 30 and batch 4, so the windows are [s, s+7], [s+7,
	 * s+14], [s+14, s+21] and [s+21, now]. The leftover days go into the last window. When diffDay
	 * is below splitDay, batch is forced to 1 and a single window runs to now.
	 */
	private static List<DbInput> getDbInputs() {
		List<DbInput> inputs = new ArrayList<>(16);
		Integer splitDay = CalDbParamServiceHelper.getInteger("gen_group_split_day"); //生成成组记录分批天数
		Integer beforeDay = CalDbParamServiceHelper.getInteger("gen_group_start_before_day"); //开始时间N天前
		Date startDate = DateUtils.addDateTime(TimeServiceHelper.now(), Calendar.DATE, 0 - beforeDay);
		Date nowDate = TimeServiceHelper.now();
		int diffDay = getDateDiffDay(startDate, nowDate);
		int batch = diffDay / splitDay;
		batch = batch == 0 ? 1 : batch;
		RowMeta rowMeta = new RowMeta(new Field[]{new Field("fid", DataType.LongType)});
		for (int i = 0; i < batch; i++) {
			Date curEndDate = DateUtils.addDateTime(startDate, Calendar.DATE, splitDay);
			// The last window always ends at nowDate, whatever splitDay would give.
			if (i == batch - 1) {
				curEndDate = nowDate;
			}
			Object[] params = {startDate, curEndDate, startDate, curEndDate};
			DbInput input = new DbInput(CostAccountGroupRecordHelper.class.getName(), "cal", QUERY_NOTCREATED_GROUPRECORD_BYTIME_SQL,
					params, rowMeta);
			inputs.add(input);
			// The next window starts exactly where this one ends, so an instant on the boundary
			// matches both queries.
			startDate = curEndDate;
		}
		return inputs;
	}

	/**
	 * @Description: 按照时间补齐成组数据，无排序
	 */
	public static void refreshGroupRecordByTimeWithoutSort() {

		TXHandle handle = TX.required();
		try {

			//查询最大时间
			DynamicObject maxBizRecord = QueryServiceHelper.queryOne("cal_groupbillrecord", "max(updatetime) as maxtime", null);
			if (maxBizRecord == null) {
				return;
			}

			Date maxBizDate = maxBizRecord.getDate("maxtime");
			if (maxBizDate == null) {
				return;
			}

			DynamicObject maxCostAccountRecord = QueryServiceHelper.queryOne("cal_account_grouprecord", "max(updatetime) as maxtime", null);
			Date maxAccountDate = maxCostAccountRecord == null ? null : maxCostAccountRecord.getDate("maxtime");
			// If the newest account record is at least as new as the newest business record, the
			// account records are taken as current and nothing is rebuilt.
			if (maxAccountDate != null && maxAccountDate.compareTo(maxBizDate) >= 0) {
				return;
			}

			// A null filter selects every business record; that happens when no account record
			// exists yet.
			QFilter[] bizRecordFilter = null;
			if (maxAccountDate != null) {
				// The comparison is strict, so business records whose updatetime equals
				// maxAccountDate are not selected.
				bizRecordFilter = new QFilter("updatetime", ">", maxAccountDate).toArray();
			}
			DataSet bizDataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(), "cal_groupbillrecord", "id", bizRecordFilter, null);
			Set<Long> bizRecordIdSet = new HashSet<>(16);
			while (bizDataSet.hasNext()) {
				bizRecordIdSet.add(bizDataSet.next().getLong("id"));
			}
			bizDataSet.close();

			//删除账簿级成组数据
			QFilter deleteFilter = new QFilter("bizgrouprecordid", "in", bizRecordIdSet);
			DeleteServiceHelper.delete("cal_account_grouprecord", deleteFilter.toArray());

			// With isSort false, the rebuilt records are saved directly through
			// saveCostGroupRecord.
			createAccountRecordByBizRecord(bizRecordIdSet, null, false);

		} catch (KDBizException kde) {
			handle.markRollback();
			log.error("CostAccountGroupRecordHelper->refreshGroupRecordByTimeWithoutSort error", kde);
			throw kde;
		} catch (Throwable ex) {
			handle.markRollback();
			log.error("刷新账簿级成组关系出现异常", ex);
			throw ex;
		} finally {
			if(handle != null) handle.close();
		}
		
	}
	
	/**
	 * @Description: 刷新成组，无排序
	 * @param costAccountIds
	 */
	public static void refreshGroupRecordByBizRecordNoSort(Set<Long> costAccountIds) {
		
		// No transaction handle is opened here; the lock and transaction come only from
		// createAccountRecordByBizRecord.
		DataSet dataSet = DB.queryDataSet(CostAccountGroupRecordHelper.class.getName(), new DBRoute("cal"),
				QUERY_NOTCREATED_GROUPRECORD);
		if (dataSet.isEmpty()) {
			dataSet.close();
			return;
		}
		
		Set<Long> bizRecordIdSet = new HashSet<>();
		for (Row row : dataSet) {
			bizRecordIdSet.add(row.getLong("fid"));
		}
		dataSet.close();
		
		createAccountRecordByBizRecord(bizRecordIdSet, costAccountIds, false);
		
	}

	/**
	 * @Description: 重建全部成组 + 排序
	 */
	public static void rebuildAllGroupRecord() {

		TXHandle handle = TX.required();
		try {

			// A null filter deletes every account-level record, so all of them are regenerated
			// from the full business id set below.
			DeleteServiceHelper.delete("cal_account_grouprecord", null);

			DataSet bizDataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(), "cal_groupbillrecord", "id", null, null);
			Set<Long> bizRecordIdSet = new HashSet<>(16);
			while (bizDataSet.hasNext()) {
				bizRecordIdSet.add(bizDataSet.next().getLong("id"));
			}
			bizDataSet.close();

			createAccountRecordByBizRecord(bizRecordIdSet, null, false);

			//重新计算排序

			new AutoSortHelperNew().rebuildAllSortResult();

		} catch (KDBizException kde) {
			handle.markRollback();
			log.error("刷新账簿级成组关系出现异常", kde);
			throw kde;
		} catch (Throwable ex) {
			handle.markRollback();
			log.error("刷新账簿级成组关系出现异常", ex);
			throw ex;
		} finally {
			if(handle != null) handle.close();
		}
	}
	
	/**
	 * Saves the records in chunks of BATCH_SIZE, and each chunk runs in its own new transaction,
	 * separate from the caller's. Example: 120000 records are saved as 50000, 50000 and 20000. It
	 * returns the same list it was given, and a null or empty list is returned untouched.
	 */
	private static List<DynamicObject> saveCostGroupRecord(List<DynamicObject> recordObjList) {
		if(recordObjList == null || recordObjList.isEmpty()){
			return recordObjList;
		}
		
		List<DynamicObject> saveList = new ArrayList<>(BATCH_SIZE);
		Iterator<DynamicObject> it = recordObjList.iterator();
		
		while(it.hasNext()){
			// The size check runs before the add, so a full chunk is flushed only when another
			// record is waiting; whatever is left after the loop is flushed below.
			if(saveList.size() >= BATCH_SIZE){
				TXHandle saveTx = TX.requiresNew();
				try {
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
				} finally {
					if(saveTx != null) saveTx.close();
				}
				saveList.clear();
			}
			saveList.add(it.next());
		}

		if(!saveList.isEmpty()) {
			TXHandle saveTx = TX.requiresNew();
            try {
            	SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
			} finally {
				if(saveTx != null) saveTx.close();
			}
		}
		return recordObjList;
	}

	/**
	 * @Description: 按照业务成组ID刷新成本核算活动的成组关系
	 */
	public static void refreshGroupRecordByBiz(Set<Long> bizRecordIdSet, Set<Long> costAccountIds) {
		// isSort is fixed to true for this entry point.
		createAccountRecordByBizRecord(bizRecordIdSet, costAccountIds, true);
	}
	
	@Deprecated 
	public static void refreshGroupRecordByBizRecord() {
		
		DataSet dataSet = DB.queryDataSet(CostAccountGroupRecordHelper.class.getName(), new DBRoute("cal"),
				QUERY_NOTCREATED_GROUPRECORD);
		if (dataSet.isEmpty()) {
			return;
		}
		
		// Ids are split into sets of 10000, for example 25000 ids become sets of 10000, 10000 and
		// 5000. Each set runs in turn on a single-thread pool inside its own new transaction.
		List<Set<Long>> setList = new ArrayList<>(1024);
		int i = 0;
		int max = 10000;
		Set<Long> bizRecordIdSet=new HashSet<>(1024);
		setList.add(bizRecordIdSet);
		for (Row row : dataSet) {
			
			// Because the check runs before the add, every set except the last holds exactly max
			// ids.
			if(i >= max){
				bizRecordIdSet=new HashSet<>(1024);
				i = 0;
				setList.add(bizRecordIdSet);
			}
			
			bizRecordIdSet.add(row.getLong("fid"));
			i++;
		}
		
		// With one worker, the sets are processed one after another, so the tasks do not compete
		// for the per-account lock taken in createAccountRecordByBizRecord.
		ThreadPool pool = ThreadPools.newFixedThreadPool("calgrouprecordrefresh", 1);
		try{
			for(final Set<Long> set : setList){
				pool.execute(new Runnable() {
					@Override
					public void run() {
						// Each set runs in a new transaction of its own, so the outcome of one set
						// does not depend on the others.
						TXHandle tx = TX.requiresNew();
						try{
							refreshGroupRecordByBiz(set, null);
						}finally{
							if(tx != null) tx.close();
						}
					}
				});
			}
		}finally{
			pool.close();
		}
	}
	
	/**
	 * @Description: 按照业务成组ID重新生成对应账簿的成组关系
	 * @param bizRecordIds
	 *            计算引擎中业务成组记录ID
	 */
	private static void createAccountRecordByBizRecord(Set<Long> bizRecordIds, Set<Long> costAccountIds, boolean isSort) {
		// Empty input returns before the lock is taken or any query runs.
		if (bizRecordIds.isEmpty()) {
			return;
		}

		log.info("createAccountRecordByBizRecord.bizRecordIds.size:" + bizRecordIds.size());

		DLock lock = null;
		// Number of business ids per partition. Guava's Lists.partition throws
		// IllegalArgumentException when this value is not positive.
		int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.GENACTGROUP_BATCHSIZE);
		try {
			TXHandle handle = TX.required();
			try {
				// Reentrant distributed lock per account. It is registered for release after the
				// transaction ends and is also closed in the outer finally. If the lock is held
				// elsewhere, tryLock fails, a KDBizException with code refresActGroupRunning is
				// thrown, and no partition is processed.
				lock = DLock.createReentrant(DLOCK_KEY + CacheKeyUtil.getAcctId());
				CalDLockHelper.releaseLockAfterTxEnd(Collections.singletonList(lock));
				if(!lock.tryLock()) {
					ErrorCode errorCode = new ErrorCode("refresActGroupRunning", ResManager.loadKDString("后台正在刷新成组关系数据，请稍后再试。", "CostAccountGroupRecordHelper_2", "fi-calx-algox", new Object[0]));
					throw new KDBizException(errorCode,  new Object[0]);
				}
				
				final String selectFields = "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime,"
						+ "entryentity.type as type," + "entryentity.bizbillid as bizbillid," + "entryentity.billentryid as calentryid,"
						+ "entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno";
				// Example: 25000 ids with batchSize 10000 become partitions of 10000, 10000 and
				// 5000. Each partition goes through query, join and save or sort before the next
				// one starts.
				List<List<Long>> splitList = Lists.partition(new ArrayList<>(bizRecordIds), batchSize);
				splitList.forEach(list -> {
					
					List<Input> billInputs = new ArrayList<>(16);
					QFilter bizRecordIdsFilter = new QFilter("id", "in", list);
					OrmInput input = new OrmInput(CostAccountGroupRecordHelper.class.getName(), "cal_groupbillrecord", selectFields,
							new QFilter[] { bizRecordIdsFilter });
					billInputs.add(input);
	
					DataSet bizDataSet = Algo.create(CostAccountGroupRecordHelper.class.getName()).createDataSet(billInputs.toArray(new Input[billInputs.size()]));
					// The copy is read to collect entry and bill ids for the cost record lookup,
					// which leaves the original bizDataSet unread for the join below.
					DataSet bizDataSetCopy = bizDataSet.copy();
					Set<Long> calEntryIdSet = new HashSet<>(50000);
					DataSet costRecordSet = null;
					Set<DataSet> costRecordDataSets = new HashSet<>(16);
					Set<Long> bizBillIdSet = new HashSet<>(16);
					Set<Long> sortBizBillIdSet = new HashSet<>(16);
					// Only cost records with billstatus C that were not created by a split are
					// joined.
					QFilter recordFilter = new QFilter("issplitcreate", "=", false);
					recordFilter.and("billstatus", "=", "C");
					while (bizDataSetCopy.hasNext()) {
						Row row = bizDataSetCopy.next();
						// Cost records are looked up in chunks of 50000 distinct calentry ids,
						// each chunk with its own bill id set for the sharding hint. Example:
						// 120000 ids give lookups of 50000 and 50000 inside the loop and 20000
						// after it. The first lookup becomes costRecordSet and the rest are
						// unioned into it. sortBizBillIdSet keeps every bill id in the partition
						// for the later sort hint.
						if (calEntryIdSet.size() >= 50000) {
							if (costRecordSet == null) {
								costRecordSet = getCostRecordDataSetNew(calEntryIdSet, recordFilter, bizBillIdSet);
							} else {
								costRecordDataSets.add(getCostRecordDataSetNew(calEntryIdSet, recordFilter, bizBillIdSet));
							}
							calEntryIdSet = new HashSet<>(50000);
							bizBillIdSet = new HashSet<>(16);
						}
						calEntryIdSet.add(row.getLong("calentryid"));
						bizBillIdSet.add(row.getLong("bizbillid"));
						sortBizBillIdSet.add(row.getLong("bizbillid"));
					}
	
					if (!calEntryIdSet.isEmpty()) {
						if (costRecordSet == null) {
							costRecordSet = getCostRecordDataSetNew(calEntryIdSet, recordFilter, bizBillIdSet);
						} else {
							costRecordDataSets.add(getCostRecordDataSetNew(calEntryIdSet, recordFilter, bizBillIdSet));
						}
					}
	
					bizDataSetCopy.close();
					// With no entry ids there is nothing to join, so the business data set is
					// closed and the partition produces no records.
					if (costRecordSet == null) {
						bizDataSet.close();
					}
					if (costRecordSet != null) {
						if (!costRecordDataSets.isEmpty()) {
							costRecordSet = costRecordSet.union(costRecordDataSets.toArray(new DataSet[0]));
						}
						
						Set<Long> isReturnBillSetting = getIsReturnBillGroupBillSetting();
						
						// The inner join keeps only business entries that have a matching cost
						// record entry. Ordering by id and booktype puts each group's rows
						// together, although recordMap does the grouping either way.
						DataSet accountGroupRecordSet = bizDataSet
								.join(costRecordSet, JoinType.INNER)
								.on("calentryid", "calentryid")
								.select(new String[] {
										"id",
										"groupsettingtype",
										"groupsetting",
										"costfields",
										"costcolumn",
										"iscompleted",
										"updatetime",
										"type",
										"calentryid",
										"weight",
										"occupiedqty",
										"groupno" },
										new String[] {
										"costaccount",
										"booktype",
										"isingroup",
										"period",
										"entryid",
										"materialid",
										"accounttype" })
								.finish()
								.orderBy(new String[] { "id", "booktype" });
						
						// Key is bizGroupId&booktype, giving one GroupRecord per business group
						// per book type. Example: group 7 with book types 1 and 2 yields two
						// account-level records.
						Map<String, GroupRecord> recordMap = new HashMap<>();
						
						// Each cost account's current period is looked up once per partition. If
						// there is no current period, 0 is cached, which makes isbeforeperiod
						// false for any non-negative period id.
						Map<Long, Long> currentPeriodCache = new HashMap<>();
						
						while (accountGroupRecordSet.hasNext()) {
							Row row = accountGroupRecordSet.next();
							Long bizGroupId = row.getLong("id");
							Long booktype = row.getLong("booktype");
							Long materialid = row.getLong("materialid");
							String key = bizGroupId + "&" + booktype;
	
							GroupRecord record = recordMap.get(key);
							if (record == null) {
								record = new GroupRecord(bizGroupId,
										booktype,
										row.getString("groupsettingtype"),
										row.getLong("groupsetting"),
										row.getDate("updatetime"),
										row.getBoolean("iscompleted"),
										row.getBoolean("isingroup"),
										row.getString("costcolumn"),
										row.getString("costfields"));
								recordMap.put(key, record);
							}
							Long costAccountId = row.getLong("costaccount");
							
							Long period = row.getLong("period");
							Long currentPeriod = currentPeriodCache.get(costAccountId);
							if (currentPeriod == null) {
								DynamicObject currentPeriodObj = PeriodHelper.getCurrentPeriod(costAccountId);
								if(currentPeriodObj == null) {
									currentPeriod = 0L;
									currentPeriodCache.put(costAccountId, 0L);
								}else {
									currentPeriod = currentPeriodObj.getLong("id");
									currentPeriodCache.put(costAccountId, currentPeriod);
								}
							}
							
							Long calentryid = row.getLong("calentryid");
							Long entryid = row.getLong("entryid");
							String type = row.getString("type");
							BigDecimal weight = row.getBigDecimal("weight");
							BigDecimal occupiedqty = row.getBigDecimal("occupiedqty");
							Long groupno = row.getLong("groupno");
							String accounttype = row.getString("accounttype");
							Long groupSettingId = row.getLong("groupsetting");
							//0来源 1目标
							if ("0".equals(type)) {
								// isbeforeperiod compares period ids numerically: it is true when
								// this entry's period id is below the account's current period id.
								record.addSrcEntry(costAccountId, calentryid, entryid, period, materialid, period.compareTo(currentPeriod)<0, weight, occupiedqty, groupno);
							} else {
								//组规则配置勾选isreturnbill时，目标中跳过核算类型为D的记录
								if("D".equals(accounttype) && isReturnBillSetting.contains(groupSettingId)) {
									continue;
								}
								record.addTargetEntry(costAccountId, calentryid, entryid, period, materialid, period.compareTo(currentPeriod)<0, weight, occupiedqty, groupno);
							}
							
						}
	
						// Every data set, including each unioned chunk, is closed once the join
						// has been fully read.
						accountGroupRecordSet.close();
						bizDataSet.close();
						costRecordSet.close();
						for (DataSet costRecordDataSet : costRecordDataSets) {
							costRecordDataSet.close();
						}
						// Records that lack sources or targets, or that break the single-account
						// rule, are dropped here and never saved.
						List<DynamicObject> recordObjList = new ArrayList<>(recordMap.size());
						for (GroupRecord record : recordMap.values()) {
							if (record.isValid()) {
								recordObjList.add(record.obj);
							}
						}
	
						// The ids of the current partition are passed with the built records to
						// the sort refresh.
						Set<Long> ids = new HashSet<>(batchSize);
						for (Long id : list) {
							ids.add(id);
						}
						
						// In the sort branch, t_cal_calcostrecord shards are narrowed to this
						// partition's bill ids while refreshSortResult runs, and
						// saveCostGroupRecord is not called.
						if (isSort) {
							ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", 
									new ShardingHintContext.ShardingHintCondition[]{ 
											new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, sortBizBillIdSet) });
							try {
								ctx.set();  //指定分表的
								new AutoSortHelperNew().refreshSortResult(ids, recordObjList);
							} finally {
								if (ctx != null) {
									ctx.close();
								}
							}
						} else {
							saveCostGroupRecord(recordObjList);
						}
	
					}
	
				});

			} finally {
				// The transaction handle is closed before the lock in the outer finally.
				if(handle != null) handle.close();
			}
		} finally {
			if(lock != null) {
				lock.close();
			}
		}
	}
	
	/**
	 * @Description: 查询勾选了isreturnbill的组规则配置
	 */
	public static Set<Long> getIsReturnBillGroupBillSetting(){
		Set<Long> isReturnBillSettings = new HashSet<>(16);
		DataSet dataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),"cal_billgroupsetting","id,isreturnbill", null, null);
		try {
			for(Row row : dataSet) {
				boolean isreturnbill = row.getBoolean("isreturnbill");
				if(isreturnbill) {
					isReturnBillSettings.add(row.getLong("id"));
				}
			}
		} finally {
			if(dataSet != null) dataSet.close();
		}
		return isReturnBillSettings;
	}

	/**
	 * Returns the cost record entries whose calentryid is in the set, limited by recordFilter. The
	 * field aliases match the right-hand columns selected in the join. The sharding hint narrows
	 * t_cal_calcostrecord to bizBillIdSet, and it is set before the query call and closed as soon
	 * as the call returns.
	 */
	private static DataSet getCostRecordDataSetNew(Set<Long> calEntryIdSet, QFilter recordFilter, Set<Long> bizBillIdSet) {

		log.info("getCostRecordDataSet->calEntryIdSet.size:" + calEntryIdSet.size());

		QFilter filter = new QFilter("entry.calentryid", "in", calEntryIdSet);

		ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", 
				new ShardingHintContext.ShardingHintCondition[]{ 
						new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizBillIdSet) });
		try {
			ctx.set();  //指定分表的
			return QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(), "cal_costrecord",
					"costaccount," + "costaccount.booktype as booktype," + "costaccount.booktype.isingroup as isingroup,"
							+ "period," + "entry.id as entryid," + "entry.calentryid as calentryid," + "entry.material as materialid," + "entry.accounttype as accounttype",
					new QFilter[] { recordFilter, filter }, null);
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
	}

	/**
	 * Holds one new cal_account_grouprecord object and adds source and target entry rows to it. It
	 * drops duplicate source keys and duplicate target keys separately and records every cost
	 * account that any row touches, which isValid then checks.
	 */
	private static class GroupRecord {
		
		private Set<Long> costaccountIds = new HashSet<>();
		private DynamicObject obj;
		private boolean isingroup;
		private Set<String> srcBill = new HashSet<String>(16);
		private Set<String> targetBill = new HashSet<String>(16);
		
		private GroupRecord(Long bizGroupId, Long booktypeid, String groupsettingtype, Long groupsetting, Date updatetime,
				boolean iscompleted, boolean isingroup, String costcolumn, String costfields) {
			obj = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
			obj.set("bizgrouprecordid", bizGroupId);
			obj.set("costaccounttype", booktypeid);
			obj.set("groupsettingtype", groupsettingtype);
			obj.set("groupsetting", groupsetting);
			obj.set("updatetime", updatetime);
			obj.set("iscompleted", iscompleted);
			// createtime uses the local clock through new Date(), while updatetime is copied from
			// the business record.
			obj.set("createtime", new Date());
			obj.set("costcolumn", costcolumn);
			obj.set("costfields", costfields);
			this.isingroup = isingroup;
		}

		private void addSrcEntry(long costaccountid, long calentryid, long entryid, long period, long materialid, boolean isbeforeperiod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
			// Key is entryid@groupno, so a repeated pair is skipped, while the same entry under
			// another groupno adds a new row. Example: entry 5 with groupno 1 seen twice gives one
			// row. Source keys and target keys are kept in separate sets, so one entry can be both
			// a source and a target.
			String key = entryid + "@" + groupno;
			if(srcBill.contains(key)) {
				return;
			}
			srcBill.add(key);
			costaccountIds.add(costaccountid);
			DynamicObject entry = createEntry(costaccountid, calentryid, entryid, period,materialid, isbeforeperiod, weight, occupiedqty, groupno);
			entry.set("type", "0");
		}

		private void addTargetEntry(long costaccountid, long calentryid, long entryid, long period, long materialid, boolean isbeforeperiod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
			String key = entryid + "@" + groupno;
			if(targetBill.contains(key)) {
				return;
			}
			targetBill.add(key);
			costaccountIds.add(costaccountid);
			DynamicObject entry = createEntry(costaccountid, calentryid, entryid, period,materialid, isbeforeperiod, weight, occupiedqty, groupno);
			entry.set("type", "1");
		}
		
		private DynamicObject createEntry(long costaccountid, long calentryid, long entryid, long period, long materialId, boolean isbeforeperiod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
			// The row is appended to the record's entryentity collection, and the caller sets its
			// type afterwards.
			DynamicObject entry = obj.getDynamicObjectCollection("entryentity").addNew();
			entry.set("calentryid", calentryid);
			entry.set("costrecordentryid", entryid);
			entry.set("costaccount", costaccountid);
			entry.set("period", period);
			entry.set("isbeforeperiod", isbeforeperiod);
			entry.set("material", materialId);
			entry.set("weight", weight);
			entry.set("occupiedqty", occupiedqty);
			entry.set("groupno", groupno);
			return entry;
		}

		/**有来源且有目标，非账簿级成组时只能涉及一个成本账簿*/
		private boolean isValid() {
			if(srcBill.isEmpty() || targetBill.isEmpty()) {
				return false;
			}
			//非账簿级成组涉及多个成本账簿时无效
			if(!isingroup && costaccountIds.size() > 1) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Whole days between the two dates, found by integer division of the millisecond gap; partial
	 * days are cut off. Example: a 36-hour gap gives 1.
	 */
	private static int getDateDiffDay(Date minPeriodStartDate, Date nowDate) {
		return (int) ((nowDate.getTime() - minPeriodStartDate.getTime())
				/ (1000 * 24 * 60 * 60));
	}
}
