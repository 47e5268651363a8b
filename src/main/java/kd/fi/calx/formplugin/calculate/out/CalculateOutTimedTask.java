/*
 * Scheduled job that sweeps outbound costing main tasks still at status B that started within a
 * recent window, and settles each one by the state of its sub-tasks. execute finds the main tasks
 * that still have a sub-task in a status other than A or E and treats the rest as finished. For
 * finished tasks it first pushes bill ids from successful sub-tasks into the new balance model
 * through updateCalBalance. It then marks them status A with an end time, saves them, releases
 * their sync locks and may dispatch a data-check job. Each unfinished main task is instead
 * dispatched again as a restart job carrying its stored parameters, and any failure is logged and
 * rethrown, so a balance-update error stops the run before any task is saved or restarted.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.StopSyncSettingModifyHelper;

public class CalculateOutTimedTask extends AbstractTask {
    /**
     * Keys read from the job parameter map; the times and the two timeout values are not
     * interpreted here and are only passed on to restart jobs.
     */
    private String HOUR_PARAM = "hour";
    private String TIMES_PARAM = "times";
    private String WAITTIMEOUTMIN_PARAM = "waitTimeOutMins";
    private String RUNTIMEOUTMIN_PARAM = "runTimeOutMins";
    /**
     * Number of bill ids sent per updatebal call, read from the database parameter once when this
     * task object is created.
     */
    private Integer BALUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
    private static final Log logger = LogFactory.getLog(CalculateOutTimedTask.class);

    /**
     * Runs one sweep; the hour parameter sets the look-back window and stays 24 when it is absent
     * or empty.
     */
    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {
        DataSet subTasks = null;
        int hour = 24;
        String waitTimeOutMinStr = (String) map.get(WAITTIMEOUTMIN_PARAM);
        String runTimeOutMinStr = (String) map.get(RUNTIMEOUTMIN_PARAM);
        String timesStr = (String) map.get(TIMES_PARAM);
        if (map != null) {
            String hourStr = (String) map.get(HOUR_PARAM);
            if (!StringUtils.isEmpty(hourStr)) {
                hour = Integer.parseInt(hourStr);
            }
        }
        try {
            Calendar now = Calendar.getInstance();
            // Subtracts the window from the current hour and relies on the lenient default
            // Calendar to roll over, e.g. at 10:00 with hour 24 the field becomes -14 and
            // normalizes to 10:00 of the previous day.
            now.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) - hour);
            QFilter mainTaskFilter = new QFilter("ismaintask", "=", "1");
            mainTaskFilter.and("starttime", ">", now.getTime());//只查询最近hour小时内启动的
            mainTaskFilter.and("status", "=", "B");
            mainTaskFilter.and("tasktype", "=", "A");
            DynamicObject[] allMainTasks = BusinessDataServiceHelper.load("cal_task", "id,calnumber,creator,status,endtime,params_tag", mainTaskFilter.toArray());
            if (allMainTasks == null || allMainTasks.length == 0) {
                //查询不到执行中的主任务直接退出
                return;
            }
            // Both maps are keyed by calnumber; if two loaded main tasks shared a number, the one
            // loaded later would replace the earlier one.
            Map<String, DynamicObject> allMainTaskMap = new HashMap<>(16);
            Map<String, String> calNumberParamMap = new HashMap<>(16);
            for (DynamicObject info : allMainTasks) {
                String calNumber = info.getString("calnumber");
                String params = info.getString("params_tag");
                calNumberParamMap.put(calNumber, params);
                allMainTaskMap.put(calNumber, info);
            }
            QFilter subTaskFilter = new QFilter("ismaintask", "=", "0");
            subTaskFilter.and("status", "!=", "A");
            subTaskFilter.and("status", "!=", "E");
            subTaskFilter.and("calnumber", "in", allMainTaskMap.keySet());
            subTaskFilter.and("tasktype", "=", "A");
            // Grouping by calnumber collapses the matching sub-tasks to one row per main task that
            // still has a sub-task in a status other than A or E.
            subTasks = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_task", "calnumber", subTaskFilter.toArray(), null)
                    .groupBy(new String[]{"calnumber"}).finish();

            //分组后的才是执行中(存在未成功执行的子任务)的主任务
            Set<String> notSuccessCalNums = new HashSet<>(16);
            for (Row row : subTasks) {
                String calNumber = row.getString("calnumber");
                // After this loop allMainTaskMap holds only main tasks whose sub-tasks are all in
                // status A or E, or that have no sub-task at all.
                allMainTaskMap.remove(calNumber);
                notSuccessCalNums.add(calNumber);
            }

            // Runs before the status save, so if a balance update throws, nothing is marked
            // finished and the tasks stay at status B for a later sweep while still inside the
            // window.
            updateCalBalance(allMainTaskMap);

            //更新子任务均已结束的主任务的状态和结束时间
            for (DynamicObject info : allMainTaskMap.values()) {
                // Status and end time are only set in memory here and are written together by the
                // single save call below.
                info.set("status", "A");
                info.set("endtime", TimeServiceHelper.now());
            }
            if (!allMainTaskMap.isEmpty()) {
                //不为空再调用
                SaveServiceHelper.save(allMainTaskMap.values().toArray(new DynamicObject[0]));
                //解锁并发起数据检查
                for (DynamicObject info : allMainTaskMap.values()) {
                    String params = info.getString("params_tag");
                    // params_tag is parsed again because updateCalBalance keeps no parsed copies.
                    CalCulateOutParams originParam = (CalCulateOutParams) JSONUtils.cast(params, CalCulateOutParams.class);

                    //解锁
                    try {
                        Map<String, Integer> runningModeMap = originParam.getRunningModeMap();
                        CalOutDataRangeHolder holder = new CalOutDataRangeHolder(originParam);
                        // Failures here are only logged, so one task's lock release cannot stop
                        // its data check or the handling of the other tasks.
                        releaseLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                    } catch (Exception excep) {
                        logger.error("出库核算后台任务启动服务异常", excep);
                    }
                    //发起校验
                    if (originParam.getCheckItems().get("E") != null) {
                        Long mainTaskId = info.getLong("id");
                        String timestamp = info.getString("calnumber");
                        Long creatorId = info.getLong("creator_id");
                        sendDataCheckJob(originParam, timestamp, mainTaskId, creatorId, "B");
                    }
                }
            }
            for (String calnumber : notSuccessCalNums) {
                // Restart job for an unfinished main task: it reruns the partition task with the
                // stored params_tag and this sweep's own times and timeout values, which are
                // passed as null when the schedule did not set them.
                Map<String, Object> jobParams = new HashMap<>();
                jobParams.put("isReStart", "true");
                jobParams.put("isTimedTask", "true");
                jobParams.put("calnumber", calnumber);
                jobParams.put(TIMES_PARAM, timesStr);
                jobParams.put(WAITTIMEOUTMIN_PARAM, waitTimeOutMinStr);
                jobParams.put(RUNTIMEOUTMIN_PARAM, runTimeOutMinStr);
                jobParams.put("params", calNumberParamMap.get(calnumber));
                JobInfo job = new JobInfo();
                String OpName = ResManager.loadKDString("出库核算主任务定时重启“%1$s”，操作人“%2$s”。", "CalculateOutCostPlugin_24", "fi-calx-algox", new Object[0]);
                OpName = String.format(OpName, calnumber, RequestContext.get().getUserName());
                job.setName(OpName);
                job.setTaskDefineId("2TEFFDM0LS74");//task定义id
                job.setJobType(JobType.BIZ);
                job.setParams(jobParams);
                job.setAppId("calx");
                job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutPartitionTask");
                // The restart runs as the user executing this sweep, whereas the data-check job
                // runs as the main task's creator.
                job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));//发起人(当前操作人)用户id
                job.setRunByLang(Lang.get());
                JobClient.dispatch(job);
            }
        } catch (Throwable e) {
            logger.error("出库核算定时任务出现异常", e);
            // Any error, including one from a balance update or a dispatch, aborts the rest of the
            // sweep and is rethrown as a business exception.
            throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
        } finally {
            // The grouped sub-task DataSet is closed here whether the sweep returned, finished or
            // threw.
            if (subTasks != null) {
                subTasks.close();
            }
        }

    }

    /**
     * 配置了新期末余额且核算成功的情况下，调用正向更新余额
     */
    private void updateCalBalance(Map<String, DynamicObject> allMainTaskMap) throws IOException {
        // Collects the cost account ids named in each finished main task's parameter entries; they
        // later bound the balance table sharding hint, and a task with no entries gets no balance
        // update.
        Map<String, Set<Long>> calNumberCostAccountIds = new HashMap<>(16);
        Map<String, Set<Object>> calNumberBillIdsMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObject> calNumberMainTaskEntry : allMainTaskMap.entrySet()) {
            String params = calNumberMainTaskEntry.getValue().getString("params_tag");
            CalCulateOutParams originParam = (CalCulateOutParams) JSONUtils.cast(params, CalCulateOutParams.class);
            for (CalCulateOutParamEntry paramEntry : originParam.getEntrys().values()) {
                Set<Long> accountIds = calNumberCostAccountIds.computeIfAbsent(calNumberMainTaskEntry.getKey(), k -> new HashSet<>(16));
                accountIds.add(paramEntry.getCostAccountId());
            }
        }
        // Returns when the new balance model is off or nothing finished; the account ids gathered
        // above are then simply discarded.
        if (!CalBalanceModelHelper.isNewBalance() || allMainTaskMap.isEmpty()) {
            return;
        }
        QFilter subTaskFilter = new QFilter("ismaintask", "=", "0");
        subTaskFilter.and("status", "=", "A");
        subTaskFilter.and("calnumber", "in", allMainTaskMap.keySet());
        subTaskFilter.and("tasktype", "=", "A");
        // Only sub-tasks in status A are read; each resultparams_tag is parsed as a JSON set of
        // bill ids and merged per calnumber, so an id reported by two sub-tasks is updated once.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_task", "calnumber,resultparams_tag", subTaskFilter.toArray(), null)) {
            for (Row row : dataSet) {
                String resultParams = row.getString("resultparams_tag");
                if (StringUtils.isEmpty(resultParams)) {
                    continue;
                }
                Set resultBillIds = (Set) JSONUtils.cast(resultParams, Set.class);
                Set<Object> billIds = calNumberBillIdsMap.computeIfAbsent(row.getString("calnumber"), k -> new HashSet<>(16));
                billIds.addAll(resultBillIds);
            }
        }
        Set<String> calNumberCostAccountIdSet = calNumberCostAccountIds.keySet();
        logger.info("余额更新共" + calNumberCostAccountIdSet.size() + "个主任务,包含任务号" + calNumberCostAccountIdSet);
        for (Map.Entry<String, Set<Long>> calNumberCostAccountIdsEntry : calNumberCostAccountIds.entrySet()) {
            String calNumber = calNumberCostAccountIdsEntry.getKey();
            Set<Object> billIds = calNumberBillIdsMap.get(calNumber);
            if (billIds == null || billIds.isEmpty()) {
                continue;
            }
            Set<Object> partSet = new HashSet<>(BALUPDATE_BATCHSIZE);
            // The sharding hint limits t_cal_bal access to the current main task's cost accounts
            // while its batches run and is closed when the block ends.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_bal", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, calNumberCostAccountIdsEntry.getValue())})) {
                ctx.set();
                // The logged figure uses integer division and counts only full batches, e.g. 2500
                // ids with a size of 1000 logs 2 although a third call handles the last 500.
                logger.info("余额更新任务号" + calNumber + "共" + billIds.size() / BALUPDATE_BATCHSIZE + "批单据");
                int i = 0;
                for (Object id : billIds) {
                    partSet.add(id);
                    // A batch is sent once the set reaches the batch size, e.g. with 1000 each
                    // call gets 1000 ids; whatever is left after the loop goes in a final call.
                    if (partSet.size() >= BALUPDATE_BATCHSIZE) {
                        logger.info("余额更新任务号" + calNumber + "第" + i++ + "批");
                        updateNewBal(partSet);
                        partSet.clear();
                    }
                }
                if (!partSet.isEmpty()) {
                    updateNewBal(partSet);
                }
            }
        }
    }

    /**
     * Clears the stop-sync setting for the given costing orgs for each of MOVEDAVG_INTIME and FIFO
     * whose value in runningModeMap is non-zero. A mode missing from the map throws on unboxing;
     * the caller's catch logs it and any later release in this method is skipped.
     */
    private void releaseLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0) {
            StopSyncSettingModifyHelper stopSyncSettingModifyHelper = new StopSyncSettingModifyHelper();
            stopSyncSettingModifyHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), false);
        }
        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0) {
            StopSyncSettingModifyHelper stopSyncSettingModifyHelper = new StopSyncSettingModifyHelper();
            stopSyncSettingModifyHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), false);
        }
    }

    /**
     * Dispatches a realtime CalculateOutDataCheckTask job for one finished main task with the
     * serialized costing params, the main task id and the check type; timestamp carries the
     * calnumber and only appears in the job name. A serialization failure is rethrown as a
     * business exception, which execute's catch wraps again.
     */
    private void sendDataCheckJob(CalCulateOutParams originParam, String timestamp, Long mainTaskId, Long creatorId, String checkTaskType) {

        //1、构建参数map,包括核算条件,核算主任务id,检查任务类型
        Map<String, Object> jobParams = new HashMap<>();
        try {
            jobParams.put("params", JSONUtils.toString(originParam));
            jobParams.put("maintaskid", mainTaskId);
            jobParams.put("checktasktype", checkTaskType);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        JobInfo job = new JobInfo();
        String OpName = ResManager.loadKDString("出库核算主任务“%1$s”调用出库核算（后）检查，操作人“%2$s”。", "CalculateOutCostPlugin_25", "fi-calx-algox", new Object[0]);
        OpName = String.format(OpName, timestamp, RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEFJ=VTERCM");//task定义id
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutDataCheckTask");
        job.setRunByUserId(creatorId);//主任务创建人用户id
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);

    }

    /**
     * 余额更新，常规批次执行
     */
    private void updateNewBal(Set<Object> partSet) {
        // Runs updatebal on one batch of bill ids; every error or validation message, plus the
        // overall message when the result is not successful, is joined line by line and thrown,
        // which ends the whole sweep through execute's catch.
        OperationResult result = OperationServiceHelper.executeOperate("updatebal", "cal_costrecord_subentity",
            partSet.toArray(), OperateOption.create());
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        StringBuilder msg = new StringBuilder();
        if (!errors.isEmpty()) {
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
        }
        if (!result.isSuccess()) {
            msg.append(result.getMessage()).append('\n');
        }
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }
    }
}
