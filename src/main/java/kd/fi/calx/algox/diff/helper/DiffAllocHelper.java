/*
 * Clears the standard cost difference bills and cost adjustment bills generated for one period,
 * cost account and optional calculation range, and supplies helpers for allocation strategy,
 * dimension field strings and debug logging. deleteAllocResultByNewBal queries the difference
 * bills and lets getHasVoucherDiffBill release group bills and report bills to skip. It then
 * dispatches background unaudit jobs for audited bills in batches of 5000 and polls the scheduler
 * tables until they finish. Submitted bills are unsubmitted and then deleted with the unaudited
 * ones in batches of 2000. deleteCostAdjustBillByNewBal then repeats this flow for cost adjustment
 * bills, adding its errors to the same result, and chargeOffedMergeAgain rebuilds group bills
 * last.
 */
package kd.fi.calx.algox.diff.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocDataFactory;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocResultInfo;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * Every member is static, so the class keeps no per-call state beyond the constant fields below.
 */
public class DiffAllocHelper {

	private static final Log logger = LogFactory.getLog(DiffAllocHelper.class);
	/**
	 * Prefix for the query algorithm key used when reading job error reasons; ".failTasksQuery" is
	 * appended to it.
	 */
	private final static String ALGOKEY = "kd.fi.cal.opplugin.balance.StdCostDiffRecalOp";
	/**
	 * Scheduler statuses that count as finished. The polling loops count dispatched tasks in any
	 * of these states, so a failed, timed-out, aborted or skipped job ends the wait just as a
	 * completed one does. Double-brace initialization makes an anonymous HashSet subclass, which
	 * is why it declares serialVersionUID.
	 */
	private static final Set<String> completedTaskStatus = new HashSet<String>(16) {

		private static final long serialVersionUID = 1L;
		{
			add("COMPLETED");
			add("FAILED");
			add("TIMEOUT");
			add("ABORTED");
			add("SKIP");
		}
	};

	// 根据新余额表数据删除标准差异单
	public static DiffAllocResultInfo deleteAllocResultByNewBal(DiffAllocParamter param,
		DiffAllocParamterEntry paramEntry) {

		// Returned to the caller; errors from the unsubmit batches and from
		// deleteCostAdjustBillByNewBal collect here.
		DiffAllocResultInfo result = new DiffAllocResultInfo();

		param.getEntityEntry();
		// The factory is used only at the end, to collect cross-month group bill entries when
		// allocation is not by cost system.
		DiffAllocDataFactory dataFactory = new DiffAllocDataFactory(param, paramEntry);

		// A null entry returns an empty result and touches no bill.
		if (paramEntry == null) {
			return result;
		}
		// Bookdate bounds are inclusive on both ends. The calculation range is added only for a
		// positive id, so 0 leaves all ranges in.
		QFilter filter = new QFilter("bookdate", ">=", paramEntry.getStartDate());
		filter.and("bookdate", "<=", paramEntry.getEndDate());
		filter.and("costaccount.id", "=", paramEntry.getCostAccountId());
		if (paramEntry.getCalRangeId() > 0) {
			filter.and("entryentity.calrange", "=", paramEntry.getCalRangeId());
		}

		// Unless allocation is by cost system, the two listed bill types are left out of the
		// deletion.
		if (!param.isAllocByCostSys()) {
			filter.and("billtype", "not in", new Long[] {920039909711047680L, 920040553033394176L});
		}

		// Only bills of these creation types qualify, and only if they are not vouchered, not
		// charged off and not themselves charge-off bills.
		filter.and("createtype", "in", Sets.newHashSet("W", "G", "Y", "Z"));
		filter.and("isvoucher", "=", '0');
		filter.and("ischargeoffed", "=", false);
		filter.and("ischargeoff", "=", false);

		/** 物料条件 */
		if (paramEntry.getMatIdSet() != null && paramEntry.getMatIdSet().size() > 0) {
			String matConditionType = param.getMatConditionType();
			filter.and("entryentity.material.id", "B".equals(matConditionType) ? "not in" : "in",
				paramEntry.getMatIdSet());
		}

		// 根据参数控制出库单生成的差异单移除还是保留
		if ("false".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL, null))) {
			filter.and("biztype", "=", "A");
		}

		// Group bill handling is on only when the parameter reads exactly "true"; null or any
		// other text leaves it off.
		boolean isGroup = false;
		String isgroupdiffbill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
		if (isgroupdiffbill != null && "true".equals(isgroupdiffbill)) {
			isGroup = true;
		}

		String selectField = "id,billstatus";

		// The group bill id column is selected only when group handling is on, because only then
		// does getHasVoucherDiffBill read groupdiffbillid.
		if (isGroup) {
			selectField = "id,billstatus,entryentity.groupdiffbillid as groupdiffbillid";
		}

		// 1.通过筛选条件获取差异分摊单(标准成本差异单)
		DataSet adjBillData = QueryServiceHelper.queryDataSet("", "cal_stdcostdiffbill", selectField,
			new QFilter[] {filter}, null);

		// Only with group bills enabled is a copy made and consumed by getHasVoucherDiffBill, so
		// adjBillData can still be iterated by the loop below; that call also removes the related
		// group bills through the service.
		Set<Long> hasVoucherDiffBill = getHasVoucherDiffBill(isGroup, isGroup ? adjBillData.copy() : null);

		// ②直接删除所有非审核状态下的标准差异单
		List<Long> noAuditBillIds = new ArrayList<>(1000);
		// ③已审核的标准差异单，通过后台任务分批反审核
		Set<Long> auditBillIds = new HashSet<>(1000);
		List<Long> submitBillIds = new ArrayList<>(1000);

		// Rows are sorted by billstatus. C goes to background unaudit jobs, B is unsubmitted and
		// then deleted, and any other status is deleted directly. Ids the group service reported
		// are skipped, so those bills are neither unaudited nor deleted. Audited ids go into a
		// set, so repeated rows for one bill give a single id.
		for (Row row : adjBillData) {
			if (hasVoucherDiffBill != null && !hasVoucherDiffBill.isEmpty()
				&& hasVoucherDiffBill.contains(row.getLong("id"))) {
				continue;
			}
			if ("C".equals(row.getString("billstatus"))) {
				// 放入反审核集合
				auditBillIds.add(row.getLong("id"));

			} else if ("B".equals(row.getString("billstatus"))) {
				// 放入反提交集合
				submitBillIds.add(row.getLong("id"));
			} else {
				// 放入删除集合
				noAuditBillIds.add(row.getLong("id"));
			}
		}

		// The same option is reused by every unsubmit batch below.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("diffAlloc", "true");
		option.setVariableValue("ignoreValidation", "true");
		// 创建定时任务实现该功能
		int batchSize = 5000;
		// Ceiling division that matches Lists.partition. For example, 12,000 audited ids gives
		// 12000 % 5000 = 2000, so 2 + 1 = 3 batches of 5000, 5000 and 2000. The polling loop waits
		// for exactly this many finished tasks.
		int totalBatch = auditBillIds.size() % batchSize == 0 ? auditBillIds.size() / batchSize
			: auditBillIds.size() / batchSize + 1;

		// Captured before any job is dispatched. The failure query later counts only FAILED tasks
		// whose runtime is at or after this moment.
		Calendar calendar = Calendar.getInstance();

		// Holds the scheduler task id returned for each dispatched batch; the loop below polls
		// these ids.
		Set<String> taskIds = new HashSet<>(16);

		// For each batch, the ids are written as JSON into a new cal_taskparam record and saved.
		// The job receives only that record's id, under "paramid".
		Lists.partition(new ArrayList<>(auditBillIds), batchSize).forEach(list -> {
			// 创建参数表头
			DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("cal_taskparam");
			// 反审核的差异单id
			dataEntity.set("param_tag", SerializationUtils.toJsonString(list));
			dataEntity.set("functionnum", "diffalloc_unaudit");
			// 生成id
			long paramId = DBServiceHelper.genLongIds("cal_taskparam", 1)[0];
			dataEntity.set("id", paramId);
			DynamicObject[] dataEntities = {dataEntity};
			SaveServiceHelper.save(dataEntities);

			Map<String, Object> jobParams = new HashMap<>();
			// 参数表单数据对应的id
			jobParams.put("paramid", paramId);

			JobInfo job = new JobInfo();
			// Every batch's job gets the same name, built from the total batch count and the
			// current user's name.
			String taskNameTemplate = ResManager.loadKDString("反审核差异单，总【%1$s】批，开始执行操作人:%2$s",
				"PartitionTask_2", "fi-calx-algox", new Object[0]);
			taskNameTemplate = String.format(taskNameTemplate, totalBatch, RequestContext.get().getUserName());
			job.setName(taskNameTemplate);
			job.setJobType(JobType.BIZ);// 类型为业务类型
			job.setParams(jobParams);// 参数
			job.setAppId("calx");
			job.setRunByLang(Lang.get());// 运行时语言
			job.setTaskClassname("kd.fi.calx.algox.diff.DeleteStdCostDiffBillTask");// 任务执行类
			// 执行用户
			job.setRunByUserId(RequestContext.get().getCurrUserId());
			// dispatch returns the scheduler task id that the loop below polls.
			taskIds.add(JobClient.dispatch(job));// 返回定时作业ID
		});

		// 取出任务状态，判断任务是否都处于已完成状态
		while (true) {
			QFilter completedFilter = new QFilter("id", "in", taskIds);
			completedFilter.and("status", "in", completedTaskStatus);
			DynamicObjectCollection runningTasks =
				QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
			if (runningTasks.size() == totalBatch) {
				// 若任务数相等，则任务完成，判断是否有失败日志，有则抛出异常中断整个核算流程并展示异常日志信息。
				QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
				failTtaskFilter.and("status", "=", "FAILED");
				failTtaskFilter.and("runtime", ">=", calendar.getTime());
				DynamicObjectCollection failTasks =
					QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray());
				Set<String> failTaskIds = new HashSet<>(16);
				// For any failed task, the reasons are read from sch_errorjob. The first non-empty
				// reason throws KDBizException, which stops the method before any unsubmit or
				// delete. If every reason is empty, the loop simply ends.
				if (failTasks != null && failTasks.size() > 0) {
					writeLog(logger, "--------------DiffAllocHelper.deleteAllocResult_exist_failTask:" + failTasks.size());
					for (DynamicObject taskInfo : failTasks) {
						failTaskIds.add(taskInfo.getString("id"));
					}
					// 根据任务任务ID查询任务执行错误日志，抛出异常
					QFilter taskFilter = new QFilter("ftaskid", "in", failTaskIds);
					DataSet failJobErrors = QueryServiceHelper.queryDataSet(
						ALGOKEY + ".failTasksQuery", "sch_errorjob", "ferrorreason",
						taskFilter.toArray(), null);
					for (Row row : failJobErrors) {
						String failReasonTemplate =
							ResManager.loadKDString("失败原因：%1$s", "DiffAllocHelper_1", "fi-calx-algox",
								new Object[0]);
						String errorKey = ResManager.loadKDString("余额更新", "DiffAllocHelper_2", "fi-calx-algox",
							new Object[0]);
						String error = row.getString("ferrorreason");
						String errorReason = "";
						// A reason that contains the localized balance-update text is replaced by
						// a fixed message asking the user to wait for the balance update. Any
						// other reason is cut to at most characters 1 through 254.
						if (error.indexOf(errorKey) >= 0) {
							errorReason = ResManager.loadKDString("余额更新未完成，请在余额更新完成后，再进行差异分摊。",
								"DiffAllocHelper_3", "fi-calx-algox", new Object[0]);
						} else {
							// For example, a reason "Xabc" becomes "abc". A one-character reason
							// becomes empty and so raises no exception below.
							errorReason = error.substring(Math.min(1, error.length()), Math.min(255, error.length()));
						}
						String taskName = String.format(failReasonTemplate, errorReason);
						// Empty reasons are passed over and the next error row is checked.
						if (!StringUtils.isEmpty(errorReason)) {
							writeLog(logger, "--------------DiffAllocHelper.deleteAllocResult_exist_failTask:throw new KDBizException");
							throw new KDBizException(taskName);
						}
					}
				}
				break;
			} else {
				try {
					// An interrupt is only logged, and polling continues on the next pass.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					logger.info("PartitionTaskService execute", e);
				}
			}
		}

		// 反提交已提交的差异单，每2000条为一批
		Lists.partition(submitBillIds, 2000).forEach(list -> {
			long beginTime = System.currentTimeMillis();
			// Each batch is unsubmitted with the shared option. On failure, every error or
			// validation message plus the overall message is added to result and result is marked
			// unsuccessful. Later batches and the delete step still run.
			OperationResult operResult = OperationServiceHelper.executeOperate("unsubmit",
				"cal_stdcostdiffbill", list.toArray(), option);
			List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
			if (!operResult.isSuccess()) {
				for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
					errors.add(operatorInfo.getMessage());
				}
				errors.add(operResult.getMessage());
				if (result.getError() == null) {
					result.setError(errors);
				} else {
					result.getError().addAll(errors);
				}
				result.setSuccess(false);
			}

			long endTime = System.currentTimeMillis();
			logger.info(
				"--------------DiffAllocHelper.deleteAllocResult unsbumit noaudit->unsbumit lot adjBillList size:"
					+ list.size());
			logger.info(
				"--------------DiffAllocHelper.deleteAllocResult unsbumit noaudit->unsbumit lot adjBillList time:"
					+ (endTime - beginTime));
		});

		// Submitted ids join the delete list after the unsubmit step, whether or not their batch
		// succeeded.
		noAuditBillIds.addAll(submitBillIds);
		// 删除未审核及已反提交的差异单，每2000条为一批
		Lists.partition(noAuditBillIds, 2000).forEach(list -> {
			long beginTime = System.currentTimeMillis();
			QFilter deleFilter = new QFilter("id", "in", list);
			// Deletes each batch by id filter, with no status check at this point.
			DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter.toArray());
			long endTime = System.currentTimeMillis();
			logger.info(
				"--------------DiffAllocHelper.deleteAllocResult delete noaudit->delete lot adjBillList size:"
					+ list.size());
			logger.info(
				"--------------DiffAllocHelper.deleteAllocResult delete noaudit->delete lot adjBillList time:"
					+ (endTime - beginTime));
		});

		// Cost adjustment bills are cleared after the difference bills; the same result object
		// receives their unsubmit errors.
		deleteCostAdjustBillByNewBal(param, paramEntry, result);

		// When allocation is not by cost system, the factory's cross-month group bill entry ids
		// are stored on param as a new HashSet for later steps.
		if (!param.isAllocByCostSys()) {
			Set<Long> crossRecordEntryIds = dataFactory.getGenCrossMonthGroupBill();
			param.setCrossRecordEntryIds(new HashSet<>(crossRecordEntryIds));
		}

		// The group bill merge runs last, after every deletion above.
		chargeOffedMergeAgain(paramEntry);
		return result;
	}

	/**
	 * 针对所有的 核销单合并
	 *
	 * @param paramEntry
	 */
	private static void chargeOffedMergeAgain(DiffAllocParamterEntry paramEntry) {
		// 是否执行合并核销单
		if (!CalDbParamServiceHelper.getBoolean(
			CalDbParamConstant.CHARGE_OFFED_MERGE_AGAIN)) {
			return;
		}
		// 是否生成核销单
		String isGroupDiffBill = CalDbParamServiceHelper.getString(
			"isgroupdiffbill", null);
		// The merge needs both CHARGE_OFFED_MERGE_AGAIN set to true and isgroupdiffbill exactly
		// "true".
		if (!"true".equals(isGroupDiffBill)) {
			return;
		}

		// Same period, account and range filter as the deletion, but only for charged-off bills,
		// with no bill type, creation type or material condition.
		QFilter filter = new QFilter("bookdate", ">=", paramEntry.getStartDate());
		filter.and("bookdate", "<=", paramEntry.getEndDate());
		filter.and("costaccount.id", "=", paramEntry.getCostAccountId());
		if (paramEntry.getCalRangeId() > 0) {
			filter.and("entryentity.calrange", "=", paramEntry.getCalRangeId());
		}
		filter.and("ischargeoffed", "=", Boolean.TRUE);
		// 1.通过筛选条件获取标准差异单
		DataSet dataSet = QueryServiceHelper.queryDataSet("chargeOffedMergeAgain",
			"cal_stdcostdiffbill", "id,entryentity.groupdiffbillid as groupdiffbillid",
			new QFilter[] {filter}, null);
		Set<Long> stdBillIds = new HashSet<>(100);
		Set<Long> groupBillIdSet = new HashSet<>(100);
		// Every charged-off bill id is collected. Group ids are collected only when non-null and
		// non-zero, since 0 marks an entry with no group bill.
		for (Row row : dataSet) {
			stdBillIds.add(row.getLong("id"));
			Long groupDiffBillId = row.getLong("groupdiffbillid");
			if (groupDiffBillId != null && groupDiffBillId != 0) {
				groupBillIdSet.add(groupDiffBillId);
			}
		}
		// 释放核销单
		if (!groupBillIdSet.isEmpty()) {
			// Each batch of up to 5000 group bills is unaudited with the permission flag and then
			// deleted by id.
			Lists.partition(new ArrayList<>(groupBillIdSet), 5000).forEach((list) -> {
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", "true");
				OperationServiceHelper.executeOperate("unaudit", "cal_costdiffgroupbill",
					list.toArray(new Object[0]), option);
				DeleteServiceHelper.delete("cal_costdiffgroupbill",
					new QFilter[] {new QFilter("id", "in", list)});
			});
			// Clears the group bill number (to a single space) and id on the entry rows of every
			// collected difference bill, using direct SQL with 5000 ids per IN list. This runs
			// only when some group bill was released.
			Lists.partition(new ArrayList<>(stdBillIds), 5000).forEach((list) -> {
				// 修改标准差异单内核销单
				String updateSql =
					"UPDATE t_cal_stdcostdiffentry SET FGROUPDIFFBILLNUM = ' ',FGROUPDIFFBILLID = 0 WHERE FID in ("
						+ org.apache.commons.lang.StringUtils.join(list, ",") + ")";
				DB.execute(CommonUtils.getCalDBRouteKey(), updateSql);
			});

		}
		// The group service is asked to build group bills for every charged-off bill id under key
		// "diffbillid". This call runs whenever both parameters pass, even if the set is empty.
		Map<String, Set<Long>> diffBillEntryIdMap = new HashMap<>(16);
		diffBillEntryIdMap.put("diffbillid", stdBillIds);
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService",
			"createDiffGroupBill", new Object[] {diffBillEntryIdMap});
	}

	/**
	 * Clears cost adjustment bills the way the caller clears difference bills: audited bills go to
	 * background unaudit jobs, submitted bills are unsubmitted, and both these and the rest are
	 * deleted. It differs from the difference bill flow: it uses creation type W only, skips no
	 * bills for vouchers, applies no biztype parameter, and runs each phase only when its list is
	 * non-empty.
	 */
	public static void deleteCostAdjustBillByNewBal(DiffAllocParamter param, DiffAllocParamterEntry paramEntry,
		DiffAllocResultInfo result1) {
		// Collects unsubmit errors locally; they are copied into result1 at the end.
		DiffAllocResultInfo tempResult = new DiffAllocResultInfo();

		param.getEntityEntry();

		if (paramEntry == null) {
			return;
		}

		QFilter filter = new QFilter("bookdate", ">=", paramEntry.getStartDate());
		filter.and("bookdate", "<=", paramEntry.getEndDate());
		filter.and("costaccount.id", "=", paramEntry.getCostAccountId());
		if (paramEntry.getCalRangeId() > 0) {
			filter.and("entryentity.calrange", "=", paramEntry.getCalRangeId());
		}

		if (!param.isAllocByCostSys()) {
			filter.and("billtype", "not in", new Long[] {920039909711047680L, 920040553033394176L});
		}

		// Only creation type W is matched here, unlike the four types used for difference bills.
		filter.and("createtype", "=", "W");
		filter.and("isvoucher", "=", '0');
		filter.and("ischargeoffed", "=", false);
		filter.and("ischargeoff", "=", false);

		/** 物料条件 */
		if (paramEntry.getMatIdSet() != null && paramEntry.getMatIdSet().size() > 0) {
			String matConditionType = param.getMatConditionType();
			filter.and("entryentity.material.id", "B".equals(matConditionType) ? "not in" : "in",
				paramEntry.getMatIdSet());
		}

		// 1.通过筛选条件获取差异分摊单(成本调整单)
		DataSet adjBillData =
			QueryServiceHelper.queryDataSet("", "cal_costadjust_subentity", "id,billstatus", new QFilter[] {filter},
				null);

		// ②直接删除所有非审核状态下的成本调整单
		List<Long> noAuditBillIds = new ArrayList<>(1000);
		// ③已审核的成本调整单，通过后台任务分批反审核
		Set<Long> auditBillIds = new HashSet<>(1000);
		List<Long> submitBillIds = new ArrayList<>(1000);

		// Same status split as for difference bills: C is unaudited by jobs, B is unsubmitted then
		// deleted, and others are deleted.
		for (Row row : adjBillData) {
			if ("C".equals(row.getString("billstatus"))) {
				// 放入反审核集合
				auditBillIds.add(row.getLong("id"));
			} else if ("B".equals(row.getString("billstatus"))) {
				// 放入反提交集合
				submitBillIds.add(row.getLong("id"));
			} else {
				// 放入删除集合
				noAuditBillIds.add(row.getLong("id"));
			}
		}

		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("diffAlloc", "true");
		option.setVariableValue("ignoreValidation", "true");

		// Jobs are dispatched and polled only when audited bills exist, so no scheduler query runs
		// otherwise.
		if (!auditBillIds.isEmpty()) {
			// 创建定时任务实现该功能
			int batchSize = 5000;
			int totalBatch = auditBillIds.size() % batchSize == 0 ? auditBillIds.size() / batchSize
				: auditBillIds.size() / batchSize + 1;

			Set<String> taskIds = new HashSet<>(16);

			Calendar calendar = Calendar.getInstance();

			Lists.partition(new ArrayList<>(auditBillIds), batchSize).forEach(list -> {
				// 创建参数表头
				DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("cal_taskparam");
				// 反审核的成本调整单id
				dataEntity.set("param_tag", SerializationUtils.toJsonString(list));
				dataEntity.set("functionnum", "diffalloc_unaudit");
				// 生成id
				long paramId = DBServiceHelper.genLongIds("cal_taskparam", 1)[0];
				dataEntity.set("id", paramId);
				DynamicObject[] dataEntities = {dataEntity};
				SaveServiceHelper.save(dataEntities);

				Map<String, Object> jobParams = new HashMap<>();
				// 参数表单数据对应的id
				jobParams.put("paramid", paramId);

				JobInfo job = new JobInfo();
				String taskNameTemplate = ResManager.loadKDString("反审核成本调整单，总【%1$s】批，开始执行操作人:%2$s",
					"PartitionTask_3", "fi-calx-algox", new Object[0]);
				taskNameTemplate = String.format(taskNameTemplate, totalBatch, RequestContext.get().getUserName());
				job.setName(taskNameTemplate);
				job.setJobType(JobType.BIZ);// 类型为业务类型
				job.setParams(jobParams);// 参数
				job.setAppId("calx");
				job.setRunByLang(Lang.get());// 运行时语言
				// Same param record and polling scheme as the difference bill jobs, but a
				// different task class runs each batch.
				job.setTaskClassname("kd.fi.calx.algox.diff.DeleteCostAdjustBillTask");// 任务执行类
				// 执行用户
				job.setRunByUserId(RequestContext.get().getCurrUserId());
				taskIds.add(JobClient.dispatch(job));// 返回定时作业ID
			});

			// 取出任务状态，判断任务是否都处于已完成状态
			while (true) {
				QFilter completedFilter = new QFilter("id", "in", taskIds);
				completedFilter.and("status", "in", completedTaskStatus);
				DynamicObjectCollection runningTasks =
					QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
				// The wait ends when all totalBatch dispatched tasks are in a finished status. The
				// first non-empty failure reason then throws and skips the unsubmit and delete
				// steps.
				if (runningTasks.size() == totalBatch) {
					// 若任务数相等，则任务完成，判断是否有失败日志，有则抛出异常中断整个核算流程并展示异常日志信息。
					QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
					failTtaskFilter.and("status", "=", "FAILED");
					failTtaskFilter.and("runtime", ">=", calendar.getTime());
					DynamicObjectCollection failTasks =
						QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray());
					Set<String> failTaskIds = new HashSet<>(16);
					if (failTasks != null && failTasks.size() > 0) {
						for (DynamicObject taskInfo : failTasks) {
							failTaskIds.add(taskInfo.getString("id"));
						}
						// 根据任务任务ID查询任务执行错误日志，抛出异常
						QFilter taskFilter = new QFilter("ftaskid", "in", failTaskIds);
						DataSet failJobErrors = QueryServiceHelper.queryDataSet(
							ALGOKEY + ".failTasksQuery", "sch_errorjob", "ferrorreason",
							taskFilter.toArray(), null);
						for (Row row : failJobErrors) {
							String failReasonTemplate =
								ResManager.loadKDString("失败原因：%1$s", "DiffAllocHelper_1", "fi-calx-algox",
									new Object[0]);
							String errorKey = ResManager.loadKDString("余额更新", "DiffAllocHelper_2", "fi-calx-algox",
								new Object[0]);
							String error = row.getString("ferrorreason");
							String errorReason = "";
							// A reason containing the localized balance-update text is replaced by
							// the fixed wait message. Otherwise characters 1 through 254 are kept,
							// as in the difference bill flow.
							if (error.indexOf(errorKey) >= 0) {
								errorReason =
									ResManager.loadKDString("余额更新未完成，请在余额更新完成后，再进行差异分摊。",
										"DiffAllocHelper_3", "fi-calx-algox", new Object[0]);
							} else {
								errorReason = error.substring(Math.min(1, error.length()), Math.min(255, error.length()));
							}
							String taskName = String.format(failReasonTemplate, errorReason);
							if (!StringUtils.isEmpty(errorReason)) {
								throw new KDBizException(taskName);
							}
						}
					}
					break;
				} else {
					try {
						// An interrupt is only logged, and polling goes on.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						logger.info("PartitionTaskService execute", e);
					}
				}
			}
		}
		// 反提交已提交的成本调整单，每2000条为一批
		if (!submitBillIds.isEmpty()) {
			Lists.partition(submitBillIds, 2000).forEach(list -> {
				long beginTime = System.currentTimeMillis();
				// Failures add every message plus the overall message to tempResult and mark it
				// unsuccessful. Later batches still run.
				OperationResult operResult = OperationServiceHelper.executeOperate("unsubmit",
					"cal_costadjust_subentity", list.toArray(), option);
				List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
				if (!operResult.isSuccess()) {
					for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
						errors.add(operatorInfo.getMessage());
					}
					errors.add(operResult.getMessage());
					if (tempResult.getError() == null) {
						tempResult.setError(errors);
					} else {
						tempResult.getError().addAll(errors);
					}
					tempResult.setSuccess(false);
				}
				long endTime = System.currentTimeMillis();
				logger.info(
					"--------------DiffAllocHelper.deleteAllocResult unsbumit noaudit->unsbumit lot adjBillList size:"
						+ list.size());
				logger.info(
					"--------------DiffAllocHelper.deleteAllocResult unsbumit noaudit->unsbumit lot adjBillList time:"
						+ (endTime - beginTime));
			});
		}

		// Submitted ids are deleted whether or not their unsubmit batch succeeded.
		noAuditBillIds.addAll(submitBillIds);

		// 删除未审核及已反提交的成本调整单，每2000条为一批
		if (!noAuditBillIds.isEmpty()) {
			Lists.partition(noAuditBillIds, 2000).forEach(list -> {
				long beginTime = System.currentTimeMillis();
				QFilter deleFilter = new QFilter("id", "in", list);
				DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
				long endTime = System.currentTimeMillis();
				logger.info(
					"--------------DiffAllocHelper.deleteAllocResult delete noaudit->delete lot adjBillList size:"
						+ list.size());
				logger.info(
					"--------------DiffAllocHelper.deleteAllocResult delete noaudit->delete lot adjBillList time:"
						+ (endTime - beginTime));
			});
		}

		// Errors are copied only when some unsubmit batch failed. result1.getError() is used
		// directly here, so it must already hold a list.
		if (!tempResult.isSuccess()) {
			result1.setSuccess(Boolean.FALSE);
			result1.getError().addAll(tempResult.getError());
		}
	}

	public static DiffAllocResultInfo deleteAllocResult(DiffAllocParamter param, DiffAllocParamterEntry paramEntry,
		DiffAllocDataFactory dataFactory) {

		DiffAllocResultInfo result = new DiffAllocResultInfo();

		return result;

	}

	private static void deleteInBillCostAdj(QFilter filter, DiffAllocResultInfo result,
		DiffAllocParamterEntry parmEntry) {
	}

	/**
	 * Maps each cost account to its reduction strategy from cad_sysparam. If the query returns no
	 * rows at all, every requested account gets "OVERALL_REDUCT". If some rows are found, accounts
	 * without a row are left out. For example, accounts {1,2} where only 1 has strategy S give {1:
	 * S}.
	 */
	public static Map<Long, String> getDiffAllocStrategy(List<Long> costAccountIds) {
		Map<Long, String> result = new HashMap<>();

		QFilter filter = new QFilter("costaccount.id", "in", costAccountIds);
		DynamicObjectCollection reductStrategys = QueryServiceHelper.query("cad_sysparam",
			"costaccount.id as costAccountId,reductstrategy", filter.toArray(), (String) null);
		if (reductStrategys != null && !reductStrategys.isEmpty()) {
			for (DynamicObject reductStrategy : reductStrategys) {
				result.put(reductStrategy.getLong("costAccountId"), reductStrategy.getString("reductstrategy"));
			}
		} else {
			for (Long costAccountId : costAccountIds) {
				result.put(costAccountId, "OVERALL_REDUCT");
			}
		}
		return result;
	}

	/**
	 * Loads the account from cache and splits its divide-basis field list on commas; for example,
	 * "org,warehouse" gives ["org","warehouse"].
	 */
	public static String[] getDivideBasis(Long costAccountId) {
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
		DynamicObject divideBasisObj = costAccount.getDynamicObject("dividebasis");
		return divideBasisObj.getString("dividebasis").split(",");
	}

	/**
	 * Builds a select fragment with a leading comma. For example, "org,warehouse" gives
	 * ",entry.org as org,entry.warehouse as warehouse"; a null or empty basis returns "".
	 */
	public static String getDivideBasisForCalrange(Long costAccountId) {
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
		DynamicObject divideBasisObj = costAccount.getDynamicObject("dividebasis");
		String dividebasisStr = divideBasisObj.getString("dividebasis");
		StringBuilder queryStr = new StringBuilder();
		if (dividebasisStr != null && dividebasisStr.length() > 0 && dividebasisStr.split(",").length > 0) {
			for (String field : dividebasisStr.split(",")) {
				queryStr.append(",").append("entry.").append(field).append(" as ").append(field);
			}
		} else {
			return "";
		}
		return queryStr.toString();
	}

	/**
	 * Merges two comma-separated dimension lists: equationSetDims comes first in its own order,
	 * then each equalityDims entry not already present. "material" is appended to equalityDims
	 * when neither string contains it. For example, "org" and "lot" become "lot,material" and then
	 * "org,lot,material"; "org,material" with "material,lot" gives "org,material,lot".
	 */
	public static String mergDiffAllocDims(String equationSetDims, String equalityDims) {
		if ((equationSetDims == null || !equationSetDims.contains("material"))
			&& (equalityDims == null || !equalityDims.contains("material")))
			equalityDims = equalityDims == null ? "material" : equalityDims + ",material";

		if (equationSetDims == null || equationSetDims.isEmpty()) {
			return equalityDims;
		}

		if (equalityDims == null || equalityDims.isEmpty()) {
			return equationSetDims;
		}

		Set<String> equationSetDimStrs = new HashSet<>(16);
		StringBuilder dimsStr = new StringBuilder();
		// 以equationSetDims为参考
		for (String dim : equationSetDims.split(",")) {
			dimsStr.append(dim).append(",");
			equationSetDimStrs.add(dim);
		}

		for (String dim : equalityDims.split(",")) {
			if (!equationSetDimStrs.contains(dim)) {
				dimsStr.append(dim).append(",");

			}
		}

		// Drops the trailing comma added after the last dimension.
		return dimsStr.substring(0, dimsStr.length() - 1);
	}

	/**
	 * Loads one fixed cal_purpricediff record and logs content with its endperiod and period. Any
	 * exception is logged as an error and not thrown.
	 */
	public static void writeLog(String content) {
		try {
			DynamicObject purpriceInfo = BusinessDataServiceHelper.loadSingle(1081392404591852546L, "cal_purpricediff");
			logger.info("#################:" + content + "——>endperiod:" + purpriceInfo.getString("endperiod") + "@peirod:"
				+ purpriceInfo.getString("period"));
		} catch (Exception e) {
			logger.error("DiffAllocHelper->writeLog(java.lang.String) error", e);
		}

	}

	/**
	 * Logs only when the CALX_IS_DEBUG parameter is true.
	 */
	public static void writeLog(Log logger, String content) {
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALX_IS_DEBUG)) {
			return;
		}
		logger.info(content);
	}

	public static void writeLog(Log logger, String content, Object... params) {
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALX_IS_DEBUG)) {
			return;
		}
		logger.info(content, params);
	}

	/**
	 * Returns the current timestamp for writeLogEnd only when DIFFALLOC_IS_DEBUG is on, and 0
	 * otherwise.
	 */
	public static Long writeLogBegin(Log logger, String content) {
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
			return 0L;
		}
		logger.info(content);
		return TimeServiceHelper.getTimeStamp();
	}

	/**
	 * Logs elapsed time under the same DIFFALLOC_IS_DEBUG flag; for example, start 1000 and end
	 * 1350 log ",time:350". startTime is unboxed before the flag check, so it must not be null.
	 */
	public static void writeLogEnd(Log logger, String content, Long startTime) {
		Long endTime = TimeServiceHelper.getTimeStamp();
		Long time = endTime - startTime;

		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
			return;
		}
		logger.info(content + ",time:" + time);
	}

	/**
	 * Builds a select fragment that aliases each dimension as preFalg + field + "name". Unknown
	 * fields, assist and material are skipped. Base data fields select the referenced name, or
	 * number for tracknumber and configuredcode; other fields select the value itself. Entry
	 * fields get the entry name as prefix. For example, base data field warehouse on entry
	 * billentry with prefix "in" gives ",billentry.warehouse.name as inwarehousename".
	 */
	public static String getDiffAllocDimsAlias(String billEntityNumber, String[] allodDims, String preFalg) {

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
		StringBuilder selectFields = new StringBuilder();
		for (String field : allodDims) {
			IDataEntityProperty property = entityType.findProperty(field);
			IDataEntityType parentProp = property == null ? null : property.getParent();
			boolean isEntryProp = (parentProp instanceof EntryType);
			if (property == null) {
				continue;
			} else if ("assist".equals(field) || "material".equals(field)) {
				continue;
			} else {

				String alias = "name";
				if ("tracknumber".equals(field) || "configuredcode".equals(field)) {
					alias = "number";
				}
				if (entityType.findProperty(field) instanceof BasedataProp) {
					if (isEntryProp) {
						selectFields.append(",");
						selectFields.append(parentProp.getName());
						selectFields.append(".");

						selectFields.append(field);
						selectFields.append(".");
						selectFields.append(alias);
						selectFields.append(" as ");
						selectFields.append(preFalg);
						selectFields.append(field);
						selectFields.append("name");
					} else {
						selectFields.append(",");
						selectFields.append(field);
						selectFields.append(".");
						selectFields.append(alias);
						selectFields.append(" as ");
						selectFields.append(preFalg);
						selectFields.append(field);
						selectFields.append("name");
					}

				} else {
					if (isEntryProp) {
						selectFields.append(",");
						selectFields.append(parentProp.getName());
						selectFields.append(".");
						selectFields.append(field);
						selectFields.append(" as ");
						selectFields.append(preFalg);
						selectFields.append(field);
						selectFields.append("name");
					} else {
						selectFields.append(",");
						selectFields.append(field);
						selectFields.append(" as ");
						selectFields.append(preFalg);
						selectFields.append(field);
						selectFields.append("name");
					}

				}
			}
		}
		return selectFields.toString();
	}

	/**
	 * Returns the calbycostelement flag of the account's calculation policy. It returns false when
	 * no account with this id has enable '1'.
	 */
	public static boolean getCostElementByCostAccount(long costAccountId) {

		// 判断成本账簿的核算策略是否按成本要素核算
		QFilter q = new QFilter("id", "=", costAccountId).and("enable", "=", '1');
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", q.toArray());
		if (costAccount == null) {
			return false;
		}
		Long calPolicyId = costAccount.getLong("calpolicy.id");
		QFilter q1 = new QFilter("id", "=", calPolicyId);
		DynamicObject calPolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", q1.toArray());

		return calPolicy.getBoolean("calbycostelement");
	}

	/**
	 * With isGroup on, maps each difference bill id to every group bill id seen across its rows,
	 * and collects all group ids. The group service receives both, deletes the group bills and
	 * returns the "hasvoucherdiffbill" ids. With isGroup off, adjBillData is never read and an
	 * empty set is returned.
	 */
	public static Set<Long> getHasVoucherDiffBill(boolean isGroup, DataSet adjBillData) {
		Set<Long> hasVoucherDiffBill = new HashSet<>(16);
		if (isGroup) {
			// 合并核销功能标识为true时需要删除生成的核销单
			Map<Long, Set<Long>> diffBillGroupBillMap = new HashMap<>(16);
			Set<Long> allGroupBillIds = new HashSet<>(16);
			for (Row row : adjBillData) {
				Long diffBillId = row.getLong("id");
				Long groupBillId = row.getLong("groupdiffbillid");
				// Get-or-create, so a bill with several entry rows gathers all of its group ids in
				// one set.
				Set<Long> groupBillIdSet = diffBillGroupBillMap.get(diffBillId);
				if (groupBillIdSet == null) {
					groupBillIdSet = new HashSet<>(16);
				}
				groupBillIdSet.add(groupBillId);
				diffBillGroupBillMap.put(diffBillId, groupBillIdSet);
				allGroupBillIds.add(groupBillId);
			}
			if (!allGroupBillIds.isEmpty()) {
				Map<String, Set<Long>> diffBillMap = (Map<String, Set<Long>>) DispatchServiceHelper.invokeBizService("fi",
					"cal", "CalGroupDiffBillService", "DeleteSingleDimDiffGroupBill",
					new Object[] {allGroupBillIds, diffBillGroupBillMap});
				hasVoucherDiffBill = diffBillMap.get("hasvoucherdiffbill");
			}
		}
		return hasVoucherDiffBill;
	}

	/**
	 * Throws KDBizException with a localized message unless the new balance model is in use;
	 * otherwise it returns normally.
	 */
	public static void checkBalModel() {
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		if (!isNewBalance) {
			String remark =
				ResManager.loadKDString("当前余额更新为老版本，不支持使用差异分摊功能，请联系管理员处理。",
					"DiffAllocHelper_0", "fi-calx-algox", new Object[0]);
			throw new KDBizException(remark);
		}
	}
}
