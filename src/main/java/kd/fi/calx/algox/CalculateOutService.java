/*
 * Runs outbound cost accounting for a set of cost accounts, either by dispatching itself as a
 * scheduled job or inline through calCulateOut. The inline run normalises the parameters and, in
 * the main task, locks each cost account and marks its sync settings. It builds the data range and
 * a shared CommonInfo, optionally runs pre-checks, then builds a distributed AlgoX graph through
 * calculateByNomal or the matrix service and runs it with session.commit. It reads the updated
 * entry ids back to fire delivery events and update balances, then optionally runs post-checks.
 * Each stage saves progress into cal_progress entries keyed by step id, and a finally block
 * releases the locks and marks the task row finished.
 */
package kd.fi.calx.algox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.BuildCostRecordUpdateInfoFunction;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.function.CostAdjustDeleteFunction;
import kd.fi.calx.algox.function.CostPriceSourceAvtCostRecordFunction;
import kd.fi.calx.algox.function.CostRecordUpdateCalFlagFunction;
import kd.fi.calx.algox.function.CostRecordUpdateFunction;
import kd.fi.calx.algox.function.FilterBalanceByCalRangeFunction;
import kd.fi.calx.algox.function.FilterInQueueFunction;
import kd.fi.calx.algox.function.FilterNoneQueue4EmptyFunction;
import kd.fi.calx.algox.function.FilterNoneQueue4NotEmptyFunction;
import kd.fi.calx.algox.function.FilterOutQueueFunction;
import kd.fi.calx.algox.function.GroupIdBakFunction;
import kd.fi.calx.algox.function.GroupRecordAggFunction;
import kd.fi.calx.algox.function.InAccountTypeFunction;
import kd.fi.calx.algox.function.MatchCalRangeFunction;
import kd.fi.calx.algox.function.NoneAccountTypeFunction;
import kd.fi.calx.algox.function.OutAccountTypeFunction;
import kd.fi.calx.algox.function.SubElementCostDealFunction;
import kd.fi.calx.algox.function.UncaluteAvtCostRecordFunction;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalServiceHelper;
import kd.fi.calx.algox.helper.CostAccountGroupRecordHelper;
import kd.fi.calx.algox.helper.CustomEventCallHelper;
import kd.fi.calx.algox.helper.FIFOPeriodDataCalculate;
import kd.fi.calx.algox.helper.GPAPrevCostAdjustHelper;
import kd.fi.calx.algox.helper.StopSyncSettingModifyHelper;
import kd.fi.calx.algox.matrix.CalOutByMatrixService;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.algox.util.DataSetUtil;

import org.apache.flink.util.SerializedThrowable;

/**
 * Each instance holds state for one run (taskId, startTime, checkStatus, progress entries), and
 * the methods read and overwrite these fields as stages progress, so an instance serves a single
 * calculation.
 */
@SuppressWarnings("Duplicates")
public class CalculateOutService {

    private static final Log logger = LogFactory.getLog(CalculateOutService.class);
    /**
     * The cost account id is appended to this prefix to form both the distributed lock key and the
     * app-cache key under which the lock holder's user name is stored.
     */
    private static final String DLOCK_KEY = "calx_calculateout#";
    /**
     * Check task id for the pre-calculation checks; it is passed to CalOutDataCheckService and
     * used as the checktask filter when getCheckStatus reads the results back.
     */
    private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;
    /**
     * Check task id for the post-calculation checks, used the same way as CHECKBEFORETASK_ID once
     * the cost update has finished.
     */
    private static final Long CHECKAFTERTASK_ID = 1234050040448761856L;
    // 出库核算期末数据保存主单据ID
    public static final String WRITE_HEADID_SQL = "update t_cal_task set fresultparams_tag = ? where fid = ? ";
    /**
     * Starts as "A" and is overwritten by the pre-check result: "E" when some entry status is "A",
     * "B" when any is "B" or "C"; it stays "A" when pre-checks are skipped.
     */
    private String checkStatus = "A";

    /**
     * 出库核算前检查状态
     * @return 检查状态
     */
    public String getCheckStatus() {
		return checkStatus;
	}

    /**
     * 任务ID
     */
    private String taskId;
    /**
     * 进度信息
     */
    private DynamicObject progressInfo;
    /**
     * Loaded by the task-id constructor; the finally block of calCulateOut saves its end time and
     * status "A", and skips this when it is null.
     */
    private DynamicObject taskInfo;
    /**
     * Indexes progress entries by step id so that setProgress and setProgressStatus can mark a
     * step by id; every non-zero step id they are given is expected to be a key here.
     */
    private Map<Long, DynamicObject> progressEntryMap = new HashMap<>(16);

    /**
     * Reset at the start of each stage, so the difference stored with a step is the time spent in
     * that stage alone.
     */
    private long startTime = 0L;

    /**
     * Batch size for balance updates: head or entry ids are accumulated and handed over once a set
     * reaches this many.
     */
    private Integer BALUPDATE_BATCHSIZE = CalDbParamServiceHelper
            .getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);

    /**
     * Passed to the cost-record update functions, which write their updates in batches of this
     * size.
     */
    private Integer COSTRECORDUPDATE_BATCHSIZE = CalDbParamServiceHelper
            .getInteger(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE);

    /**
     * Loads the task row and its progress record, then indexes the progress entries by step id so
     * later progress calls can address steps directly.
     */
    public CalculateOutService(String taskId) {
        this.taskId = taskId;
        taskInfo = BusinessDataServiceHelper.loadSingle(taskId, MetadataServiceHelper.getDataEntityType("cal_task"));
        QFilter q = new QFilter("taskid", "=", Long.valueOf(taskId));
        progressInfo = BusinessDataServiceHelper.loadSingle("cal_progress", "id,progress,entry.status,entry.time,entry.step,entry.errorinfo,entry.errorinfo_tag", q.toArray());
        for (DynamicObject entry : progressInfo.getDynamicObjectCollection("entry")) {
            progressEntryMap.put(entry.getDynamicObject("step").getLong("id"), entry);
        }
    }

    /**
     * Leaves taskId, taskInfo and progressInfo null; every progress setter then returns early, and
     * doCalculateOut generates a task id only when pre-checks run.
     */
    public CalculateOutService() {

    }

    /**
     * Serialises the parameters to JSON and dispatches a realtime job whose task class reads
     * "param" and "taskid" back; a serialisation failure surfaces as KDBizException. The job name
     * carries the current user's name.
     */
    public String calCulateOutAsync(CalCulateOutParams param) {
        Map<String, Object> jobParams = new HashMap<>();
        try {
            jobParams.put("param", JSONUtils.toString(param));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        jobParams.put("taskid", taskId);
        JobInfo job = new JobInfo();
        String OpName = String.format(ResManager.loadKDString("出库核算 操作人: %1$s", "CalculateOutCostPlugin_8", "fi-calx-algox", new Object[0]), RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEF93NS2PXT");
        job.setRunByLang(Lang.get());
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        return JobClient.dispatch(job);
    }

    /**
     * Batched variant: dispatches a BIZ job whose name carries the timestamp string and
     * "batch/size", so batch 2 of 5 is shown as "2/5".
     */
    public String calCulateOutAsync(CalCulateOutParams param, int batch, int size, String timestampStr) {
        Map<String, Object> jobParams = new HashMap<>();
        try {
            jobParams.put("param", JSONUtils.toString(param));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        jobParams.put("taskid", taskId);
        JobInfo job = new JobInfo();
        String OpName = ResManager.loadKDString("出库核算【%1$s】第【%2$s】批，操作人:%3$s", "CalculateOutCostPlugin_20", "fi-calx-algox", new Object[0]);
        OpName = String.format(OpName, timestampStr, batch + "/" + size, RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEF93NS2PXT");
        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setRunByLang(Lang.get());
        return JobClient.dispatch(job);
    }


    /**
     * Entry point for an inline run. It forces the matrix running modes, converts material ids,
     * takes locks in the main task, builds the range and common info, and delegates to
     * doCalculateOut; lock and task cleanup always happens in the finally block.
     */
    public void calCulateOut(CalCulateOutParams param) throws KDBizException {
        setOtherAcctNoCal(param);
        convertParamInteger2Long(param);
        /*
         * 进度条10%
         */
        startTime = System.currentTimeMillis();
        // Step id 0 means there is no finished step to mark; the given id is the next step and is
        // set to "C".
        setProgress(10, 0L, 0L, null, 1047020178682303488L);
        CalOutDataRangeHolder holder = null;
        CommonInfo commonInfo = null;
        Map<String, Integer> runningModeMap = param.getRunningModeMap();
        // Every created lock is kept here, even one whose tryLock failed, so that the finally
        // block closes each of them.
        List<DLock> lockList = new ArrayList<>(16);
        // Holds only the keys this run wrote into the cache, so the finally block removes just
        // those and leaves another run's holder name in place.
        List<String> lockStrings = new ArrayList<>(16);
        IAppCache calCache = AppCache.get("cal");
        String userName = RequestContext.get().getUserName();
        // Set only after every lock has been taken and just before addLock, so releaseLock runs
        // only when this run changed the sync settings.
        boolean settingLocked = false;
        try {
            try {
                /*
                 * 主任务执行前置处理，子任务跳过
                 */
                if (!param.isSubTask()) {
                    // 出库核算时刷新成本账簿分组记录
                    CostAccountGroupRecordHelper.refreshGroupRecordByTime();
                    //rebuild domain and sort for cost account group
                    rebuildDomainAndSort();
                }
                /*
                * 出库数据范围划定
                * */
                holder = new CalOutDataRangeHolder(param);
                // Cost accounts in range; the main task locks each of them below.
                Set<Long> costAccountIds = holder.getCostAccountSet();
                commonInfo = buildCommonInfo(param, holder);
                setProgress(15);
                // Only the main task checks for conflicts and takes locks; subtasks run under the
                // locks of their main task.
                if (!param.isSubTask()) {
                    // 读取其他任务在运行占用的成本账簿Id
                    Map<Long, String> runningTaskCostAccountMap = getRunningTaskCostAccountIds();
                    // 对每个成本账簿加锁
                    for (Long costAccountId : costAccountIds) {
                        String lockKey = DLOCK_KEY + costAccountId;
                        // redis分布式锁检测
                        DLock lock = DLock.create(lockKey);
                        lockList.add(lock);
                        // 获取锁失败时从缓存读取占用人
                        String useName = null;
                        // If the lock is held elsewhere, useName becomes the holder's cached name,
                        // or "" when none is cached, so the conflict check below still fires.
                        if (!lock.tryLock()) {
                            useName = calCache.get(lockKey, String.class);
                            if (useName == null) {
                                useName = "";
                            }
                        }
                        // A running main task in cal_task that uses this cost account also counts
                        // as a conflict, even when the distributed lock was obtained.
                        if (runningTaskCostAccountMap.get(costAccountId) != null) {
                            useName = runningTaskCostAccountMap.get(costAccountId);
                        }
                        // Any non-null useName aborts the run; locks already taken in earlier
                        // iterations are closed by the finally block.
                        if (useName != null) {
                            String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的出库核算任务，请稍后再试。", "CalculateOutService_5", "fi-calx-algox", new Object[]{}), holder.getCostAccountMap().get(costAccountId).getCostAccountName());
                            throw new KDBizException(msg);
                        }
                        // The key is recorded before the cache write so cleanup removes exactly
                        // the entries this run created.
                        lockStrings.add(lockKey);
                        calCache.put(lockKey, userName);
                    }
                    settingLocked = true;
                    // 出库核算集合账簿未结账周期数据修改同步状态
                    addLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                }
            } catch (KDBizException kdb) {
                // Setup failures mark the starting step as failed at 20% with no next step, then
                // rethrow.
                setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(kdb), 0L);
                throw kdb;
            } catch (Throwable t) {
                logger.error("出库核算出现异常", t);
                setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(t), 0L);
                throw t;
            }
            // Called outside the inner try, so its failures skip the 20% error marking and set
            // their own progress.
            doCalculateOut(param, holder, commonInfo);
        } finally {
            // The nested finally makes sure locks and cache entries are released even when
            // releaseLock throws.
            try {
                // Subtasks never took the settings, so only the main task releases them.
                if (!param.isSubTask()) {
                    // If the range holder was never built, or this run never set the sync
                    // settings, none is released.
                    if (holder != null && settingLocked)
                        releaseLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                }
            } finally {
                for (DLock lock : lockList) {
                    lock.close();
                }

                for (String lockString: lockStrings) {
                    calCache.remove(lockString);
                }

                // Progress reaches 100 whether the run succeeded, stopped at a check, or threw.
                setProgress(100);
                if (taskInfo != null) {
                    taskInfo.set("endtime", TimeServiceHelper.now());
                    taskInfo.set("status", "A");
                    // Saved in a new transaction so that the finished status is committed
                    // independently of any surrounding transaction.
                    try (TXHandle tx = TX.requiresNew()) {
                        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
                    }
                }

            }
            //关闭所有数据集
            Algo.closeAllDataSet();
        }
    }

    /**
     * Rebuilds all cost domains of one cost-domain group, and only when the parameter
     * cal_out_rebuild_domain is true and such a group exists. A distributed lock keyed by the
     * current account id makes concurrent runs in that account wait for each other, and the
     * operation options disable rights checks and validation.
     */
    private void rebuildDomainAndSort(){

        Boolean isRebuildDomain = CalDbParamServiceHelper.getBoolean("cal_out_rebuild_domain");
        if(!isRebuildDomain){
            return;
        }
        DynamicObject domainGroupDyc = QueryServiceHelper.queryOne("cal_costdomaingroup","id",null);
        if(domainGroupDyc == null){
            return;
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        Object[] ids = {domainGroupDyc.getLong("id")};
        String key = "calout-rebuildDomainAndSort" + CacheKeyUtil.getAcctId();
        DLock lock = DLock.create(key,"fi-calout-rebuildDomainAndSort-dlock");
        try {
            lock.lock();
            OperationServiceHelper.executeOperate("rebuildalldomain", "cal_costdomaingroup", ids, option);
        }finally {
            lock.close();
        }
    }

    /**
     * Maps cost account id to creator name for main tasks of type "A" with status "B" started
     * within the last day. Only the first parameter entry of each task is read; tasks whose
     * parameters fail to deserialise are logged and skipped.
     */
    private Map<Long, String> getRunningTaskCostAccountIds() {

        Map<Long, String> runningTaskCostAccountIdMap = new HashMap<>(16);
        // 获得运行中的任务信息
        // 只统计一天内启动的任务
        Calendar now = Calendar.getInstance();
        // Calendar is lenient, so subtracting one day on the 1st rolls back to the last day of the
        // previous month.
        now.set(Calendar.DATE, now.get(Calendar.DATE) - 1);
        // 主任务
        QFilter mainTaskFilter = new QFilter("ismaintask", "=", "1");
        mainTaskFilter.and("starttime", ">", now.getTime());
        mainTaskFilter.and("status", "=", "B");
        mainTaskFilter.and("tasktype", "=", "A");
        DynamicObject[] allMainTasks = BusinessDataServiceHelper.load("cal_task", "id,calnumber,params_tag,creator.name", mainTaskFilter.toArray());
        for (DynamicObject mainTask : allMainTasks) {
            String params = mainTask.getString("params_tag");
            CalCulateOutParams runningParam = null;
            try {
                runningParam = (CalCulateOutParams) kd.bos.util.JSONUtils.cast(params, CalCulateOutParams.class);
                // Only the first entry's cost account is recorded per running task.
                Long runnintCostAccountId = runningParam.getEntrys().values().iterator().next().getCostAccountId();
                runningTaskCostAccountIdMap.put(runnintCostAccountId, mainTask.getString("creator.name"));
            } catch (IOException e) {
                logger.error("获取运行中的出库核算任务成本账簿反序列化错误", e);
            }
        }
        return runningTaskCostAccountIdMap;
    }

    /**
     * Runs the sync-setting helper with true for each of MOVEDAVG_INTIME and FIFO whose
     * running-mode value is non-zero; both keys are expected to be present in the map.
     */
    private void addLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), true);
        }
        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), true);
        }
    }

    /**
     * Mirror of addLock with false, called from the finally block of calCulateOut to undo the same
     * settings.
     */
    private void releaseLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), false);
        }
        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), false);
        }
    }

    /**
     * Runs the stages in order: optional pre-checks, FIFO preparation, rework cost price, graph
     * construction (normal or matrix), commit, reading results to update balances, and optional
     * post-checks. Progress steps are chained so that each stage marks the previous step finished
     * and the next step running.
     */
    private void doCalculateOut(CalCulateOutParams param, CalOutDataRangeHolder holder, CommonInfo commonInfo) {

        // 进度条20%,【出库核算前开始】操作
        if (param.getCheckItems().get("D") != null) {
            // startTime is reset only after the preceding step has recorded its elapsed time.
            setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, null, 1229515981550833664L);//20%开始出库核算前项检查
            startTime = System.currentTimeMillis();
            try {
                boolean voucherdutweightedavgat = commonInfo.isVoucherdutweightedavgat();
                Map<String, Map<Integer, Object>> calOutRangeMap = getCalOutRangeMap(holder, voucherdutweightedavgat);
                // A task id is generated when missing so that the check service can store its
                // results and getCheckStatus can query them by checkplan.
                taskId = taskId == null ? String.valueOf(DB.genLongId("t_cal_task")) : taskId;
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService", "doCalOutDataCheck", new Object[]{calOutRangeMap, param.getCheckItems().get("D"), taskId, CHECKBEFORETASK_ID});
                checkStatus = getCheckStatus(CHECKBEFORETASK_ID);
                // "A" (no failing rows) and "E" continue; any other status ends the run here by
                // returning, not throwing, so calCulateOut still performs its cleanup.
                if ("A".equals(checkStatus) || "E".equals(checkStatus)) {
                    setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, null, 1043473988375819264L);//50%出库核算前项检查完成
                    setProgressStatus(1229515981550833664L, checkStatus);
                } else {
                    setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, "fail", 0L);//50%出库核算中止，检查结果错误
                    return;
                }
            } catch (Exception e) {
                setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, "fail", 0L);//50%出库核算中止，检查结果错误
                logger.info("出库核算(前)执行检查项微服务出错:" + e.toString());
                return;
            }
        } else {
            setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, null, 1043473988375819264L);//20%直接开始出库核算数据准备
        }

        startTime = System.currentTimeMillis();
        // FIFO balances must be prepared before the graph inputs are created, because the FIFO
        // inputs read what this step produces.
        if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue())) {
            calFIFOBalBegin(holder);
        }
        //期间先进先出，计算期间生效数据
        if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue())) {
            calFIFOPeriodBalBegin(holder);
        }
        // Rework cost prices are computed only when the parameter requests it and CommonInfo
        // reports rework as enabled.
        if(param.isInvockCostprice4Rework() && commonInfo.enableRework()){
            commonInfo.invockCostprice4Rework(param);
        }
        //初始化算法
        JobSession session = AlgoX.createSession(CalculateOutService.class.getName());
        // The normal pipeline is used only when the parameter is not matrix and the model
        // parameter equals "A"; any other value, including null, takes the matrix path.
        String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL, null);
        String resultId = null;
        DataInputFactory factory = null;
        CalOutByMatrixService calMatrixService = null;
        if(!param.getMatrix() && "A".equals(calcModel)){
            factory = new DataInputFactory(holder,param);
            resultId = calculateByNomal(param,holder,commonInfo,session,factory);
        }else{
            try {
                //矩阵计算
                calMatrixService = new CalOutByMatrixService(param,holder,commonInfo);
                resultId = calMatrixService.calCulateOut(param,holder,session);
            }catch (Exception e){
                // Matrix setup failures mark the data-preparation step as failed before
                // rethrowing.
                setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);//出库核算执行异常结束
                throw e;
            }
        }

        try {
            //进度条55%，可以开始分布式计算，数据源获取/构建完成
            setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime, null, 1043474328139609088L);
            logger.info("出库核算取数以及分布式计算拓扑结构构建耗时:" + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            try {
                //同步分布式计算 拓扑结构图以及数据源的提交
                session.commit(10, TimeUnit.HOURS);
                logger.info("出库核算分布式计算耗时:" + (System.currentTimeMillis() - startTime));

                // When the daily balance parameter is off, balance recalculation jobs are
                // dispatched per cost account after the distributed step.
                if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)) {
                    callBalReCal(holder);
                }
            } catch (Exception e) {
                setProgress(80, 1043474328139609088L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);//出库核算执行异常结束
                throw e;
            } finally {
                // The factory and matrix service are closed whether or not the commit succeeded.
                if(factory != null){
                    factory.closeBizGroup();
                }
                if(calMatrixService != null){
                    calMatrixService.close();
                }
            }
            // 进度条80%
            setProgress(80, 1043474328139609088L, System.currentTimeMillis() - startTime, null, 1043474456359482368L);
            startTime = System.currentTimeMillis();
            try {
                //数据库更新成本明细、余额表 数据产出
                Integer maxSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_OPENDETAIL_COUNT);
                boolean isDetail = true;
                Set<String> salOutBillNums = getSalOutBillNums();
                Set<Long> recordIds = new HashSet<>(10000);
                // Reads the output registered under resultId; in the normal pipeline its rows have
                // the columns built by buildEntryIdMeta.
                DataSet recordEntryIdSet = session.readDataSet(resultId);
                Set<Long> entryIdSet = new HashSet<>(16);
                Set<Long> headIdSet = new HashSet<>(16);
                List<String> fieldList = new ArrayList<>(20);
                Collections.addAll(fieldList, recordEntryIdSet.getRowMeta().getFieldNames());
                for (Row row : recordEntryIdSet) {
                    String billTypeNum = row.getString("billtypenum");
                    if (recordIds.size() > maxSize) {
                        isDetail = false;
                    }

                    entryIdSet.add(row.getLong("entryid"));

                    // When the result has no "headid" column, the "id" column supplies head ids
                    // instead; the check is on the field names read from the row meta.
                    if (fieldList.contains("headid")) {
                        // Only rows whose bill type number belongs to a sales-out bill type go
                        // into recordIds; every head id goes into headIdSet.
                        if (salOutBillNums.contains(billTypeNum)) {
                            recordIds.add(row.getLong("headid"));
                        }
                        headIdSet.add(row.getLong("headid"));
                    } else {
                        if (salOutBillNums.contains(billTypeNum)) {
                            recordIds.add(row.getLong("id"));
                        }
                        headIdSet.add(row.getLong("id"));
                    }

                }
                // Delivery events are fired before balances are updated, with the detail flag and
                // the collected sales-out head ids.
                CustomEventCallHelper.calDeliveryAccEventCall(holder, isDetail, recordIds);
                // 更新余额数据
                if (!headIdSet.isEmpty() && !entryIdSet.isEmpty()) {
                    boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                    if (isNewBalance && param.isSubTask()) {
                        try {
                            String str = JSONUtils.toString(headIdSet);
                            // The serialised head-id set is stored in the task row's
                            // fresultparams_tag through the calculation DB route.
                            DB.execute(CommonUtils.getCalDBRouteKey(), WRITE_HEADID_SQL, new Object[]{str, Long.valueOf(taskId)});
                        } catch (IOException e) {
                            throw new KDBizException(e.getMessage());
                        }
                    } else if (isNewBalance && !param.isSubTask()) {
                        // Batches of BALUPDATE_BATCHSIZE: with 500 and 1200 ids, the calls receive
                        // 500, 500 and then the remaining 200.
                        Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE);
                        for (Long id : headIdSet) {
                            partSet.add(id);
                            if (partSet.size() >= BALUPDATE_BATCHSIZE) {
                                new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST);
                                partSet.clear();
                            }
                        }
                        if (!partSet.isEmpty()) {
                            new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST);
                        }
                    } else if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)) {
                        // Same batching as above, but over entry ids through BalanceCalculator
                        // rather than over head ids.
                        Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE);
                        for (Long id : entryIdSet) {
                            partSet.add(id);
                            if (partSet.size() >= BALUPDATE_BATCHSIZE) {
                                commonInfo.getBalanceCalculator().updateBalance4Others(partSet.toArray(), BalanceSourceEnum.CAL_OUTCOST);
                                partSet.clear();
                            }
                        }
                        if (!partSet.isEmpty()) {
                            commonInfo.getBalanceCalculator().updateBalance4Others(partSet.toArray(), BalanceSourceEnum.CAL_OUTCOST);
                        }
                    }
                }
                logger.info("出库核算余额更新共" + entryIdSet.size() + "条记录，耗时:" + (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                setProgress(95, 1043474456359482368L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);//出库核算执行异常结束
                throw e;
            }
        }catch (AlgoException algoException){
            analysisException(algoException);
        }
        // 进度条95/100%,[出库后项检查] 操作
        if (param.getCheckItems().get("E") == null) {
            setProgress(100, 1043474456359482368L, System.currentTimeMillis() - startTime, null, 0L);
        } else {
            setProgress(95, 1043474456359482368L, System.currentTimeMillis() - startTime, null, 1234070852702711808L);
            startTime = System.currentTimeMillis();
            try {
                boolean voucherdutweightedavgat = commonInfo.isVoucherdutweightedavgat();
                // The range map is rebuilt after the calculation with the same rules as for the
                // pre-checks.
                Map<String, Map<Integer, Object>> calOutRangeMap = getCalOutRangeMap(holder, voucherdutweightedavgat);
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService", "doCalOutDataCheck", new Object[]{calOutRangeMap, param.getCheckItems().get("E"), taskId, CHECKAFTERTASK_ID});
                String afterCheckStatus = getCheckStatus(CHECKAFTERTASK_ID);
                if ("A".equals(afterCheckStatus) || "E".equals(afterCheckStatus)) {
                    setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, null, 0L);//100%出库核算后项检查完成
                    setProgressStatus(1234070852702711808L, afterCheckStatus);
                } else {
                    setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, "fail", 0L);//100%出库核算中止，检查结果错误
                }
            } catch (Exception e) {
                setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, "fail", 0L);//100%出库核算中止，检查结果错误
                logger.info("出库核算（后）执行检查项微服务出错:", e);
            }
        }
    }

    /**
     * Builds the normal AlgoX graph and returns the id of the output that will hold updated
     * entries. Sources are cost adjustments, cost records, balances and FIFO data; they are
     * matched to calculation ranges and sort orders, joined with group info, split into out-queue,
     * in-queue and no-queue reductions, and sent through cost-record update functions. Nothing
     * runs until the caller commits the session.
     */
    private String calculateByNomal(CalCulateOutParams param, CalOutDataRangeHolder holder,
                                    CommonInfo commonInfo,JobSession session,DataInputFactory factory){

        String resultId = null;
        try {
            // Previous cost adjustments are dealt with first, and only when the weighted average
            // or special price mode is running.
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue())
                    || 0 != param.getRunningModeMap().get(AccountTypeEnum.SPPRICE.getValue())) {

                // 先处理出库成本调整
                GPAPrevCostAdjustHelper costAdjustHelper = new GPAPrevCostAdjustHelper();
                costAdjustHelper.dealOutAdjustGpa(holder);
            }
            //期间先进先出，处理前期成本调整单
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue())) {
                // For period FIFO, earlier cost adjustment bills are handled before the inputs are
                // read.
                handlePreCostAdjustBill(holder);
            }

            Map<Long, CostSubElement> elementMap = commonInfo.getElementMap();
            // 0 成本调整单据
            DataSetX costAdjustBizData = session.fromInput(factory.createCostAdjustBizDataInput());
            costAdjustBizData = costAdjustBizData.groupBy(new String[]{"entryid"})
                    .reduceGroup(new SubElementCostDealFunction(costAdjustBizData.getRowMeta(), elementMap));

            // 补充分组字段
            costAdjustBizData = costAdjustBizData.addFields(
                    new Field[]{
                            new Field("groupid", DataType.StringType),
                            new Field("grouptype", DataType.StringType)},
                    new Object[]{"0", "0"}
            );

            //分组单据删除
            DataSetX groupBillCostAdjustData = costAdjustBizData.filter("createtype in ('F','N','B-A2') or (createtype = 'V' and accounttype = 'C')");
            groupBillCostAdjustData = groupBillCostAdjustData.groupBy(new String[]{"id"})
                    .reduceGroup(new CostAdjustDeleteFunction(groupBillCostAdjustData.getRowMeta(), commonInfo.getBalanceCalculator(), commonInfo.getRunningModeMap()));

            // Exact complement of the filter above, narrowed to bill status "C"; group-type
            // adjustments whose status is not "C" fall into neither set.
            costAdjustBizData = costAdjustBizData.filter("createtype not in ('F','N','B-A2') and (createtype != 'V' or accounttype != 'C') and billstatus = 'C'");

            // 1. 录入单据成本
            DataSetX costRecordBizData = session.fromInput(factory.createCostRecordBizDataInput(null));
            // 按分录分成本项
            costRecordBizData = costRecordBizData.groupBy(new String[]{"entryid"})
                    .reduceGroup(new SubElementCostDealFunction(costRecordBizData.getRowMeta(), elementMap));

            // The left join keeps ungrouped records; their groupid and grouptype stay empty.
            DataSetX billGroupRecordData = session.fromInput(factory.createBillGroupInput());
            costRecordBizData = costRecordBizData
                    .leftJoin(billGroupRecordData)
                    .on("entryid", "groupentryid")
                    .select(
                            DataSetUtil.getAllFieldStr(costRecordBizData),
                            new String[]{"groupid", "grouptype"}
                    );

            // 2.0 余额
            DataSetX balanceBizData = session.fromInput(factory.createBalanceBizDataInput());
            // Balances are grouped per entry and period by default. Under the new balance model
            // the keys become the dimension fields plus periodid, so a dimension string "f1,f2"
            // gives {f1, f2, periodid}.
            String[] groupFields = new String[]{
                    "entryid",
                    "periodid",
            };
            //按分录ID分组，新余额模式下按余额维度分组
            RowMeta balMeta = balanceBizData.getRowMeta();
            GroupReduceFunction func = new SubElementCostDealFunction(balMeta, elementMap);
            if(CalBalanceModelHelper.isNewBalance()){
                groupFields = (CalBalanceModelHelper.getDimFields(false) + ",periodid").split(",");
                balMeta = factory.getBizDataMeta();
                // Under the new model, the factory's business-data meta is the output row meta and
                // the balance meta is the input meta.
                func = new SubElementCostDealFunction(balMeta, balanceBizData.getRowMeta(), elementMap);
            }
            balanceBizData = balanceBizData.groupBy(groupFields).reduceGroup(func);

            // 补充分组字段
            balanceBizData = balanceBizData.addFields(
                    new Field[]{
                            new Field("groupid", DataType.StringType),
                            new Field("grouptype", DataType.StringType)},
                    new Object[]{"0", "0"}
            );

            // 2.1 DataSet of all data
            DataSetX allData = costRecordBizData.union(costAdjustBizData).union(balanceBizData);

            // 3.先进先出数据 分成本项
            boolean hasFifo = false;
            DataSetX fifoBalData = null;
            // FIFO and period FIFO balances are both read when their modes run, and are unioned
            // when both are active.
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue())) {
                hasFifo = true;
                // 3.1 fifo data
                fifoBalData = session.fromInput(factory.createFIFOBalDataInput());
            }
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue())) {
                hasFifo = true;
                // 3.1 fifo data
                if (fifoBalData == null) {
                    fifoBalData = session.fromInput(factory.createFIFOPeriodBalDataInput());
                } else {
                    fifoBalData = fifoBalData.union(session.fromInput(factory.createFIFOPeriodBalDataInput()));
                }
            }
            if (hasFifo) {
                // FIFO rows are split into sub-elements per entry and period and given the same
                // "0" group columns as the other sources.
                fifoBalData = fifoBalData.groupBy(new String[]{"entryid", "periodid"})
                        .reduceGroup(new SubElementCostDealFunction(fifoBalData.getRowMeta(), elementMap));

                // 补充分组字段
                fifoBalData = fifoBalData.addFields(
                        new Field[]{
                                new Field("groupid", DataType.StringType),
                                new Field("grouptype", DataType.StringType)},
                        new Object[]{"0", "0"}
                );

                allData = allData.union(fifoBalData);

                //获取fifo的子分录
                DataSetX ancestorDataSet = session.fromInput(factory.createCostRecordChildDataInput());
                //关联进来父分录的分录ID字段，用于fifo处理时获得成本
                allData = allData.leftJoin(ancestorDataSet).on("costrecordentryid", "entryid")
                        .select(DataSetUtil.getAllFieldStr(allData), new String[]{"ancestorentryid"});
            }
            /*
             * 到这里，所有的源数据收集完成，下面的步骤进行范围匹配以及基本分组和排序的获取
             * */
            //1. 匹配范围
            DataSetX materialGroupNoSet = session.fromInput(factory.createMaterialGroupNoInput());
            // The material group number is added first, because range matching uses it.
            allData = allData.leftJoin(materialGroupNoSet).on("material", "material")
                    .select(DataSetUtil.getAllFieldStr(allData), new String[]{"materialGroupNo"});
            // flatMap may emit any number of rows per input row as ranges are matched; the filter
            // then keeps only rows that fall inside the range list.
            allData = allData.flatMap(new MatchCalRangeFunction(allData.getRowMeta(), holder.getCostAccountMap()));
            allData = allData.filter(new FilterBalanceByCalRangeFunction(allData.getRowMeta(), holder.getCalOutRangeList()));

            //2. 关联输出排序以及输入排序
            if (AcctGroupModelHelper.isNewGroupModel()) {
                //输入排序
                DataSetX inMaterialSeqSet = session.fromInput(factory.createInMaterialSeqInput());
                allData = allData.leftJoin(inMaterialSeqSet)
                        .on("material", "material")
                        .on("costaccount", "costaccount")
                        .on("calRange", "calrange")
                        .on("divideBasisStr", "divideBasisStr")
                        .on("divideBasisValue", "divideBasisValue")
                        .on("calDimensionStr", "calDimensionStr")
                        .on("calDimensionValue", "calDimensionValue")
                        .select(
                                DataSetUtil.getAllFieldStr(allData),
                                new String[]{
                                        "groupno",
                                        "groupseq",
                                        "sortlistid",
                                        "ingroupseq"
                                }
                        );
            } else {
                //输出分组及排序
                DataSetX outMaterialSeqSet = session.fromInput(factory.createOutSortInput());
                allData = allData.leftJoin(outMaterialSeqSet).on("material", "material").on("costaccount", "costaccount")
                        .on("calRange", "calrange")
                        .select(DataSetUtil.getAllFieldStr(allData), new String[]{"groupno", "groupseq"});

                //输入排序
                DataSetX inMaterialSeqSet = session.fromInput(factory.createInMaterialSeqInput());
                allData = allData.leftJoin(inMaterialSeqSet).on("material", "material").on("costaccount", "costaccount")
                        .on("calRange", "calrange")
                        .on("divideBasisStr", "divideBasisStr").on("divideBasisValue", "divideBasisValue")
                        .on("calDimensionStr", "calDimensionStr").on("calDimensionValue", "calDimensionValue")
                        .select(DataSetUtil.getAllFieldStr(allData), new String[]{"sortlistid", "ingroupseq"});
            }

            // 获得分组成本信息
            //取得分摊单据信息
            DataSetX billGroupRecordDataCopy = session.fromInput(factory.createBillGroupInput());
            //分组源单信息
            DataSetX notSplitedAllData = session.fromInput(factory.createAllGroupData());
            //按分录分成本项
            notSplitedAllData = notSplitedAllData.groupBy(new String[]{"entryid"})
                    .reduceGroup(new SubElementCostDealFunction(notSplitedAllData.getRowMeta(), elementMap));
            //第一步：关联源单，构造分组源单信息
            billGroupRecordDataCopy = billGroupRecordDataCopy.join(notSplitedAllData)
                    .on("groupentryid", "entryid")
                    .select(new String[]{
                            "groupid",
                            "costfields",
                            "costcolumn",
                            "iscompleted",
                            "grouptype",
                            "groupentryid",
                            "groupweight",
                            "groupoccupiedqty",
                            "groupgroupno"
                            },
                            getGroupBizFields(elementMap, notSplitedAllData.getRowMeta())
                    );

            //第二步：按groupid聚合分组信息
            commonInfo.setGroupInfoRowMeta(billGroupRecordDataCopy.getRowMeta());
            // One row per groupid with the aggregated groupinfovalues, which is joined onto group
            // rows below.
            billGroupRecordDataCopy = billGroupRecordDataCopy.groupBy(new String[]{"groupid"})
                    .reduceGroup(new GroupRecordAggFunction(billGroupRecordDataCopy.getRowMeta()));
            /* Node1: 与全体数据集整合
             *  | rowtype in ('1','2') 关联分组信息
             *  | rowtype not in ('1','2') 补充空分组信息
             * */
            //1.1) 数据集按照groupId的分区 左关联
            String[] allFieldStr = DataSetUtil.getAllFieldStr(allData);
            // Only rows of rowtype 1 or 2 take part in the group join; GroupIdBakFunction produces
            // the groupidbak column used as the join key.
            DataSetX groupDataSetx = allData.filter("rowtype in ('1','2')");
            groupDataSetx = groupDataSetx.groupBy(new String[]{"groupid"})
                    .reduceGroup(new GroupIdBakFunction(groupDataSetx.getRowMeta()));
            groupDataSetx = groupDataSetx
                    .leftJoin(billGroupRecordDataCopy)
                    .on("groupidbak", "groupid")
                    .select(
                            allFieldStr,
                            new String[]{
                                    "groupinfovalues"
                            }
                    );

            // 存在WEIGHTAVG或SPPRICE核算方式时处理成本价来源
            String billNoFilterStr = param.getBillNoFilterStr();
            // Cost price source rules run only in weighted average or special price mode. With a
            // bill-number filter, matching cost records also supply uncaluteentryname, which
            // UncaluteAvtCostRecordFunction reads.
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue())
                    || 0 != param.getRunningModeMap().get(AccountTypeEnum.SPPRICE.getValue())) {
                groupDataSetx = groupDataSetx.map(new CostPriceSourceAvtCostRecordFunction(groupDataSetx.getRowMeta(), commonInfo));
                if (StringUtils.isNotEmpty(billNoFilterStr)) {
                    DataSetX unCalcostRecordBizData = session.fromInput(factory.createCostRecordBizDataInput(billNoFilterStr));
                    groupDataSetx = groupDataSetx
                            .leftJoin(unCalcostRecordBizData)
                            .on("entryid", "entryid")
                            .select(groupDataSetx.getRowMeta().getFieldNames(), new String[]{"uncaluteentryname"});
                    groupDataSetx = groupDataSetx.map(new UncaluteAvtCostRecordFunction(groupDataSetx.getRowMeta()));
                }
            }
            //Node2: 非分组数据
            DataSetX unGroupDataSetx = allData.filter("rowtype not in ('1','2')");
            // Ungrouped rows get placeholder columns, " " and "0", in place of the columns the
            // group side received, before the union at Node3.
            if (StringUtils.isNotEmpty(billNoFilterStr)) {
                unGroupDataSetx = unGroupDataSetx.addFields(
                        new Field[]{
                                new Field("groupinfovalues", DataType.StringType),
                                new Field("uncaluteentryname", DataType.StringType)},
                        new Object[]{" ", "0"}
                );

            } else {
                unGroupDataSetx = unGroupDataSetx.addFields(
                        new Field[]{
                                new Field("groupinfovalues", DataType.StringType)},
                        new Object[]{" "}
                );
            }

            //Node3: no.1+no.2 聚合
            allData = groupDataSetx.union(unGroupDataSetx);

            //Node4: 出库队列
            DataSetX outQueueData = allData.filter(new FilterOutQueueFunction(allData.getRowMeta()));
            // Out-queue rows are reduced per groupno, so a whole output group is costed together.
            outQueueData = outQueueData.groupBy(new String[]{"groupno"})
                    .reduceGroup(new OutAccountTypeFunction(outQueueData.getRowMeta(), commonInfo, holder.getCostAccountMap()));
            //Node5: 入库
            DataSetX inQueueData = allData.filter(new FilterInQueueFunction(allData.getRowMeta()));
            // In-queue rows are reduced per sort list, material, cost account, period and range.
            inQueueData = inQueueData.groupBy(
                    new String[]{
                            "sortlistid",
                            "material",
                            "costaccount",
                            "periodid",
                            "calRange"
                    }
            ).reduceGroup(new InAccountTypeFunction(inQueueData.getRowMeta(), commonInfo, holder.getCostAccountMap()));

            //Node6: 无队列数据
            //6.1 无队列数据（Empty）
            DataSetX noneQueueData4Empty = allData.filter(new FilterNoneQueue4EmptyFunction(allData.getRowMeta()));
            // The Empty no-queue split groups by divideBasisValue as well; the NotEmpty split
            // below leaves it out of its keys.
            noneQueueData4Empty = noneQueueData4Empty.groupBy(
                    new String[]{
                            "material",
                            "costaccount",
                            "periodid",
                            "calRange",
                            "divideBasisValue",
                            "calDimensionValue"
                    }
            ).reduceGroup(new NoneAccountTypeFunction(noneQueueData4Empty.getRowMeta(), commonInfo, holder.getCostAccountMap()));
            //6.2 无队列数据（NotEmpty）
            DataSetX noneQueueData4NotEmpty = allData.filter(new FilterNoneQueue4NotEmptyFunction(allData.getRowMeta()));
            noneQueueData4NotEmpty = noneQueueData4NotEmpty.groupBy(
                    new String[]{
                            "material",
                            "costaccount",
                            "periodid",
                            "calRange",
                            "calDimensionValue"
                    }
            ).reduceGroup(new NoneAccountTypeFunction(noneQueueData4NotEmpty.getRowMeta(), commonInfo, holder.getCostAccountMap()));

            //Node7: 更新核算标志
            DataSetX costUpdateData = inQueueData.union(outQueueData).union(noneQueueData4Empty).union(noneQueueData4NotEmpty);
            // The join takes no columns from the delete branch; every field comes from
            // costUpdateData.
            costUpdateData = costUpdateData.leftJoin(groupBillCostAdjustData).on("entryid", "id")
                    .select(costUpdateData.getRowMeta().getFieldNames(), new String[0]);
            //已核算的数据只更新核算标志
            DataSetX updateCalFlagData = costUpdateData.filter("iscalculated = true");
            updateCalFlagData = updateCalFlagData.groupBy(new String[]{"modvalue","costAccount"})
                    .reduceGroup(new CostRecordUpdateCalFlagFunction(updateCalFlagData.getRowMeta(),COSTRECORDUPDATE_BATCHSIZE));
            updateCalFlagData.output(new IgnoreOutput());
            //更新单据核算完成逻辑处理
            costUpdateData = costUpdateData.filter("iscalculated = false");
            //关联拆分子分录信息
            DataSetX splitedAllData = session.fromInput(factory.createAllSplitData());
            // Split child entries are reduced per entry and then joined by ancestor entry id with
            // "child" aliases; one parent can match several children, giving several rows per
            // entry.
            splitedAllData = splitedAllData.groupBy(new String[]{"entryid"})
                    .reduceGroup(new SubElementCostDealFunction(splitedAllData.getRowMeta(), elementMap));
            costUpdateData = costUpdateData.leftJoin(splitedAllData).on("entryid", "ancestorentryid")
                    .select(DataSetUtil.getAllFieldStr(costUpdateData), new String[]{
                            "writeoffperiod",
                            "writeoffendperiod",
                            "writeoffstatus",
                            "id childheadid",
                            "entryid childid",
                            "parentid parentid",
                            "baseqty childbaseqty",
                            "issplit childissplit",
                            "isvoucher childisvoucher",
                            "signnum groupsignnum",
                            "materialcost childmaterialcost",
                            "fee childfee",
                            "processcost childprocesscost",
                            "manufacturecost childmanufacturecost",
                            "resource childresource",
                            "ischargeoff childischargeoff",
                            "ischargeoffed childischargeoffed"
                    });

            // Collapses the rows per entry into the update information for each cost record.
            costUpdateData = costUpdateData.groupBy(new String[]{"entryid"})
                    .reduceGroup(new BuildCostRecordUpdateInfoFunction(costUpdateData.getRowMeta(), elementMap));
            RowMeta resultMeta = buildEntryIdMeta();
            //分组更新核算标识成本明细以及余额表的回写
            costUpdateData = costUpdateData.groupBy(new String[]{"mod","costAccount"})
                    .reduceGroup(new CostRecordUpdateFunction(costUpdateData.getRowMeta(), resultMeta,COSTRECORDUPDATE_BATCHSIZE));
            DataSetOutput resultSet = new DataSetOutput(resultMeta);
            // The caller reads this output by its id after the commit.
            resultId = resultSet.getId();
            costUpdateData.output(resultSet);
            return resultId;
        } catch (Exception e) {
            setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);//出库核算执行异常结束
            throw e;
        }
    }

    /**
     * Scans the result entries for a check task: any "B" or "C" gives "B" at once, an "A" gives
     * "E" and scanning goes on. No rows gives "A". For example, entries A, D, C give "E" then end
     * with "B".
     */
    private String getCheckStatus(Long checkTaskId) {
        String checkStatus = "A";
        QFilter q = new QFilter("checkplan", "=", Long.parseLong(taskId));
        q.and("checktask", "=", checkTaskId);
        DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_datacheck_result", "id,entryentity.entrystatus", q.toArray(), null);
        for (Row row : checkResultDataSet) {
            String result = row.getString("entryentity.entrystatus");
            if ("B".equals(result) || "C".equals(result)) {
                checkStatus = "B";
                break;
            } else if ("A".equals(result)) {
                checkStatus = "E";
                continue;
            }
        }
        return checkStatus;
    }

    /**
     * 启动余额重算
     */
    private void callBalReCal(CalOutDataRangeHolder holder) {
        Map<Long, Set<Long>> costAccountMatIDsMap = new HashMap<>(16);
        Map<Long, Long> costAccountPeriodMap = new HashMap<>(16);
        Map<Long, String> costAccountNumberMap = new HashMap<>(16);
        //获取成本账簿下的所有需要重算的物料ID
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            Long costAccountId = range.getCostAccountId();
            // The first range seen for a cost account fixes its period; later ranges do not change
            // it.
            if (costAccountPeriodMap.get(costAccountId) == null) {
                costAccountPeriodMap.put(costAccountId, range.getPeriodId());
            }
            List<Set<Object>> materialSetList = range.getMaterialSetList();
            Set<Long> matIds = new HashSet<>();

            if (!(materialSetList == null || materialSetList.isEmpty())) {
                for (Set<Object> materialIdSet : range.getMaterialSetList()) {
                    for (Object materialId : materialIdSet) {
                        matIds.add((Long) materialId);
                    }
                }
            }

            // For example, ranges (A, {1,2}) and (A, {3}) leave cost account A with {1,2,3}.
            if (costAccountMatIDsMap.get(costAccountId) == null) {
                costAccountMatIDsMap.put(costAccountId, matIds);
            } else {
                costAccountMatIDsMap.get(costAccountId).addAll(matIds);
            }
        }

        //获取成本账簿ID到编码的Map
        DynamicObject[] costAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount", "id,number",
                new QFilter("id", "in", costAccountMatIDsMap.keySet()).toArray());
        for (DynamicObject costAccount : costAccounts) {
            costAccountNumberMap.put(costAccount.getLong("id"), costAccount.getString("number"));
        }

        for (Map.Entry<Long, Set<Long>> costAccountMatIDs : costAccountMatIDsMap.entrySet()) {
            BalanceReCalParams reCalParam = new BalanceReCalParams();
            Long costAccountId = costAccountMatIDs.getKey();
            Set<Long> costAccoutSet = new HashSet<>(16);
            costAccoutSet.add(costAccountId);
            reCalParam.setCostAccColl(costAccoutSet);
            reCalParam.setPeriod(costAccountPeriodMap.get(costAccountId));
            //传入成本账簿对应的物料ID
            reCalParam.setMaterialIdSet(costAccountMatIDs.getValue());
            Map<String, Object> jobParams = new HashMap<>();
            jobParams.put("param", SerializationUtils.toJsonString(reCalParam));
            jobParams.put("taskid", taskId);
            JobInfo job = new JobInfo();
            String OpName = ResManager.loadKDString("出库核算【%1$s】调用余额重算，成本账簿编号【%2$s】", "CalculateOutService_8", "fi-calx-algox", new Object[0]);
            OpName = String.format(OpName, taskId, costAccountNumberMap.get(costAccountId));
            job.setTaskDefineId("2TEDDALLDB2J");
            job.setName(OpName);
            job.setJobType(JobType.BIZ);
            job.setParams(jobParams);
            job.setAppId("cal");
            job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.BalanceReCalTask");
            job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            job.setRunByLang(Lang.get());
            JobClient.dispatch(job);
        }
    }

    /**
     * Must match both the rows CostRecordUpdateFunction emits and the columns doCalculateOut
     * reads: entryid, headid and billtypenum.
     */
    private RowMeta buildEntryIdMeta() {
        Field[] resultFields = new Field[3];
        resultFields[0] = new Field("entryid", DataType.LongType);
        resultFields[1] = new Field("headid", DataType.LongType);
        resultFields[2] = new Field("billtypenum", DataType.StringType);
        return new RowMeta(resultFields);
    }

    /**
     * Walks the cause chain and throws the first KDBizException it finds, also checking inside
     * SerializedThrowable, whose payload is restored with deserializeError. When none is found the
     * original AlgoException is rethrown, so the method always throws.
     */
    private void analysisException(AlgoException algoException){
        Throwable cause = algoException.getCause();
        while (cause != null) {
            if (cause instanceof SerializedThrowable) {
                SerializedThrowable serializedThrowable = (SerializedThrowable) cause;
                Throwable realException = serializedThrowable.deserializeError(null);
                if (realException instanceof KDBizException) {
                    throw (KDBizException) realException;
                }
            }
            if (cause instanceof KDBizException) {
                throw (KDBizException) cause;
            }
            cause = cause.getCause();
        }
        throw algoException;
    }

    /**
     * Reads every cost account without a filter to collect calculation org ids and each account's
     * calbycostelement flag. It loads three org parameters for those orgs and takes current
     * periods only for the cost accounts in the holder.
     */
    private ParamCache buildParamCache(CalOutDataRangeHolder holder) {
        // 批量loadOrg参数，避免单个load情况
        ParamCache cache = new ParamCache();
        DynamicObjectCollection costAccountCol = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,calpolicy.calbycostelement", null);
        Set<Long> calOrgIdSet = new HashSet<>(costAccountCol.size());
        Map<Long, Boolean> calByElementMap = new HashMap<>(costAccountCol.size());
        //成本账簿核算策略是否根据成本要素核算的参数
        for (DynamicObject costAccount : costAccountCol) {
            calOrgIdSet.add(costAccount.getLong("calorg"));
            calByElementMap.put(costAccount.getLong("id"), costAccount.getBoolean("calpolicy.calbycostelement"));
        }
        cache.setCostAccountCalbyElement(calByElementMap);
        // 成本中心参数
        cache.loadOrgParams(calOrgIdSet, "iscyclebillcal", "creatediffbilltype", "diffrange");

        // 成本账簿期间参数
        Map<Long, CostAccount> costAccoumtMap = holder.getCostAccountMap();
        Map<Long, Long> periodMap = new HashMap<>(costAccoumtMap.size());

        for (Map.Entry<Long, CostAccount> entry : costAccoumtMap.entrySet()) {
            CostAccount account = entry.getValue();
            periodMap.put(entry.getKey(), account.getCurrentPeriod());
        }
        cache.setCostAccountPeriods(periodMap);

        return cache;
    }

    /**
     * 获得分摊成本信息选择字段
     * | fieldStr | costfield0 | costfield1 | ... |
     *
     * @param elementMap 成本项
     * @param rowMeta    分摊源单数据集元信息
     * @return 选择字段
     */
    private String[] getGroupBizFields(Map<Long, CostSubElement> elementMap, RowMeta rowMeta) {
        List<String> fields = new ArrayList<>(25 + elementMap.size());
        fields.add("periodid groupperiodid");
        fields.add("baseqty groupbaseqty");
        fields.add("queuetype groupqueuetype");
        fields.add("signnum groupsignnum");
        fields.add("localcurrency grouplocalcurrency");
        fields.add("exratetable groupexratetable");
        fields.add("convertmode groupconvertmode");
        fields.add("amtprecision groupamtprecision");
        fields.add("priceprecision grouppriceprecision");
        fields.add("isvoucher groupisvoucher");
        fields.add("actualcost groupactualcost");
        fields.add("materialcost groupmaterialcost");
        fields.add("fee groupfee");
        fields.add("processcost groupprocesscost");
        fields.add("manufacturecost groupmanufacturecost");
        fields.add("resource groupresource");
        fields.add("accounttype groupaccounttype");
        fields.add("iscalculated groupiscalculated");
        fields.add("calorg groupcalorg");
        fields.add("isinitbill groupisinitbill");
        fields.add("costaccount groupcostaccount");
        fields.add("isrework groupisrework");
        fields.add("bizentityobject groupbizentityobject");
        fields.add("issubbillinvoiceverify groupissubbillinvoiceverify");
        fields.add("id groupbillheadid");
        fields.add("invzerocost groupinvzerocost");
        fields.add("billno groupsrcbillno");
        fields.add("costpricesource groupcostpricesource");
        fields.add("designatedcost groupdesignatedcost");
        fields.add("ischargeoffed");
        fields.add("auditdate groupauditdate");
        int addPriceFieldIndex = rowMeta.getFieldIndex("addpricefield", false);
        if (addPriceFieldIndex > -1) {
            fields.add("addpricefield groupaddpricefield");
        }
        for (Long key : elementMap.keySet()) {
            fields.add(key + " " + "group" + key);
        }
        return fields.toArray(fields.toArray(new String[fields.size()]));
    }

    /**
     * 成本项
     * key:子成本项ID
     */
    private Map<Long, CostSubElement> getElementMap() {
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet subElementSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cad_subelement", "id,number,name,type", q.toArray(), null);
             DataSet relationSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cad_elementdetail", "element,subelement", null, null);
             DataSet finalSet = subElementSet.join(relationSet, JoinType.INNER).on("id", "subelement").select(new String[]{"id", "number", "name", "type", "element"}).finish().orderBy(new String[]{"number"})) {
            Map<Long, CostSubElement> map = new LinkedHashMap<>(16);
            while (finalSet.hasNext()) {
                Row row = finalSet.next();
                Long id = row.getLong("id");
                map.put(id, new CostSubElement(id, row.getLong("element"), row.getString("name"),
                        row.getString("type")));
            }
            return map;
        }
    }

    /**
     * 基于当前范围内的成本账簿以及物料进入生效数据
     */
    private void calFIFOBalBegin(CalOutDataRangeHolder holder) {
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            long costAccountId = range.getCostAccountId();
            if (range.isAllMaterial()) {
                FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, null, new HashSet<>(1));
                cal.calculate();
            } else {
                for (Set<Object> materialSet : range.getMaterialSetList()) {
                    Set<Long> mSet = new HashSet<>(materialSet.size());
                    for (Object id : materialSet) {
                        mSet.add(Long.valueOf(id.toString()));
                    }
                    FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, null, mSet);
                    cal.calculate();
                }
            }
        }
    }

    /**
     * 基于当前范围内的成本账簿以及物料进入期间生效数据
     */
    private void calFIFOPeriodBalBegin(CalOutDataRangeHolder holder) {
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            long costAccountId = range.getCostAccountId();
            if (range.isAllMaterial()) {
                FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), new HashSet<>(1));
                cal.calFIFOPeriodBal();
            } else {
                for (Set<Object> materialSet : range.getMaterialSetList()) {
                    Set<Long> mSet = new HashSet<>(materialSet.size());
                    for (Object id : materialSet) {
                        mSet.add(Long.valueOf(id.toString()));
                    }
                    FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), mSet);
                    cal.calFIFOPeriodBal();
                }
            }
        }
    }

    /**
     * Same iteration again, handling earlier cost adjustment bills per range or per material
     * chunk.
     */
    private void handlePreCostAdjustBill(CalOutDataRangeHolder holder) {
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            long costAccountId = range.getCostAccountId();
            if (range.isAllMaterial()) {
                FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), new HashSet<>(1));
                cal.handlePreCostAdjustBills();
            } else {
                for (Set<Object> materialSet : range.getMaterialSetList()) {
                    Set<Long> mSet = new HashSet<>(materialSet.size());
                    for (Object id : materialSet) {
                        mSet.add(Long.valueOf(id.toString()));
                    }
                    FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), mSet);
                    cal.handlePreCostAdjustBills();
                }
            }
        }
    }


    /**
     * Built once per run and passed to the pipeline functions. It carries the task id as it stands
     * at this point, which is null with the no-arg constructor.
     */
    private CommonInfo buildCommonInfo(CalCulateOutParams param, CalOutDataRangeHolder holder) {
        CommonInfo commonInfo = new CommonInfo();
        commonInfo.setWriteRpt(param.isWriteRpt());
        commonInfo.setOnlyWriteErrRpt(param.isWriteErrRpt());
        commonInfo.setRunningModeMap(param.getRunningModeMap());
        commonInfo.setBalanceCalculator(new BalanceCalculator());
        commonInfo.setParamCache(buildParamCache(holder));
        commonInfo.setElementMap(getElementMap());
        commonInfo.setCalGroupCostImplClasses(getCalGroupCostClasses());
        commonInfo.setCalOutTime(TimeServiceHelper.now());
        commonInfo.setCalNumber(param.getCalNumber());
        commonInfo.setTaskId(taskId);
        commonInfo.setCostatenddateenable(param.isCostatenddateenable());
        commonInfo.setCostatenddate(param.getCostatenddate());
        commonInfo.setVoucherdutweightedavgat(param.isVoucherdutweightedavgat());
        commonInfo.setDesigoutweightedavgat(param.isDesigoutweightedavgat());
        commonInfo.setCoverdesigoutcost(param.isCoverdesigoutcost());
        commonInfo.setMatrix(param.getMatrix());
        return commonInfo;
    }

    /**
     * Saves only the percentage, in its own transaction; it does nothing without a progress
     * record.
     */
    private void setProgress(int progress) {
        if (progressInfo == null)
            return;
        progressInfo.set("progress", progress);
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }

    /**
     * A non-zero stepId marks that step "A" with its elapsed time, or "B" with errorinfo_tag when
     * errInfo is non-empty; a non-zero nextStepId marks the next step "C". For example, (55, X,
     * 1200, null, Y) sets X to "A" with time 1200, Y to "C", and progress to 55.
     */
    private void setProgress(int progress, long stepId, long time, String errInfo, long nextStepId) {
        if (progressInfo == null)
            return;
        progressInfo.set("progress", progress);
        DynamicObject entry;
        if (stepId != 0) {
            entry = progressEntryMap.get(stepId);
            entry.set("status", "A");
            entry.set("time", time);
            if (!StringUtils.isEmpty(errInfo)) {
                entry.set("errorinfo_tag", errInfo);
                entry.set("status", "B");
            }
        }
        DynamicObject nextEntry;
        if (nextStepId != 0) {
            nextEntry = progressEntryMap.get(nextStepId);
            nextEntry.set("status", "C");
        }
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }

    /**
     * 设置进度步骤的状态
     *
     * @param stepId 步骤ID
     * @param status 状态
     */
    private void setProgressStatus(long stepId, String status) {
        if (progressInfo == null)
            return;
        if (stepId != 0) {
            DynamicObject entry = progressEntryMap.get(stepId);
            entry.set("status", status);
        }
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }


    /**
     * Each key maps to an index-to-value map, created on first use.
     */
    private void setRangeMapValue(Map<String, Map<Integer, Object>> calOutRangeMap,
                                  String key, Object value, int index) {
        Map<Integer, Object> dimMap;
        if (calOutRangeMap.get(key) == null) {
            dimMap = new HashMap<>(16);
            dimMap.put(index, value);
        } else {
            dimMap = calOutRangeMap.get(key);
            dimMap.put(index, value);
        }
        calOutRangeMap.put(key, dimMap);
    }

    /**
     * Flattens ranges into one map per attribute, all keyed by the same index, so the entries
     * sharing an index describe one range. Only ranges in their cost account's current period are
     * included and index counts only those, so three ranges with the second in an older period
     * give indices 0 and 1.
     */
    private Map<String, Map<Integer, Object>> getCalOutRangeMap(CalOutDataRangeHolder holder, boolean voucherdutweightedavgat) {
        Map<String, Map<Integer, Object>> calOutRangeMap = new HashMap<>(16);
        int index = 0;
        boolean isNeedCalculatedLater = holder.isNeedCalculatedLater();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            List<Set<Object>> materialSetList = range.getMaterialSetList();
            Long costAccountId = range.getCostAccountId();
            Long periodId = range.getPeriodId();
            // 只处理成本账簿当前期间
            Long crtPeriod = holder.getCurrentPeirod(costAccountId);
            if (crtPeriod.compareTo(periodId) != 0) {
                continue;
            }
            Long calOrgId = range.getCalOrgId();
            Long calRangeId = range.getCalRangeId();
            Date startDate = range.getStartDate();
            Date endDate = range.getEndDate();
            Integer period = range.getPeriod();
            boolean isAllMaterial = range.isAllMaterial();

            setRangeMapValue(calOutRangeMap, "materialSetListMap", materialSetList, index);
            setRangeMapValue(calOutRangeMap, "calOrgIdMap", calOrgId, index);
            setRangeMapValue(calOutRangeMap, "calRangeIdMap", calRangeId, index);
            setRangeMapValue(calOutRangeMap, "costAccountIdMap", costAccountId, index);
            setRangeMapValue(calOutRangeMap, "startDateMap", startDate, index);
            setRangeMapValue(calOutRangeMap, "endDateMap", endDate, index);
            setRangeMapValue(calOutRangeMap, "periodMap", period, index);
            setRangeMapValue(calOutRangeMap, "periodIdMap", periodId, index);
            setRangeMapValue(calOutRangeMap, "isAllMaterialMap", isAllMaterial, index);
            setRangeMapValue(calOutRangeMap, "isNeedCalculatedLaterMap", isNeedCalculatedLater, index);
            setRangeMapValue(calOutRangeMap, "voucherdutweightedavgat", voucherdutweightedavgat, index);
            index++;
        }
        return calOutRangeMap;
    }


    /**
     * 获得可以执行的成本分组实现类
     */
    private List<String> getCalGroupCostClasses() {
        String serviceType = "B";
        String actionName = "ADDAVERAG";
        List<String> implClassList = CalServiceHelper.getServiceSetting(serviceType, actionName);
        return implClassList;
    }

    /**
     * 获取销售出库单的单据类型编码
     */
    private static Set<String> getSalOutBillNums() {
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("status", "=", "C");
        //销售出库单
        filter.and("billformid", "=", "im_saloutbill");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_billtype", "number", new QFilter[]{filter});

        return dynamicObjects.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 矩阵模式下只启用WEIGHTAVG与SPPRICE核算方式，其余赋值不计算
     *
     * @param param 出库核算入参实体
     */
    private void setOtherAcctNoCal(CalCulateOutParams param) {
        String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL, null);
        //核算模式参数也可指定矩阵模式
        final boolean isMatrix = param.getMatrix() || "B".equals(calcModel);
        if (isMatrix) {
            Map<String, Integer> runningModeMap = param.getRunningModeMap();
            for (Map.Entry<String, Integer> entry : runningModeMap.entrySet()) {
                String key = entry.getKey();
                if (!(AccountTypeEnum.WEIGHTAVG.getValue().equals(key) || AccountTypeEnum.SPPRICE.getValue().equals(key))) {
                    entry.setValue(0);
                } else {
                    entry.setValue(1);
                }
            }
        }
    }


    /**
     * 数据转换：物料ID由Integer转Long
     *
     * @param param 出库核算入参实体
     */
    private void convertParamInteger2Long(CalCulateOutParams param) {
        if (param == null) {
            return;
        }
        for (CalCulateOutParamEntry paramEntry : param.getEntrys().values()) {
            if (paramEntry.getMaterialIdSet() == null) {
                continue;
            }
            Set<Object> materialIDs = new HashSet<>();
            for (Object materialid : paramEntry.getMaterialIdSet()) {
                if (materialid instanceof Integer) {
                    materialIDs.add(Long.parseLong(materialid.toString()));
                } else {
                    materialIDs.add((Long) materialid);
                }
            }
            paramEntry.setMaterialIdSet(materialIDs);
        }
    }
}
