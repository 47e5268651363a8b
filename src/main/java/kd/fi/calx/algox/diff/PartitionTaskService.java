/*
 * Splits a difference-allocation run into batches, dispatches one background job per batch and, in
 * synchronous mode, polls the scheduler until every job has finished. execute calls spritBatch to
 * group the partialDm values, then calls sendTask for each group. sendTask calls
 * dealAllocDimValsList to narrow a copy of the DiffAllocParamter held under fixedParam to that
 * group, saves it as a cal_taskparam record and dispatches a job carrying only the record id and a
 * batch label. paramMap is the shared input, and spritBatch writes the effective batchSize back
 * into it.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 差异分摊分批任务服务类。
 *
 */
public class PartitionTaskService {

	private static final Log logger = LogFactory.getLog(PartitionTaskService.class);
	/**
	 * Scheduler statuses that count as finished while polling; FAILED, TIMEOUT and ABORTED also
	 * count as failures, while COMPLETED and SKIP do not.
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

	/**
	 * Dimensions allowed into the hashed key built in dealAllocDimValsList; calorg and costaccount
	 * take their values from the entry instead of the row, and a dimension missing from this set
	 * adds nothing to the hash.
	 */
	private static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
			add("configuredcode");
			add("assist");
			add("tracknumber");
			add("project");
			add("lot");
			add("costaccount");
			add("material");
			add("calorg");
		}
	};

	/**
	 * 分批提交任务，同步模式下等待所有任务执行结束。
	 *
	 * @param paramMap 分摊参数
	 * @return 任务ID集合
	 */
	public Set<String> execute(Map<String, Object> paramMap) throws KDException {

		// Returns the dispatched job ids; when there are no partialDm values it returns an empty
		// set and dispatches nothing.
		Set<String> taskIds = new HashSet<>(16);
		Set<Object> partialDms = (Set<Object>) paramMap.get("partialDm");
		if (partialDms == null || partialDms.isEmpty()) {
			return taskIds;
		}

		String taskName = (String) paramMap.get("taskName");

		// 拆分批次，每批提交一个任务
		List<Set<Object>> batchList = spritBatch(paramMap);
		// Read as a primitive boolean, so isSynchronous must be present whenever there are values
		// to batch.
		boolean isSynchronous = (boolean) paramMap.get("isSynchronous");

		int batchIndex = 1;// 批次号从1开始计数

		// The cutoff is one hour before now; the lenient Calendar rolls back to the previous day
		// when this runs before 01:00, and the same cutoff later limits which failed jobs are
		// counted.
		Calendar calendar = Calendar.getInstance();
		// 往前推一个小时
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
		QFilter taskFilter = new QFilter("id", "in", taskIds);
		taskFilter.and("status", "=", "BEGIN");
		taskFilter.and("runtime", ">=", calendar.getTime());

		Object fixedParam = paramMap.get("fixedParam");
		DiffAllocParamter diffAllocParamter = (DiffAllocParamter) fixedParam;
		// The dims are sorted so the hash input in dealAllocDimValsList does not depend on
		// configured order: material,calorg and calorg,material both give calorg then material.
		String allDims = DiffAllocHelper.mergDiffAllocDims(diffAllocParamter.getEquationSetDims(),
				diffAllocParamter.getAllocDims());
		String[] dims = allDims.split(",");
		List<String> dimsKeys = Arrays.asList(dims);
		Collections.sort(dimsKeys);
		for (Set<Object> currBatchDm : batchList) {
			// matids only feeds the log line below.
			StringBuilder matids = new StringBuilder();
			for (Object matid : currBatchDm) {
				matids.append(matid).append(",");
			}
			// batchIndex is incremented after it is passed, so the first job is labelled 1/N and
			// the log subtracts one to show the same number.
			String taskid = sendTask(diffAllocParamter.getReportId(), paramMap, currBatchDm, batchList.size(),
					batchIndex++, dimsKeys);
			taskIds.add(taskid);
			logger.info("this-taskid: " + taskid + ",currBatch:" + (batchIndex - 1) + "/" + batchList.size()
					+ ", total task currBatchDm:" + matids);
		}
		logger.info("this-task-is: " + taskName + " total task size:" + taskIds.size() + ",taskID:" + taskIds);
		// In asynchronous mode the ids are returned at once and no completion check is made here.
		if (!isSynchronous) {
			return taskIds;
		}
		// Read once before polling, so a change to this parameter during the wait has no effect on
		// the loop.
		Boolean stayConnected = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.STAY_CONNECTED);
		// There is no timeout. The loop ends when the number of finished subtasks equals the
		// number of batches, or throws when the waiting thread is interrupted.
		while (true) {
			QFilter completedFilter = new QFilter("id", "in", taskIds);
			completedFilter.and("status", "in", completedTaskStatus);
			DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id",
					completedFilter.toArray());
			// Completion is detected by count: the wait ends once the number of jobs in a finished
			// status equals the number of batches.
			if (runningTasks.size() == batchList.size()) {// 子任务全部完成
				QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
				failTtaskFilter.and("status", "in", Arrays.asList("FAILED", "TIMEOUT", "ABORTED"));// 查询所有已失败的子任务
				// Only failed jobs whose runtime is at or after the one-hour cutoff are counted;
				// any such failure fails the whole run with taskName in the message.
				failTtaskFilter.and("runtime", ">=", calendar.getTime());
				DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id",
						failTtaskFilter.toArray());
				if (failTasks != null && failTasks.size() > 0) {
					throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
				} else {
					return taskIds;
				}
			}
			try {
				Thread.sleep(5000);// 5秒轮询一次
			} catch (InterruptedException e) {
				logger.info("PartitionTaskService execute", e);
				Thread.currentThread().interrupt();
				throw new KDBizException(taskName + "task，PartitionTaskService.execute interrupted。");
			}
			// When STAY_CONNECTED is on, each round also runs a one-row query on cal_dbparam for
			// id 0, which touches the database between polls.
			if (stayConnected) {
				QFilter filter3 = new QFilter("id", "=", 0L);
				QueryServiceHelper.queryOne("cal_dbparam", "id", filter3.toArray());
			}

		}
	}

	/**
	 * 保存本批参数并发送任务
	 *
	 * @param reportId
	 * @param paramMap
	 * @param currBatchDms
	 * @param totalBatch
	 * @param currbatch
	 * @param dimsKeys
	 * @return 任务ID
	 */
	private String sendTask(Long reportId, Map<String, Object> paramMap, Set<Object> currBatchDms, int totalBatch,
			int currbatch, List<String> dimsKeys) {

		// Each batch gets its own narrowed parameter under a new cal_taskparam id; the job payload
		// holds only paramid and batchInfo, not the parameter itself.
		Map<String, Object> jobParams = new HashMap<>();
		// 处理数据
		Object fixedParam = paramMap.get("fixedParam");
		Object newFixedParam = dealAllocDimValsList(currBatchDms, fixedParam, currbatch, totalBatch, dimsKeys);

		DynamicObject taskParam = BusinessDataServiceHelper.newDynamicObject("cal_taskparam");
		// The narrowed parameter is stored as JSON in param_tag; taskgroupno holds the report id,
		// so all batches of one run share a group, and param holds a label such as currbatch:2/5.
		taskParam.set("param_tag", SerializationUtils.toJsonString(newFixedParam));
		taskParam.set("functionnum", "diffalloc");
		taskParam.set("param", "currbatch:" + currbatch + "/" + totalBatch);
		long paramId = DBServiceHelper.genLongIds("cal_taskparam", 1)[0];
		taskParam.set("id", paramId);
		taskParam.set("taskgroupno", reportId);
		taskParam.set("status", "A");
		SaveServiceHelper.save(new DynamicObject[] { taskParam });

		jobParams.put("paramid", paramId);
		jobParams.put("batchInfo", currbatch + "/" + totalBatch);

		String appId = (String) paramMap.get("appId");
		String taskClass = (String) paramMap.get("taskClass");
		String taskName = (String) paramMap.get("taskName");
		String taskdefineid = (String) paramMap.get("taskdefineid");

		long timestamp = System.currentTimeMillis();

		JobInfo job = new JobInfo();
		// The name combines taskName, the trace id, the dispatch timestamp, the batch label and
		// the user, so the jobs of one run can be told apart.
		String OpName = ResManager.loadKDString("【%1$s】，第【%2$s】批，开始执行操作人:%3$s", "PartitionTask_1", "fi-calx-algox");
		OpName = String.format(OpName,
				taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp,
				currbatch + "/" + totalBatch, RequestContext.get().getUserName());
		job.setName(OpName);
		job.setTaskDefineId(taskdefineid);
		job.setJobType(JobType.BIZ);
		job.setParams(jobParams);
		job.setAppId(appId);
		job.setTaskClassname(taskClass);
		job.setRunByUserId(RequestContext.get().getCurrUserId());
		job.setRunByLang(Lang.get());
		// Returns the id the scheduler assigns, which execute collects for polling.
		return JobClient.dispatch(job);
	}

	/**
	 * 差异分摊是批次模式，先按照核算组合批次，根据批次拆分
	 *
	 * @param paramMap
	 * @return
	 */
	private List<Set<Object>> spritBatch(Map<String, Object> paramMap) {

		// 循环或返工时，每批数量自动×30
		Set<Object> partialDms = (Set<Object>) paramMap.get("partialDm");
		// fixedParam must be a DiffAllocParamter here, although dealAllocDimValsList accepts other
		// types.
		DiffAllocParamter diffAllocParamter = (DiffAllocParamter) paramMap.get("fixedParam");
		// When batchSize is absent the default is 20.
		int batch_size = paramMap.get("batchSize") == null ? 20 : (int) paramMap.get("batchSize");
		// Circular or rework runs multiply the size by 30, so the default 20 becomes 600, and the
		// new size is written back to paramMap.
		if (diffAllocParamter.isCircle() || diffAllocParamter.isRework()) {
			batch_size = batch_size * 30;
			paramMap.put("batchSize", batch_size);
			if (partialDms.size() > batch_size) {
				logger.info("diffAllocParamter.isCircle.spritbatch.size:" + batch_size + ",partialDms.size():"
						+ partialDms.size());
			}
		}

		// For ordinary runs that have fewer values than the batch size, the size drops to 10: 15
		// values with the default 20 give batches of 10 and 5, while 25 values keep size 20 and
		// give batches of 20 and 5.
		if (batch_size > partialDms.size() && !diffAllocParamter.isCircle() && !diffAllocParamter.isRework()) {
			batch_size = 10;
			paramMap.put("batchSize", 10);
		}
		List<Set<Object>> batchList = new ArrayList<>(16);
		Set<Object> currBatchDms = null;
		// A new set starts whenever the current one is full, so every batch except perhaps the
		// last holds exactly batch_size values, in the iteration order of the partialDm set.
		for (Object partialDm : partialDms) {
			// 如果每批的长度大于了每批最大物料个数
			if (currBatchDms == null || currBatchDms.size() >= batch_size) {
				currBatchDms = new HashSet<>(16);
				batchList.add(currBatchDms);
			}
			currBatchDms.add(partialDm);
		}

		return batchList;
	}

	// 按本批数据生成子任务的分摊参数
	private Object dealAllocDimValsList(Set<Object> currBatchDms, Object fixedParam, int currbatch, int totalBatch,
			List<String> dimsKeys) {
		// Any other type, including null, is returned unchanged; a DiffAllocParamter is copied,
		// and the copy is narrowed so the original stays whole for the later batches.
		if (fixedParam != null && fixedParam instanceof DiffAllocParamter) {
			// 复制，防止原始列表缺失
			DiffAllocParamter newFixedParam = ((DiffAllocParamter) fixedParam).copy(Boolean.FALSE);
			newFixedParam.setBatchInfo(currbatch + "/" + totalBatch);
			// This dims string fixes the order of the dedup key; every row is keyed in the same
			// order.
			String diffallocDims = DiffAllocHelper.mergDiffAllocDims(((DiffAllocParamter) fixedParam).getAllocDims(),
					((DiffAllocParamter) fixedParam).getEquationSetDims());
			Map<String, DiffAllocParamterEntry> entrysMap = ((DiffAllocParamter) fixedParam).getEntityEntry();
			// matIds is created once for all entries, so in the non-material branch every entry
			// receives the same set, which gathers materials from all such entries.
			Set<Object> matIds = new HashSet<>(100);
			for (Map.Entry<String, DiffAllocParamterEntry> entry : entrysMap.entrySet()) {
				Set<String> existedAllDims = new HashSet<>();
				// 维度组合的HASH值
				Set<String> allocDimKeyCols = new HashSet<>();
				List<Map<String, Object>> allocDimValsList = new ArrayList<>(16);
				// The DIFF_ALLOC_DIMS_ISMAT parameter for the entry's cal org decides what the
				// batch values are: material ids when it is true, hashed dimension keys when it is
				// false.
				if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT,
						entry.getValue().getCalOrgId().toString())) {
					for (Map<String, Object> allocDimsInfoMap : entry.getValue().getAllocDimValsList()) {
						// Rows whose material is outside this batch are dropped before dedup.
						if (!currBatchDms.contains(allocDimsInfoMap.get("material"))) {
							continue;
						}
						// 按维度值去重
						StringBuilder dimKey = new StringBuilder();
						// The dedup key joins the dimension values with @: values 1001 and 2002
						// give 1001@2002@, and a missing value is written as null.
						for (String dim : diffallocDims.split(",")) {
							dimKey.append(allocDimsInfoMap.get(dim)).append("@");
						}
						if (!existedAllDims.contains(dimKey.toString())) {
							existedAllDims.add(dimKey.toString());
							allocDimValsList.add(allocDimsInfoMap);
							StringBuilder costDomainStr = new StringBuilder();
							// The hash input joins values without separators in sorted dimsKeys
							// order: dims calorg, material and warehouse, with org 7 and material
							// 42, give 742, because warehouse is not in CAlSYS_DIFFALLOC_DIMS.
							for (String field : dimsKeys) {
								if ("calorg".equals(field)) {
									costDomainStr.append(entry.getValue().getCalOrgId());
								} else if ("costaccount".equals(field)) {
									costDomainStr.append(entry.getValue().getCostAccountId());
								} else {
									if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
										costDomainStr.append(allocDimsInfoMap.get(field));
									}
								}
							}
							String keyCol = CommonUtils.getSHA256Base64Str(costDomainStr.toString());
							allocDimKeyCols.add(keyCol);
						}
					}
					Map<String, DiffAllocParamterEntry> entityEntry = newFixedParam.getEntityEntry();
					// The copy is looked up by the original's entry key, so the copy must keep
					// every entry key of the original.
					DiffAllocParamterEntry diffAllocParamterEntry = entityEntry.get(entry.getKey());
					diffAllocParamterEntry.setAllocDimValsList(allocDimValsList);
					diffAllocParamterEntry.setAllocDimKeyCols(allocDimKeyCols);
					// In material mode the batch's own material set becomes the entry's material
					// set, even for materials that had no row in this entry.
					diffAllocParamterEntry.setMatIdSet(currBatchDms);
				} else {
					for (Map<String, Object> allocDimsInfoMap : entry.getValue().getAllocDimValsList()) {
						// 按维度值去重
						StringBuilder dimKey = new StringBuilder();
						for (String dim : diffallocDims.split(",")) {
							dimKey.append(allocDimsInfoMap.get(dim)).append("@");
						}
						if (!existedAllDims.contains(dimKey.toString())) {
							existedAllDims.add(dimKey.toString());
							// 保存HASH
							StringBuilder costDomainStr = new StringBuilder();
							for (String field : dimsKeys) {
								if ("calorg".equals(field)) {
									costDomainStr.append(entry.getValue().getCalOrgId());
								} else if ("costaccount".equals(field)) {
									costDomainStr.append(entry.getValue().getCostAccountId());
								} else {
									if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
										costDomainStr.append(allocDimsInfoMap.get(field));
									}
								}
							}
							String keyCol = CommonUtils.getSHA256Base64Str(costDomainStr.toString());
							// Here the batch holds hashed keys, so a row is kept only when its
							// hash was assigned to this batch, and its material is then collected
							// into matIds.
							if (currBatchDms.contains(keyCol)) {
								allocDimKeyCols.add(keyCol);
								allocDimValsList.add(allocDimsInfoMap);
								matIds.add(allocDimsInfoMap.get("material"));
							}
						}
					}
					Map<String, DiffAllocParamterEntry> entityEntry = newFixedParam.getEntityEntry();
					DiffAllocParamterEntry diffAllocParamterEntry = entityEntry.get(entry.getKey());
					diffAllocParamterEntry.setAllocDimValsList(allocDimValsList);
					diffAllocParamterEntry.setAllocDimKeyCols(allocDimKeyCols);
					diffAllocParamterEntry.setMatIdSet(matIds);
				}
			}
			return newFixedParam;
		} else {
			return fixedParam;
		}
	}

}
