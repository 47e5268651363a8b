package kd.fi.calx.algox.diff.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.BalanceDimFieldParser;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.CostAdjustDetailParams;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.function.DealAlgoNoUpdateCalFields;
import kd.fi.calx.algox.diff.function.FilterDataSetFunctionNew;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * An instance holds state that one run both builds and reads back: the builder methods fill the
 * two collections below and the batch step in dealUnDiffAllocWizardCostAdjust consumes them, so
 * concurrent calls on one instance would share that state.
 */
public class OldUnDiffAllocStdBillHelper {

    private static final Log logger = LogFactory.getLog(OldUnDiffAllocStdBillHelper.class);

    // 标准差异调整单创建类型
    private static final String[] DIFF_ADJUSTBILL_CREATETYPE = { "B", "D", "I", "B-A1", "U", "J" };

    /**
     * Thirteen difference-type codes; buildCostAdjustDetail lower-cases each one to read
     * diff_<code> on a new bill entry and ddiff_<code> on the source entry's detail rows, so a
     * code added here needs both fields on cal_stdcostdiffbill.
     */
    private static final String[] DIFF_TYPES = { "G", "H", "K", "P", "Q", "R", "M", "S", "T", "C", "W", "X", "Y" };

    /**
     * The same thirteen codes written as entry field names, used only to test whether a row
     * carries any non-zero difference, so their order does not matter.
     */
    private static final String[] AMT_FIELDS = { "diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r", "diff_m",
            "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y" };

    // 平衡表维度字段处理
    private BalanceDimFieldParser balanceDimFieldParser = new BalanceDimFieldParser();

    // 维度字段
    private Set<String> dimFields = balanceDimFieldParser.getDimFields();

    /**
     * Ids of source bills that received at least one new entry since the last audited batch;
     * addCostAdjustBillEntry adds to it, and the batch step loads those bills to read their detail
     * rows and then clears it.
     */
    private Set<Long> oldDiffBillIdSet = new HashSet(16);

    /**
     * Split ratio of each new bill keyed by its bill number, written in createCostAdjustHead and
     * read in buildCostAdjustDetail after the bill is reloaded; nothing in this class removes
     * entries, so it grows for the lifetime of the instance, and a repeated bill number overwrites
     * the earlier ratio.
     */
    private Map<String, BigDecimal> oldAdjEntryRateMap = new HashMap(16);

    /**
     * Entry point for one cost account and period: returns early unless the isundiffalloc
     * parameter is on and both ids are set, then reads the qualifying old bill entries, attaches
     * quantities and balances, turns each entry whose summed quantity exceeds the carried balance
     * into new bills, and saves and audits those bills in batches.
     */
    public void dealUnDiffAllocWizardCostAdjust(DiffAllocParamterEntry paramEntry, DiffAllocParamter param) {
        String loggerKey = "OldUnDiffAllocStdBillHelper_>";
        Long calOrgId = paramEntry.getCalOrgId();
        // The parameter is read for the calculation organisation of this entry, and the same
        // AppParam supplies both isundiffalloc and diffalloccols.
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
        boolean isundiffalloc = (boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isundiffalloc");
        logger.info(loggerKey + "isundiffalloc：" + isundiffalloc);
        if (!isundiffalloc) {
            return;
        }
        Long costAccountId = paramEntry.getCostAccountId();
        Long periodId = paramEntry.getPeriodId();
        // Zero counts as missing just like null; both ids are used as filters in the bill and
        // balance queries that follow.
        if (null == costAccountId || null == periodId || costAccountId == 0L || periodId == 0L) {
            logger.info(loggerKey + "costAccountId or periodId is null");
            return;
        }
        String diffalloccols = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "diffalloccols");
        logger.info(loggerKey + "diffalloccols:" + diffalloccols);
        StringBuilder diffsb = new StringBuilder();
        // diffalloccols is a comma list of extra join columns; empty segments are dropped and each
        // kept name gets a trailing comma, e.g. "calorg,,lot" becomes "calorg,lot," so that
        // material can be appended later.
        if (!StringUtils.isEmpty(diffalloccols)) {
            String[] diffallos = diffalloccols.split(",");
            for (String diffallo : diffallos) {
                if (!StringUtils.isEmpty(diffallo)) {
                    diffsb.append(diffallo);
                    diffsb.append(",");
                }
            }
        }
        Long calRangeId = paramEntry.getCalRangeId();
        Set<Object> matIdSet = paramEntry.getMatIdSet();
        logger.info(loggerKey + "matIdSet:" + matIdSet);
        // Old bill entries are restricted to this calculation range and material set when those
        // are given; getOldDiffBillDataSet holds the full filter.
        DataSet oldDiffBillDataSet = this.getOldDiffBillDataSet(paramEntry, calRangeId, matIdSet);
        // FilterDataSetFunctionNew narrows the rows using the wizard parameters, and
        // DealAlgoNoUpdateCalFields then reduces them; both are built from the current row meta.
        oldDiffBillDataSet = oldDiffBillDataSet.filter(new FilterDataSetFunctionNew(oldDiffBillDataSet.getRowMeta(),
                param, paramEntry, ""));
        oldDiffBillDataSet = oldDiffBillDataSet
                .reduceGroup(new DealAlgoNoUpdateCalFields(oldDiffBillDataSet.getRowMeta()));
        Set<Long> recordEntryIds = new HashSet(16);
        Set<Long> materialEntryIds = new HashSet(16);
        Set<Long> recordIds = new HashSet(16);
        Set<Long> oldCostAdjustIds = new HashSet(16);
        Set<Long> oldCostAdjustentryIds = new HashSet(16);

        // The dataset is walked through a copy so the original stays available for the joins
        // below; the five id sets gathered here drive the duplicate check, the cost record query
        // and the balance query.
        for (Row row : oldDiffBillDataSet.copy()) {
            recordEntryIds.add(row.getLong("invbillentryid"));
            materialEntryIds.add(row.getLong("material"));
            recordIds.add(row.getLong("invbillid"));
            oldCostAdjustIds.add(row.getLong("id"));
            oldCostAdjustentryIds.add(row.getLong("entryid"));
        }
        logger.info(loggerKey + "oldDiffBillDataSet0");
        // No qualifying entries means nothing to reverse, so the method ends before any further
        // query.
        if (recordEntryIds.isEmpty()) {
            return;
        }
        Set<Long> hasoldCostAdjustIds = new HashSet(16);
        Set<Long> hasoldCostAdjustentryIds = new HashSet(16);
        // Finds bills already created by this process (create type W, as set in
        // createCostAdjustHead) whose source bill and source entry are among the current rows, so
        // a repeated run skips those rows in the loop below.
        if (!oldCostAdjustIds.isEmpty()) {
            QFilter qFilter = new QFilter("createtype", "=", 'W');
            qFilter.and("entryentity.srcbillid", "in", oldCostAdjustIds);
            qFilter.and("entryentity.srcbillentryid", "in", oldCostAdjustentryIds);
            DataSet oldDiffBillDataSett = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_stdcostdiffbill", "id,entryentity.srcbillid,entryentity.srcbillentryid", qFilter.toArray(),
                    null);
            // Bill ids and entry ids go into two independent sets, so the later check matches a
            // row when its bill id and its entry id each appear somewhere in these results.
            for (Row tt : oldDiffBillDataSett) {
                hasoldCostAdjustIds.add(tt.getLong("entryentity.srcbillid"));
                hasoldCostAdjustentryIds.add(tt.getLong("entryentity.srcbillentryid"));
            }
        }

        // Quantities come from the cost records linked to the old entries' inventory bill entries
        // and header ids.
        DataSet inRecordSet = getCostRecordBaseqty(recordEntryIds, recordIds);

        String[] joinDims = { "calorg", "material" };
        // With configured columns the join key becomes those columns plus material, e.g.
        // "calorg,lot," yields {calorg, lot, material}; without them it is calorg and material.
        // Every key field must exist both in the old bill select and in the balance select.
        if (diffsb.length() > 0) {
            diffalloccols = diffsb.append("material").toString();
            joinDims = diffalloccols.split(",");
        }
        // 左关联成本记录数量，同一单据分录可能关联到多条记录，取最大数量
        String[] leftFields = ArrayUtils.concatAll(
                new String[] { "id", "entryid", "invbillentryid", "createtype", "accounttype", "periodid", "entryseq",
                        "adjustamt", "diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r", "diff_m", "diff_s",
                        "diff_t", "diff_c", "diff_x", "diff_w", "diff_y", "invbizdate", "amtprecision" },
                new String[][] { joinDims });
        String[] rightFields = { "baseqty" };
        // The left join keeps old entries that have no cost record, whose baseqty is then null;
        // the left fields include the join key so the grouping and the balance join below can use
        // it.
        oldDiffBillDataSet = oldDiffBillDataSet.leftJoin(inRecordSet).on("invbillentryid", "entryid")
                .select(leftFields, rightFields).finish();
        // One inventory bill entry can match several cost record rows; grouping by entry, create
        // type and key with max keeps one quantity per entry, e.g. two matching rows of 30 give
        // 30, not 60.
        DataSet unRepeatBillDataSet = oldDiffBillDataSet
                .groupBy(ArrayUtils.concatAll(new String[] { "invbillentryid", "createtype" }, new String[][] { joinDims }))
                .max("baseqty").finish();

        logger.info(loggerKey + "oldDiffBillDataSet1");
        // 再将取消分摊中存在的出库记录汇总
        DataSet inSumAdjustSet = unRepeatBillDataSet
                .groupBy(ArrayUtils.concatAll(new String[] { "createtype" }, new String[][] { joinDims })).sum("baseqty")
                .finish();

        // The per-entry quantities are totalled per create type and key and joined back onto every
        // old entry row as totaladjustqty; e.g. two entries of one material with 30 and 10 both
        // get 40.
        JoinDataSet joinAdjustSet = oldDiffBillDataSet.leftJoin(inSumAdjustSet);
        joinAdjustSet = joinOnSelectDims(joinAdjustSet,
                ArrayUtils.concatAll(new String[] { "createtype" }, new String[][] { joinDims }));
        // The left side keeps its whole current field list, so each row keeps its own amounts and
        // only gains the group total.
        oldDiffBillDataSet = joinAdjustSet
                .select(oldDiffBillDataSet.getRowMeta().getFieldNames(), new String[] { "baseqty as  totaladjustqty" })
                .finish();
        logger.info(loggerKey + "oldDiffBillDataSet2");
        // 去查询对应期间 成本账户+期间 物料的 期末结存(账存)数量 平衡表
        oldDiffBillDataSet = getBalanceSetQty(calRangeId, periodId, costAccountId, oldDiffBillDataSet, materialEntryIds,
                joinDims);
        // getBalanceSetQty has just added periodendqty, null where no balance row matches. Rows
        // whose total is above it, or that have no balance, become new bills, and the others are
        // left alone; in the example, a balance of 10 against 40 qualifies both entries.
        List<DynamicObject> newDiffBillList = new ArrayList(200);
        // 累计出库数量大于期末结存或无结存的单据，生成调整单
        oldDiffBillDataSet = oldDiffBillDataSet.filter("totaladjustqty > periodendqty or periodendqty is null");
        for (Row row : oldDiffBillDataSet) {

            DiffAllocHelper.writeLog(logger,loggerKey + "oldDiffBillDataSet3");
            Long id = row.getLong("id");
            Long entryid = row.getLong("entryid");
            // Rows already handled by an earlier run, found by the W-bill query above, are skipped
            // so their bills are not created twice.
            if (!hasoldCostAdjustIds.isEmpty() && hasoldCostAdjustIds.contains(id) && !hasoldCostAdjustentryIds.isEmpty()
                    && hasoldCostAdjustentryIds.contains(entryid)) {
                continue;
            }
            // dealUnDiffBillOutCost appends zero to three bills for this row to the pending list.
            dealUnDiffBillOutCost(row, newDiffBillList);
            // The list is flushed once it holds more than 100 bills; one row adds up to three, so
            // a batch holds between 101 and 103 bills.
            if (newDiffBillList.size() > 100) {
                // 汇总结果大于100条单据后，生成库存调整单
                if (newDiffBillList != null && newDiffBillList.size() > 0) {
                    DiffAllocHelper.writeLog(logger,
                            loggerKey + "newDiffBillList=" + newDiffBillList.size());
                    // Saving comes first because the detail build and the audit work on stored
                    // bills: the new bills are read back by id, and oldDiffBillIdSet names the
                    // source bills whose detail rows give the per-element amounts.
                    SaveServiceHelper.save(newDiffBillList.toArray(new DynamicObject[newDiffBillList.size()]));

                    Set<Long> newDiffBillIdset = new HashSet(newDiffBillList.size());
                    for (DynamicObject info : newDiffBillList) {
                        newDiffBillIdset.add(info.getLong("id"));
                    }
                    DiffAllocHelper.writeLog(logger,
                            loggerKey + "newDiffBillIdset=" + newDiffBillIdset);

                    DynamicObject[] newDiffBills = BusinessDataServiceHelper.load(newDiffBillIdset.toArray(),
                            EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"));
                    DiffAllocHelper.writeLog(logger,
                            loggerKey + "oldDiffBillIdSet=" + oldDiffBillIdSet);
                    DynamicObject[] oldDiffBills = BusinessDataServiceHelper.load(oldDiffBillIdSet.toArray(),
                            EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"));
                    // Maps each source entry id to its entry so buildCostAdjustDetail can look up
                    // a new entry through its srcbillentryid.
                    Map<Long, DynamicObject> oldAdjEntryInfoMap = getOldAdjEntryInfoMap(oldDiffBills);

                    List<CostAdjustDetailParams> paramsList = buildCostAdjustDetail(newDiffBills, oldAdjEntryInfoMap);
                    // An audit failure throws and stops the remaining rows of this run.
                    auditCostAdjust(newDiffBills, paramsList);
                    if (oldDiffBillIdSet != null && oldDiffBillIdSet.size() > 0) {
                        // Clearing the source id set makes the next batch load only the bills it
                        // touches; the ratio map stays as it is.
                        oldDiffBillIdSet.clear();
                    }
                }
                // A fresh list starts the next batch.
                newDiffBillList = new ArrayList(16);
            }
        }
        // Flushes what is left after the loop; unlike the in-loop flush, the detail build and
        // audit run only when oldDiffBillIdSet is not empty, so otherwise the saved bills are not
        // audited here.
        if (newDiffBillList.size() > 0) {
            logger.info(loggerKey + "newDiffBillList=" + newDiffBillList.size());
            SaveServiceHelper.save(newDiffBillList.toArray(new DynamicObject[newDiffBillList.size()]));

            Set<Long> newDiffBillIdset = new HashSet(newDiffBillList.size());
            for (DynamicObject info : newDiffBillList) {
                newDiffBillIdset.add(info.getLong("id"));
            }
            logger.info(loggerKey + "newDiffBillIdset=" + newDiffBillIdset);

            DynamicObject[] newDiffBills = BusinessDataServiceHelper.load(newDiffBillIdset.toArray(),
                    EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"));
            logger.info(loggerKey + "oldDiffBillIdSet=" + oldDiffBillIdSet);
            if (oldDiffBillIdSet != null && oldDiffBillIdSet.size() > 0) {
                DynamicObject[] oldDiffBills = BusinessDataServiceHelper.load(oldDiffBillIdSet.toArray(),
                        EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"));
                Map<Long, DynamicObject> oldAdjEntryInfoMap = getOldAdjEntryInfoMap(oldDiffBills);
                List<CostAdjustDetailParams> paramsList = buildCostAdjustDetail(newDiffBills, oldAdjEntryInfoMap);
                auditCostAdjust(newDiffBills, paramsList);
                oldDiffBillIdSet.clear();
            }
        }
    }

    /**
     * 审核库存调整单
     *
     * @param newDiffBills
     * @param paramsList
     */
    private void auditCostAdjust(DynamicObject[] newDiffBills, List<CostAdjustDetailParams> paramsList) {
        // Runs the audit operation on the new bills with the per-element detail list passed as
        // JSON in the CostAdjustDetailParms option, together with the ishasright and
        // ignoreValidation flags; when the result is not successful it joins the result message
        // and each error or validation message into one text and throws KDBizException, which ends
        // the caller's run.
        OperateOption option = OperateOption.create();
        String params = SerializationUtils.toJsonString(paramsList);
        DiffAllocHelper.writeLog(logger,"OldUnDiffAllocStdBillHelper__> newDiffBills params:" + params);
        option.setVariableValue("CostAdjustDetailParms", params);
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", newDiffBills,
                option);
        // 审核失败
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("成本调整单审核失败：", "GPAPrevCostAdjustHelper_1", "fi-calx-algox"));
            // 提取错误信息
            String errorMsg = result.getMessage();
            if (!StringUtils.isBlank(errorMsg)) {
                msg.append(errorMsg);
            }
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            for (IOperateInfo error : errors) {
                // Each info is cast to OperateInfo to read its message, and every message is
                // followed by a newline.
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 标准差异调整单数据
     *
     * @param calRangeId
     * @return
     */
    private DataSet getOldDiffBillDataSet(DiffAllocParamterEntry paramEntry, Long calRangeId, Set<Object> allMatIDs) {
        // 业务字段数据
        QFilter filter = new QFilter("createtype", "in", DIFF_ADJUSTBILL_CREATETYPE);
        // Only audited (status C) bills of the listed create types, of standard cost account type
        // and of this cost account qualify; W is not among those create types, so bills made here
        // are not picked up again as sources.
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());

        //成本账户
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        // 开账期间只处理 当前期间之前的
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(paramEntry.getCostAccountId());
        // When the account has a current period, only entries with an inventory business date
        // before its begin date are taken; with no current period this limit is dropped.
        if (currentPeriod != null) {
            Date beginDate = currentPeriod.getDate("begindate");
            filter.and("entryentity.invbizdate", "<", beginDate);
        }

        //期间
        filter.and("period", "=", paramEntry.getPeriodId());

        //开始结束日期
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        // Book date must fall between the entry's start and end dates, both ends inclusive.
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        // A null or zero range id and a null or empty material set add no condition.
        if (calRangeId != null && calRangeId.longValue() != 0) {
            filter.and("entryentity.calrange", "=", calRangeId);
        }
        if (allMatIDs != null && allMatIDs.size() > 0) {
            filter.and("entryentity.material", "in", allMatIDs);
        }

        // 未冲销单据
        filter.and("ischargeoff", "=", false);
        // Both charge-off flags must be false, so reversed and reversing bills are excluded.
        filter.and("ischargeoffed", "=", false);
        // The select list comes from getCostAdjustBizField, so every name read later from the rows
        // (periodid, amtprecision, invbillentryid and so on) is an alias defined there.
        DataSet oldDiffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill",
                getCostAdjustBizField(), filter.toArray(), null);
        return oldDiffBillDataSet;
    }

    /**
     * 标准差异调整单业务字段
     *
     * @return
     */
    private String getCostAdjustBizField() {
        StringBuilder select = new StringBuilder();
        // The parser's field text is followed directly by id with no separator, so it has to end
        // with a comma or be empty for the select list to parse.
        String costAdjustFields = balanceDimFieldParser.getCostAdjustFields();
        select.append(costAdjustFields);
        select.append("id,billno,entryentity.id as entryid,entryentity.seq as entryseq,calorg");
        // periodid is the period's year times 100 plus its period number, turned into an int.
        select.append(",isvoucher,TO_INT(period.periodyear*100+period.periodnumber) as periodid,billstatus,createtype,entryentity.adjustamt as adjustamt");
        select.append(",entryentity.diff_g as diff_g,entryentity.diff_h as diff_h,entryentity.diff_k as diff_k");
        select.append(",entryentity.diff_p as diff_p,entryentity.diff_q as diff_q,entryentity.diff_r as diff_r");
        select.append(",entryentity.diff_m as diff_m,entryentity.diff_s as diff_s,entryentity.diff_t as diff_t");
        select.append(",entryentity.diff_c as diff_c,entryentity.diff_x as diff_x,entryentity.diff_w as diff_w");
        select.append(",entryentity.diff_y as diff_y");
        // amtprecision is the currency's amount scale, used by dealUnDiffBillOutCost as the scale
        // of the split amounts.
        select.append(",currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision");
        select.append(",entryentity.accounttype as accounttype,entryentity.invbizdate as invbizdate,entryentity.calrange as calrange");
        select.append(",entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid,entryentity.caldimension as caldimension,entryentity.noupdatecalfields as noupdatecalfields,entryentity.stocktype as stocktype");
        return select.toString();
    }

    /**
     * 成本记录数量
     *
     * @param recordEntryIds
     * @return
     */
    private DataSet getCostRecordBaseqty(Set<Long> recordEntryIds, Set<Long> recordIds) {

        // Reads entry id and base quantity of cost records for the given entry ids, narrowed to
        // the given header ids when there are any; the entryid alias is the right-hand key of the
        // join on invbillentryid.
        QFilter recordFilter = new QFilter("entry.id", "in", recordEntryIds);
        if (recordIds != null && recordIds.size() > 0) {
            recordFilter.and("id", "in", recordIds);
        }

        String recordFields = "entry.id as entryid,entry.baseqty as baseqty";
        DataSet inRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                recordFields, recordFilter.toArray(), null);
        return inRecordSet;
    }

    /**
     * 关联字段
     *
     * @param joinDataSet
     * @param joinDims
     * @return
     */
    private JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
        // Adds one equality condition per name, pairing same-named fields on both sides, so both
        // datasets must carry every name in the array.
        for (String joinDim : joinDims) {
            joinDataSet = joinDataSet.on(joinDim, joinDim);
        }
        return joinDataSet;
    }

    /**
     * Attaches periodendqty from the balance table to every adjustment row: balance rows are
     * filtered by account, materials, period window, range and standard cost type, summed per join
     * key and left-joined, so a row with no balance gets null.
     */
    private DataSet getBalanceSetQty(Long calRangeId, Long periodId, Long costaccountId, DataSet inAllAdjustSet,
                                     Set<Long> materialEntryIds, String[] joinDims) {

        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        if (materialEntryIds != null && materialEntryIds.size() > 0) {
            filter.and("material", "in", materialEntryIds);
        }
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
        // 按照当前期间查询 期初数量，平衡表当前期间的开始数量，就是此刻的期初数量
        if (currentPeriod != null) {
            // 平衡表用计算期间  yyyy*100+mm
            int periodNum = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
            // The window keeps balance rows that start before the current period and stay valid
            // through it; without a current period no period condition is added and every period
            // row of the account is summed.
            filter.and("period", "<", periodNum);
            filter.and("endperiod", ">=", periodNum);
        }
        if (calRangeId != null && calRangeId.longValue() != 0) {
            filter.and("calrange", "=", calRangeId);
        }
        filter.and("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        // Entity name and quantity field depend on the balance model; getBalanceBizField aliases
        // both models' quantity to periodendqty.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        DataSet balanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), balanceEntity,
                getBalanceBizField(), filter.toArray(), null);

        if (CalBalanceModelHelper.isNewBalance()) {
            // Rows of the newer model are first collapsed over cost element and subelement.
            balanceSet = groupIgnoreElement(balanceSet);
        }
        // Summing per join key leaves at most one balance row per key, so the left join below does
        // not multiply adjustment rows.
        balanceSet = balanceSet.groupBy(joinDims).sum("periodendqty").finish();

        JoinDataSet joinDataSet = inAllAdjustSet.join(balanceSet, JoinType.LEFT);
        joinDataSet = joinOnSelectDims(joinDataSet, joinDims);
        inAllAdjustSet = joinDataSet
                .select(inAllAdjustSet.getRowMeta().getFieldNames(), new String[] { "periodendqty" }).finish();
        return inAllAdjustSet;
    }

    /**
     * Selects every balance dimension from the parser plus period, a periodid alias of period and
     * calorg; the comma after each dimension separates it from the next part.
     */
    private String getBalanceBizField() {
        StringBuilder select = new StringBuilder();
        for (String dimField : dimFields) {
            select.append(dimField).append(",");
        }
        if (CalBalanceModelHelper.isNewBalance()) {
            select.append("period,period as periodid,baseqty_bal as periodendqty");
        } else {
            select.append("period,period as periodid,periodendqty");
        }
        select.append(",calorg");
        return select.toString();
    }

    /**
     * 忽略成本要素科目维度汇总
     *
     * @param balanceSet
     * @return
     */
    private DataSet groupIgnoreElement(DataSet balanceSet) {
        // Groups on every dimension except costelement and costsubelement, plus period, periodid
        // and calorg.
        StringBuilder groupFields = new StringBuilder();
        for (String dimField : dimFields) {
            if ("costsubelement".equals(dimField) || "costelement".equals(dimField)) {
                continue;
            }
            groupFields.append(dimField).append(",");
        }
        groupFields.append("period,periodid,calorg");
        GroupbyDataSet groupByDataSet = balanceSet.groupBy(groupFields.toString().split(","));
        // With balance compression on, quantities of the grouped rows are added, otherwise the
        // largest one is kept; e.g. element rows of 5, 5 and 5 give 15 or 5.
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (balCompress) {
            groupByDataSet.sum("periodendqty");
        } else {
            groupByDataSet.max("periodendqty");
        }
        balanceSet = groupByDataSet.finish();
        return balanceSet;
    }

    /**
     * 一个单据分配多次转出，需要将单据拆分，并生成调整单
     *
     * @param row
     * @param outCostAdjustList
     */
    private void dealUnDiffBillOutCost(Row row, List<DynamicObject> outCostAdjustList) {
        // 第一次出库生成的调整单
        BigDecimal outAdjustAmt = BigDecimal.ZERO;
        // Builds the new bills for one row: a full reversal, then either a balance share and a
        // remainder share split by balance over total, or, with no positive balance, one full
        // re-post; the accumulators start at zero and are overwritten before each bill is built.
        BigDecimal outdiff_g = BigDecimal.ZERO;
        BigDecimal outdiff_h = BigDecimal.ZERO;
        BigDecimal outdiff_k = BigDecimal.ZERO;
        BigDecimal outdiff_p = BigDecimal.ZERO;
        BigDecimal outdiff_q = BigDecimal.ZERO;
        BigDecimal outdiff_r = BigDecimal.ZERO;
        BigDecimal outdiff_m = BigDecimal.ZERO;
        BigDecimal outdiff_s = BigDecimal.ZERO;
        BigDecimal outdiff_t = BigDecimal.ZERO;
        BigDecimal outdiff_c = BigDecimal.ZERO;
        BigDecimal outdiff_x = BigDecimal.ZERO;
        BigDecimal outdiff_w = BigDecimal.ZERO;
        BigDecimal outdiff_y = BigDecimal.ZERO;

        // 累计出库数量
        BigDecimal totaladjustqty = row.getBigDecimal("totaladjustqty");

        // The total is only logged here; it becomes the divisor of the split below.
        if (totaladjustqty != null) {
            DiffAllocHelper.writeLog(logger,"OldUnDiffAllocStdBillHelper_> totaladjustqty=" + totaladjustqty.doubleValue());
        }
        // 期末结存数量
        BigDecimal periodbeginqty = row.getBigDecimal("periodendqty");

        // 第一次出库金额、第二次出库金额
        BigDecimal adjustcost = row.getBigDecimal("adjustamt");
        // 第一次出库比例、第二次出库比例
        BigDecimal rate = BigDecimal.ONE;

        // 判断差异金额字段是否全为空或0
        boolean isAllZero = true;
        // If all thirteen difference fields are null or zero, no bill is made for the row even
        // when adjustamt is not zero.
        for (String field : AMT_FIELDS) {
            BigDecimal fieldAmt = row.getBigDecimal(field);
            if (fieldAmt != null && fieldAmt.compareTo(BigDecimal.ZERO) != 0) {
                isAllZero = false;
                break;
            }
        }

        // These values are negated, multiplied and subtracted below without null checks, so a row
        // that reaches bill creation needs adjustamt and every difference field set.
        BigDecimal diff_g = row.getBigDecimal("diff_g");
        BigDecimal diff_h = row.getBigDecimal("diff_h");
        BigDecimal diff_k = row.getBigDecimal("diff_k");
        BigDecimal diff_p = row.getBigDecimal("diff_p");
        BigDecimal diff_q = row.getBigDecimal("diff_q");
        BigDecimal diff_r = row.getBigDecimal("diff_r");
        BigDecimal diff_m = row.getBigDecimal("diff_m");
        BigDecimal diff_s = row.getBigDecimal("diff_s");
        BigDecimal diff_t = row.getBigDecimal("diff_t");
        BigDecimal diff_c = row.getBigDecimal("diff_c");
        BigDecimal diff_x = row.getBigDecimal("diff_x");
        BigDecimal diff_w = row.getBigDecimal("diff_w");
        BigDecimal diff_y = row.getBigDecimal("diff_y");

        /**
         * 判断是否有剩余数量, 期末结存是否存在
         */
        if (null != periodbeginqty && periodbeginqty.compareTo(BigDecimal.ZERO) > 0) {
            // This branch handles a positive carried balance; reaching it through the caller's
            // filter means totaladjustqty exceeded that balance, so the divisor below is positive
            // and the ratio lies between 0 and 1.
            DiffAllocHelper.writeLog(logger,"OldUnDiffAllocStdBillHelper_> periodbeginqty ="
                    + periodbeginqty.doubleValue() + ",adjustcost=" + adjustcost);
            /**
             * 有差异金额时才生成调整单
             */
            if (!isAllZero) {
                // 第一次出库生成的调整单
                outAdjustAmt = adjustcost.negate();
                // First bill: full reversal of the entry with ratio -1 and isupdatecost true.
                rate = rate.negate();
                outdiff_g = diff_g.negate();
                outdiff_h = diff_h.negate();
                outdiff_k = diff_k.negate();
                outdiff_p = diff_p.negate();
                outdiff_q = diff_q.negate();
                outdiff_r = diff_r.negate();
                outdiff_m = diff_m.negate();
                outdiff_s = diff_s.negate();
                outdiff_t = diff_t.negate();
                outdiff_c = diff_c.negate();
                outdiff_x = diff_x.negate();
                outdiff_w = diff_w.negate();
                outdiff_y = diff_y.negate();
                //生成负数的调整单，并更新成本
                DynamicObject outCostAdjustBill1 = createCostAdjustBill(row.getLong("id"), row.getLong("invbillentryid"),
                        outAdjustAmt, outdiff_g, outdiff_h, outdiff_k, outdiff_p, outdiff_q, outdiff_r, outdiff_m,
                        outdiff_s, outdiff_t, outdiff_c, outdiff_x, outdiff_w, outdiff_y, true, rate);
                outCostAdjustList.add(outCostAdjustBill1);



                // 按期末结存占累计出库数量的比例拆分
                outAdjustAmt = adjustcost.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                // Each amount is scaled by balance over total and rounded half up to amtprecision;
                // e.g. adjustamt 100, balance 10, total 40 and precision 2 give 25.00, and each
                // difference field is scaled the same way.
                outdiff_g = diff_g.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_h = diff_h.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_k = diff_k.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_p = diff_p.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_q = diff_q.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_r = diff_r.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_m = diff_m.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_s = diff_s.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_t = diff_t.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_c = diff_c.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_x = diff_x.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_w = diff_w.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                outdiff_y = diff_y.multiply(periodbeginqty).divide(totaladjustqty, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                // The ratio keeps 10 decimals, e.g. 10/40 = 0.2500000000; buildCostAdjustDetail
                // uses it to scale the source detail rows for this bill.
                rate = periodbeginqty.divide(totaladjustqty, 10, RoundingMode.HALF_UP);
                // Whether the balance bill is made depends on adjustamt alone; a zero share skips
                // it even if some difference share is not zero.
                if (outAdjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                    //结存部分的调整单，更新成本
                    DynamicObject outCostAdjustBill2 = createCostAdjustBill(row.getLong("id"), row.getLong("invbillentryid"),
                            outAdjustAmt, outdiff_g, outdiff_h, outdiff_k, outdiff_p, outdiff_q, outdiff_r, outdiff_m,
                            outdiff_s, outdiff_t, outdiff_c, outdiff_x, outdiff_w, outdiff_y, true, rate);
                    outCostAdjustList.add(outCostAdjustBill2);
                }

                // The remainder is taken by subtraction, not a second division, so the balance
                // share and the remainder add up exactly to the original: 25.00 + 75.00 = 100.
                outAdjustAmt = adjustcost.subtract(outAdjustAmt);
                outdiff_g = diff_g.subtract(outdiff_g);
                outdiff_h = diff_h.subtract(outdiff_h);
                outdiff_k = diff_k.subtract(outdiff_k);
                outdiff_p = diff_p.subtract(outdiff_p);
                outdiff_q = diff_q.subtract(outdiff_q);
                outdiff_r = diff_r.subtract(outdiff_r);
                outdiff_m = diff_m.subtract(outdiff_m);
                outdiff_s = diff_s.subtract(outdiff_s);
                outdiff_t = diff_t.subtract(outdiff_t);
                outdiff_c = diff_c.subtract(outdiff_c);
                outdiff_x = diff_x.subtract(outdiff_x);
                outdiff_w = diff_w.subtract(outdiff_w);
                outdiff_y = diff_y.subtract(outdiff_y);

                // Ratio of the remainder, e.g. 1 - 0.2500000000 = 0.7500000000.
                rate = BigDecimal.ONE.subtract(rate);
                // The remainder bill is built with isupdatecost false, unlike the reversal and the
                // balance share.
                if (outAdjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                    //剩余部分的调整单，不更新成本
                    DynamicObject outCostAdjustBill3 = createCostAdjustBill(row.getLong("id"), row.getLong("invbillentryid"),
                            outAdjustAmt, outdiff_g, outdiff_h, outdiff_k, outdiff_p, outdiff_q, outdiff_r, outdiff_m,
                            outdiff_s, outdiff_t, outdiff_c, outdiff_x, outdiff_w, outdiff_y, false, rate);
                    outCostAdjustList.add(outCostAdjustBill3);
                }
            }
        } else {
            // With no positive balance the whole entry is reversed with ratio -1 and cost update,
            // then re-posted unchanged with ratio 1 and no cost update; both ratios make
            // buildCostAdjustDetail skip the rounding correction.
            DiffAllocHelper.writeLog(logger,"OldUnDiffAllocStdBillHelper_> periodbeginqty is null or 0,adjustcost=" + adjustcost);
            if (!isAllZero) {
                outAdjustAmt = adjustcost.negate();
                outdiff_g = diff_g.negate();
                outdiff_h = diff_h.negate();
                outdiff_k = diff_k.negate();
                outdiff_p = diff_p.negate();
                outdiff_q = diff_q.negate();
                outdiff_r = diff_r.negate();
                outdiff_m = diff_m.negate();
                outdiff_s = diff_s.negate();
                outdiff_t = diff_t.negate();
                outdiff_c = diff_c.negate();
                outdiff_x = diff_x.negate();
                outdiff_w = diff_w.negate();
                outdiff_y = diff_y.negate();
                rate = rate.negate();
                //生成负数的调整单，并更新成本
                DynamicObject outCostAdjustBill1 = createCostAdjustBill(row.getLong("id"), row.getLong("invbillentryid"),
                        outAdjustAmt, outdiff_g, outdiff_h, outdiff_k, outdiff_p, outdiff_q, outdiff_r, outdiff_m,
                        outdiff_s, outdiff_t, outdiff_c, outdiff_x, outdiff_w, outdiff_y, true, rate);
                outCostAdjustList.add(outCostAdjustBill1);

                // The second bill reuses the original values, so the pair nets to zero in every
                // amount.
                outAdjustAmt = adjustcost;
                outdiff_g = diff_g;
                outdiff_h = diff_h;
                outdiff_k = diff_k;
                outdiff_p = diff_p;
                outdiff_q = diff_q;
                outdiff_r = diff_r;
                outdiff_m = diff_m;
                outdiff_s = diff_s;
                outdiff_t = diff_t;
                outdiff_c = diff_c;
                outdiff_x = diff_x;
                outdiff_w = diff_w;
                outdiff_y = diff_y;
                rate = BigDecimal.ONE;
                DynamicObject outCostAdjustBill2 = createCostAdjustBill(row.getLong("id"), row.getLong("invbillentryid"),
                        outAdjustAmt, outdiff_g, outdiff_h, outdiff_k, outdiff_p, outdiff_q, outdiff_r, outdiff_m,
                        outdiff_s, outdiff_t, outdiff_c, outdiff_x, outdiff_w, outdiff_y, false, rate);
                outCostAdjustList.add(outCostAdjustBill2);
            }
        }
    }

    /**
     * 按出库比例生成调整单
     *
     * @param adjustId
     * @param invenrtyid
     * @param outAdjustAmt
     * @param outdiff_g
     * @param outdiff_h
     * @param outdiff_k
     * @param outdiff_p
     * @param outdiff_q
     * @param outdiff_r
     * @param outdiff_m
     * @param outdiff_s
     * @param outdiff_t
     * @param outdiff_c
     * @param outdiff_x
     * @param outdiff_w
     * @param outdiff_y
     * @param isupdatecost
     * @param rate
     * @return
     */
    private DynamicObject createCostAdjustBill(Long adjustId, Long invenrtyid, BigDecimal outAdjustAmt,
                                               BigDecimal outdiff_g, BigDecimal outdiff_h, BigDecimal outdiff_k, BigDecimal outdiff_p,
                                               BigDecimal outdiff_q, BigDecimal outdiff_r, BigDecimal outdiff_m, BigDecimal outdiff_s,
                                               BigDecimal outdiff_t, BigDecimal outdiff_c, BigDecimal outdiff_x, BigDecimal outdiff_w,
                                               BigDecimal outdiff_y, boolean isupdatecost, BigDecimal rate) {
        // Loads the full source bill by id for each new bill, so one row can load it up to three
        // times; the head takes bill-level data and the entry takes the matching source entry.
        DynamicObject costAdjustInfo = BusinessDataServiceHelper.loadSingle(adjustId, "cal_stdcostdiffbill");

        // 库存成本调整单表头
        DynamicObject outCostAdjustBill = createCostAdjustHead(costAdjustInfo, isupdatecost, rate);
        addCostAdjustBillEntry(invenrtyid, outAdjustAmt, outdiff_g, outdiff_h, outdiff_k, outdiff_p, outdiff_q,
                outdiff_r, outdiff_m, outdiff_s, outdiff_t, outdiff_c, outdiff_x, outdiff_w, outdiff_y, costAdjustInfo,
                outCostAdjustBill);
        return outCostAdjustBill;
    }

    /**
     * 根据原单创建调整单表头
     *
     * @param costAdjustInfo
     * @return
     */
    private DynamicObject createCostAdjustHead(DynamicObject costAdjustInfo, boolean isupdatecost, BigDecimal rate) {
        // Builds a new bill head from the source bill: copies organisation, account, types,
        // currency, period, dates and partner, and sets status B, create type W and source type D.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        costAdjustBill.set("calorg", costAdjustInfo.getDynamicObject("calorg"));
        costAdjustBill.set("costaccount", costAdjustInfo.getDynamicObject("costaccount"));
        // The number is drawn from the code rule for the source bill's calculation organisation,
        // after calorg and costaccount are already set on the new object.
        String number = this.createBillNo(costAdjustBill,
                String.valueOf(costAdjustInfo.getDynamicObject("calorg").getPkValue()));
        // The same number is the key under which the ratio is stored, because
        // buildCostAdjustDetail only has the reloaded bill to look it up by.
        costAdjustBill.set("billno", number);
        // 调整单生成的比例
        oldAdjEntryRateMap.put(number, rate);
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("biztype", costAdjustInfo.getString("biztype"));
        costAdjustBill.set("billtype", costAdjustInfo.getDynamicObject("billtype"));
        costAdjustBill.set("currency", costAdjustInfo.get("currency"));
        costAdjustBill.set("period", costAdjustInfo.get("period"));
        // Create type W is what the duplicate check in dealUnDiffAllocWizardCostAdjust searches
        // for.
        costAdjustBill.set("createtype", "W");
        costAdjustBill.set("adminorg", costAdjustInfo.getDynamicObject("adminorg"));
        costAdjustBill.set("bizdate", costAdjustInfo.getDate("bizdate"));
        costAdjustBill.set("bookdate", costAdjustInfo.getDate("bookdate"));
        // 创建人
        Long userId = RequestContext.get().getCurrUserId();
        // 当前时间
        Date date = TimeServiceHelper.now();
        // 设置字段值 创建人，创建时间
        costAdjustBill.set("creator", userId);
        // Creator, modifier and auditor are all the current user, with one shared timestamp.
        costAdjustBill.set("createtime", date);
        costAdjustBill.set("modifier", userId);
        costAdjustBill.set("modifytime", date);
        costAdjustBill.set("auditor", userId);
        costAdjustBill.set("auditdate", date);
        // 是否更新成本
        costAdjustBill.set("isupdatecost", isupdatecost);
        costAdjustBill.set("remark", ResManager.loadKDString("未分摊差异差异分摊生成",
                "UnDiffAllocWizardCostAdjustHelper_0", "fi-calx-algox"));
        // 库存调整单单据源类型
        costAdjustBill.set("billsrctype", "D");
        costAdjustBill.set("custsupplier", costAdjustInfo.get("custsupplier"));
        costAdjustBill.set("cstype", costAdjustInfo.getString("cstype"));
        return costAdjustBill;
    }

    /**
     * 库存调整单分录
     *
     * @param invenrtyid
     * @param outAdjustAmt
     * @param outdiff_g
     * @param outdiff_h
     * @param outdiff_k
     * @param outdiff_p
     * @param outdiff_q
     * @param outdiff_r
     * @param outdiff_m
     * @param outdiff_s
     * @param outdiff_t
     * @param outdiff_c
     * @param outdiff_x
     * @param outdiff_w
     * @param outdiff_y
     * @param costAdjustInfo
     * @param costAdjustBillHead
     */
    private void addCostAdjustBillEntry(Long invenrtyid, BigDecimal outAdjustAmt, BigDecimal outdiff_g,
                                        BigDecimal outdiff_h, BigDecimal outdiff_k, BigDecimal outdiff_p, BigDecimal outdiff_q,
                                        BigDecimal outdiff_r, BigDecimal outdiff_m, BigDecimal outdiff_s, BigDecimal outdiff_t,
                                        BigDecimal outdiff_c, BigDecimal outdiff_x, BigDecimal outdiff_w, BigDecimal outdiff_y,
                                        DynamicObject costAdjustInfo, DynamicObject costAdjustBillHead) {
        // Copies the first source entry whose invbillentryid equals the given id; with no match
        // the method returns, leaving the new head without entries and the source bill id
        // unrecorded.
        DynamicObjectCollection costAdjustEntrys = costAdjustInfo.getDynamicObjectCollection("entryentity");

        DynamicObject costAdjustEntry = null;
        for (DynamicObject entry : costAdjustEntrys) {
            if (invenrtyid.compareTo(entry.getLong("invbillentryid")) == 0) {
                costAdjustEntry = entry;
                break;
            }
        }
        if (costAdjustEntry == null) {
            return;
        }

        // The new entry takes its dimensions, warehouse, owner and inventory document data from
        // the source entry and its amounts from the arguments.
        DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", costAdjustEntry.get("storageorgunit"));
        entry.set("material", costAdjustEntry.get("material"));
        entry.set("mversion", costAdjustEntry.get("mversion"));
        entry.set("assist", costAdjustEntry.get("assist"));
        entry.set("lot", costAdjustEntry.get("lot"));
        entry.set("baseunit", costAdjustEntry.get("baseunit"));
        if (outAdjustAmt != null) {
            DiffAllocHelper.writeLog(logger,
                    "OldUnDiffAllocStdBillHelper_> addCostAdjustBillEntry outAdjustAmt=" + outAdjustAmt.doubleValue());
        }
        entry.set("adjustamt", outAdjustAmt);
        entry.set("diff_g", outdiff_g);
        entry.set("diff_h", outdiff_h);
        entry.set("diff_k", outdiff_k);
        entry.set("diff_p", outdiff_p);
        entry.set("diff_q", outdiff_q);
        entry.set("diff_r", outdiff_r);
        entry.set("diff_m", outdiff_m);
        entry.set("diff_s", outdiff_s);
        entry.set("diff_t", outdiff_t);
        entry.set("diff_c", outdiff_c);
        entry.set("diff_x", outdiff_x);
        entry.set("diff_w", outdiff_w);
        entry.set("diff_y", outdiff_y);
        entry.set("warehouse", costAdjustEntry.get("warehouse"));
        entry.set("location", costAdjustEntry.get("location"));
        entry.set("ownertype", costAdjustEntry.get("ownertype"));
        entry.set("owner", costAdjustEntry.get("owner"));
        entry.set("ecostcenter", costAdjustEntry.get("ecostcenter"));
        entry.set("project", costAdjustEntry.get("project"));
        entry.set("invbizdate", costAdjustEntry.get("invbizdate"));
        entry.set("invauditdate", costAdjustEntry.get("invauditdate"));
        entry.set("invbizentityobject", "cal_costrecord");
        // srcbilltype is a fixed id; with srcbizentityobject, srcbillid and srcbillentryid it
        // points the new entry back to the source bill and entry, which the duplicate check and
        // buildCostAdjustDetail both rely on.
        entry.set("srcbilltype", 1596453016129512448L);
        entry.set("srcbizentityobject", "cal_stdcostdiffbill");
        entry.set("srcbillnum", costAdjustInfo.get("billno"));
        entry.set("srcentryseq", costAdjustEntry.get("seq"));
        entry.set("srcbillid", costAdjustInfo.get("id"));
        entry.set("srcbillentryid", costAdjustEntry.get("id"));
        entry.set("invtype", costAdjustEntry.get("invtype"));
        entry.set("invstatus", costAdjustEntry.get("invstatus"));
        entry.set("calrange", costAdjustEntry.get("calrange"));
        entry.set("caldimension", costAdjustEntry.get("caldimension"));
        entry.set("accounttype", costAdjustEntry.get("accounttype"));
        entry.set("invbilltype", costAdjustEntry.get("invbilltype"));
        entry.set("invbiztype", costAdjustEntry.get("invbiztype"));
        entry.set("invbillnum", costAdjustEntry.get("invbillnum"));
        entry.set("invbillid", costAdjustEntry.get("invbillid"));
        entry.set("inventryseq", costAdjustEntry.get("inventryseq"));
        entry.set("feeprojectid", costAdjustEntry.get("feeprojectid"));
        entry.set("tracknumber", costAdjustEntry.get("tracknumber"));
        entry.set("configuredcode", costAdjustEntry.get("configuredcode"));
        entry.set("productline", costAdjustEntry.get("productline"));

        entry.set("noupdatecalfields", costAdjustEntry.get("noupdatecalfields"));
        entry.set("stocktype", costAdjustEntry.get("stocktype"));


        // 填写扩展字段
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        // Extension fields listed by CommonSettingHelper are copied from the source entry, with
        // the same entity type given for both sides.
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        // Only after the entry is filled is the source bill id recorded for the batch step.
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costAdjustEntityType, entry,
                costAdjustEntry);
        // 有单据生成
        oldDiffBillIdSet.add(costAdjustInfo.getLong("id"));
    }

    /**
     * 根据编码规则生成单据号
     *
     * @param bill
     * @param orgId
     * @return
     */
    private String createBillNo(DynamicObject bill, String orgId) {
        // Uses the code-rule number; if it is empty or blank, the current time in milliseconds as
        // text becomes the number.
        String billNo = CodeRuleServiceHelper.getNumber(null, bill, orgId);
        if (StringUtils.isEmpty(billNo) || "".equals(billNo.trim())) {
            billNo = String.valueOf(System.currentTimeMillis());
        }
        return billNo;
    }

    /**
     * 旧单的id和对应行
     *
     * @param oldDiffBills
     * @return
     */
    private Map<Long, DynamicObject> getOldAdjEntryInfoMap(DynamicObject[] oldDiffBills) {
        // Flattens the source bills into entry id to entry; an entry id seen twice keeps the later
        // entry.
        Map<Long, DynamicObject> entryInfosMap = new HashMap(16);
        for (DynamicObject oldDiffBill : oldDiffBills) {
            DynamicObjectCollection entrys = oldDiffBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                entryInfosMap.put(entry.getLong("id"), entry);
            }
        }
        return entryInfosMap;
    }

    /**
     * 构建成本差额
     *
     * @param newDiffBills
     * @param oldAdjEntryInfoMap
     * @return
     */
    private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] newDiffBills,
                                                               Map<Long, DynamicObject> oldAdjEntryInfoMap) {
        // For each new entry and each difference type, scales the source entry's detail rows by
        // the bill's ratio, puts the rounding gap on the largest detail, and emits one param per
        // non-zero detail amount for the audit.
        List<CostAdjustDetailParams> paramsList = new ArrayList();
        for (DynamicObject newDiffBill : newDiffBills) {
            DynamicObjectCollection newDiffBillEntry = newDiffBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject outentry : newDiffBillEntry) {
                for (String diffType : DIFF_TYPES) {
                    // 库存调整单的总差额
                    BigDecimal oldTotalAmount = outentry.getBigDecimal("diff_" + diffType.toLowerCase());
                    long entryId = outentry.getLong("id");
                    Long srcBillEntryId = outentry.getLong("srcbillentryid");
                    String number = newDiffBill.getString("billno");
                    // The ratio comes from the map filled in createCostAdjustHead: -1 for
                    // reversals, 1 for full re-posts, a fraction for split shares.
                    BigDecimal rate = oldAdjEntryRateMap.get(number);
                    // Entries whose source entry is not among the loaded source bills produce no
                    // params.
                    if (oldAdjEntryInfoMap.containsKey(srcBillEntryId)) {
                        // 根据出库比例调整差额
                        DynamicObject inEntry = oldAdjEntryInfoMap.get(srcBillEntryId);
                        // The source entry's detail rows hold difference amounts per cost element,
                        // named ddiff_<code>.
                        DynamicObjectCollection inEntryDetails = inEntry.getDynamicObjectCollection("subentryentity");
                        // 差额
                        BigDecimal diffAmount;
                        // 差额比例调整后总计
                        BigDecimal rateTotalAmount = BigDecimal.ZERO;
                        diffAmount = BigDecimal.ZERO;
                        //比例金额最大的分录id
                        Long maxEntryId = 0L;
                        //比例最大的金额
                        BigDecimal maxDetailAmount = BigDecimal.ZERO;
                        DiffAllocHelper.writeLog(logger,"OldUnDiffAllocStdBillHelper_> buildCostAdjustDetail rate=" + rate);
                        // With ratio 1 or -1 each detail is reproduced whole or negated, so no
                        // rounding gap arises and diffAmount stays 0.
                        if (rate.compareTo(BigDecimal.ONE) == 0 || rate.compareTo(BigDecimal.ONE.negate()) == 0) {
                            // rate为1或-1时是完整一单调整单，无需计算差额
                        } else {
                            // 明细金额按比例计算
                            for (DynamicObject detail : inEntryDetails) {
                                Long detailId = detail.getLong("id");
                                // 差额乘以比例
                                BigDecimal newSubAdjustamt = detail.getBigDecimal("ddiff_" + diffType.toLowerCase())
                                        .multiply(rate)
                                        .setScale(newDiffBill.getInt("currency" + ".amtprecision"), RoundingMode.HALF_UP);
                                rateTotalAmount = rateTotalAmount.add(newSubAdjustamt);
                                //查出差额最大的分录id和差额
                                if(maxEntryId == 0L || newSubAdjustamt.abs().compareTo(maxDetailAmount.abs()) > 0){
                                    // Tracks the detail with the largest absolute rounded share;
                                    // the first detail starts it and ties keep the earlier one.
                                    maxDetailAmount = newSubAdjustamt;
                                    maxEntryId = detailId;
                                }
                            }
                            // 差额重新计算一下 保证调整单单据单据金额和明细金额一致，避免精度问题
                            diffAmount = oldTotalAmount.subtract(rateTotalAmount);
                        }
                        // diffAmount is the gap between the entry total and the sum of rounded
                        // detail shares; e.g. three details of 0.01 at ratio 0.5 round to 0.01
                        // each (sum 0.03), while the entry total 0.03 times 0.5 rounds to 0.02, so
                        // diffAmount is -0.01 and lands on the first detail, giving 0.00, 0.01 and
                        // 0.01.
                        DiffAllocHelper.writeLog(logger,"OldUnDiffAllocStdBillHelper_> buildCostAdjustDetail diffAmount="+ diffAmount.doubleValue());

                        // One param per detail row and difference type; the new entry id ties it
                        // to the new bill, and the element ids come from the source detail.
                        for (DynamicObject detail : inEntryDetails) {
                            CostAdjustDetailParams param = new CostAdjustDetailParams();
                            // 标准差异调整单分录id
                            param.setEntryid(entryId);
                            // 成本要素id
                            param.setCostElementId(detail.getLong("costelement.id"));
                            // 成本子要素id
                            param.setCostSubElementId(detail.getLong("costsubelement.id"));
                            Long detailId = detail.getLong("id");
                            //不为0的，把差额加到最大的分录中去
                            if(diffAmount.compareTo(BigDecimal.ZERO) != 0){
                                // The gap is added only to the largest detail, so the params of
                                // one entry and type add up to that entry's own difference amount.
                                if(maxEntryId == detailId.longValue()){
                                    param.setAdjustAmt(detail.getBigDecimal("ddiff_" + diffType.toLowerCase())
                                            .multiply(rate).setScale(newDiffBill.getInt("currency" + ".amtprecision"), RoundingMode.HALF_UP).add(diffAmount));
                                }else{
                                    param.setAdjustAmt(detail.getBigDecimal("ddiff_" + diffType.toLowerCase())
                                            .multiply(rate).setScale(newDiffBill.getInt("currency" + ".amtprecision"), RoundingMode.HALF_UP));
                                }
                            }else {
                                param.setAdjustAmt(detail.getBigDecimal("ddiff_" + diffType.toLowerCase()).multiply(rate)
                                        .setScale(newDiffBill.getInt("currency" + ".amtprecision"), RoundingMode.HALF_UP));
                            }

                            // Zero amounts are dropped, like the 0.00 detail in the example above,
                            // so a detail row may yield fewer than thirteen params.
                            BigDecimal adjustAmt = BigDecimal.ZERO;
                            adjustAmt = param.getAdjustAmt();
                            // 不为0的详情才传参
                            if (adjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                                // setParamSubDdiffAmt stores the amount on the param under this
                                // difference type before the param is kept.
                                CalStdcostdiffbillHelper.setParamSubDdiffAmt(diffType, adjustAmt, param);
                                paramsList.add(param);
                            }
                        }
                    }
                }
            }

        }
        return paramsList;
    }
}
