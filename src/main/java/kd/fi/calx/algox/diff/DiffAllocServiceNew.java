/*
 * Runs cost difference allocation for one or more cost accounts and then turns the results into
 * standard cost difference bills and cost adjustment entries. alloc locks each account when the
 * run needs it and calls doAllocNew per entry. doAllocNew clears or prepares earlier results,
 * repairs book standard cost and handles adjustments before calling doAlloc. doAlloc computes
 * rates, runs a chain of AlgoX grouped-reduce steps, runs the optional tail, final, standard cost
 * and negative unit price stages, and on the new balance model runs the bill operations. All steps
 * share state through the DiffAllocParamter object: equation set and allocation dimensions,
 * cross-month record ids, collected bill ids and the negative calculation flag. dealAdjustDiff is
 * a separate entry point that runs only the final adjustment stage for each entry.
 */
package kd.fi.calx.algox.diff;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.function.DealAllocOutTailDiffFunction;
import kd.fi.calx.algox.diff.function.DealCostDomainByOthBillFunction;
import kd.fi.calx.algox.diff.function.DealCostDomainFunction;
import kd.fi.calx.algox.diff.function.DealFinalStdBillCreateFunction;
import kd.fi.calx.algox.diff.function.DealGenDiffAllocRptFunction;
import kd.fi.calx.algox.diff.function.DealGenDiffBillFunction;
import kd.fi.calx.algox.diff.function.DealGroupTailDiffFunction;
import kd.fi.calx.algox.diff.function.DealGroupWeightFunction;
import kd.fi.calx.algox.diff.function.DealInBillToRowFunction;
import kd.fi.calx.algox.diff.function.DealStandCostDiffFunction;
import kd.fi.calx.algox.diff.function.DealStdBillCreateFunction;
import kd.fi.calx.algox.diff.function.DealTotalTailDiffFunction;
import kd.fi.calx.algox.diff.function.DiffAllocDebugFunction;
import kd.fi.calx.algox.diff.function.FilterByAllocDimValsFunction;
import kd.fi.calx.algox.diff.function.FilterByAllocDimValsFunctionNew;
import kd.fi.calx.algox.diff.function.TestFunction;
import kd.fi.calx.algox.diff.function.UpdateTotalTailDiffFunction;
import kd.fi.calx.algox.diff.helper.AllocRecordHelper;
import kd.fi.calx.algox.diff.helper.BalCheckHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.diff.helper.UnDiffAllocWizardCostAdjustHelper;
import kd.fi.calx.algox.diff.model.DealGenDiffParamService;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CostAccountGroupRecordHelper;
import kd.fi.calx.algox.helper.NegativeUnitPriceProcess;
import kd.fi.calx.algox.helper.ParamsHelper;
import kd.fi.calx.algox.helper.WhiteListHelper;
import kd.fi.calx.algox.util.ArrayUtils;

public class DiffAllocServiceNew {
    private static final Log logger = LogFactory.getLog(DiffAllocServiceNew.class);
    /**
     * Prefix of the distributed lock name; the cost account id is appended so each account has its
     * own lock, e.g. account 1001 gives "settleaccount_cal1001".
     */
    private static final String DLOCK_KEY = "settleaccount_cal";

    /**
     * entry to alloc diff
     *
     * @param param param
     */
    public void alloc(DiffAllocParamter param) {
        // Holds every lock created below, including one whose tryLock failed, so the finally block
        // can close all of them.
        List<DLock> lockList = new ArrayList<>(param.getEntityEntry().size());
        // The balance model is read once and stored on param; doAllocNew uses it to pick the
        // delete path and doAlloc uses it to decide whether to run the final updatebal and audit
        // operations.
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        param.setNewBalance(isNewBalance);
        try {
            // Locks are taken unless the run is both parallel and driven by the cost system; in
            // that combined case this method takes no lock.
            if (!param.isParallel() || !param.isAllocByCostSys()) {
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":param.isParallel():" + param.isParallel()
                    + ";param.isAllocByCostSys():" + param.isAllocByCostSys());
                for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {

                    // The lock goes into lockList before tryLock is attempted, so an account that
                    // was not acquired is still closed in finally.
                    DLock lock = DLock.create(DLOCK_KEY + entityEntry.getValue().getCostAccountId());
                    lockList.add(lock);
                    // tryLock does not wait: if another allocation holds this account, a business
                    // exception naming the account is thrown, and the catch below marks the record
                    // "C".
                    if (!lock.tryLock()) {
                        String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的差异分摊任务，请稍后再试。", "DiffAllocService_3", "fi-calx-algox", new Object[0]),
                            entityEntry.getValue().getCostAccountName());
                        throw new KDBizException(msg);
                    }
                }
            }
            // Entries are handled one after another in map order; a null entry value is logged and
            // skipped.
            for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
                if (entityEntry.getValue() == null) {
                    logger.info("task's-currBatch:" + param.getBatchInfo() + ":param.entityEentry.isEmpty");
                    continue;
                }
                // Equation set dimensions come from the calc org parameter and are written onto
                // the shared param before each entry, overwriting the previous entry's value;
                // doAlloc may overwrite them again for circle or rework runs.
                param.setEquationSetDims(
                    CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, entityEntry.getValue().getCalOrgId().toString()));
                doAllocNew(param, entityEntry.getValue());
            }
            // The record is set to status "B" only for a manual run, and only when no earlier step
            // has already marked it failed.
            if (!param.isAllocByCostSys() && !AllocRecordHelper.isFail(param)) {
                AllocRecordHelper.updateAllocRecord(param, "B");
            }
        } catch (KDBizException e) {
            logger.error("差异分摊出现业务异常", e);
            AllocRecordHelper.updateAllocRecord(param, "C");
            AllocRecordHelper.addAllocRecordEntry(param, e.getMessage());
            throw e;
        }catch (Throwable e){
            logger.error("差异分摊出现未知异常", e);
            if(!param.isAllocByCostSys() && !AllocRecordHelper.isFail(param)) {
                String logError = ResManager.loadKDString(
                        "差异分摊后台任务出现异常。",
                        "DiffAllocService_6",
                        "fi-calx-algox",
                        new Object[] {});
                logger.error(logError,e);
                AllocRecordHelper.updateAllocRecord(param, "C");
                String error = ResManager.loadKDString(
                        "出现未知错误，请联系管理员。",
                        "DiffAllocService_7",
                        "fi-calx-algox",
                        new Object[] {});
                AllocRecordHelper.addAllocRecordEntry(param, error);
            }
            throw e;
        } finally {
            // Runs on success and failure alike, so every account lock taken above is released.
            for (DLock lock : lockList) {
                if (lock != null) {
                    lock.close();
                }
            }
        }
    }

    /**
     * Prepares one entry and then runs doAlloc. An entry with no allocation dimension keys returns
     * at once in a cost-system run, but a manual run continues even when the keys are null or
     * empty.
     */
    public void doAllocNew(DiffAllocParamter param, DiffAllocParamterEntry paramEntry) {
        if (paramEntry.getAllocDimKeyCols() == null || paramEntry.getAllocDimKeyCols().isEmpty()) {
            if (param.isAllocByCostSys()) {
                logger.info(param.getBatchInfo() + ":paramEntry.getAllocDimKeyCols():" + paramEntry.getAllocDimKeyCols() + ",paramEntry.getAllocDimKeyCols().isEmpty():"
                    + (paramEntry.getAllocDimKeyCols() == null || paramEntry.getAllocDimKeyCols().isEmpty()));
                return;
            }
        }

        // The balance check runs before any earlier result is deleted or any new data is produced
        // for this entry.
        BalCheckHelper.checkCalBalAndStdBalIsSame(param, paramEntry);

        // The ids are gathered from every entry of param, not only paramEntry, because the group
        // record refresh below covers all accounts in the batch.
        Map<String, DiffAllocParamterEntry> entrys = param.getEntityEntry();
        Set<Long> costAccountIDs = new HashSet<>(entrys.size());
        for (Map.Entry<String, DiffAllocParamterEntry> entry : entrys.entrySet()) {
            costAccountIDs.add(entry.getValue().getCostAccountId());
        }
        //手工差异分摊
        if (!param.isAllocByCostSys()) {
            if (!AcctGroupModelHelper.isNewGroupModel()) {
                //更新业务组
                CostAccountGroupRecordHelper.refreshGroupRecordByTimeWithoutSort();
                CostAccountGroupRecordHelper.refreshGroupRecordByBizRecordNoSort(costAccountIDs);
            }
            DiffAllocDataFactory dataFactory = null;
            try {
                // The new balance model uses its own delete path; the other path is handed the
                // local dataFactory variable declared just above.
                DiffAllocResultInfo result = param.isNewBalance() ? DiffAllocHelper.deleteAllocResultByNewBal(param, paramEntry) : DiffAllocHelper.deleteAllocResult(param, paramEntry,
                    dataFactory);
                // A failed delete appends the service's error to the allocation record and stops
                // this entry with a business exception, which alloc then records as "C".
                if (!result.isSuccess()) {
                    AllocRecordHelper.addAllocRecordEntry(param, result.getError());
                    throw new KDBizException(
                    ResManager.loadKDString("删除上次分摊结果出错，请检查业务数据。", "DiffAllocService_8", "fi-calx-algox", new Object[]{}));
                }
            }finally{
                    if(dataFactory != null){
                        dataFactory.closeBizGroup();
                    }
            }
        }
        //处理跨月业务组单据
        else {
            // Cost-system run: a data factory is built only to collect the business group bill
            // entries that cross months, and it is closed in finally before the main allocation
            // builds its own.
            DiffAllocDataFactory dataFactory = null;
            try {
                dataFactory = new DiffAllocDataFactory(param, paramEntry);
                // writeLogBegin returns the start time later passed to writeLogEnd; startTime2
                // measures the same span for the millisecond log line.
                Long startTime = DiffAllocHelper.writeLogBegin(logger, "deal_CrossMonth_diff_bill_begin");
                Long startTime2 = System.currentTimeMillis();

                final Set<Long> crossRecordEntryIds = dataFactory.getGenCrossMonthGroupBill();

                DiffAllocHelper.writeLogEnd(logger, "deal_CrossMonth_diff_bill_end", startTime);
                Long endTime = System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":dataFactory.getGenCrossMonthGroupBill_time:" + (endTime - startTime2) + "ms");

                // The ids are copied into a new HashSet on param; doAlloc reads them for the rate
                // service and for the transfer-out-to-in mapping.
                param.setCrossRecordEntryIds(new HashSet<>(crossRecordEntryIds));
            }finally{
                if(dataFactory != null){
                    dataFactory.closeBizGroup();
                }

            }
        }
        Long startTime = DiffAllocHelper.writeLogBegin(logger, param.getBatchInfo() + ":deal repairStdCost begin");
        // The value returned by writeLogBegin is replaced by the current time, so the logged
        // repair duration starts here.
        startTime = System.currentTimeMillis();

        // 差异分摊前触发一次账面标准成本修复
        repairStdCost(param);

        Long endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":repairStdCost:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        // This adjustment handling runs after the standard cost repair and before the main
        // allocation for this entry.
        UnDiffAllocWizardCostAdjustHelper unAllHelper = new UnDiffAllocWizardCostAdjustHelper();
        unAllHelper.dealUnDiffAllocWizardCostAdjust(paramEntry, param);

        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":dealUnDiffAlloc:" + (endTime - startTime) + "ms");
        // doAlloc builds and closes its own factory; assigning its parameter does not change this
        // local variable, so this finally sees the value set here.
        DiffAllocDataFactory dataFactory = null;
        //正常逻辑处理
        try{
            doAlloc(param, paramEntry, dataFactory);
        }finally{
            if(dataFactory != null){
                dataFactory.closeBizGroup();
            }
        }

    }

    /**
     * Runs the main allocation for one entry. The rate service fills a rate map; when it is not
     * empty an AlgoX session joins outbound bills with fixed-difference entries, transfers,
     * business groups and group bills and reduces them step by step into result rows of bill id
     * strings. Optional stages then create standard cost bills for dimensions whose balance
     * quantity is zero, apply standard cost adjustment and negative unit price handling, and on
     * the new balance model the collected bills are updated and audited. The data factory built
     * here is closed in the outer finally, also on the early return.
     */
    @SuppressWarnings("unchecked")
    public void doAlloc(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, DiffAllocDataFactory dataFactory){
        Long startTime = DiffAllocHelper.writeLogBegin(logger, param.getBatchInfo() + ":deal_doAlloc_begin");

        logger.info(param.getBatchInfo() + ":doAlloc.param is null:" + (param == null));
        if (param == null) {
            DiffAllocHelper.writeLogEnd(logger, "deal_doAlloc_end", startTime);
            return;
        }
        //反结存或者闭环调差时调整公式集维度与分摊维度
        if (param.isCircle() || param.isRework()) {
            if (param.isCircle()) {
                param.setEquationSetDims("costaccount");
            } else {
                param.setEquationSetDims("costaccount,material");
            }

            String diffAllocDims = ParamsHelper.getAppParam(paramEntry.getCalOrgId(), "diffalloccols").toString();
            if (!param.getAllocDims().contains("tracknumber") && diffAllocDims.contains("tracknumber")) {
                param.setAllocDims(param.getAllocDims() + "," + "tracknumber");
            }
            if (!param.getAllocDims().contains("material")) {
                param.setAllocDims(param.getAllocDims() + "," + "material");
            }
        }

        // 合并差异分摊维度(分摊维度+公式集维度)
        String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());

        // Replaces whatever factory the caller passed in; this instance is the one closed in the
        // finally at the end of the method.
        dataFactory = new DiffAllocDataFactory(param, paramEntry);
        try {
        LinearEquationsDataFactory linearEquationsDataFactory = new LinearEquationsDataFactory(param, paramEntry);
        DiffRateCalcService rateService = new DiffRateCalcService(param, paramEntry, param.getCrossRecordEntryIds());
        Long startTime1 = System.currentTimeMillis();
        // The rate map decides whether the AlgoX pipeline runs; the service's period quantity and
        // difference maps are handed on below for the report step.
        Map<String, BigDecimal> rateData = rateService.calcRate(param);// 生成差异率
        Long endTime1 = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":rateService.calcRate_time:" + (endTime1 - startTime1) + "ms");
        DealGenDiffParamService diffParamService = new DealGenDiffParamService(rateService.getPeriodOutputQtyMap(), rateService.getPeriodFixedOutputQtyMap(),
                rateService.getTransInQtyWithDmMap(), rateService.getPeriodIntputQtyMap(), rateService.getCrossPeriodOutputDiffMap(), rateService.getPeriodInputDiffMap(),
                rateService.getPeriodBeginDiffMap());

        DataSet calResultDataSet = null;

        // With no rates the pipeline is skipped and an empty dataset with the same output meta is
        // used, so the loops over calResultDataSet later in the method find no rows.
        if (!rateData.isEmpty()) {
            startTime1 = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":algox_task_begin:" + (endTime1 - startTime1) + "ms");
            JobSession session = AlgoX.createSession("DiffAllocService_mainService：" + param.getBatchInfo());

            DataSetX outBillDataSetX = session.fromInput(dataFactory.getOutBillQtyByOrmInput());
            // printDataSetX returns its input unchanged unless the debug parameter is on, so these
            // calls can stay between steps.
            outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc—>outBillDataSetX");

            DataSetX fixDiffoutBillDataSetX =  session.fromInput(dataFactory.getFixDiffOutBillEntryData());
            // Left join: outbound rows that match a fixed-difference entry carry its id, others
            // carry null; the filter below can see that column, and the select after it drops the
            // column again.
            DataSetX filtedOutBillDataSetX = outBillDataSetX.leftJoin(fixDiffoutBillDataSetX)
                    .on("outbillentryid", "fixDiffCostRecordEntryId")
                    .select(outBillDataSetX.getRowMeta().getFieldNames(), new String[] { "fixDiffCostRecordEntryId" });

            filtedOutBillDataSetX = printDataSetX(filtedOutBillDataSetX, "DiffAllocServiceNew.doAlloc—>filtedOutBillDataSetX");
            // Keeps only rows whose values match the entry's allocation dimension values;
            // Boolean.FALSE is the mode passed to that filter.
            filtedOutBillDataSetX = filtedOutBillDataSetX.filter(new FilterByAllocDimValsFunction(filtedOutBillDataSetX.getRowMeta(), param, paramEntry, Boolean.FALSE));
            outBillDataSetX = filtedOutBillDataSetX.select(outBillDataSetX.getRowMeta().getFieldNames());

            outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc—>outBillDataSetX2");
            // The transfer mapping is built with the cross-month record ids; the left join keeps
            // outbound rows that have no transfer, with null transfer columns.
            DataSetX transOut_1ToIn_1DataSetX = session.fromInput(new DataSetInput(linearEquationsDataFactory.getTransOutToIn_1(param.getCrossRecordEntryIds())));
            DataSetX outBillJoinTransDataSetX = outBillDataSetX.leftJoin(transOut_1ToIn_1DataSetX)
                    .on("costrecordentryid", "in_1costrecordentryid")
                    .select(outBillDataSetX.getRowMeta().getFieldNames(), transOut_1ToIn_1DataSetX.getRowMeta().getFieldNames());

            outBillJoinTransDataSetX = printDataSetX(outBillJoinTransDataSetX, "DiffAllocServiceNew.doAlloc—>outBillJoinTransDataSetX");
            DealCostDomainByOthBillFunction dealCostDomainByOthBillFunction = new DealCostDomainByOthBillFunction(outBillJoinTransDataSetX.getRowMeta(), param, rateData, outBillDataSetX.getRowMeta());
            // Rows are grouped per cost record entry, so the function sees all transfer rows of
            // one outbound entry at once; it also gets the original outbound meta and the rates,
            // and its output replaces outBillDataSetX.
            outBillDataSetX = outBillJoinTransDataSetX.groupBy(new String[]{"costrecordentryid"}).reduceGroup(dealCostDomainByOthBillFunction);


            outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc—>outBillDataSetX");

            DataSetX groupDataSetX = session.fromInput(dataFactory.getSrcGroupDataSet());
            // Duplicate group rows are removed across all columns before they are split by type,
            // so a repeated row cannot multiply the joins below.
            groupDataSetX = groupDataSetX.distinct(groupDataSetX.getRowMeta().getFieldNames());
            groupDataSetX = printDataSetX(groupDataSetX, "DiffAllocServiceNew.doAlloc—>groupDataSetX");
            // Type '0' rows are the group sources, matched to outbound entries; type '1' rows are
            // the targets, matched to group bills.
            DataSetX srcGroupDataSetX = groupDataSetX.filter("type = '0'");
            DataSetX targGroupDataSetX = groupDataSetX.filter("type = '1'");

            // Left join so outbound rows outside any business group survive with null group id,
            // completion flag and occupied quantity.
            outBillDataSetX = outBillDataSetX.leftJoin(srcGroupDataSetX).on("outbillentryid", "calRecordEntryid")
                    .select(outBillDataSetX.getRowMeta().getFieldNames(), new String[]{"bizgrouprecordid","calRecordEntryid","iscompleted","occupiedqty"});
            outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc—>outBillDataSetX");
            DataSetX groupBillDataSetX = session.fromInput(dataFactory.getGroupBillDataSet());
            // Inner join: only group bill rows that are a target of some group are kept, each
            // carrying that group's weight and total weight.
            DataSetX targBillDataSetX = groupBillDataSetX.join(targGroupDataSetX).on("gcostrecordentryid", "calRecordEntryid")
                    .select(groupBillDataSetX.getRowMeta().getFieldNames(),new String[]{"bizgrouprecordid","weight","totalweight"});

            targBillDataSetX = printDataSetX(targBillDataSetX, "DiffAllocServiceNew.doAlloc—>targBillDataSetX");
            // Outbound rows meet target bill rows of the same group and the same subelement; an
            // outbound row with three matching targets becomes three rows.
            DataSetX allBillDataSetX = outBillDataSetX.leftJoin(targBillDataSetX)
                    .on("bizgrouprecordid", "bizgrouprecordid")
                    .on("subelementid","gsubelementid")
                    .select(outBillDataSetX.getRowMeta().getFieldNames(),ArrayUtils.concatAll(groupBillDataSetX.getRowMeta().getFieldNames(), new String[][]{{"weight","totalweight"}}));
            allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX1");

            DealGroupWeightFunction dealGroupWeightFunction = new DealGroupWeightFunction(allBillDataSetX.getRowMeta());
            // Weights are worked out per outbound entry, subelement and group, so one outbound
            // entry's groups are handled separately.
            allBillDataSetX = allBillDataSetX.groupBy(new String[]{"costrecordentryid", "subelementid", "bizgrouprecordid"})
                    .reduceGroup(dealGroupWeightFunction );
            allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX2");


            DealCostDomainFunction dealCostDomainFunction = new DealCostDomainFunction(allBillDataSetX.getRowMeta(), param, rateData );
            // Cost domain is set per cost record entry using the rate map; the next step groups on
            // the costDomain column.
            allBillDataSetX = allBillDataSetX.groupBy(new String[]{"costrecordentryid"})
                    .reduceGroup(dealCostDomainFunction);
            allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX3");

            DealAllocOutTailDiffFunction dealAllocOutTailDiffFunction = new DealAllocOutTailDiffFunction(allBillDataSetX.getRowMeta(), param, rateData );
            // Grouping keys are the merged dimensions plus costDomain and subelementid; for
            // allDims "costaccount,material" the keys are costaccount, material, costDomain and
            // subelementid, split on commas without trimming.
            String[] groupFields = (allDims + ",costDomain,subelementid").split(",");
            allBillDataSetX = allBillDataSetX.groupBy(groupFields)
                    .reduceGroup(dealAllocOutTailDiffFunction);
            allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX4");

            DealGroupTailDiffFunction dealGroupTailDiffFunction = new DealGroupTailDiffFunction(allBillDataSetX.getRowMeta() );
            // Tail differences inside a group are settled per cost record entry and subelement,
            // after the dimension-level tail step.
            allBillDataSetX = allBillDataSetX.groupBy(new String[]{"costrecordentryid","subelementid"})
                    .reduceGroup(dealGroupTailDiffFunction);
            allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX5");

            // Bills are generated per material; the function receives the subelement ids and the
            // extension field info of cal_costrecord_subentity.
            DealGenDiffBillFunction dealGenDiffBillFunction = new DealGenDiffBillFunction(allBillDataSetX.getRowMeta(), dataFactory.getSubElementIds());
            ExFieldHelper exFieldHelper=new ExFieldHelper();
            dealGenDiffBillFunction.setEntityExInfos(exFieldHelper.getEntityExInfos("cal_costrecord_subentity"));
            allBillDataSetX = allBillDataSetX.groupBy(new String[]{"material"})
                    .reduceGroup(dealGenDiffBillFunction);
            allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX6");
            DealInBillToRowFunction dealInBillToRowFunction =  new DealInBillToRowFunction(allBillDataSetX.getRowMeta(), param, null, outBillDataSetX.getRowMeta());
            // Grouped per material again; the function is given the outbound row meta and null as
            // its third argument.
            allBillDataSetX = allBillDataSetX.groupBy(new String[]{"material"})
                    .reduceGroup(dealInBillToRowFunction);
            allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX7");
            // The engine report step runs only when writerpt is set; it groups on the same
            // dimensions merged in the reverse order.
            if (param.isWriterpt()) {
                // 差异分摊引擎日志
                DealGenDiffAllocRptFunction dealGenDiffAllocRptFunction = new DealGenDiffAllocRptFunction(allBillDataSetX.getRowMeta(), param, rateData, diffParamService);
                String[] allocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims()).split(",");
                allBillDataSetX = allBillDataSetX.groupBy(allocDims)
                        .reduceGroup(dealGenDiffAllocRptFunction);
            }
            allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX8");
            // The output meta must match the columns the last step emits: the two bill id strings
            // and the material id.
            DataSetOutput resultSet = new DataSetOutput(buildOutputMeta());
            String resultId = resultSet.getId();
            allBillDataSetX.output(resultSet);
            // Commit runs the whole chain and waits up to two hours; the result can be read by its
            // id only after this call.
            session.commit(2, TimeUnit.HOURS);
            calResultDataSet = session.readDataSet(resultId);
            endTime1 = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":algox_task_time:" + (endTime1 - startTime1) + "ms");

        } else {
            Algo algo = Algo.create("");
            calResultDataSet = algo.createDataSet(new ArrayList(), buildOutputMeta());
        }

        // 处理尾差
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DEALTAILDIFF, paramEntry.getCalOrgId().toString()) && !param.isCircle() && !param.isRework()) {
            startTime1 = System.currentTimeMillis();
            String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
            if (!diffAllocDims.contains("material")) {
                diffAllocDims += ",material";
            }
            final JobSession session2 = AlgoX.createSession("DiffAllocService_doTailDiff：" + param.getBatchInfo());
            // The same set is handed to every factory call of this stage, starting with the
            // zero-balance query.
            Set<Long> matIds = new HashSet<>(1000);
            DataSetX qtyZeroDimsDx = session2.fromInput(dataFactory.getBalQtyIsZero(paramEntry, matIds));
            //按分摊维度值过滤
            qtyZeroDimsDx = qtyZeroDimsDx.filter(new FilterByAllocDimValsFunctionNew(qtyZeroDimsDx.getRowMeta(), param, paramEntry));
            //总差异数据
            DataSetX totalDiffDataSetX = session2.fromInput(dataFactory.getTotalDiffData(paramEntry, matIds));
            // Inner join on every dimension: only total differences whose dimension values are
            // returned by the zero-balance query, after the allocation filter, are kept.
            JoinDataSetX join = totalDiffDataSetX.join(qtyZeroDimsDx);
            for (String field : diffAllocDims.split(",")) {
                join.on(field, field);
            }
            totalDiffDataSetX = join.select(totalDiffDataSetX.getRowMeta().getFieldNames());
            //出库数据
            DataSetX outputDiffDataSetX = session2.fromInput(dataFactory.getOutputDiffData(paramEntry, matIds));
            String groupfields = (diffAllocDims + ",costelement,costsubelement");
            // Left join on the dimensions plus cost element and subelement, so a total with no
            // outbound difference keeps a null entryid.
            JoinDataSetX allDataJoinSetX = totalDiffDataSetX.leftJoin(outputDiffDataSetX);
            for (String field : groupfields.split(",")) {
                allDataJoinSetX.on(field, field);
            }
            DataSetX selectDx = allDataJoinSetX.select(totalDiffDataSetX.getRowMeta().getFieldNames(), //
                    new String[]{"bizdate", "invbillentryid", "entryid", "createtype", "outddiff_g", //
                            "outddiff_h", "outddiff_k", "outddiff_p", "outddiff_q", "outddiff_r", "outddiff_m", //
                            "outddiff_s", "outddiff_t", "outddiff_w", "outddiff_x", "outddiff_y", "outddiff_c", //
                            "outddiff", "outdiff_g", "outdiff_h", //
                            "outdiff_k", "outdiff_p", "outdiff_q", "outdiff_r", "outdiff_m", "outdiff_s", //
                            "outdiff_t", "outdiff_w", "outdiff_x", "outdiff_y", "outdiff_c", "outdiff",//
                            "subentryentity", "gcostrecordentryid"
                    });
            // Rows with an outbound entry get their total difference spread over those entries;
            // rows without one get a standard cost bill per dimension group instead.
            DataSetX allDataSetX = selectDx.filter("entryid is not null");
            DataSetX noOutDataSetX = selectDx.filter("entryid is null");
            //生成标准成本调整单
            Map<String, String> billHeadData = dataFactory.buildStdHeadData(paramEntry, matIds);
            Date endDate = dataFactory.getEndDateByAccount(paramEntry);
            DealStdBillCreateFunction dealStdBillCreateFunction = new DealStdBillCreateFunction(noOutDataSetX.getRowMeta(), //
                    endDate, paramEntry.getPeriodId(), billHeadData, diffAllocDims);
            //按维度分组
            noOutDataSetX = noOutDataSetX.groupBy(diffAllocDims.split(",")).reduceGroup(dealStdBillCreateFunction);
            //通过会计维度分摊总期末差异
            DealTotalTailDiffFunction dealTotalTailDiffFunction = new DealTotalTailDiffFunction(allDataJoinSetX.getRowMeta(),
                    param, allDataJoinSetX.getRowMeta());
            DataSetX dealTotalTailDiffDataX = allDataSetX.groupBy(diffAllocDims.split(",")).reduceGroup(dealTotalTailDiffFunction);

            //更新单据分录差异
            UpdateTotalTailDiffFunction updateTotalTailDiffFunction = new UpdateTotalTailDiffFunction(dealTotalTailDiffDataX.getRowMeta(), //
                    param, dealTotalTailDiffDataX.getRowMeta());
            // The previous step emits a mod column; grouping on it decides how the update function
            // batches the entry updates.
            dealTotalTailDiffDataX = dealTotalTailDiffDataX.groupBy(new String[]{"mod"}).reduceGroup(updateTotalTailDiffFunction);

            // Both outputs run in the one commit below; only the standard bill output is read back
            // here.
            DataSetOutput resultSet1 = new DataSetOutput(buildOutputMeta());
            dealTotalTailDiffDataX.output(resultSet1);

            DataSetOutput resultSet2 = new DataSetOutput(DealStdBillCreateFunction.targetRowMeta);
            noOutDataSetX.output(resultSet2);
            String stdId = resultSet2.getId();
            session2.commit(60, TimeUnit.MINUTES);

            DataSet dataSet = session2.readDataSet(stdId);
            // The ids are appended to param's list. The new-balance step takes them and clears the
            // list, so a later entry does not update them again.
            for (Row row : dataSet) {
                param.getStdBillIds().add(row.getLong("stdId"));
            }
            endTime1 = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doTailDiff:" + (endTime1 - startTime1) + "ms");
        }

        //期末调整逻辑处理单据总差异
        if (!param.isCircle() && !param.isRework() && CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_FINAL_ADJUSTMENT, paramEntry.getCalOrgId().toString())) {
            startTime1 = System.currentTimeMillis();
            String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
            if (!diffAllocDims.contains("material")) {
                diffAllocDims += ",material";
            }
            final JobSession session3 = AlgoX.createSession("DiffAllocService_doFinalTailDiff：" + param.getBatchInfo());
            Set<Long> matIds = new HashSet<>(1000);
            DataSetX qtyZeroDimsDx = session3.fromInput(dataFactory.getBalQtyIsZero(paramEntry, matIds));
            //按分摊维度值过滤
            qtyZeroDimsDx = qtyZeroDimsDx.filter(new FilterByAllocDimValsFunctionNew(qtyZeroDimsDx.getRowMeta(), param, paramEntry));
            //总差异数据
            DataSetX totalDiffDataSetX = session3.fromInput(dataFactory.getTotalDiffData(paramEntry, matIds));
            JoinDataSetX join = totalDiffDataSetX.join(qtyZeroDimsDx);
            for (String field : diffAllocDims.split(",")) {
                join.on(field, field);
            }
            totalDiffDataSetX = join.select(totalDiffDataSetX.getRowMeta().getFieldNames());
            //出库数据
            DataSetX outputDiffDataSetX = session3.fromInput(dataFactory.getOutputDiffData(paramEntry, matIds));
            String groupfields = (diffAllocDims + ",costelement,costsubelement");
            JoinDataSetX allDataJoinSetX = totalDiffDataSetX.leftJoin(outputDiffDataSetX);
            for (String field : groupfields.split(",")) {
                allDataJoinSetX.on(field, field);
            }
            DataSetX selectDx = allDataJoinSetX.select(totalDiffDataSetX.getRowMeta().getFieldNames(), //
                    new String[]{"bizdate", "invbillentryid", "entryid", "createtype", "outddiff_g", //
                            "outddiff_h", "outddiff_k", "outddiff_p", "outddiff_q", "outddiff_r", "outddiff_m", //
                            "outddiff_s", "outddiff_t", "outddiff_w", "outddiff_x", "outddiff_y", "outddiff_c", //
                            "outddiff", "outdiff_g", "outdiff_h", //
                            "outdiff_k", "outdiff_p", "outdiff_q", "outdiff_r", "outdiff_m", "outdiff_s", //
                            "outdiff_t", "outdiff_w", "outdiff_x", "outdiff_y", "outdiff_c", "outdiff",//
                            "subentryentity", "gcostrecordentryid"
                    });
            // Keeps only rows whose balance quantity is zero; these go to the final standard bill
            // function.
            DataSetX dataSetx = selectDx.filter("balqty == 0");
            //生成标准成本调整单
            Map<String, String> billHeadData = dataFactory.buildStdHeadData(paramEntry, matIds);
            Date endDate = dataFactory.getEndDateByAccount(paramEntry);
            DealFinalStdBillCreateFunction dealFinalStdBillCreateFunction = new DealFinalStdBillCreateFunction(dataSetx.getRowMeta(), //
                    endDate, paramEntry.getPeriodId(), billHeadData, diffAllocDims);
            //按维度分组
            dataSetx = dataSetx.groupBy(diffAllocDims.split(",")).reduceGroup(dealFinalStdBillCreateFunction);
            DataSetOutput resultSet3 = new DataSetOutput(DealFinalStdBillCreateFunction.targetRowMeta);
            dataSetx.output(resultSet3);
            String stdId = resultSet3.getId();
            session3.commit(60, TimeUnit.MINUTES);
            DataSet dataSet = session3.readDataSet(stdId);
            // Ids are appended to the shared list together with those of the tail stage, for the
            // new-balance step below.
            for (Row row : dataSet) {
                param.getStdBillIds().add(row.getLong("stdId"));
            }
            endTime1 = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doFinalTailDiff:" + (endTime1 - startTime1) + "ms");
        }

        //标准成本调整
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_STANDCOSTADJUST, paramEntry.getCalOrgId().toString())) {
            startTime1 = System.currentTimeMillis();
            String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
            if (!diffAllocDims.contains("material")) {
                diffAllocDims += ",material";
            }
            final JobSession session4 = AlgoX.createSession("DiffAllocService_doStdCostTailDiff：" + param.getBatchInfo());
            Set<Long> matIds = new HashSet<>(1000);
            DataSetX qtyZeroDimsDx = session4.fromInput(dataFactory.getBalQtyIsZero(paramEntry, matIds));
            qtyZeroDimsDx = qtyZeroDimsDx.filter(new FilterByAllocDimValsFunctionNew(qtyZeroDimsDx.getRowMeta(), param, paramEntry));
            //合并期初余额标准成本、核算成本记录标准成本、标准成本差异
            String selectField = (diffAllocDims + ",costelement,costsubelement,periodstandardcost,standardcost,sub_adjustamt");
            DataSet periodStandCost = dataFactory.getBalStandCost(paramEntry, matIds);
            periodStandCost = periodStandCost.addField("0.00", "standardcost").addField("0.00", "sub_adjustamt");
            periodStandCost = periodStandCost.select(selectField);
            DataSet recordStandCost = dataFactory.getCostRecordStdCost(paramEntry, matIds);
            recordStandCost = recordStandCost.addField("0.00", "periodstandardcost").addField("0.00", "sub_adjustamt");
            recordStandCost = recordStandCost.select(selectField);
            DataSet diffStandCost = dataFactory.getStandDiff(paramEntry, matIds);
            diffStandCost = diffStandCost.addField("0.00", "periodstandardcost").addField("0.00", "standardcost");
            diffStandCost = diffStandCost.select(selectField);
            DataSet allDataSet = periodStandCost.union(recordStandCost).union(diffStandCost).select(selectField);
            String groupDims = diffAllocDims + ",costelement,costsubelement";
            allDataSet = allDataSet.groupBy(groupDims.split(",")).sum("periodstandardcost").
                    sum("standardcost").sum("sub_adjustamt").finish();

            ArrayList<Input> inputList = new ArrayList<>();
            // The summed DataSet is wrapped as an input so the AlgoX session can join it with the
            // zero-balance dimensions.
            DataSetInput diffBaseDS = new DataSetInput(allDataSet, allDataSet.getRowMeta());
            inputList.add(diffBaseDS);
            DataSetX dataSetX = session4.fromInput(inputList.toArray(new Input[0]));
            //按分摊维度值过滤后的维度关联
            JoinDataSetX dimsJoin = dataSetX.join(qtyZeroDimsDx);
            for (String field : diffAllocDims.split(",")) {
                dimsJoin.on(field, field);
            }
            dataSetX = dimsJoin.select(dataSetX.getRowMeta().getFieldNames());
            //生成标准成本调整单
            Map<String, String> billHeadData = dataFactory.buildStdHeadData(paramEntry, matIds);
            //取业务参数中的单据类型，未配置时取默认单据类型
            DynamicObject billType = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", paramEntry.getCalOrgId(), 0L, "costsumbilltype");
            if (null == billType) {
                QFilter q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
                billType = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray());
            }
            // This stage passes paramEntry's end date, while the tail and final stages use the end
            // date looked up by account.
            DealStandCostDiffFunction standCostDiffFunction = new DealStandCostDiffFunction(dataSetX.getRowMeta(), //
                    paramEntry.getEndDate(), paramEntry.getPeriodId(), billHeadData, diffAllocDims, billType.getLong("id"));
            //按维度分组
            dataSetX = dataSetX.groupBy(diffAllocDims.split(",")).reduceGroup(standCostDiffFunction);

            DataSetOutput resultSet4 = new DataSetOutput(DealStandCostDiffFunction.targetRowMeta);
            dataSetX.output(resultSet4);
            String stdId = resultSet4.getId();
            session4.commit(60, TimeUnit.MINUTES);
            DataSet dataSet = session4.readDataSet(stdId);
            for (Row row : dataSet) {
                param.getStdBillIds().add(row.getLong("stdId"));
            }
            endTime1 = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doStdCostTailDiff:" + (endTime1 - startTime1) + "ms");
        }

        if (!param.isCircle() && !param.isRework()) {
            // Negative unit price handling runs when the org parameter is on and negativeCalc is
            // false; the "in" pass runs first and the "out" pass only when isExeOutNegative is
            // set, after which negativeCalc is set to false.
            if (CalDbParamServiceHelper.getBoolean("isdo_negative_unit_price", paramEntry.getCalOrgId().toString())&&
                    !param.getNegativeCalc()) {
                startTime1 = System.currentTimeMillis();

                NegativeUnitPriceProcess negativeUnitPriceProcess = new NegativeUnitPriceProcess();
                // The negative processing reads its own key columns, so they are copied from the
                // allocation dimension keys before the first pass.
                paramEntry.setNegativeAllocDimKeyCols(paramEntry.getAllocDimKeyCols());
                negativeUnitPriceProcess.negativeUnitPriceDeal(param, paramEntry, "in");

                endTime1 = System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doInNegativeUnitPrice:" + (endTime1 - startTime1)
                        + "ms");
                if (param.isExeOutNegative()) {
                    startTime1 = System.currentTimeMillis();
                    negativeUnitPriceProcess.negativeUnitPriceDeal(param, paramEntry, "out");
                    endTime1 = System.currentTimeMillis();
                    logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doOutNegativeUnitPrice:"
                            + (endTime1 - startTime1) + "ms");
                }
                param.setNegativeCalc(false);
            }
        }

        // When the global parameter is on and negativeCalc is true, the result rows only add their
        // ids to param's lists and the method returns, skipping the new-balance operations. The
        // strings are comma-separated with an optional leading comma, e.g. ",11,12" gives ids 11
        // and 12.
        if (CalDbParamServiceHelper.getBoolean("isdo_negative_unit_price") && param.getNegativeCalc()) {
            for (Row row : calResultDataSet) {
                String stdcostDiffBillIdsStr = row.getString("stdcostdiffbillids");
                if (stdcostDiffBillIdsStr != null && !stdcostDiffBillIdsStr.isEmpty()) {
                if (stdcostDiffBillIdsStr.startsWith(",")) stdcostDiffBillIdsStr = stdcostDiffBillIdsStr.substring(1,stdcostDiffBillIdsStr.length());
                for (String id : stdcostDiffBillIdsStr.split(",")) {
                    param.getStdBillIds().add(Long.valueOf(id));
                }
                }
                String costAdjustBillIdsStr = row.getString("costadjustbillids");
                // A row with no cost adjustment ids moves on here, after its standard bill ids
                // have already been collected.
                if (costAdjustBillIdsStr == null || costAdjustBillIdsStr.isEmpty()) continue;
                if (costAdjustBillIdsStr.startsWith(",")) costAdjustBillIdsStr = costAdjustBillIdsStr.substring(1,costAdjustBillIdsStr.length());
                for (String id : costAdjustBillIdsStr.split(",")) {
                    param.getAdjBillIds().add(Long.valueOf(id));
                }
            }
            return;
        }

        // Merges the ids gathered by the earlier stages with those in the result rows; the
        // standard bill list is then cleared, while the adjustment list is only copied.
        if (param.isNewBalance()) {
            Set<Long> stdcostDiffBillIds = new HashSet<>(16);
            Set<Long> costAdjustBillIds = new HashSet<>(16);
            stdcostDiffBillIds.addAll(param.getStdBillIds());
            param.getStdBillIds().clear();
            costAdjustBillIds.addAll(param.getAdjBillIds());
            for (Row row : calResultDataSet) {
                String stdcostDiffBillIdsStr = row.getString("stdcostdiffbillids");
                if (stdcostDiffBillIdsStr != null && !stdcostDiffBillIdsStr.isEmpty()) {
                if (stdcostDiffBillIdsStr.startsWith(",")) stdcostDiffBillIdsStr = stdcostDiffBillIdsStr.substring(1,stdcostDiffBillIdsStr.length());
                for (String id : stdcostDiffBillIdsStr.split(",")) {
                    stdcostDiffBillIds.add(Long.valueOf(id));
                }
                }
                String costAdjustBillIdsStr = row.getString("costadjustbillids");
                if (costAdjustBillIdsStr == null || costAdjustBillIdsStr.isEmpty()) continue;
                if (costAdjustBillIdsStr.startsWith(",")) costAdjustBillIdsStr = costAdjustBillIdsStr.substring(1,costAdjustBillIdsStr.length());
                for (String id : costAdjustBillIdsStr.split(",")) {
                    costAdjustBillIds.add(Long.valueOf(id));
                }
            }
            startTime1 = System.currentTimeMillis();
            OperateOption operateOption = OperateOption.create();
            // The createtype variable "W" is passed to each operation run below.
            operateOption.setVariableValue("createtype", "W");

            // Read without an org; only the exact strings "false" and "true" take effect, so null
            // or any other value writes no white list and creates no group bill.
            String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
            // The deduplicated ids run in chunks of 1000; 2500 ids give three updatebal calls of
            // 1000, 1000 and 500.
            Lists.partition(Lists.newArrayList(stdcostDiffBillIds), 1000)
                    .forEach(list -> {
                        OperationServiceHelper.executeOperate("updatebal", "cal_stdcostdiffbill", list.toArray(), operateOption);
                        // 未分组产生的白名单
                        if ("false".equals(isGroupDiffBill)) {
                            WhiteListHelper.writeWhiteList("cal_stdcostdiffbill", list);
                        }
                    });
            // Cost adjustment ids are audited in the same chunk size.
            Lists.partition(Lists.newArrayList(costAdjustBillIds), 1000)
                    .forEach(list -> OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", list.toArray(), operateOption));
            endTime1 = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":updatebal_time:" + (endTime1 - startTime1) + "ms");

            startTime1 = System.currentTimeMillis();
            // The group bill service receives the full set of standard bill ids under the key
            // "diffbillid".
            if ("true".equals(isGroupDiffBill)) {
                Map<String, Set<Long>> diffBillEntryIdMap = new HashMap<>(16);
                diffBillEntryIdMap.put("diffbillid", stdcostDiffBillIds);
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill", new Object[]{diffBillEntryIdMap});
            }
            endTime1 = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":CalGroupDiffBillService_time:" + (endTime1 - startTime1) + "ms");
        }

        DiffAllocHelper.writeLogEnd(logger, "deal_doAlloc_end", startTime);
        } finally {
            // Runs on every path out of the try, including the early return after the negative
            // collection.
            dataFactory.closeBizGroup();
        }
    }

    /*
     *  调差算法输出
     * */
    private RowMeta buildOutputMeta() {
        // Columns of the main result and of the tail stage's entry update output; the result loops
        // read the two id strings by these names.
        Field[] resultFields = new Field[3];
        resultFields[0] = new Field("stdcostdiffbillids", DataType.StringType);
        resultFields[1] = new Field("costadjustbillids", DataType.StringType);
        resultFields[2] = new Field("materialid", DataType.LongType);
        return new RowMeta(resultFields);
    }


    /*
     * 账面标准成本修复
     * */
    @SuppressWarnings("unchecked")
    private void repairStdCost(DiffAllocParamter param) {
        // Calls the repair service once per entry of param, passing calc org, cost account,
        // period, null, the entry's material ids, its allocation dimension keys and the merged
        // dimensions. Any exception is logged and replaced by a business exception with a fixed
        // message, so alloc records the run as "C".
        DiffAllocParamterEntry diffAllocParamEntry;
        try {
            logger.info("repairStdCost_start");
            //合并差异分摊维度(分摊维度+公式集维度)
            String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
            for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
                diffAllocParamEntry = entityEntry.getValue();
                DispatchServiceHelper.invokeBizService("fi",  // app
                        "cal", // service
                        "RepairStandardCostService", // service name
                        "repairStandardCostCreateDiffBill", // method
                        new Object[]{diffAllocParamEntry.getCalOrgId(), diffAllocParamEntry.getCostAccountId(), diffAllocParamEntry.getPeriodId(),
                                null, diffAllocParamEntry.getMatIdSet(), diffAllocParamEntry.getAllocDimKeyCols(), allDims});
            }
            logger.info("repairStdCost_end");
        } catch (Exception ex) {
            logger.error("repairStdCost_fail", ex);
            throw new KDBizException("RepairStandardCostService.repairStandardCostCreateDiffBill_fail");
        }
    }

    /*
     * 终极调差处理
     * */
    public void dealAdjustDiff(DiffAllocParamter param) {

        // Runs only the final adjustment for each entry: standard bills for dimensions with zero
        // balance quantity, then updatebal and, when configured, group bills. Null entries are
        // skipped, and each processed entry gets its own data factory, closed in finally.
        for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
            if (entityEntry.getValue() == null) {
                continue;
            }
            // An entry whose org has the parameter off is skipped, and later entries are still
            // processed.
            if(!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_REWORK_CIRCLE_ADJUSTDIFF,entityEntry.getValue().getCalOrgId().toString())){
                continue;
            }
            logger.info("进入终极调差处理");
            // As in alloc, each entry's org sets the equation set dimensions on the shared param
            // before its dimensions are merged.
            param.setEquationSetDims(
                    CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, entityEntry.getValue().getCalOrgId().toString()));
            DiffAllocParamterEntry paramEntry = entityEntry.getValue();

            //期末调整逻辑处理单据总差异
            logger.info("DiffAllocServiceNew.dealAdjustDiff material set==>{}",paramEntry.getMatIdSet());
            DiffAllocDataFactory dataFactory = new DiffAllocDataFactory(param, paramEntry);
            try {
            String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
            if (!diffAllocDims.contains("material")) {
                diffAllocDims += ",material";
            }
            // A local set, so ids created here are never mixed with param's standard bill list.
            Set<Long> stdBillIds = new HashSet<>(16);
            final JobSession session3 = AlgoX.createSession("DiffAllocService_OnlyDoTail：" + param.getBatchInfo());
            Set<Long> matIds = new HashSet<>(1000);
            DataSetX qtyZeroDimsDx = session3.fromInput(dataFactory.getBalQtyIsZero(paramEntry, matIds));
            //按分摊维度值过滤
            qtyZeroDimsDx = qtyZeroDimsDx.filter(new FilterByAllocDimValsFunctionNew(qtyZeroDimsDx.getRowMeta(), param, paramEntry));
            //总差异数据
            DataSetX totalDiffDataSetX = session3.fromInput(dataFactory.getTotalDiffData(paramEntry, matIds));
            JoinDataSetX join = totalDiffDataSetX.join(qtyZeroDimsDx);
            for (String field : diffAllocDims.split(",")) {
                join.on(field, field);
            }
            totalDiffDataSetX = join.select(totalDiffDataSetX.getRowMeta().getFieldNames());
            //出库数据
            DataSetX outputDiffDataSetX = session3.fromInput(dataFactory.getOutputDiffData(paramEntry, matIds));
            String groupfields = (diffAllocDims + ",costelement,costsubelement");
            JoinDataSetX allDataJoinSetX = totalDiffDataSetX.leftJoin(outputDiffDataSetX);
            for (String field : groupfields.split(",")) {
                allDataJoinSetX.on(field, field);
            }
            DataSetX selectDx = allDataJoinSetX.select(totalDiffDataSetX.getRowMeta().getFieldNames(), //
                    new String[]{"bizdate", "invbillentryid", "entryid", "createtype", "outddiff_g", //
                            "outddiff_h", "outddiff_k", "outddiff_p", "outddiff_q", "outddiff_r", "outddiff_m", //
                            "outddiff_s", "outddiff_t", "outddiff_w", "outddiff_x", "outddiff_y", "outddiff_c", //
                            "outddiff", "outdiff_g", "outdiff_h", //
                            "outdiff_k", "outdiff_p", "outdiff_q", "outdiff_r", "outdiff_m", "outdiff_s", //
                            "outdiff_t", "outdiff_w", "outdiff_x", "outdiff_y", "outdiff_c", "outdiff",//
                            "subentryentity", "gcostrecordentryid"
                    });
            // Only zero balance quantity rows reach the final bill function, the same rule doAlloc
            // uses in its final stage.
            DataSetX dataSetx = selectDx.filter("balqty == 0");
            //生成标准成本调整单
            Map<String, String> billHeadData = dataFactory.buildStdHeadData(paramEntry, matIds);
            Date endDate = dataFactory.getEndDateByAccount(paramEntry);
            DealFinalStdBillCreateFunction dealFinalStdBillCreateFunction = new DealFinalStdBillCreateFunction(dataSetx.getRowMeta(), //
                    endDate, paramEntry.getPeriodId(), billHeadData, diffAllocDims);
            //按维度分组
            dataSetx = dataSetx.groupBy(diffAllocDims.split(",")).reduceGroup(dealFinalStdBillCreateFunction);
            DataSetOutput resultSet3 = new DataSetOutput(DealFinalStdBillCreateFunction.targetRowMeta);
            dataSetx.output(resultSet3);
            String stdId = resultSet3.getId();
            session3.commit(60, TimeUnit.MINUTES);
            DataSet dataSet = session3.readDataSet(stdId);
            for (Row row : dataSet) {
                stdBillIds.add(row.getLong("stdId"));
            }
            // Operations run only when bills were created; updatebal goes in chunks of 1000 and
            // the group bill is made only when the parameter is exactly "true", with no white list
            // written on this path.
            if (!stdBillIds.isEmpty()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("createtype", "W");
                Lists.partition(Lists.newArrayList(stdBillIds), 1000)
                        .forEach(list -> OperationServiceHelper.executeOperate("updatebal", "cal_stdcostdiffbill", list.toArray(), operateOption));

                String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
                if ("true".equals(isGroupDiffBill)) {
                    Map<String, Set<Long>> diffBillEntryIdMap = new HashMap<>(16);
                    diffBillEntryIdMap.put("diffbillid", stdBillIds);
                    DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill", new Object[]{diffBillEntryIdMap});
                }
            }
            } finally {
                dataFactory.closeBizGroup();
            }
        }
    }


    /**
     * 差异分摊测试方法
     *
     * @param testX testX
     * @return DataSetX
     */
    private DataSetX test(DataSetX testX) {
        // reduceGroup is called without a groupBy, so the test function receives the whole dataset
        // as one group.
        TestFunction test = new TestFunction(testX.getRowMeta());
        return testX.reduceGroup(test);
    }

    /**
     * 差异分摊调试日志
     *
     * @param dataSetX dataSetX
     * @param logDesc  logDesc
     * @return DataSetX
     */
    private DataSetX printDataSetX(DataSetX dataSetX, String logDesc) {
        // With the debug parameter off the input is returned as is, so every call in the pipeline
        // costs nothing.
        if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
            return dataSetX;
        }

        DiffAllocDebugFunction debugFunction = new DiffAllocDebugFunction(dataSetX.getRowMeta(), logDesc);
        // The debug function reduces the whole dataset as one group, and its output replaces the
        // pipeline's dataset for the next step.
        dataSetX = dataSetX.reduceGroup(debugFunction);
        return dataSetX;
    }


}
