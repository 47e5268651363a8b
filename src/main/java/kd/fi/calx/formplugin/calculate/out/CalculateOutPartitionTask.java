/*
 * Starts an outbound cost calculation run as a scheduled task and splits it into sub-tasks that
 * run asynchronously. execute first holds a per-cost-account lock and refuses to start if another
 * main task of the same account began in the last day and is still running. A restart re-queues
 * failed or timed-out sub-tasks. A new run instead builds a main task, locks the calculation orgs,
 * computes FIFO opening balances and cuts the materials into batches by bill-row counts and
 * material groups. It then saves one task and progress record per batch and dispatches each one.
 * The concurrency and COUNT_ROW_SIZE fields are set in execute and read while batching, so they
 * must be assigned before analyseAndPartitionParams runs.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.MoveAvgIntimeCalculateOutService;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CostAccountGroupRecordHelper;
import kd.fi.calx.algox.helper.FIFOPeriodDataCalculate;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.helper.StopSyncSettingModifyHelper;

/**
 * 出库核算任务分批类
 * 该类用于负责出库核算的分批
 * 分批规则
 * 按账簿+物料+日期范围统计每个物料对应的单据行数，结合组合物料关系，
 * 按每批最多的单据行数和最多的物料数划分批次，每一批生成一个子任务
 */
public class CalculateOutPartitionTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(CalculateOutPartitionTask.class);
	/**
	 * Suffixed with the calculation number, so only one dispatch loop per calculation number runs
	 * at a time.
	 */
	private static final String PARTITION_DLOCK_KEY = "calx_calculateoutpartition#";
	
	/**
	 * Suffixed with the cost account id of the first parameter entry, and held for the whole of
	 * execute.
	 */
	private static final String COSTACCOUNT_DLOCK_KEY = "calx_calculateout#";

	/**
	 * Flush threshold in saveTaskAndProgress: pending task and progress objects are saved once
	 * either set reaches this size.
	 */
	public static final int SAVE_SIZE = 2000;
	/**
	 * Overwritten from "batchrowsize" on a new run and read by getPartitionMaterialList. A single
	 * material group with more rows than this still gets a batch of its own.
	 */
	public int COUNT_ROW_SIZE = 50000; // 每批最多的单据行数
	/**
	 * Default 5. It is overwritten from "concurrency" on a new run, or from each restarted task's
	 * saved params, and is copied into every sub-task parameter.
	 */
	private int concurrency = 5;

	/**
	 * Calculation number taken from "calnumber". It keys the partition lock, excludes this run
	 * from the running-task check, and appears in the result message.
	 */
	private String timestampStr = null;
	
	/**
	 * Passed to getCheckStatus as the check task id, so that it reads only the results of the
	 * pre-calculation check.
	 */
	private static final Long CHECKBEFORETASK_ID = 1228995490352290816l;

	/**
	 * Runs once per job. Any Throwable is caught, written into the user message and logged, and
	 * the org locks are released. The finally block closes the distributed locks and sends the
	 * message unless this is a timed task.
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		// Only the content changes later: a success text at the end of the try block, or the error
		// text in the catch block.
		MessageInfo msgInfo = new MessageInfo();
		List<Long> userList = new ArrayList<Long>();
		userList.add(Long.valueOf(ctx.getUserId()));
		msgInfo.setUserIds(userList);
		msgInfo.setNotifyType(MessageChannels.MC.getNumber());

		String isReStart = (String) paramMap.get("isReStart");
		timestampStr = (String) paramMap.get("calnumber");
		msgInfo.setTitle(ResManager.loadKDString("出库核算", "CalculateOutCostPlugin_14", "fi-calx-algox", new Object[0]));

		DLock partitionLock = null;
		DLock costAccountLock = null;

		String isTimedTask = null;
		Map<String, Integer> runningModeMap = null;
		CalOutDataRangeHolder holder = null;
		boolean checkSuccess = true;
		try {
			//校验自同一个账簿下是否存正在运行出库核算
			CalCulateOutParams originParam = JSONUtils.cast((String) paramMap.get("params"), CalCulateOutParams.class);
			// An empty entry map makes next() throw NoSuchElementException, which the outer catch
			// turns into the message.
			Long costAccountId = originParam.getEntrys().values().iterator().next().getCostAccountId();
			costAccountLock = DLock.create(COSTACCOUNT_DLOCK_KEY + costAccountId);
			// tryLock does not wait; a second run for the same account fails at once.
			if(!costAccountLock.tryLock()){
				throw new KDBizException(ResManager.loadKDString(
						"同一账簿下存在正在运行出库核算任务，请稍后再试。", "CalculateOutService_2", "fi-calx-algox", new Object[0]));
			}
			
			Calendar now = Calendar.getInstance();
			// The lenient Calendar rolls over month ends, so day 1 minus one becomes the last day
			// of the previous month. The cutoff is this moment yesterday.
			now.set(Calendar.DATE, now.get(Calendar.DATE) - 1);
			//一天内开始的、运行中的其他出库核算主任务
			QFilter mainTaskFilter = new QFilter("ismaintask", "=", "1");
			mainTaskFilter.and("starttime", ">", now.getTime());
			mainTaskFilter.and("status", "=", "B");
			// Leaves out main tasks with this run's own calculation number, so a restart is not
			// blocked by its own main task.
			mainTaskFilter.and("calnumber", "!=", timestampStr);
			mainTaskFilter.and("tasktype", "=", "A");
			DynamicObject[] allMainTasks = BusinessDataServiceHelper.load("cal_task", "id,calnumber,params_tag", mainTaskFilter.toArray());
			//查询正在运行出库核算任务当中是否存在与当前账簿相同的账簿
			for (DynamicObject mainTask : allMainTasks) {
				String params = mainTask.getString("params_tag");
				CalCulateOutParams runningParam = JSONUtils.cast(params, CalCulateOutParams.class);
				// Only the first entry of each running task is compared, the same way the current
				// account was taken.
				Long runnintCostAccountId = runningParam.getEntrys().values().iterator().next().getCostAccountId();
				if(costAccountId.equals(runnintCostAccountId)){
					throw new KDBizException(ResManager.loadKDString(
							"同一账簿下存在正在运行出库核算任务，请稍后再试。", "CalculateOutService_2", "fi-calx-algox", new Object[0]));
				}
			}
			
			List<Object[]> tasks = null;
			// Restart path: nothing is partitioned again; failed or timed-out sub-tasks are reset
			// and dispatched again.
			if (isReStart != null && "true".equals(isReStart)) {
				// 获得失败或超时的任务
				isTimedTask = (String) paramMap.get("isTimedTask");
				String timesStr = (String) paramMap.get("times");
				String waitTimeOutMinStr = (String) paramMap.get("waitTimeOutMins");
				String runTimeOutMinStr = (String) paramMap.get("runTimeOutMins");
				// Defaults: 4 retries, 180 minutes waiting and 60 minutes running before a
				// sub-task counts as timed out.
				if (StringUtils.isEmpty(timesStr)) {
					timesStr = "4";
				}
				if (StringUtils.isEmpty(waitTimeOutMinStr)) {
					waitTimeOutMinStr = "180";
				}
				if (StringUtils.isEmpty(runTimeOutMinStr)) {
					runTimeOutMinStr = "60";
				}
				int times = Integer.parseInt(timesStr);
				int waitTimeOutMins = Integer.parseInt(waitTimeOutMinStr);
				int runTimeOutMins = Integer.parseInt(runTimeOutMinStr);

				tasks = getAndConstructorParams(timestampStr, times, runTimeOutMins, waitTimeOutMins);

			} else {
				// A missing key makes parseInt(null) throw NumberFormatException, which aborts the
				// run through the outer catch.
				concurrency = Integer.parseInt((String) paramMap.get("concurrency"));
				int batchmatsize = Integer.parseInt((String) paramMap.get("batchmatsize"));
				COUNT_ROW_SIZE = Integer.parseInt((String) paramMap.get("batchrowsize"));
				Long timestamp = (Long) paramMap.get("timestamp");
				// Built in memory only; it is saved at the end of this branch, or earlier if the
				// check fails.
				DynamicObject mainTask = buildMainTask(timestamp, originParam);
				long mainTaskId = mainTask.getLong("id");
				// Check item "D" makes the check job start now, in parallel with the preparation
				// below; its result is awaited after partitioning.
				if(originParam.getCheckItems().get("D") != null){//分批的时候，调用前检查初始化是否成功
					sendDataCheckJob(originParam,timestamp.toString(),mainTaskId,"A");
				}
				//初始化组库核算关系表
				CostAccountGroupRecordHelper.refreshGroupRecordByTime();
				
				// Assigned before addLock, so the catch block can tell whether there are org locks
				// to release.
				runningModeMap = originParam.getRunningModeMap();
				//锁计算组织
				CalCulateOutParams oldParam = JSONUtils.cast((String) paramMap.get("oldparams"), CalCulateOutParams.class);
				// The orgs from the old parameters are the ones locked here and released on
				// failure or when nothing is left to run.
				holder = new CalOutDataRangeHolder(oldParam);
				addLock(runningModeMap,holder.getCalorgMapPeriod().keySet());
				//初始化
				if(0 != originParam.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue())){
					//Fin+FIFO-期初结存
					calFIFOBalBegin(holder);
				}
				// Period-based FIFO uses its own opening-balance calculation, restricted to each
				// range's calculation range id.
				if(0 != originParam.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue())){
					calFIFOPeriodBalBegin(holder);
				}
				CommonInfo commonInfo = new CommonInfo();
				// Rework of cost prices happens once here; every sub-task parameter is built with
				// this flag set to false.
				if(oldParam.isInvockCostprice4Rework() && commonInfo.enableRework()){
					commonInfo.invockCostprice4Rework(oldParam);
				}
				//需要分批
				// 根据分批结果构建物料的算法参数实体，然后保存子任务
				
				List<CalCulateOutParams> paramsList = analyseAndPartitionParams(originParam, batchmatsize);
				if(originParam.getCheckItems().get("D") != null){//分批完后，检查是否成功
					// Blocks until a check result for this main task exists. Status "B" means some
					// entry failed: the main task is saved with status D, and the run is aborted
					// before any sub-task is saved.
					String checkStatus = getCheckStatus(CHECKBEFORETASK_ID,mainTaskId);
					if("B".equals(checkStatus)){
						mainTask.set("status", "D");
						SaveServiceHelper.save(new DynamicObject[]{mainTask});
						checkSuccess = false;
						throw new KDBizException(ResManager.loadKDString(
								"出库核算检查不通过，请选中主任务，联查检查结果。", "CalculateOutService_3", "fi-calx-algox", new Object[0]));
					}
				}
				// Sub-tasks are saved before the main task, so their records exist when dispatch
				// starts.
				tasks = saveTaskAndProgress(timestamp, paramsList, originParam);
				// An empty batch list happens when no material has bill rows in the range. The
				// main task is then closed as done and the locks taken by addLock are released.
				if (paramsList.isEmpty()) {
					// Nothing to run: the main task is saved as finished and the org settings unlocked now.
					mainTask.set("status", "A");
					mainTask.set("endtime", TimeServiceHelper.now());
					releaseLock(runningModeMap,holder.getCalorgMapPeriod().keySet());
				}
				SaveServiceHelper.save(new DynamicObject[] { mainTask });
			}
			// The restart path returns null when no sub-task qualifies, and the new-run path can
			// return an empty list; either way there is nothing to dispatch.
			if(tasks == null || tasks.isEmpty()){
				return;
			} 
			partitionLock = DLock.create(PARTITION_DLOCK_KEY + timestampStr);
			// 尝试加锁
			if (!partitionLock.tryLock()) {
				// A timed restart that finds the loop busy returns quietly; an interactive one
				// reports the busy calculation number.
				if (!"true".equals(isTimedTask)) {
					String msg = String.format(ResManager.loadKDString("%1$s:项目任务号正在运行出库核算任务，请稍后再试。",
							"CalculateOutService_6", "fi-calx-algox", new Object[0]), timestampStr);
					throw new KDBizException(msg);
				}
				return;
			}

			int curBatch = 0;
			int size = tasks.size();

			// 分批处理子任务
			for (Object[] curTask : tasks) {
				curBatch++;
				DynamicObject taskInfo = (DynamicObject) curTask[0];
				CalCulateOutParams curparam = (CalCulateOutParams) curTask[1];
				String calTaskId = taskInfo.getString("id");
				String sysTaskId = null;
				
				// Read for every sub-task. Model "B" together with a non-zero
				// moving-average-in-time mode selects the dedicated service; all other cases use
				// CalculateOutService.
				String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
				if("B".equals(calModel) && 0 != curparam.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue())){
					MoveAvgIntimeCalculateOutService service = new MoveAvgIntimeCalculateOutService(calTaskId);
					sysTaskId = service.calCulateOutAsync(curparam);
				}else{
					CalculateOutService service = new CalculateOutService(calTaskId);
					sysTaskId = service.calCulateOutAsync(curparam);
				}
				// Links the calculation task record to the system task id returned by the async
				// start.
				taskInfo.set("taskid", sysTaskId);
				SaveServiceHelper.save(new DynamicObject[] { taskInfo });
				
				// 延迟一下
				int durSec = 2;
				try {
					// 2 × 100 = 200 ms between dispatches, to spread out the starts of the
					// sub-tasks.
					Thread.sleep(durSec * 100);
				} catch (InterruptedException e) {
					logger.info("CalculateOutPartitionTask->execute error", e);
				}
			}
 
			String msg = ResManager.loadKDString("出库核算主任务运行成功，共有%1$s批子任务，计算任务号为“%2$s”。",
					"CalculateOutService_4", "fi-calx-algox", new Object[0]);
			msg = String.format(msg, tasks.size(), timestampStr);

			msgInfo.setContent(msg);

		} catch (Throwable e) {
			String error = e.getLocalizedMessage();
			// 消息内容最多2000个字符
			if (error != null && error.length() > 2000) {
				msgInfo.setContent(error.substring(0, 2000));
			} else {
				msgInfo.setContent(error);
			}
			// Releases the org settings locked by addLock whenever the failure came after it;
			// holder stays null on the restart path, so nothing is released there.
			if(holder != null && runningModeMap != null){
				try{
					releaseLock(runningModeMap,holder.getCalorgMapPeriod().keySet());
				}catch(Exception excep){
					logger.error("出库核算后台任务启动服务异常", excep);
				}
			}
			logger.error("出库核算后台任务出现异常", e);
		} finally {
			// partitionLock is null when the method returned or failed before reaching it.
			if (partitionLock != null) {
				partitionLock.close();
			}
			if(costAccountLock != null){
				costAccountLock.close();
			}
			if (isTimedTask == null || !"true".equals(isTimedTask)) {
				MessageCenterServiceHelper.sendMessage(msgInfo);
			}
			// Covers the failed-check path, where the org locks must not stay set after the run is
			// aborted.
			if(!checkSuccess && holder != null && holder.getCalorgMapPeriod() != null && runningModeMap != null){
				try{
					releaseLock(runningModeMap,holder.getCalorgMapPeriod().keySet());
				}catch(Exception excep){
					logger.error("出库核算后台任务启动服务异常", excep);
				}
			}
		}

	}

	/**
	 * Reverses addLock by calling modifySetting with false for the moving-average-in-time and FIFO
	 * modes that are non-zero. Both keys must be present in the map, because a null Integer
	 * compared with 0 throws NullPointerException.
	 */
	private void releaseLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
		if(runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0){
			StopSyncSettingModifyHelper syncHelper = new StopSyncSettingModifyHelper();
			syncHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<Long>(), false);
		}
		if(runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0){
			StopSyncSettingModifyHelper syncHelper = new StopSyncSettingModifyHelper();
			syncHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<Long>(), false);
		}
	}

	/**
	 * Calls modifySetting with true for the given calculation orgs, once per non-zero mode among
	 * moving-average-in-time and FIFO. Period FIFO is not locked here.
	 */
	private void addLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
		if(runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0){
			StopSyncSettingModifyHelper syncHelper = new StopSyncSettingModifyHelper();
			syncHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<Long>(), true);
		}
		if(runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0){
			StopSyncSettingModifyHelper syncHelper = new StopSyncSettingModifyHelper();
			syncHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<Long>(), true);
		}
	}

	/**
	 * Runs FIFO opening-balance calculation per range. A range covering all materials gets one
	 * calculator with an empty material set; otherwise each material set gets its own calculator.
	 */
	private void calFIFOBalBegin(CalOutDataRangeHolder holder) {
		for(CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()){
			long costAccountId = range.getCostAccountId();
			if(range.isAllMaterial()){
				FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, null, new HashSet<Long>(1));
				cal.calculate();
			}else {
				for(Set<Object> materialSet : range.getMaterialSetList()){
					Set<Long> mSet = new HashSet<>(materialSet.size());
					for(Object id : materialSet){
						// Ids are held as Object and converted through their string form, so any
						// numeric type or numeric string gives the same Long.
						mSet.add(Long.valueOf(id.toString()));
					}
					FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, null, mSet);
					cal.calculate();
				}
			}
		}
	}
	
	/**
	 * Same walk as calFIFOBalBegin, but it passes the range's calculation range id and calls
	 * calFIFOPeriodBal.
	 */
	private void calFIFOPeriodBalBegin(CalOutDataRangeHolder holder) {
		for(CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()){
			long costAccountId = range.getCostAccountId();
			if(range.isAllMaterial()){
				FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), new HashSet<Long>(1));
				cal.calFIFOPeriodBal();
			}else {
				for(Set<Object> materialSet : range.getMaterialSetList()){
					Set<Long> mSet = new HashSet<>(materialSet.size());
					for(Object id : materialSet){
						mSet.add(Long.valueOf(id.toString()));
					}
					FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), mSet);
					cal.calFIFOPeriodBal();
				}
			}
		}
	}

	// 获得失败或超时的任务
	private List<Object[]> getAndConstructorParams(String calNumber, int retrytimes, int runnTimeOutMin,
			int waitTimeOutMin) {
		// Selects this run's sub-tasks whose retry count is below retrytimes and that are failed,
		// running past runnTimeOutMin, or waiting past waitTimeOutMin. Each one is marked waiting
		// again with a new start time, and its progress is zeroed. It returns null when none
		// match, otherwise pairs of task and parsed params.
		DynamicObject[] taskInfos = null;
		// 重试次数没有满的子任务中：
		// 1.状态为失败的任务
		// 2.状态处于运行中执行时间超时的任务
		// 3.状态处于等待中执行时间超时的任务
		QFilter filter = new QFilter("calnumber", "=", calNumber);
		filter.and("times", "<", retrytimes);
		filter.and("tasktype", "=", "A");

		filter.and("ismaintask", "=", "0");// 子任务

		QFilter failFilter = new QFilter("status", "=", "D");

		// 超时的分钟数量
		QFilter runTimeOutMinFilter = new QFilter("status", "=", "B");
		Calendar now = Calendar.getInstance();
		// Lenient subtraction: at 10:30 with 60 minutes, minute -30 rolls back to 9:30, the latest
		// start time that counts as timed out.
		now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) - runnTimeOutMin);
		runTimeOutMinFilter.and("starttime", "<=", now.getTime());
		QFilter waitTimeOutMinFilter = new QFilter("status", "=", "C");
		now = Calendar.getInstance();
		now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) - waitTimeOutMin);
		waitTimeOutMinFilter.and("starttime", "<=", now.getTime());
		// The status alternatives are OR-ed together and AND-ed with the retry, type and sub-task
		// conditions.
		filter.and(failFilter.or(runTimeOutMinFilter).or(waitTimeOutMinFilter));

		taskInfos = BusinessDataServiceHelper.load("cal_task",
				"id,calnumber,taskid,name,creator_id,status,starttime,times,progress_id,params_tag", filter.toArray());
		if (taskInfos == null || taskInfos.length == 0) {
			return null;
		}
		int size = taskInfos.length;
		List<Object[]> tasks = new ArrayList<>(size);

		Set<Long> progressIds = new HashSet<Long>(16);
		// 获取到子任务之后
		// 重置状态为C 修改开始时间为当前开始时间 重设次数
		for (DynamicObject taskInfo : taskInfos) {
			String params_tag = taskInfo.getString("params_tag");
			Long progressId = taskInfo.getLong("progress_id");
			int times = taskInfo.getInt("times");
			progressIds.add(progressId);

			CalCulateOutParams params = null;
			try {
				params = JSONUtils.cast(params_tag, CalCulateOutParams.class);
				// Each parsed task overwrites the field, so the last task in the load order sets
				// the concurrency. A parse failure leaves params null in the returned pair.
				concurrency = params.getConcurrency();
			} catch (IOException e) {
				logger.error("CalculateOutPartitionTask->getAndConstructorParams error", e);
			}

			// With retrytimes 4, tasks with times 0 to 3 qualify; after the fourth restart, times
			// is 4 and the task is no longer picked.
			taskInfo.set("times", times + 1);
			taskInfo.set("status", "C");
			taskInfo.set("starttime", TimeServiceHelper.now());

			tasks.add(new Object[] { taskInfo, params });
		}
		// 保存
		SaveServiceHelper.save(taskInfos);

		// Each progress record is reset to 0 with every step marked failed (D) and its time
		// cleared, as on first creation.
		DynamicObject[] progressInfos = BusinessDataServiceHelper.load("cal_progress",
				"progress,entry.status,entry.time", new QFilter("id", "in", progressIds).toArray());

		for (DynamicObject progressInfo : progressInfos) {
			progressInfo.set("progress", 0);
			DynamicObjectCollection entry = progressInfo.getDynamicObjectCollection("entry");
			for (DynamicObject entryRow : entry) {
				entryRow.set("status", "D");
				entryRow.set("time", 0);
			}
		}
		// 进度条重置
		SaveServiceHelper.save(progressInfos);
		return tasks;
	}

	/**
	 * 保存任务以及对应的进度
	 * 
	 * @param timestamp
	 * @param paramsList
	 * @param originParam
	 * @return
	 */
	private List<Object[]> saveTaskAndProgress(Long timestamp, List<CalCulateOutParams> paramsList,
			CalCulateOutParams originParam) {

		// Pairs each parameter with a new task record (waiting, sub-task, 0 retries) and a
		// progress record. The returned list keeps the order of paramsList, which is also the
		// order of dispatch.
		int size = paramsList.size();
		int curBatch = 1;

		Set<DynamicObject> saveTasks = new HashSet<>(SAVE_SIZE);
		Set<DynamicObject> saveProgresses = new HashSet<>(SAVE_SIZE);

		List<Object[]> tasks = new ArrayList<>(size);

		QFilter q = new QFilter("source", "=", "A");
		// Each progress record gets one entry per step of source "A", in number order, with seq
		// counting from 1.
		DynamicObjectCollection steps = QueryServiceHelper.query("cal_step", "id,number", q.toArray(), "number asc");

		// Ids are generated in bulk; batch n uses index n-1 from both arrays.
		long[] calTaskIds = DB.genLongIds("cal_task", size);
		long[] progressIds = DB.genLongIds("cal_progress", size);

		for (CalCulateOutParams curparam : paramsList) {
			long curTaskId = calTaskIds[curBatch - 1];
			long progressId = progressIds[curBatch - 1];

			DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
			String subJobName = ResManager.loadKDString("出库核算第%1$s批，共%2$s个物料", "CalculateOutCostPlugin_22",
					"fi-calx-algox", new Object[0]);
			// The name shows the batch as "3/10" and the material count of the first entry of that
			// batch.
			subJobName = String.format(subJobName, curBatch + "/" + size,
					curparam.getEntrys().values().iterator().next().getMaterialIdSet().size());
			taskInfo.set("id", curTaskId);
			taskInfo.set("calnumber", timestamp);
			taskInfo.set("name", subJobName);
			taskInfo.set("creator_id", RequestContext.get().getUserId());
			taskInfo.set("status", "C");// 标为待运行
			taskInfo.set("starttime", TimeServiceHelper.now());
			taskInfo.set("tasktype", "A");
			taskInfo.set("progress", progressId);
			taskInfo.set("ismaintask", "0");// 标为子任务
			taskInfo.set("times", 0);// 重试次数
			taskInfo.set("queryscheme", curparam.getQuerySchemeId());
			try {
				taskInfo.set("params_tag", JSONUtils.toString(curparam));
			} catch (IOException e) {
				logger.error("CalculateOutPartitionTask->saveTaskAndProgress error", e);
			}
			saveTasks.add(taskInfo);

			// 保存progress信息
			DynamicObject progressInfo = BusinessDataServiceHelper.newDynamicObject("cal_progress");
			progressInfo.set("id", progressId);
			int i = 1;
			for (DynamicObject row : steps) {
				DynamicObject entry = progressInfo.getDynamicObjectCollection("entry").addNew();
				entry.set("step", row.getLong("id"));
				entry.set("seq", i);
				entry.set("status", "D");// 标为失败
				++i;
			}
			progressInfo.set("taskid", curTaskId);
			saveProgresses.add(progressInfo);
			curBatch++;

			tasks.add(new Object[] { taskInfo, curparam });
			// Saves every SAVE_SIZE objects to bound memory; the remainder is saved after the
			// loop.
			if (saveTasks.size() >= SAVE_SIZE) {
				SaveServiceHelper.save(saveTasks.toArray(new DynamicObject[0]));
				saveTasks.clear();
			}
			if (saveProgresses.size() >= SAVE_SIZE) {
				SaveServiceHelper.save(saveProgresses.toArray(new DynamicObject[0]));
				saveProgresses.clear();
			}
		}

		if (!saveTasks.isEmpty()) {
			SaveServiceHelper.save(saveTasks.toArray(new DynamicObject[0]));
		}
		if (!saveProgresses.isEmpty()) {
			SaveServiceHelper.save(saveProgresses.toArray(new DynamicObject[0]));
		}
		return tasks;
	}

	/**
	 * 分析和划分算法参数
	 * 
	 * @param param
	 * @param batchmatsize
	 * @return
	 */
	private List<CalCulateOutParams> analyseAndPartitionParams(CalCulateOutParams param,
			int batchmatsize) {

		// For each entry, cuts the materials into batches and builds one parameter per batch. Each
		// batch parameter carries the run's running modes, report flags, query scheme, adjustment
		// options and the current concurrency field value.
		List<CalCulateOutParams> paramList = new ArrayList<>();

		Boolean cbxWriteRpt = param.isWriteRpt();// 是否写入报告
		Boolean cbxWriteErrRpt = param.isWriteErrRpt();

		Integer weightavg = param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue());// 加权平均法的运行模式
		Integer spprice = param.getRunningModeMap().get(AccountTypeEnum.SPPRICE.getValue());// 标准价的运行模式
		Integer movedavg = param.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue());// 移动平均（即时）的运行模式
		Integer fifo = param.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue());
		Integer fifoPeriod = param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		Map<String, CalCulateOutParamEntry> entrys = param.getEntrys();

		for (CalCulateOutParamEntry entry : entrys.values()) {

			Long costAccountId = entry.getCostAccountId();
			Long calRangeId = entry.getCalrangeId();
			Date startDate = entry.getStartDate();
			Date endDate = entry.getEndDate();
			// With a non-zero moving-average-in-time or FIFO mode, the row count has no upper date
			// bound and so includes every bill from the start date onward.
			if((movedavg != null && movedavg > 0)
				|| (fifo != null && fifo > 0)){
				//即时核算没有结束日期
				endDate = null;
			}
			Long periodId = entry.getPeriodId();
			Set<Object> matIds = entry.getMaterialIdSet();
			
			// 分批信息
			List<Set<Object>> partition = analyseAndPartitonMaterialSet(costAccountId, periodId, startDate, endDate,
					matIds, batchmatsize);

			// 构建核算方案(同步信息)
			QFilter filter = new QFilter("costaccount", "=", costAccountId);
			// Calculation ranges of the account that are saved (status C) and enabled; used only
			// when the entry has no range id.
			filter = filter.and("status", "=", "C");// 暂存的不进行管理
			filter = filter.and("enable", "=", Boolean.TRUE);// 获得有效的方案
			DynamicObjectCollection rangeCol = QueryServiceHelper.query("cal_bd_calrange", "id", filter.toArray());

			DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount",
					"name,calorg,calsystem,calpolicy");

			DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);

			// 把分批信息和抬头信息生成核算参数，每一个参数对应一个子任务
			for (Set<Object> part : partition) {
				Set<Object> curmatIds = part;

				CalCulateOutParams curParam = new CalCulateOutParams();
				// 并行度
				curParam.setConcurrency(concurrency);// 并行度
				curParam.setWriteRpt(cbxWriteRpt);
				curParam.setWriteErrRpt(cbxWriteErrRpt);
				curParam.setWeightavgRunningMode(weightavg);// 加权平均法的运行模式
				curParam.setSppriceRunningMode(spprice);// 标准价的运行模式
				curParam.setMovedavgRunningMode(movedavg);// 移动平均（即时）的运行模式
				curParam.setFifoRunningMode(fifo);
				curParam.setFifoPeriodRunningMode(fifoPeriod);
				curParam.setIsSubTask(true);
				// 成本项目的重核逻辑已由主任务处理
				curParam.setInvockCostprice4Rework(false);
				
				// 核算范围
				if (calRangeId == null) {
					// Without a range id the entry is built from the account, its valid ranges and
					// the current period; with one, the given range is used.
					curParam.addEntry(costAccount, rangeCol, curmatIds, currentPeriod);
				} else {
					curParam.addEntry(costAccountId, calRangeId, curmatIds);
				}
				
				curParam.setQuerySchemeId(param.getQuerySchemeId());
				//在此处添加调差客户端传的参数
				curParam.setCostatenddateenable(param.isCostatenddateenable());
				curParam.setCostatenddate(param.getCostatenddate());
				curParam.setVoucherdutweightedavgat(param.isVoucherdutweightedavgat());
				curParam.setDesigoutweightedavgat(param.isDesigoutweightedavgat());
				curParam.setCoverdesigoutcost(param.isCoverdesigoutcost());
				curParam.setBillNoFilterStr(param.getBillNoFilterStr());
				boolean isMatrix = param.getMatrix();
				curParam.setMatrix(isMatrix);
				
				paramList.add(curParam);
			}
		}

		return paramList;
	}

	/**
	 * 分析和划分物料分录
	 * 
	 * @param costAccountId
	 * @param periodId
	 * @param startDate
	 * @param endDate
	 * @param matIds
	 * @param batchmatsize
	 * @return
	 */
	private List<Set<Object>> analyseAndPartitonMaterialSet(Long costAccountId, Long periodId, Date startDate,
			Date endDate, Set<Object> matIds, int batchmatsize) {
		// 1）单据分批，统计每个物料对应的单据数
		Map<Object, Integer> materialRowMap = getMaterialRowCountMap(costAccountId, startDate, endDate, matIds);
		// 2）组合物料提取
		Map<Object, Set<Object>> gMaterialIdMapSet = getGroupMaterialsMap(costAccountId, periodId);
		// 3）进行分批划分
		List<Set<Object>> partitions = getPartitionMaterialList(batchmatsize, materialRowMap, gMaterialIdMapSet);

		// Batches come from the rows found, so a listed material with no bill rows in the range
		// lands in no batch, unless it shares a group with a material that has rows.
		return partitions;
	}

	/**
	 * 结合单据信息、物料的组合关系，进行物料分组划分（组合关系的物料划到同一批次，
	 * 物料数达到batchmatsize或单据行数达到COUNT_ROW_SIZE时另起一批）
	 * 
	 * @param batchmatsize
	 * @param materialRowMap
	 * @param gMaterialIdMapSet
	 * @return
	 */
	private List<Set<Object>> getPartitionMaterialList(int batchmatsize, Map<Object, Integer> materialRowMap,
			Map<Object, Set<Object>> gMaterialIdMapSet) {
		// 已处理的组合物料
		Set<Object> hasGroupMaterials = new HashSet<>(16);

		// Greedy batching in the map's iteration order. A material and its whole group count as
		// one unit, and a new batch starts when adding the unit would pass either limit. Example:
		// batchmatsize 2, COUNT_ROW_SIZE 100, units A(40 rows), B(50), C(30). A opens [A] with 40
		// rows. B fits (2 materials, 90 rows), giving [A,B]. C would make 3 materials, so it
		// opens [C].
		List<Set<Object>> partitions = new ArrayList<>();

		// Null until the first unit opens a batch; it always points at the batch being filled.
		Set<Object> materialIds = null;
		int sumCount = 0;

		for (Entry<Object, Integer> materialRowCount : materialRowMap.entrySet()) {
			Object materialId = materialRowCount.getKey();
			// Every member of a group is marked when the group is placed, so later members are
			// skipped rather than placed twice.
			if (hasGroupMaterials.contains(materialId)) {
				continue;
			}

			Set<Object> gMaterialIds = gMaterialIdMapSet.get(materialId);
			int curMatSize = 1;// 当前批组合物料一共有多个物料
			int curRowCount = materialRowCount.getValue();// 当前批组合物料一共有多少单据

			// 组合材料处理
			if (gMaterialIds != null) {
				// Group {A,B,C} with A 10 rows, B 5 and C absent from the row map counts as 3
				// materials and 15 rows.
				curMatSize = gMaterialIds.size();
				curRowCount = 0;

				for (Object gMaterialId : gMaterialIds) {
					Integer count = materialRowMap.get(gMaterialId);
					count = (count == null) ? 0 : count;
					curRowCount += count;
				}

				hasGroupMaterials.addAll(gMaterialIds);
			}

			// 已经达到某一批
			if (materialIds == null || ((materialIds.size() + curMatSize) > batchmatsize
					|| curRowCount + sumCount > COUNT_ROW_SIZE)) {
				// Logs the totals of the batch being closed, with 0 materials and 0 rows before
				// the first batch.
				logger.info(
						"-----出库核算分批：共" + (materialIds == null ? 0 : materialIds.size()) + "个物料，共" + sumCount + "行数据");
				materialIds = new HashSet<Object>(batchmatsize);
				partitions.add(materialIds);
				sumCount = 0;
			}

			if (gMaterialIds == null) {
				materialIds.add(materialId);
			} else {
				materialIds.addAll(gMaterialIds);
			}

			sumCount += curRowCount;
		}

		return partitions;
	}

	/**
	 * 获得组合物料
	 * 
	 * @param costAccountId
	 * @param periodId
	 * @return
	 */
	private Map<Object, Set<Object>> getGroupMaterialsMap(Long costAccountId, Long periodId) {
		// 物料组合：组合条件是一样的，而且有结果
		QFilter sortResultFilter = new QFilter("groupno", ">", 0);
		sortResultFilter.and("costaccount", "=", costAccountId);

		Map<Long, Set<Object>> groupMaterialSet = new HashMap<>(16);
		// 统计大于1的
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sortresult",
				"groupno,material", sortResultFilter.toArray(), null).groupBy(new String[] { "groupno", "material" })
						.finish()) {
			// Keeps the groups that hold more than one distinct material, then joins them back to
			// the distinct pairs to list those groups' materials.
			DataSet ds = dataSet.copy().groupBy(new String[] { "groupno" }).count("material").finish()
					.where("material > 1").join(dataSet, JoinType.INNER).on("groupno", "groupno")
					.select(new String[] { "groupno" }, new String[] { "material" }).finish();

			// 按组号收集物料
			for (Row row : ds) {
				Long groupno = row.getLong("groupno");
				Object materialId = row.get("material");

				Set<Object> materialSet = groupMaterialSet.computeIfAbsent(groupno, k -> new HashSet<>(16));
				materialSet.add(materialId);
			}
		}

		// Groups sharing a material are merged: g1 {A,B} and g2 {B,C} both become {A,B,C}.
		// setValue changes only values, so iterating the entry set at the same time is allowed.
		for (Entry<Long, Set<Object>> srcEntry : groupMaterialSet.entrySet()) {
			for (Entry<Long, Set<Object>> destEntry : groupMaterialSet.entrySet()) {
				if (srcEntry.getKey().equals(destEntry.getKey())) {
					continue;
				}

				Set<Object> srcValues = new HashSet<>(srcEntry.getValue());
				srcValues.retainAll(destEntry.getValue());

				// 有交叉物料的两组，合并到srcValues
				if (!srcValues.isEmpty()) {
					srcValues.addAll(srcEntry.getValue());
					srcValues.addAll(destEntry.getValue());

					srcEntry.setValue(srcValues);
					destEntry.setValue(srcValues);
				}
			}
		}

		// 物料ID-物料组合Set
		Map<Object, Set<Object>> gMaterialIdMapSet = new HashMap<>(16);
		for (Set<Object> materialIds : groupMaterialSet.values()) {
			// Every material of a merged set maps to that same set instance, so any member finds
			// its whole group.
			if (materialIds.size() <= 1) {
				continue;
			}

			for (Object materialId : materialIds) {
				gMaterialIdMapSet.put(materialId, materialIds);
			}
		}

		return gMaterialIdMapSet;
	}

	/**
	 * 获得物料-每个物料对应的单据数
	 * 
	 * @param costAccountId
	 * @param matIds
	 * @return
	 */
	private Map<Object, Integer> getMaterialRowCountMap(Long costAccountId, Date startDate, Date endDate,
			Set<Object> matIds) {
		// 注意不同账簿下的物料编码会一样，所以结果要加账簿和区间
		// 成本核算单
		QFilter billFilter = new QFilter("costaccount", "=", costAccountId);
		billFilter.and("billstatus", "=", "C");
		billFilter.and("bookdate", ">=", startDate);
		if (endDate != null) {
			billFilter.and("bookdate", "<=", endDate);
		}

		QFilter costRecordFilter = null;
		QFilter costAdjustFilter = null;
		// An empty or null material set means every material of the account is counted.
		if (matIds != null && !matIds.isEmpty()) {
			costRecordFilter = new QFilter("entry.material", "in", matIds).and(billFilter);
			costAdjustFilter = new QFilter("entryentity.material", "in", matIds).and(billFilter);
		} else {
			costRecordFilter = billFilter;
			costAdjustFilter = billFilter;
		}

		Map<Object, Integer> materialRowMap = new HashMap<>(16);
		// 统计各个物料的单据数
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
				"costaccount,entry.material as material", costRecordFilter.toArray(), null).union(
						QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
								"costaccount,entryentity.material as material", costAdjustFilter.toArray(), null))) {
			// The count per material covers the combined lines of cost records and cost
			// adjustments.
			DataSet ds = dataSet.groupBy(new String[] { "material" }).count("count").finish();

			for (Row row : ds) {
				Object materialId = row.get("material");
				int count = row.getInteger("count");
				materialRowMap.put(materialId, count);
			}
		}
		return materialRowMap;
	}

	/**
	 * 分发出库核算检查后台任务
	 * 
	 * @param originParam
	 * @param timestamp
	 * @param mainTaskId
	 * @param checkTaskType
	 */
	private void sendDataCheckJob(CalCulateOutParams originParam,String timestamp,Long mainTaskId,String checkTaskType) {
		// Serializes the original parameters, the main task id and the check type into a realtime
		// job that runs CalculateOutDataCheckTask under the current user and language.
		// getCheckStatus later reads that job's results.
		Map<String, Object> jobParams = new HashMap<>();
		try {
			jobParams.put("params", JSONUtils.toString(originParam));
			jobParams.put("maintaskid", mainTaskId);
			jobParams.put("checktasktype", checkTaskType);
		} catch (IOException e) {
			// A serialization failure aborts the run before the job is dispatched.
			throw new KDBizException(e.getMessage());
		}

		// 生成检查后台任务
		JobInfo job = new JobInfo();
		String OpName = ResManager.loadKDString("出库核算主任务“%1$s”调用出库核算（前）检查，操作人“%2$s”。", "CalculateOutCostPlugin_23",
				"fi-calx-algox", new Object[0]);
		OpName = String.format(OpName, timestamp, RequestContext.get().getUserName());
		job.setName(OpName);
		job.setTaskDefineId("2TEFJ=VTERCM");
		// 设置计划任务类型
		job.setJobType(JobType.REALTIME);
		job.setParams(jobParams);
		job.setAppId("calx");

		job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutDataCheckTask");
		job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		job.setRunByLang(Lang.get());

		JobClient.dispatch(job);
	}

	/**
	 * 创建主任务，主任务的状态为运行中
	 * 
	 * @param timestamp
	 * @param originParam
	 * @return
	 */
	private DynamicObject buildMainTask(Long timestamp, CalCulateOutParams originParam) {
		// Creates the main task record in memory with status running (B), the run's calculation
		// number and serialized parameters. Its id is available at once for the check job, though
		// the record is saved by the caller.
		DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
		String subJobName = ResManager.loadKDString("出库核算主任务", "CalculateOutCostPlugin_26", "fi-calx-algox", new Object[0]);
		long mainTaskId = DB.genLongIds("cal_task", 1)[0];
		taskInfo.set("id", mainTaskId);
		taskInfo.set("calnumber", timestamp);
		taskInfo.set("name", subJobName);
		taskInfo.set("creator_id", RequestContext.get().getUserId());
		taskInfo.set("status", "B");// 标为运行中
		taskInfo.set("tasktype", "A");
		taskInfo.set("starttime", TimeServiceHelper.now());

		taskInfo.set("ismaintask", "1");// 主操作
		taskInfo.set("queryscheme", originParam.getQuerySchemeId());
		try {
			taskInfo.set("params_tag", JSONUtils.toString(originParam));
		} catch (IOException e) {
			// On a serialization failure the task keeps no parameter text; the error is only
			// logged.
			logger.error("CalculateOutPartitionTask->buildMainTask error", e);
		}
		return taskInfo;
	}
	
	private String getCheckStatus(Long checkTaskId,Long mainTaskId){
		// Re-queries every 30 seconds until a status-B result for this main task and check task
		// exists, then returns "B" if any entry status is B or C, otherwise "A".
		String checkStatus = "A";
		DataSet checkResultDataSet;
		boolean empty;
		QFilter q = new QFilter("checkplan","=",mainTaskId);
		q.and("checktask","=",checkTaskId);
		q.and("status","=","B");
		do{
			 checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_datacheck_result", "id,entryentity.entrystatus", q.toArray(), null);
			empty = checkResultDataSet.isEmpty();
			if(empty){
				checkResultDataSet.close();
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					logger.error("等待出库核算检查项时出现异常", e);
					// Restores the interrupt flag before aborting, so the caller's thread still
					// sees the interrupt.
					Thread.currentThread().interrupt();
					throw new KDBizException(e.getMessage());
				}
			}
		}while (empty);
		try {
			for(Row row :checkResultDataSet){
				String result = row.getString("entryentity.entrystatus");
				if("B".equals(result) || "C".equals(result)){
					checkStatus = "B";
					break;
				}
			}
		} finally {
			checkResultDataSet.close();
		}
		return checkStatus;
	}
	
}
