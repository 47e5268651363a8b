/*
 * Runs the outbound cost calculation for a calculation task and reports each stage to the task's
 * progress record. The constructor that takes a task id loads the task and its progress entries,
 * indexed by step id, and every setProgress call updates those entries. calCulateOut does the
 * setup: it refreshes group records, builds the range holder and CommonInfo, and locks each cost
 * account. It then hands off to doCalculateOut, which runs an optional pre-check, builds and
 * commits a distributed AlgoX job (normal or matrix model), reads the touched record ids, fires
 * the delivery event, updates balances and runs an optional post-check. startTime is shared state
 * that each stage resets so the recorded step times are per-stage.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalOutDataRangeHolder.CalOutRange;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.BuildCostRecordUpdateInfoFunction;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.function.CostAdjustDeleteFunction;
import kd.fi.calx.algox.function.CostRecordUpdateFunction;
import kd.fi.calx.algox.function.FilterBalanceByCalRangeFunction;
import kd.fi.calx.algox.function.GroupIdBakFunction;
import kd.fi.calx.algox.function.GroupRecordAggFunction;
import kd.fi.calx.algox.function.MatchCalRangeFunction;
import kd.fi.calx.algox.function.MatchGroupDataFunction;
import kd.fi.calx.algox.function.MatchRecentCostCostDomainFunction;
import kd.fi.calx.algox.function.MoveAddAccountTypeFunction;
import kd.fi.calx.algox.function.RecentCostUpdateInfoFunction;
import kd.fi.calx.algox.function.SubElementCostDealFunction;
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
 * 移动平均(实时)核算出库成本
 */
public class MoveAvgIntimeCalculateOutService {

    /**
     * Class-wide logger for stage timings and errors.
     */
    private static final Log logger = LogFactory.getLog(MoveAvgIntimeCalculateOutService.class);

    /**
     * Prefix joined with a cost account id to form both the distributed lock key and the app-cache
     * key that holds the name of the user who holds that lock.
     */
    private static final String DLOCK_KEY = "calx_calculateout#";

    /**
     * Check task id passed to the data check service before the calculation, and later used by
     * getCheckStatus to pick that run's results.
     */
    private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;
    /**
     * Check task id used in the same way for the check that runs after the calculation.
     */
    private static final Long CHECKAFTERTASK_ID =  1234050040448761856L;

    /**
     * 任务ID
     */
    private String taskId;

    /**
     * 进度条信息
     */
    private DynamicObject progressInfo;

    /**
     * 任务信息
     */
    private DynamicObject taskInfo;

    /**
     * 任务进度信息分录数据
     */
    private Map<Long, DynamicObject> progressEntryMap = new HashMap<>(16);

    /**
     * 临时统计时间
     */
    private long startTime = 0L;

    /**
     * 批处理大小
     */
    private Integer BALUPDATE_BATCHSIZE  = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);

    /**
     * 批处理大小
     */
    private Integer COSTRECORDUPDATE_BATCHSIZE  = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE);

    /**
     * 出库核算务逻辑处理
     *
     */
    public MoveAvgIntimeCalculateOutService() {

    }

    /**
     * 出库核算务逻辑处理
     */
    public MoveAvgIntimeCalculateOutService(String taskId) {
        // Kept as a string, and parsed to a long wherever a query or SQL statement needs the
        // numeric id.
        this.taskId = taskId;
        // Loads the full task record so the outermost finally of calCulateOut can stamp its end
        // time and status.
        this.taskInfo = BusinessDataServiceHelper.loadSingle(taskId, MetadataServiceHelper.getDataEntityType("cal_task"));
        QFilter q = new QFilter("taskid", "=", Long.valueOf(taskId));
        // Loads only the progress fields that setProgress and setProgressStatus change, selected
        // by the task id.
        this.progressInfo = BusinessDataServiceHelper.loadSingle("cal_progress",
            "id,progress,entry.status,entry.time,entry.step,entry.errorinfo,entry.errorinfo_tag",
            q.toArray());
        // Indexes the progress entries by step id so that a stage can mark its own entry and the
        // next one by id alone.
        for (DynamicObject entry : this.progressInfo.getDynamicObjectCollection("entry")) {
            this.progressEntryMap.put(entry.getDynamicObject("step").getLong("id"), entry);
        }
    }

    /**
     * 新增异步任务
     *
     * @param param
     * @return
     */
    public String calCulateOutAsync(CalCulateOutParams param) {
        // The parameters travel to the scheduled job as a JSON string under "param", with the task
        // id beside them; a serialization failure surfaces as a KDBizException before anything is
        // dispatched.
        Map<String, Object> jobParams = new HashMap<>();
        try {
            jobParams.put("param", JSONUtils.toString(param));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        jobParams.put("taskid", taskId);
        JobInfo job = new JobInfo();
        // The job name carries the current user's name, so a queued job shows who started it.
        String OpName = String.format(ResManager.loadKDString("出库核算 操作人: %1$s", "CalculateOutCostPlugin_8", "fi-calx-algox"), RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEF93NS2PXT");
        job.setRunByLang(Lang.get());
        // Dispatched as a realtime job, unlike the batch overload below, which uses the business
        // job type.
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("calx");

        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // Returns whatever id the scheduler gives the dispatched job.
        return JobClient.dispatch(job);
    }

    /**
     * Variant for one batch of a split run: the name is formed from the timestamp text,
     * "batch/size" (batch 2 of 5 gives "2/5") and the operator; the job runs as JobType.BIZ with
     * the same task class and parameters.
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
        String OpName = ResManager.loadKDString("出库核算【%1$s】第【%2$s】批，操作人:%3$s", "CalculateOutCostPlugin_20", "fi-calx-algox");
        OpName = String.format(OpName, timestampStr, batch + "/" + size, RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEF93NS2PXT");
        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        return JobClient.dispatch(job);
    }

    /**
     * 出库成本核算主逻辑
     *
     * @param param
     */
    public void calCulateOut(CalCulateOutParams param) throws KDBizException {
        // The first stage time is measured from here.
        startTime = System.currentTimeMillis(); //重置起始时间
        // A stepId of 0 marks no finished step, so this call only sets progress to 10 and sets the
        // next step's entry to status "C".
        setProgress(10, 0L, 0L, null, 1047020178682303488L);

        // Stays null if setup fails early, which the finally block checks before releasing the
        // setting locks.
        CalOutDataRangeHolder holder = null;
        CommonInfo commonInfo = null;
        Map<String, Integer> runningModeMap = param.getRunningModeMap();
        List<DLock> lockList = new ArrayList<>(16);
        List<String> lockStrings = new ArrayList<>(16);
        IAppCache calCache = AppCache.get("cal");
        String userName = RequestContext.get().getUserName();
        // Set only after every cost account lock was taken and the settings were locked, so the
        // finally block releases settings only when this run changed them.
        boolean settingLocked = false;

        try {
            try {

                //刷新顺序号表数据
                if (!param.isSubTask()) {
                    CostAccountGroupRecordHelper.refreshGroupRecordByTime();
                }
                //重构数据上下文

                holder = new CalOutDataRangeHolder(param);
                // One lock and one cache entry are taken per cost account in this set.
                Set<Long> costAccountIds = holder.getCostAccountSet();
                commonInfo = buildCommonInfo(param, holder);
                setProgress(15);
                // Locking and the FIFO opening calculation are done by the main task only;
                // subtasks run inside the main task's locks.
                if (!param.isSubTask()) {
                    //获取运行中的出库核算任务成本账簿id
                    Map<Long, String> runningTaskCostAccountMap = getRunningTaskCostAccountIds();
                    for (Long costAccountId : costAccountIds) {
                        String lockKey = DLOCK_KEY + costAccountId;
                        // Added to lockList before tryLock, so the finally block closes every lock
                        // object created, including one that could not be acquired.
                        DLock lock = DLock.create(lockKey);
                        lockList.add(lock);
                        String useName = null;
                        // On a failed tryLock, the holder's name is read from the cache; an empty
                        // string replaces a missing name so that useName is still non-null and the
                        // conflict is still reported.
                        if ( !lock.tryLock()) {
                            useName = calCache.get(lockKey, String.class);
                            if (useName == null) {
                                useName = "";
                            }
                        }
                        // A running main task for the account overrides the name found from the
                        // cache.
                        if(runningTaskCostAccountMap.get(costAccountId) != null){
                            useName = runningTaskCostAccountMap.get(costAccountId);
                        }
                        // Any non-null name aborts the whole run with a message that names the
                        // cost account, e.g. a lock held without a cached name still gives the
                        // error.
                        if (useName != null) {
                            String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的出库核算任务，请稍后再试。", "CalculateOutService_5", "fi-calx-algox"),
                                    holder.getCostAccountMap().get(costAccountId).getCostAccountName());
                            throw new KDBizException(msg);
                        }

                        // The cache key is recorded only after the check passes, so the finally
                        // block removes only entries that this run wrote.
                        lockStrings.add(lockKey);
                        calCache.put(lockKey, userName);
                    }
                    settingLocked = true;
                    // Locks the sync settings of every calculation organization in the holder for
                    // the modes that are active.
                    addLock(runningModeMap, holder.getCalorgMapPeriod().keySet());

                    // FIFO opening balances are computed before the main calculation when the FIFO
                    // mode count is non-zero.
                    if (0 != runningModeMap.get(AccountTypeEnum.FIFO.getValue())) {
                        calFIFOBalBegin(holder);
                    }
                    //核算前重新计算返工成本价
                    if(param.isInvockCostprice4Rework() && commonInfo.enableRework()) {
                        commonInfo.invockCostprice4Rework(param);
                    }
                }

            } catch (KDBizException e) {
                // Marks the first step as failed, with the message and elapsed time, before
                // rethrowing, so the failure shows in the progress record.
                setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime
                        , CommonUtils.getLogMessage(e), 0L);
                throw e;
            } catch (Throwable t) {
                // Unexpected errors are also logged with their stack trace, then recorded on the
                // same step.
                logger.error("出库核算出现异常", t);
                setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime
                        , CommonUtils.getLogMessage(t), 0L);
                throw t;
            }

            // Kept outside the inner try because doCalculateOut records its own stage failures on
            // its own step entries.
            doCalculateOut(param, holder, commonInfo);
        } finally {
            //解锁锁定的记录集合
            try {
                //解锁调整时释放的数据锁需要在这个任务整个task执行完后在释放
                if (!param.isSubTask() && holder != null && settingLocked) {
                    releaseLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                }
            } finally {
                // Runs even if releasing the settings throws, so distributed locks and cache
                // entries are never left behind by a failure in that step.
                for (DLock lock : lockList) {
                    lock.close();
                }
                for (String lockString : lockStrings) {
                    calCache.remove(lockString);
                }
                // Progress ends at 100 whether the run succeeded, failed or stopped at a check.
                setProgress(100);
                if (taskInfo != null) {
                    taskInfo.set("endtime", TimeServiceHelper.now());
                    taskInfo.set("status", "A");
                    // Saved in a new transaction so that the end time and status "A" are stored
                    // independently of any surrounding transaction.
                    try (TXHandle tx = TX.requiresNew()) {
                        SaveServiceHelper.save(new DynamicObject[] {taskInfo});
                    }
                }
            }
            // Closes all data sets opened during the run.
            Algo.closeAllDataSet();
        }

    }


    /**
     * 获取运行中的出库核算任务成本账簿及其操作人
     * @return
     */
    private Map<Long, String> getRunningTaskCostAccountIds(){
        // Builds a map from cost account id to the creator name of open main outbound tasks.
        Map<Long, String> runningTaskCostAccountIdMap = new HashMap<>(16);

        Calendar now = Calendar.getInstance();
        // Moves the date back one day while keeping the time of day, so the filter below covers
        // roughly the last 24 hours; the calendar rolls across month boundaries, e.g. the 1st
        // becomes the last day of the previous month.
        now.set( Calendar.DATE, now.get( Calendar.DATE ) -1 );

        // Main tasks only, of task type "A", with status "B" and started after that moment.
        QFilter mainTaskFilter = new QFilter("ismaintask", "=", "1");
        mainTaskFilter.and("starttime",">",  now.getTime());
        mainTaskFilter.and("status", "=", "B");
        mainTaskFilter.and("tasktype", "=", "A");

        DynamicObject[] allMainTasks = BusinessDataServiceHelper.load("cal_task", "id,calnumber,params_tag,creator.name", mainTaskFilter.toArray());

        for(DynamicObject mainTask : allMainTasks) {
            String params = mainTask.getString("params_tag");
            try {
                // Each task's stored parameters are parsed back into CalCulateOutParams.
                CalCulateOutParams runningParam = kd.bos.util.JSONUtils.cast(params, CalCulateOutParams.class);
                // Only the cost account of the first entry of each task's parameters is taken.
                Long runnintCostAccountId =  runningParam.getEntrys().values().iterator().next().getCostAccountId();
                runningTaskCostAccountIdMap.put(runnintCostAccountId, mainTask.getString("creator.name"));
            } catch (IOException e) {
                // A task whose parameters cannot be parsed is logged and skipped, so it blocks no
                // account.
                logger.error("获取运行中的出库核算任务成本账簿反序列化错误", e);
            }
        }
        return runningTaskCostAccountIdMap;
    }

    /**
     * 加锁
     */
    private void addLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {

        // Precondition: runningModeMap must hold entries for both the moving-average real-time and
        // FIFO keys, because a missing entry unboxes null here. Each mode with a non-zero count
        // has its settings for the given organizations set with flag true.
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
                    AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), true);
        }

        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
                    AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), true);
        }
    }

    /**
     * 解锁
     */
    private void releaseLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {

        // Mirror of addLock: the same modes and organizations are passed with flag false.
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
                    AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), false);
        }

        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
                    AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), false);
        }

    }

    /**
     * 出库核算业务处理
     * @param param
     * @param holder
     * @param commonInfo
     */
    private void doCalculateOut(CalCulateOutParams param, CalOutDataRangeHolder holder, CommonInfo commonInfo) {

        // Check item "D" holds the configuration for the check that runs before the calculation.
        if(param.getCheckItems().get("D") != null) {
            // Closes the first step and opens the pre-check step.
            setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime
                , null, 1229515981550833664L);
            startTime = System.currentTimeMillis(); //重置起始时间
            try{
                // The range map keeps only ranges in each account's current period, so the check
                // service sees the same data the calculation will touch.
                Map<String, Map<Integer, Object>> calOutRangeMap = getCalOutRangeMap(holder, commonInfo.isVoucherdutweightedavgat());
                DispatchServiceHelper.invokeBizService("fi", "cal",
                    "CalOutDataCheckService", "doCalOutDataCheck", new Object[] {calOutRangeMap, param.getCheckItems().get("D"), taskId, CHECKBEFORETASK_ID});

                // The check service writes its results to storage; its outcome is read back from
                // there by task id and check task id.
                String checkStatus = this.getCheckStatus(CHECKBEFORETASK_ID);
                // Only "A" and "E" let the calculation continue. Any other status marks the check
                // step as "fail" and returns, and the finally block in calCulateOut still releases
                // the locks.
                if(!"A".equals(checkStatus) && !"E".equals(checkStatus)) {
                    setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime,
                        "fail", 0L);
                    return;
                }else {
                    setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime
                        , null, 1043473988375819264L);
                    // Overrides the step's "A" set by setProgress with the actual check status, so
                    // an "E" result is visible on the step.
                    setProgressStatus(1229515981550833664L, checkStatus);
                }
            } catch (Exception e){
                // A failure of the service call itself is recorded on the check step and stops the
                // run without calculating.
                setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime,
                    e.getMessage(), 0L);
                logger.info("出库核算(前)执行检查项微服务出错:", e);
                return;
            }
        }else {
            // With no pre-check configured, the first step closes directly into the calculation
            // step.
            setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime
                , null, 1043473988375819264L);
        }

        startTime = System.currentTimeMillis(); //重置起始时间
        JobSession session = AlgoX.createSession("kd.fi.calx.algox.CalculateOutService");
        // Model "A" selects the DataSetX pipeline built in calculateByNomal; any other value,
        // including a missing one, selects the matrix service.
        String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL, null);

        String resultId = null;
        //用于关闭组对象
        DataInputFactory factory = null;
        if("A".equals(calcModel)) {
            factory = new DataInputFactory(holder, param);
            try {
                resultId = calculateByNomal(param, holder, commonInfo, session, factory);
            } catch (Throwable t) {
                factory.closeBizGroup();
                throw t;
            }
        }else {
            try {
                CalOutByMatrixService calService = new CalOutByMatrixService(param, holder, commonInfo);
                resultId = calService.calCulateOut(param, holder, session);
            } catch (Exception e) {
                // Matrix build failures are recorded on the calculation step before they are
                // rethrown.
                setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime
                    , CommonUtils.getLogMessage(e), 0L);
                throw e;
            }
        }
        try {
            // Closes the build step and opens the distributed execution step.
            setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime
                , null, 1043474328139609088L);
            logger.info("出库核算取数以及分布式计算拓扑结构构建耗时:" + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis(); //重置起始时间
            try {
                // Runs the whole declared job and waits up to 10 hours for it to finish.
                session.commit(10, TimeUnit.HOURS);
                logger.info("出库核算分布式计算耗时:" + (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                logger.error("出库核算取数以及分布式计算拓扑结构异常", e);
                setProgress(80, 1043474328139609088L, System.currentTimeMillis() - startTime
                    , CommonUtils.getLogMessage(e), 0L);
                throw e;
            } finally {
                // Runs after the commit succeeds or fails, so the group data opened for the normal
                // model is released in both cases.
                if (factory != null) {
                    factory.closeBizGroup();
                }
            }
            setProgress(80, 1043474328139609088L, System.currentTimeMillis() - startTime
                , null, 1043474456359482368L);
            startTime = System.currentTimeMillis(); //重置起始时间

            try {
                // The result rows contain an entry id, a head id (or "id") and a bill type number
                // for each cost record the job updated.
                DataSet recordEntryIdSet = session.readDataSet(resultId);
                // Threshold for a detailed delivery event. The check runs before the current row's
                // id is added, so with a maxSize of 1000 the flag turns false on the first row
                // after the set has grown to 1001 ids.
                Integer maxSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_OPENDETAIL_COUNT);
                boolean isDetail = true;
                Set<String> salOutBillNums = getSalOutBillNums();
                Set<Long> recordIds = new HashSet<>(10000);
                Set<Long> entryIdSet = new HashSet<>(16);
                // Each head id is collected once even when it has several entries.
                Set<Long> headIdSet = new HashSet<>(16);
                List<String> fieldList = new ArrayList<>(20);
                Collections.addAll(fieldList, recordEntryIdSet.getRowMeta().getFieldNames());
                for (Row row : recordEntryIdSet) {
                    String billTypeNum = row.getString("billtypenum");
                    if(recordIds.size() > maxSize){
                        isDetail = false;
                    }
                    entryIdSet.add(row.getLong("entryid"));
                    // Some result layouts have no "headid" column; in that case "id" supplies the
                    // head id.
                    if(fieldList.contains("headid")) {
                        // Only heads whose bill type is a sales outbound type are sent with the
                        // delivery event, while every head feeds the balance update.
                        if(salOutBillNums.contains(billTypeNum)){
                            recordIds.add(row.getLong("headid"));
                        }

                        headIdSet.add(row.getLong("headid"));
                    }else{
                        if(salOutBillNums.contains(billTypeNum)){
                            recordIds.add(row.getLong("id"));
                        }

                        headIdSet.add(row.getLong("id"));
                    }
                }
                // 出库核算完成触发 交货一致性成本 事件。
                CustomEventCallHelper.calDeliveryAccEventCall(holder, isDetail, recordIds);

                // Balances are updated only if the job returned at least one row.
                if(!headIdSet.isEmpty() && !entryIdSet.isEmpty()) {
                    boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                    // With the new balance model a subtask does not update balances. It stores its
                    // head ids as JSON in its own task row, so they can be read back from there.
                    if(isNewBalance && param.isSubTask()) {
                        try {
                            String str = JSONUtils.toString(headIdSet);
                            DB.execute(CommonUtils.getCalDBRouteKey(), WRITE_HEADID_SQL, new Object[] {str, Long.valueOf(taskId)});
                        } catch (IOException e) {
                            throw new KDBizException(e.getMessage());
                        }
                    }else if(isNewBalance && !param.isSubTask()){ //批量更新
                        Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE);
                        for(Long id : headIdSet) {
                            partSet.add(id);
                            if(partSet.size() >= BALUPDATE_BATCHSIZE) {
                                new BalanceInvokeHelper().updateBalance(partSet,BalanceSourceEnum.CAL_OUTCOST);
                                partSet.clear();
                            }
                        }
                        // Flushes the last, partial chunk.
                        if(!partSet.isEmpty()) {
                            new BalanceInvokeHelper().updateBalance(partSet,BalanceSourceEnum.CAL_OUTCOST);
                        }
                    }else {
                        Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE);
                        for(Long id : entryIdSet) {
                            partSet.add(id);
                            if(partSet.size() >= BALUPDATE_BATCHSIZE) {
                                commonInfo.getBalanceCalculator().updateBalance4Others(partSet.toArray(), BalanceSourceEnum.CAL_OUTCOST);
                                partSet.clear();
                            }
                        }
                        if(!partSet.isEmpty()) {
                            commonInfo.getBalanceCalculator().updateBalance4Others(partSet.toArray(), BalanceSourceEnum.CAL_OUTCOST);
                        }
                    }
                }

                logger.info("出库核算余额更新共" + entryIdSet.size() + "条记录，耗时:" + (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                // Failures while reading results or updating balances are recorded on the last
                // step before they are rethrown.
                setProgress(95, 1043474456359482368L, System.currentTimeMillis() - startTime
                    , CommonUtils.getLogMessage(e), 0L);
                throw e;
            }
        }catch (AlgoException e){
            // analysisException throws in every case, so a failed job never reaches the
            // post-check.
            analysisException(e);
        }


        // Without check item "E" the run finishes here with progress at 100 and no next step.
        if(param.getCheckItems().get("E") == null) {
            setProgress(100, 1043474456359482368L, System.currentTimeMillis() - startTime,
                null, 0L);
        }else {
            // The post-check mirrors the pre-check, but both of its outcomes set progress to 100,
            // because the calculation has already been written by then.
            setProgress(95, 1043474456359482368L, System.currentTimeMillis() - startTime,
                null, 1234070852702711808L);
            startTime = System.currentTimeMillis(); //重置起始时间
            try{
                Map<String, Map<Integer, Object>> calOutRangeMap = getCalOutRangeMap(holder, commonInfo.isVoucherdutweightedavgat());
                DispatchServiceHelper.invokeBizService("fi", "cal",
                    "CalOutDataCheckService", "doCalOutDataCheck", new Object[] {calOutRangeMap, param.getCheckItems().get("E"), taskId, CHECKAFTERTASK_ID});

                // "A" or "E" counts as passing. Any other status marks the step "fail", although
                // the cost updates made above remain.
                String checkStatus = this.getCheckStatus(CHECKAFTERTASK_ID);
                if(!"A".equals(checkStatus) && !"E".equals(checkStatus)) {
                    setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime,
                        "fail", 0L);
                    return;
                }else {
                    setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime,
                        null, 0L);
                    setProgressStatus(1234070852702711808L, checkStatus);
                }
            }catch (Exception e){
                // A service call error is recorded on the post-check step and logged, and it is
                // not rethrown.
                setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime,
                    e.getMessage(), 0L);
                logger.info("出库核算（后）执行检查项微服务出错:", e);
                return;
            }
        }
    }

    /**
     * Declares the DataSetX pipeline and returns the id of its output. Rows flow only when
     * doCalculateOut commits the session, and every failure while building is recorded on the
     * calculation step.
     */
    private String calculateByNomal(CalCulateOutParams param, CalOutDataRangeHolder holder,
        CommonInfo commonInfo, JobSession session, DataInputFactory factory) {
        String resultId;
        try {
            // Prior-period adjustments for weighted average are handled first, and only when that
            // mode is active.
            if(0 != param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue())) {
                GPAPrevCostAdjustHelper costAdjustHelper = new GPAPrevCostAdjustHelper();
               costAdjustHelper.dealOutAdjustGpa(holder);
            }
            //录入成本要素调整取数
            Map<Long, CostSubElement> elementMap = commonInfo.getElementMap();
            // Adjustment rows are grouped by entry id so that SubElementCostDealFunction can build
            // one row of sub-element costs per entry.
            DataSetX costAdjustBizData = session.fromInput(factory.createCostAdjustBizDataInput());
            costAdjustBizData = costAdjustBizData.groupBy(new String[] {"entryid"}).reduceGroup(
                new SubElementCostDealFunction(costAdjustBizData.getRowMeta(), elementMap));
            //调整单细分到分录的系统生成红蓝字数据直接在group计算时对对应的entry数据做删除，不参与后面的计算
            costAdjustBizData = costAdjustBizData.addFields(new Field[] {new Field("groupid", DataType.StringType)},
                new Object[] {"0"});
            // Rows with creation types F and N go only to the deletion branch and never into the
            // cost calculation.
            DataSetX groupBillCostAdjustData = costAdjustBizData.filter("createtype in ('F','N')");
            groupBillCostAdjustData = groupBillCostAdjustData.groupBy(new String[] {"id"}).reduceGroup(new CostAdjustDeleteFunction(groupBillCostAdjustData.getRowMeta(), commonInfo.getBalanceCalculator(), commonInfo.getRunningModeMap()));
            // 输出到空目标，使删除分支在提交时执行
            groupBillCostAdjustData.output(new IgnoreOutput());
            // What remains for calculation is adjustments that are not F or N and have bill status
            // "C".
            costAdjustBizData = costAdjustBizData.filter("createtype not in ('F','N') and billstatus = 'C'");
            //成本记录取数,成本调整需要审核之后参与即隐含状态为billStatus = 'C'
            DataSetX costRecordBizData = session.fromInput(factory.createCostRecordBizDataInput(null));
            costRecordBizData = costRecordBizData.groupBy(new String[]{"entryid"})
                .reduceGroup(new SubElementCostDealFunction(costRecordBizData.getRowMeta(), elementMap));
            //定义组取数
            DataSetX billGroupRecordData = session.fromInput(factory.createBillGroupInput());
            //关联定义组数据
            costRecordBizData = costRecordBizData.leftJoin(billGroupRecordData)
                .on("entryid", "groupentryid").select(DataSetUtil.getAllFieldStr(costRecordBizData), new String[] {"groupid"});
            //余额取数
            DataSetX balanceBizData = session.fromInput(factory.createBalanceBizDataInput());
            // By default balances are grouped per entry and period. With the new balance model the
            // grouping fields are the comma-separated dimension list with ",periodid" appended,
            // then split into an array, and the reduce function also gets the business row layout.
            String[] groupFields= {"entryid", "periodid"};
            RowMeta balMeta = balanceBizData.getRowMeta();
            GroupReduceFunction func = new SubElementCostDealFunction(balMeta, elementMap);
            if(CalBalanceModelHelper.isNewBalance()) {
                groupFields = (CalBalanceModelHelper.getDimFields(false) + ",periodid").split(",");
                balMeta = factory.getBizDataMeta();
                func = new SubElementCostDealFunction(balMeta, balanceBizData.getRowMeta(),  elementMap);
            }
            balanceBizData = balanceBizData.groupBy(groupFields).reduceGroup(func);
            // Gives balance rows the same groupid column as the other sources for the union.
            balanceBizData = balanceBizData.addFields(new Field[] {new Field("groupid", DataType.StringType)}, new Object[] {"0"});
            //合并成本记录和余额的bizData
            DataSetX allData = costRecordBizData.union(costAdjustBizData).union(balanceBizData);
            // FIFO adds its own balance rows, and links each row to its ancestor entry through the
            // cost record child data.
            if(0 != param.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue())) {
                //FIFO余额表取数
                DataSetX fifoBalData = session.fromInput(factory.createFIFOBalDataInput());
                fifoBalData = fifoBalData.groupBy(new String[]{"entryid", "periodid"}).reduceGroup(
                    new SubElementCostDealFunction(fifoBalData.getRowMeta(), elementMap));
                fifoBalData = fifoBalData.addFields(new Field[] {new Field("groupid", DataType.StringType)}, new Object[] {"0"});
                allData = allData.union(fifoBalData);

                //成本合并成本记录子表取数据增加
                DataSetX ancestorDataSet = session.fromInput(factory.createCostRecordChildDataInput());
                allData = allData.leftJoin(ancestorDataSet).on("costrecordentryid", "entryid")
                    .select(DataSetUtil.getAllFieldStr(allData), new String[]{"ancestorentryid"});
            }

            //增加物料分组关联关系
            DataSetX materialGroupNoSet = session.fromInput(factory.createMaterialGroupNoInput());
            allData = allData.leftJoin(materialGroupNoSet).on("material", "material")
                .select(DataSetUtil.getAllFieldStr(allData), new String[]{"materialGroupNo"});

            //成本域取数
            allData = allData.flatMap(new MatchCalRangeFunction(allData.getRowMeta(), holder.getCostAccountMap()));
            //过滤核算范围
            allData = allData.filter(new FilterBalanceByCalRangeFunction(allData.getRowMeta(), holder.getCalOutRangeList()));
            //按核算方式过滤
            allData = allData.filter("accountType = 'C'");

            // Latest cost rows get the same material group and cost-domain matching, so they can
            // be joined on costdomainid.
            DataSetX recentCostData = session.fromInput(factory.createRecentCostDataInput());
            recentCostData = recentCostData.leftJoin(materialGroupNoSet).on("material", "material")
                .select(DataSetUtil.getAllFieldStr(recentCostData), new String[]{"materialGroupNo"});
            recentCostData = recentCostData.flatMap(new MatchRecentCostCostDomainFunction(recentCostData.getRowMeta(), holder.getCostAccountMap()));
            //最新成本计算
            allData = allData.leftJoin(recentCostData).on("costdomainid", "costdomainid")
                .select(DataSetUtil.getAllFieldStr(allData), new String[]{"recentcostid"});
            //成本分录分摊
            DataSetX billGroupRecordDataCopy = session.fromInput(factory.createBillGroupInput());
            allData = allData.leftJoin(billGroupRecordDataCopy).on("groupid", "groupid")
                .select(DataSetUtil.getAllFieldStr(allData),
                    new String[]{"costfields", "costcolumn", "iscompleted", "grouptype", "groupentryid", "groupweight", "groupoccupiedqty",
                        "groupgroupno"});
            //组分摊匹配要素信息
            DataSetX notSplitedAllData = session.fromInput(factory.createAllGroupData());
            // Every entry belonging to a group, reduced to sub-element costs per entry and then
            // matched to cost domains.
            notSplitedAllData = notSplitedAllData.groupBy(new String[] {"entryid"})
                .reduceGroup(new SubElementCostDealFunction(notSplitedAllData.getRowMeta(), elementMap));

            notSplitedAllData = notSplitedAllData.leftJoin(materialGroupNoSet).on("material", "material")
                .select(DataSetUtil.getAllFieldStr(notSplitedAllData), new String[]{"materialGroupNo"});
            notSplitedAllData = notSplitedAllData.flatMap(new MatchGroupDataFunction(notSplitedAllData.getRowMeta(), holder.getCostAccountMap()));
            //关联组内分录的业务字段
            billGroupRecordDataCopy = billGroupRecordDataCopy
                .join(notSplitedAllData).on("groupentryid", "entryid")
                    .select(new String[]{"groupid", "costfields", "costcolumn", "iscompleted", "grouptype", "groupentryid", "groupweight", "groupoccupiedqty", "groupgroupno"}
                    , getGroupBizFields(elementMap));
            //将成本分组的rowmeta存在commoninfo中后续使用
            commonInfo.setGroupInfoRowMeta(billGroupRecordDataCopy.getRowMeta());
            //计算成本分组的汇总信息
            billGroupRecordDataCopy = billGroupRecordDataCopy
                .groupBy(new String[] {"groupid"}).reduceGroup(new GroupRecordAggFunction(billGroupRecordDataCopy.getRowMeta()));

            // The field list is captured before GroupIdBakFunction runs, so the joined output
            // keeps the original columns plus groupinfovalues.
            String[] allFieldStr = DataSetUtil.getAllFieldStr(allData);
            allData = allData.groupBy(new String[]{"groupid"})
                .reduceGroup(new GroupIdBakFunction(allData.getRowMeta()));

            // Attaches each group's aggregate through the backed-up group id.
            allData = allData.leftJoin(billGroupRecordDataCopy).on("groupidbak", "groupid").select(allFieldStr
                , new String[]{"groupinfovalues"});

            //按照材料以及核算成本执行移动加权平均
            DataSetX costUpdateData = allData.groupBy(new String[]{"material", "costaccount", "periodid"})
                .reduceGroup(new MoveAddAccountTypeFunction(allData.getRowMeta(), commonInfo, holder.getCostAccountMap()));

            // The latest cost values are projected and de-duplicated, then grouped by rcidmod for
            // RecentCostUpdateInfoFunction.
            DataSetX recentCostUpdateData = costUpdateData.select(
                new String[]{"recentcostid", "recentcost", "recentcostqty", "calrptid", "rcidmod"});
            recentCostUpdateData = recentCostUpdateData.distinct(
                    new String[]{"recentcostid", "recentcost", "recentcostqty", "calrptid", "rcidmod"});
            recentCostUpdateData = recentCostUpdateData.groupBy(new String[]{"rcidmod"})
                .reduceGroup(new RecentCostUpdateInfoFunction(holder));

            //关联成本分录分摊之后的数据  WRITE
            //计算成本要素
            DataSetX splitedAllData = session.fromInput(factory.createAllSplitData());
            // Split child records are reduced per entry and joined to their ancestor entry, with
            // their fields renamed with a "child" prefix.
            splitedAllData = splitedAllData.groupBy(new String[] {"entryid"})
                .reduceGroup(new SubElementCostDealFunction(splitedAllData.getRowMeta(), elementMap));
            costUpdateData = costUpdateData.leftJoin(splitedAllData).on("entryid", "ancestorentryid").select(
                DataSetUtil.getAllFieldStr(costUpdateData),
                new String[] {"writeoffperiod", "writeoffendperiod", "writeoffstatus" , "id childheadid",
                    "entryid childid", "parentid parentid", "baseqty childbaseqty", "issplit childissplit", "isvoucher childisvoucher", "signnum groupsignnum",
                    "materialcost childmaterialcost", "fee childfee", "processcost childprocesscost",
                    "manufacturecost childmanufacturecost", "resource childresource", "ischargeoff childischargeoff","ischargeoffed childischargeoffed"
                });
            //构建成本要素以及基础信息
            costUpdateData = costUpdateData.groupBy(new String[]{"entryid"})
                .reduceGroup(new BuildCostRecordUpdateInfoFunction(costUpdateData.getRowMeta(), elementMap));
            //将成本修改信息输出，然后更新回数据库
            RowMeta resultMeta = buildEntryIdMeta();
            // Rows grouped by "mod" are handled by CostRecordUpdateFunction with the result layout
            // and the COSTRECORDUPDATE_BATCHSIZE value.
            costUpdateData = costUpdateData.groupBy(new String[]{"mod"})
                .reduceGroup(new CostRecordUpdateFunction(costUpdateData.getRowMeta(), resultMeta, COSTRECORDUPDATE_BATCHSIZE));
            // Joins the latest cost branch into the output path while keeping only the cost update
            // fields, so that branch is part of the committed job.
            costUpdateData = costUpdateData.leftJoin(recentCostUpdateData)
                .on("headid", "id").select(DataSetUtil.getAllFieldStr(costUpdateData));

            DataSetOutput resultSet = new DataSetOutput(resultMeta);
            // Its id lets doCalculateOut read the output from the session after the commit.
            resultId = resultSet.getId();
            costUpdateData.output(resultSet);
        } catch (Exception e) {
            setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime
                , CommonUtils.getLogMessage(e), 0L);
            throw e;
        }
        return resultId;
    }

    /**
     * Stores a result parameter text on the task row whose id matches; the subtask balance path
     * uses it.
     */
    public static final String WRITE_HEADID_SQL = "update t_cal_task set fresultparams_tag = ? where fid = ? ";

    private String getCheckStatus(Long checkTaskId) {
        // With no result rows the status stays "A". One "B" or "C" entry gives "B" and stops the
        // scan; an "A" entry gives "E" unless a later entry gives "B". For example, entries A then
        // C give "B", and a single A gives "E".
        String checkStatus = "A";
        QFilter q = new QFilter("checkplan", "=", Long.parseLong(taskId));
        q.and("checktask", "=", checkTaskId);
        DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(
            this.getClass().getName(), "cal_datacheck_result",
            "id,entryentity.entrystatus", q.toArray(), null);
        for (Row row : checkResultDataSet){
            String result = row.getString("entryentity.entrystatus");
            if("B".equals(result) || "C".equals(result)) {
                checkStatus = "B";
                break;
            }else if("A".equals(result)){
                checkStatus = "E";
            }
        }
        return checkStatus;
    }

    private RowMeta buildEntryIdMeta() {
        // Fixed three-field layout shared by the cost record update function and the result
        // reader.
        Field[] resultFields = new Field[3];
        resultFields[0] = new Field("entryid", DataType.LongType);
        resultFields[1] = new Field("headid", DataType.LongType);
        resultFields[2] = new Field("billtypenum", DataType.StringType);
        return new RowMeta(resultFields);
    }

    /**
     * 因为算法平台会包很多层的异常，所以需要获取这个异常，供用户查看
     * @param e
     */
    private void analysisException(AlgoException e) {

        // Walks the cause chain. A serialized error is deserialized first, and the first
        // KDBizException found, direct or deserialized, is thrown so that its business message
        // reaches the user; otherwise the original AlgoException is rethrown, so this method
        // throws on every path.
        Throwable t = e.getCause();
        while (t != null) {
            if (t instanceof SerializedThrowable) {
                SerializedThrowable st = (SerializedThrowable)t;
                Throwable kt = st.deserializeError(null);
                if (kt instanceof KDBizException) {
                    throw (KDBizException) kt;
                }
            }
            if (t instanceof KDBizException) {
                throw (KDBizException) t;
            }

            t = t.getCause();
        }

        throw e;
    }

    private ParamCache buildParamCache(CalOutDataRangeHolder holder) {
        ParamCache cache = new ParamCache();
        // Queries every cost account, not only those in the holder, for its calculation
        // organization and its calpolicy.calbycostelement flag.
        DynamicObjectCollection costAccountCol = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,calpolicy.calbycostelement", null);
        Set<Long> calOrgIdSet = new HashSet<>(costAccountCol.size());
        Map<Long, Boolean> calByElementMap = new HashMap<>(costAccountCol.size());
        for (DynamicObject costAccount : costAccountCol) {
            calOrgIdSet.add(costAccount.getLong("calorg"));
            calByElementMap.put(costAccount.getLong("id"), costAccount.getBoolean("calpolicy.calbycostelement"));
        }
        cache.setCostAccountCalbyElement(calByElementMap);
        // Loads the two named organization parameters for all of those organizations.
        cache.loadOrgParams(calOrgIdSet, "iscyclebillcal", "iscreatediffbill");
        Map<Long, CostAccount> costAccoumtMap = holder.getCostAccountMap();
        Map<Long, Long> periodMap = new HashMap<>(costAccoumtMap.size());
        for (Map.Entry<Long, CostAccount> entry : costAccoumtMap.entrySet()) {
            CostAccount account = entry.getValue();
            // Current periods come from the holder's accounts only.
            periodMap.put(entry.getKey(), account.getCurrentPeriod());
        }
        cache.setCostAccountPeriods(periodMap);
        return cache;
    }

    private String[] getGroupBizFields(Map<Long, CostSubElement> elementMap) {
        // Each item is "source alias" and goes to a select. A sub-element id 101 becomes "101
        // group101", so each element cost column gets a "group" prefix.
        List<String> fields = new ArrayList<>(18 + elementMap.size());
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
        fields.add("id groupbillheadid");
        fields.add("bizentityobject groupbizentityobject");
        fields.add("issubbillinvoiceverify groupissubbillinvoiceverify");
        fields.add("groupcostdomainid");
        fields.add("invzerocost groupinvzerocost");
        for (Long key : elementMap.keySet()) {
            fields.add(key + " group" + key);
        }
        fields.add("ischargeoffed");
        // ischargeoffed is the only field added without an alias.
        return fields.toArray(fields.toArray(new String[fields.size()]));
    }

    private Map<Long, CostSubElement> getElementMap() {
        //只要同步的成本要素
        QFilter q = new QFilter("syncflag", "=", "1");
        DataSet subElementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cad_subelement", "id,number,name,type", q.toArray(), null);
        try (subElementSet) {
            try(DataSet relationSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cad_elementdetail", "element,subelement", null, null)) {

                // The inner join keeps only sub-elements linked to an element, ordered by number.
                try (DataSet finalSet = subElementSet.join(relationSet, JoinType.INNER).on("id", "subelement")
                    .select(new String[] {"id", "number", "name", "type", "element"}).finish()
                    .orderBy(new String[] {"number"})) {

                    // A LinkedHashMap keeps that number order. A sub-element linked to several
                    // elements keeps the element from its last row.
                    Map<Long, CostSubElement> subElementMap = new LinkedHashMap<>(16);
                    while (finalSet.hasNext()) {
                        Row row = finalSet.next();
                        Long id = row.getLong("id");
                        subElementMap.put(id,
                            new CostSubElement(id, row.getLong("element"),
                                row.getString("name"), row.getString("type")));
                    }
                    return subElementMap;
                }
            }
        }
    }


    private void calFIFOBalBegin(CalOutDataRangeHolder holder) {

        // Runs FIFOPeriodDataCalculate once per range, or once per material batch for ranges that
        // do not cover all materials.
        List<CalOutRange> calOutRanges = holder.getCalOutRangeList();

        for (CalOutRange range : calOutRanges) {
            long costAccountId = range.getCostAccountId();
            if (range.isAllMaterial()) {
                // An empty material set is passed for ranges that cover all materials.
                FIFOPeriodDataCalculate cal =
                    new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), new HashSet<>(1));
                cal.calculate();
            } else {
                for (Set<Object> materialSet : range.getMaterialSetList()) {
                    Set<Long> mSet = new HashSet<>(materialSet.size());
                    for (Object id : materialSet) {
                        // Material ids arrive as Objects and are converted through their string
                        // form, e.g. an Integer 5 becomes 5L.
                        mSet.add(Long.valueOf(id.toString()));
                    }
                    FIFOPeriodDataCalculate cal =
                        new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), mSet);
                    cal.calculate();
                }
            }
        }
    }

    private CommonInfo buildCommonInfo(CalCulateOutParams param, CalOutDataRangeHolder holder) {
        // Collects the report flags, running modes, balance calculator, parameter cache,
        // sub-elements and group cost classes that the distributed functions read.
        CommonInfo commonInfo = new CommonInfo();
        commonInfo.setWriteRpt(param.isWriteRpt());
        commonInfo.setOnlyWriteErrRpt(param.isWriteErrRpt());
        commonInfo.setRunningModeMap(param.getRunningModeMap());
        commonInfo.setBalanceCalculator(new BalanceCalculator());
        commonInfo.setParamCache(buildParamCache(holder));
        commonInfo.setElementMap(getElementMap());
        commonInfo.setCalGroupCostImplClasses(getCalGroupCostClasses());
        return commonInfo;
    }


    /**
     * 更新job进度条
     *
     * @param progress 进度
     */
    private void setProgress(int progress) {
        // Does nothing when no progress record was loaded, e.g. when the no-argument constructor
        // was used.
        if (progressInfo == null)
            return;
        progressInfo.set("progress", progress);
        // Saves in its own transaction, so the progress update is stored even if later work fails.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }
    /**
     * 更新job进度条
     *
     * @param progress  进度
     * @param stepId    完成步骤ID
     * @param time      执行时间
     * @param errInfo 错误消息
     * @param nextStepId    下一步骤ID
     */
    private void setProgress(int progress, long stepId, long time, String errInfo, long nextStepId) {
        // Ids passed as stepId or nextStepId must exist among the loaded progress entries; 0 skips
        // that part. The finished step gets status "A" and its time, or "B" with the message when
        // errInfo is non-empty, and the next step gets "C".
        if (progressInfo == null)
            return;
        progressInfo.set("progress", progress);
        if (stepId != 0L) {
            DynamicObject entry = progressEntryMap.get(stepId);
            entry.set("status", "A");
            entry.set("time", time);
            if (!StringUtils.isEmpty(errInfo)) {
                entry.set("errorinfo_tag", errInfo);
                entry.set("status", "B");
            }
        }
        if(nextStepId != 0L) {
            DynamicObject nextEntry = progressEntryMap.get(nextStepId);
            nextEntry.set("status", "C");
        }
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }

    /**
     * 更新job进度条
     *
     * @param stepId    完成步骤ID
     * @param status    状态
     */
    private void setProgressStatus(long stepId, String status) {
        // Overwrites one step's status directly, e.g. with the "E" returned by a check.
        if (progressInfo == null)
            return;
        if (stepId != 0L) {
            DynamicObject entry = progressEntryMap.get(stepId);
            entry.set("status", status);
        }
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }

    /**
     * Creates the inner index map on first use of a key, then stores the value under the range
     * index.
     */
    private void setRangeMapValue(Map<String, Map<Integer, Object>> calOutRangeMap, String key, Object value, int index) {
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

    private Map<String, Map<Integer, Object>> getCalOutRangeMap(CalOutDataRangeHolder holder, boolean voucherdutweightedavgat){
        Map<String, Map<Integer, Object>> calOutRangeMap = new HashMap<>(16);
        int index = 0;
        // The same flag is written for every range.
        boolean isNeedCalculatedLater = holder.isNeedCalculatedLater();
        for (CalOutRange range : holder.getCalOutRangeList()) {
            List<Set<Object>> materialSetList= range.getMaterialSetList();
            //当前期间不等于核算期间的数据不查
            Long costAccountId = range.getCostAccountId();
            Long periodId = range.getPeriodId();
            Long crtPeriod = holder.getCurrentPeirod(costAccountId);
            // Skips ranges whose period differs from the account's current period.
            if(crtPeriod.compareTo(periodId) != 0) {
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
            // The index counts only kept ranges, so the indexes have no gaps. If the first and
            // third ranges are kept, they get 0 and 1 in every inner map.
            index++;
        }

        return calOutRangeMap;
    }


    /**
     * 按组计算成本的实现类集合 账簿设置
     * @return
     */
    private List<String> getCalGroupCostClasses() {

        // Service type "B" with action "ADDAVERAG" selects the configured implementation classes
        // for calculating cost by group.
        String serviceType = "B";
        String actionName = "ADDAVERAG";

        //从业务参数配置中读取实现类名
        List<String> implClassList = CalServiceHelper.getServiceSetting(serviceType, actionName);
        return implClassList;
    }


    private static Set<String> getSalOutBillNums() {
        // Bill type numbers that are enabled, have status "C" and belong to the sales outbound
        // form, e.g. used to decide which heads go into the delivery event.
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("status", "=", "C");
        filter.and("billformid", "=", "im_saloutbill");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_billtype", "number", new QFilter[]{filter});
        return dynamicObjects.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }
}
