/*
 * For each calculation range, finds approved inbound cost adjustments dated before the cost
 * account's current period and compares their adjusted base quantity, per create type and
 * calculation dimension, with the quantity carried into the current period. Where the adjusted
 * quantity is larger, part or all of each adjustment is moved to a new outbound adjustment bill of
 * create type "V", which is saved and then audited. Data passes as DataSets: adjustment query,
 * join of cost-record base quantity, dedupe and totals, join of balance quantity, filter, then one
 * bill per surviving row. Bills of type "V" left by earlier runs are unaudited and deleted first.
 * The ids of the source bills are kept in inAdjBillIdSet while bills are built, read at audit time
 * and cleared after a successful audit.
 */
package kd.fi.calx.algox.helper;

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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.BalanceDimFieldParser;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.CostAdjustDetailParams;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.function.PrevCaldimensionFieldMapFunction;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * 前期成本处理：出库调差生成成本调整单
 */
public class GPAPrevCostAdjustHelper {

    private static final Log logger = LogFactory.getLog(GPAPrevCostAdjustHelper.class);
    /**
     * Create types of the inbound adjustment bills that getInAllAdjustSet reads; "V", the type
     * this helper gives its own bills, is not in the list, so a rerun never treats generated bills
     * as inbound adjustments.
     */
    private static final String[] PREVCOST_ADJUSTBILL_CREATETYPE = new String[]{"B", "U", "I", "J", "D", "B-A1"};
    //维度取值工具类
    private BalanceDimFieldParser balanceDimFieldParser;
    //维度字段
    private Set<String> dimFields;
    //入库成本调整单id
    private Set<Long> inAdjBillIdSet;
    //是否启用日余额表
    private boolean daily_bal = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL);

    /**
     * dimFields is read from the parser once here and reused for the join field lists, the balance
     * select list and the grouping in groupIgnoreElement.
     */
    public GPAPrevCostAdjustHelper() {
        this.balanceDimFieldParser = new BalanceDimFieldParser();
        dimFields = balanceDimFieldParser.getDimFields();
        // Filled by addCostAdjustBillEntry while bills are built; it is cleared only after a
        // successful audit, so it holds source bills from every range processed since the last
        // successful audit.
        this.inAdjBillIdSet = new HashSet<>(16);
    }

    /**
     * 出库调差处理
     *
     * @param holder 计算范围holder
     */
    public void dealOutAdjustGpa(CalOutDataRangeHolder holder) {
        // Ranges are handled one after another; a failed unaudit or audit throws KDBizException,
        // and the ranges after it are not processed.
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            //会计期间
            Long period = range.getPeriodId();
            //物料
            Set<Long> materialSet = getMaterialSetByRange(range);
            //成本核算账簿
            Long costaccountId = range.getCostAccountId();
            //核算范围
            Long calRangeId = range.getCalRangeId();
            //核算组织
            Long calOrgId = range.getCalOrgId();
            // Parameters are read per calculation organisation, so two ranges of different orgs
            // can follow different modes.
            AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
            Boolean deleteprecostadj = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "deleteprecostadj");// 是否删除前期损益调整单
            String prevCostParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
            // Existing "V" bills are kept only when the delete flag is explicitly false and the
            // mode is "no"; a null flag, a true flag, or any other mode (including null) unaudits
            // and deletes them.
            if (deleteprecostadj == null || deleteprecostadj || !"no".equals(prevCostParam)) {
                //反审核并删除已生成的前期成本调整单(createtype为"V")
                unauditVCreateTypeAdjust(period, materialSet, costaccountId, calRangeId);
            }
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> prevCostParam:" + prevCostParam);

            //proportion: 按比例分摊调整金额;
            //all: 调整金额全部转出
            if (!"proportion".equals(prevCostParam) && !"all".equals(prevCostParam)) {
                //all,proportion以外其他的分摊方式不需要处理前期成本
                continue;
            }

            //查询所有入库的成本调整信息
            DataSet inAllAdjustSet = getInAllAdjustSet(period, materialSet, costaccountId, calRangeId);
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet0");
            //入库成本记录中入库单据明细id
            Set<Long> recordEntryIds = new HashSet<>(16);
            //成本调整中物料id
            Set<Long> materialEntryIds = new HashSet<>(16);
            //成本记录中入库单据id
            Set<Long> recordIds = new HashSet<>(16);
            // The loop runs over a copy, so inAllAdjustSet can still be mapped and joined below.
            for (Row row : inAllAdjustSet.copy()) {
                recordEntryIds.add(row.getLong("invbillentryid"));
                materialEntryIds.add(row.getLong("material"));
                recordIds.add(row.getLong("invbillid"));
            }

            // Both sets come from the same rows, so they are empty together when the query
            // returned no adjustment rows; the range is then skipped.
            if ((recordEntryIds.isEmpty()) || (recordIds.isEmpty())) {
                //成本调整单中入库单据id为空，则跳过
                continue;
            }
            //转换维度字段
            //caldimensionvalue
            inAllAdjustSet = inAllAdjustSet.map(new PrevCaldimensionFieldMapFunction(inAllAdjustSet.getRowMeta(), costaccountId));
            //查询入库的"基本单位数量"
            DataSet inRecordSet = getCostRecordBaseqty(recordEntryIds, recordIds);

            // The dimension fields are carried through the select so that each row keeps its
            // dimension values after the join.
            String[] joinDims = dimFields.toArray(new String[]{});
            //将"基本单位数量"加入到成本调整集中
            String[] leftFields = ArrayUtils.concatAll(new String[]{"calorg", "id", "entryid", "invbillentryid",
                    "createtype", "accounttype", "periodid","entryseq",
                    "adjustamt", "invbizdate", "amtprecision", "singleadjustamt", "calrange", "caldimensionvalue"}, joinDims);
            String[] rightFields = new String[]{"baseqty"};
            // A left join keeps adjustment rows that have no matching cost-record entry; their
            // baseqty is null.
            inAllAdjustSet = inAllAdjustSet.leftJoin(inRecordSet).on("invbillentryid", "entryid").select(leftFields, rightFields).finish();

            //将成本调整单去重后( 根据 成本调整的来源单据明细ID + 调整类型(createtype)+ 核算维度hash)求基本单位数量和分摊金额的和
            DataSet unRepeatAdjustSet = inAllAdjustSet.groupBy(new String[]{"invbillentryid","createtype","caldimensionvalue"}).max("baseqty").sum("adjustamt").finish();
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet1");
            // The first grouping takes max of baseqty per inbound entry, so several adjustment
            // lines on one inbound entry count its quantity once; this grouping then adds across
            // entries. Example: entry 1 has lines of 5 and 3 with baseqty 10, entry 2 one line of
            // 2 with baseqty 4, all type B in one dimension; the result is baseqty 14, adjustamt
            // 10.
            DataSet inSumAdjustSet = unRepeatAdjustSet.groupBy(new String[]{"createtype","caldimensionvalue"}).sum("baseqty").sum("adjustamt").finish();
            //同维度/调整类型的基本单位数量(总）进行关联得到totaladjustqty & adjustamt
            JoinDataSet joinAdjustSet = inAllAdjustSet.leftJoin(inSumAdjustSet);
            // Rows are matched to their group totals on both create type and calculation dimension
            // value.
            joinAdjustSet = joinOnSelectDims(joinAdjustSet,new String[]{"createtype","caldimensionvalue"});
            // Each original row keeps its own singleadjustamt and gains its group totals as
            // totaladjustqty and totaladjustcost, which dealGPARageOutCost compares and divides.
            inAllAdjustSet = joinAdjustSet.select((inAllAdjustSet.getRowMeta()).getFieldNames(), new String[]{"baseqty as  totaladjustqty", "adjustamt as totaladjustcost"}).finish();

            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet2");
            //获取期初结存数量
            inAllAdjustSet = getBalanceSetQty(range, period, costaccountId, inAllAdjustSet, materialEntryIds, new String[]{"caldimensionvalue"});

            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet3");
            //过滤出调整数量大于期初结存数量的记录
            List<DynamicObject> outCostAdjustList = new ArrayList<>(16);
            // Rows whose dimension has no balance row (null periodendqty) are kept here and
            // treated as zero opening quantity in dealGPARageOutCost.
            inAllAdjustSet = inAllAdjustSet.filter("totaladjustqty > periodendqty or periodendqty is null");
            //处理符合条件的调差生成出库调差单
            for (Row row : inAllAdjustSet) {
                DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet4");

                // Returns null when the quantity does not exceed the opening quantity or the
                // computed amount is zero, so such rows add no bill.
                DynamicObject outCostAdjustBill = dealGPARageOutCost(row, prevCostParam);
                if (outCostAdjustBill != null) {
                    outCostAdjustList.add(outCostAdjustBill);
                }
            }
            // Nothing is saved or audited for a range that produced no bill.
            if (outCostAdjustList == null || outCostAdjustList.size() <= 0) {
                //数据为空则跳过
                continue;
            }
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> outCostAdjustList=" + outCostAdjustList.size());
            //直接保存
            SaveServiceHelper.save(outCostAdjustList.toArray(new DynamicObject[outCostAdjustList.size()]));
            //用于提交操作的成本调整单集
            Set<Long> outAdjustIdset = new HashSet<>(outCostAdjustList.size());
            // The ids are read after the save, so they are the ones the save assigned.
            for (DynamicObject info : outCostAdjustList) {
                outAdjustIdset.add(info.getLong("id"));
            }
            //审核成本调整单
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> outcostAdjustSetIds:" + outAdjustIdset);
            // The saved bills are loaded again by id and these loaded objects, not the in-memory
            // list, are passed to audit.
            DynamicObject[] outCostAdjusts = BusinessDataServiceHelper.load(outAdjustIdset.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> inAdjBillIdSet:" + inAdjBillIdSet);
            // Source inbound adjustment bills are loaded so their cost-element sub-entries can be
            // matched to the new entries in buildCostAdjustDetail.
            DynamicObject[] inCostAdjusts = BusinessDataServiceHelper.load(inAdjBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
            // 需要将入库调整单的分录信息放入Map中
            Map<Long, DynamicObject> inAdjEntryInfoMap = getInAdjEntryInfoMap(inCostAdjusts);
            // 获取明细
            List<CostAdjustDetailParams> paramsList = buildCostAdjustDetail(outCostAdjusts, inAdjEntryInfoMap);

            OperateOption option = OperateOption.create();
            String params = SerializationUtils.toJsonString(paramsList);

            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> outCostAdjustList params:" + params);
            // The audit receives one cost element and sub-element per new entry as JSON under this
            // variable name.
            option.setVariableValue("CostAdjustDetailParms", params);
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true"); // 跳过前置校验
            //未启用日余额表时不更新日余额表
            if (!daily_bal) {
                // With the daily balance switch off, the audit is told not to update balances.
                option.setVariableValue("not_update_bal", "true");
            }
            // Audit runs once for all bills of this range.
            OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", outCostAdjusts, option);
            // On failure the message joins a localized prefix, the overall message if not blank,
            // and each error on its own line, then throws.
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("成本调整单审核失败：", "GPAPrevCostAdjustHelper_1", "fi-calx-algox", new Object[0]));
                String errorMsg = result.getMessage();
                if (!StringUtils.isBlank(errorMsg)) {
                    msg.append(errorMsg);
                }
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                throw new KDBizException(msg.toString());

            } else {
                // Clearing after success means the next range loads only the source bills it
                // records itself.
                if (inAdjBillIdSet != null && inAdjBillIdSet.size() > 0) {
                    inAdjBillIdSet.clear();
                }
            }
        }
    }

    /**
     * Returns the base quantity of each inbound cost-record entry as entryid and baseqty, filtered
     * by entry ids and narrowed by header ids when any are given.
     */
    private DataSet getCostRecordBaseqty(Set<Long> recordEntryIds, Set<Long> recordIds) {
        QFilter recordFilter = new QFilter("entry.id", "in", recordEntryIds);
        if ((recordIds != null) && (recordIds.size() > 0)) {
            recordFilter.and("id", "in", recordIds);
        }
        String recordFields = "entry.id as entryid,entry.baseqty as baseqty";
        DataSet inRecordSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity", recordFields, recordFilter.toArray(), null);
        return inRecordSet;
    }

    /**
     * Adds periodendqty to each adjustment row: the balance quantity in effect at the start of the
     * current period, summed per value of joinDims (the caller passes caldimensionvalue only).
     */
    private DataSet getBalanceSetQty(CalOutDataRangeHolder.CalOutRange range, Long period, Long costaccountId, DataSet inAllAdjustSet, Set<Long> materialEntryIds, String[] joinDims) {
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        if ((materialEntryIds != null) && (materialEntryIds.size() > 0)) {
            filter.and("material", "in", materialEntryIds);
        }

        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
        if (currentPeriod != null) {
            // Periods are compared as year*100+number; year 10 with period number 5 gives 1005.
            int periodNum = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
            // Balance rows starting before the current period and ending in or after it are the
            // rows still in effect when the period starts, so their quantity is the opening
            // quantity.
            filter.and("period", "<", Integer.valueOf(periodNum));
            filter.and("endperiod", ">=", Integer.valueOf(periodNum));
        }
        // Without a calculation range id the balance query covers every range of the account.
        if (range.getCalRangeId() != null) {
            filter.and("calrange", "=", range.getCalRangeId());
        }

        // The entity depends on the balance model; getBalanceBizField picks the quantity field by
        // the same test so both agree.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";

        DataSet balanceSet = QueryServiceHelper.queryDataSet(getClass().getName(), balanceEntity, getBalanceBizField(), filter.toArray(), null);
        //将余额表忽略成本要素、成本子要素后再聚合
        if (CalBalanceModelHelper.isNewBalance()) {
            // The new balance is split by cost element and sub-element; grouping them away first
            // keeps one row per dimension.
            balanceSet = groupIgnoreElement(balanceSet);
        }
        //转换维度字段
        balanceSet = balanceSet.map(new PrevCaldimensionFieldMapFunction(balanceSet.getRowMeta(), costaccountId));

        //汇总
        balanceSet = balanceSet.groupBy(joinDims).sum("periodendqty").finish();

        // Left join: adjustment rows with no matching balance get a null periodendqty.
        JoinDataSet joinDataSet = inAllAdjustSet.join(balanceSet, JoinType.LEFT);
        joinDataSet = joinOnSelectDims(joinDataSet , joinDims);
        // Only periodendqty is added; all adjustment columns keep their names.
        inAllAdjustSet = joinDataSet.select((inAllAdjustSet.getRowMeta()).getFieldNames(), new String[]{"periodendqty"}).finish();
        return inAllAdjustSet;
    }

    /**
     * 获取物料集
     *
     * @param range 计算范围
     * @return 物料集
     */
    private Set<Long> getMaterialSetByRange(CalOutDataRangeHolder.CalOutRange range) {
        // An empty result leaves the material filter out of both adjustment queries, so every
        // material of the account is read.
        Set<Long> materialSet = new HashSet<>(16);
        if ((range.getMaterialSetList() == null) || (range.getMaterialSetList().isEmpty())) {
            return materialSet;
        }
        for (Set<Object> matSet : range.getMaterialSetList()) {
            for (Object mat : matSet) {
                // Each id is parsed from its string form, so an element that is not a number
                // throws NumberFormatException.
                materialSet.add(Long.valueOf(mat.toString()));
            }
        }
        return materialSet;
    }

    /**
     * 根据期间和范围获取成本调整单
     *
     * @param period       会计期间
     * @param materialSet  物料Id集
     * @param costaccountId 成本核算账簿
     * @param calRangeId   核算范围ID
     */
    private DataSet getInAllAdjustSet(Long period, Set<Long> materialSet, Long costaccountId, Long calRangeId) {
        // Only approved ("C") bills of the listed create types are read.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("createtype", "in", PREVCOST_ADJUSTBILL_CREATETYPE);
        if (costaccountId != null) {
            filter.and("costaccount", "=", costaccountId);
            // The begin-date restriction applies only when a cost account is given, since the
            // current period is looked up from it.
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
            if (currentPeriod != null) {
                Date beginDate = currentPeriod.getDate("begindate");//账簿当前会计期间的起始日期
                filter.and("entryentity.invbizdate", "<", beginDate);//只取入库日期在账簿当前期间开始之前的成本调整分录
            }
        }
        if (period != null) {
            filter.and("period", "=", period);
        }
        if (calRangeId != null) {
            filter.and("entryentity.calrange", "=", calRangeId);
        }
        if ((materialSet != null) && (materialSet.size() > 0)) {
            filter.and("entryentity.material", "in", materialSet);
        }
        // Only entries of the WEIGHTAVG and SPPRICE account types are read;
        // unauditVCreateTypeAdjust limits deletion to the same two types.
        Set<String> accounttypeStr = new HashSet<>(16);
        accounttypeStr.add(AccountTypeEnum.WEIGHTAVG.getValue());
        accounttypeStr.add(AccountTypeEnum.SPPRICE.getValue());
        filter.and("entryentity.accounttype", "in", accounttypeStr);
        // Field list comes from getCostAdjustBizField, including periodid, singleadjustamt and the
        // caldimensionvalue column used in joins.
        DataSet inAllAdjustSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(),
                new QFilter[]{filter}, null);
        return inAllAdjustSet;
    }

    /**
     * 反审核并删除生成类型为V的已审核成本调整单
     *
     * @param period       会计期
     * @param materialSet  物料集
     * @param costaccountId 成本核算账簿
     * @param calRangeId   核算范围id
     */
    private void unauditVCreateTypeAdjust(Long period, Set<Long> materialSet, Long costaccountId, Long calRangeId) {
        // Same scope as getInAllAdjustSet, but picks approved bills of type "V" and has no date
        // limit, so every generated bill in the period, account, range and materials is removed.
        QFilter filter = new QFilter("createtype", "=", "V");
        filter.and("billstatus", "=", "C");
        if (costaccountId != null) {
            filter.and("costaccount", "=", costaccountId);
        }
        if (period != null) {
            filter.and("period", "=", period);
        }
        if (calRangeId != null) {
            filter.and("entryentity.calrange", "=", calRangeId);
        }
        if ((materialSet != null) && (materialSet.size() > 0)) {
            filter.and("entryentity.material", "in", materialSet);
        }
        Set<String> accounttypeStr = new HashSet<>(16);
        accounttypeStr.add(AccountTypeEnum.WEIGHTAVG.getValue());
        accounttypeStr.add(AccountTypeEnum.SPPRICE.getValue());
        filter.and("entryentity.accounttype", "in", accounttypeStr);
        // Loads every field of the entity so the unaudit operation gets complete objects;
        // setLength then removes the last comma.
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType("cal_costadjust_subentity");
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        fields.setLength(fields.length() - 1);
        DynamicObject[] outAdjusts = BusinessDataServiceHelper.load("cal_costadjust_subentity", fields.toString(), filter.toArray());
        Set<Long> outAdjustIds = new HashSet<>(16);
        if ((outAdjusts != null) && (outAdjusts.length > 0)) {
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper unauditVCreateTypeAdjust_> outAdjusts:" + outAdjusts.length);

            OperateOption op = OperateOption.create();
            DiffAllocHelper.writeLog(logger, String.format(ResManager.loadKDString("前期成本处理调用接口：成本调整单反审核开始:%1$s", "GPAPrevCostAdjustHelper_2", "fi-calx-algox", new Object[0]), outAdjusts[0].getString("billno")));
            // unwriteoff, ishasright and ignoreValidation are set for the unaudit operation.
            op.setVariableValue("unwriteoff", "true");
            op.setVariableValue("ishasright", "true");
            op.setVariableValue("ignoreValidation", "true"); // 跳过前置校验
            //未启用日余额表时不更新日余额表
            if (!daily_bal) {
                op.setVariableValue("not_update_bal", "true");
            }
            // All matching bills are unaudited in one call; deletion happens only after it
            // succeeds.
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", outAdjusts, op);
            if (!result.isSuccess()) {
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("成本调整单反审核失败：", "GPAPrevCostAdjustHelper_0", "fi-calx-algox", new Object[0]));
                String errorMsg = result.getMessage();
                if (!StringUtils.isBlank(errorMsg)) {
                    msg.append(errorMsg);
                }
                // Error texts go through a set, so repeated messages appear once, in no fixed
                // order.
                if (!errors.isEmpty()) {
                    Set<String> msgSet = new HashSet<>(16);
                    for (IOperateInfo error : errors) {
                        OperateInfo operror = (OperateInfo) error;
                        msgSet.add(operror.getMessage());
                    }
                    for (String msgString : msgSet) {
                        msg.append(msgString).append('\n');
                    }
                }
                throw new KDBizException(msg.toString());
            } else {
                // Ids are taken from the loaded bills because the delete filters by id.
                for (DynamicObject outAdjust : outAdjusts) {
                    Long id = outAdjust.getLong("id");
                    outAdjustIds.add(id);
                }
                DiffAllocHelper.writeLog(logger, String.format(ResManager.loadKDString("前期成本处理调用接口：成本调整单反审核结束:%1$s", "GPAPrevCostAdjustHelper_3", "fi-calx-algox", new Object[0]), outAdjusts[0].getString("billno")));
                DiffAllocHelper.writeLog(logger, String.format(ResManager.loadKDString("前期成本处理调用接口：成本调整单反审核信息:%1$s", "GPAPrevCostAdjustHelper_4", "fi-calx-algox", new Object[0]), result.getMessage()));
                // Only the first successful id is logged.
                DiffAllocHelper.writeLog(logger, String.format(ResManager.loadKDString("前期成本处理调用接口：成本调整单反审核成功ID:%1$s", "GPAPrevCostAdjustHelper_5", "fi-calx-algox", new Object[0]), result.getSuccessPkIds().get(0)));
                DiffAllocHelper.writeLog(logger, String.format(ResManager.loadKDString("前期成本处理调用接口：成本调整单删除开始:%1$s", "GPAPrevCostAdjustHelper_6", "fi-calx-algox", new Object[0]), filter));
                // Deletes by the collected ids, so only bills that were unaudited here are
                // removed.
                DeleteServiceHelper.delete("cal_costadjust_subentity", new QFilter[]{new QFilter("id", "in", outAdjustIds)});
                DiffAllocHelper.writeLog(logger, String.format(ResManager.loadKDString("前期成本处理调用接口：成本调整单删除结束:%1$s", "GPAPrevCostAdjustHelper_7", "fi-calx-algox", new Object[0]), filter));
            }
        }
    }

    /**
     * 根据调整记录计算出库调整金额，并生成成本调整单
     *
     * @param row             调整记录行
     * @param prevCostParam   前期成本处理参数
     */
    private DynamicObject dealGPARageOutCost(Row row, String prevCostParam) {
        // Amount stays zero, and no bill is made, unless a branch below sets it.
        BigDecimal outAdjustAmt = new BigDecimal("0");
        BigDecimal totaladjustqty = row.getBigDecimal("totaladjustqty");
        if (totaladjustqty != null) {
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> totaladjustqty=" + totaladjustqty.doubleValue());
        }
        // The joined balance quantity is used as the opening quantity; a missing balance counts as
        // zero.
        BigDecimal periodbeginqty = row.getBigDecimal("periodendqty");
        if (periodbeginqty != null) {
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> periodbeginqty =" + periodbeginqty.doubleValue());
        } else {
            periodbeginqty = BigDecimal.ZERO;
        }
        DynamicObject outCostAdjustBill = null;
        // No bill when the total adjusted quantity is missing or does not exceed the opening
        // quantity.
        if ((totaladjustqty == null) || (periodbeginqty == null) || (totaladjustqty.compareTo(periodbeginqty) <= 0)) {
            return null;
        }

        BigDecimal totaladjustcost = row.getBigDecimal("totaladjustcost");
        DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> totaladjustcost=" + totaladjustcost.doubleValue());
        BigDecimal sinaleadjustcost = row.getBigDecimal("singleadjustamt");
        DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> sinaleadjustcost=" + sinaleadjustcost.doubleValue());

        // With positive opening stock, the mode chooses the amount; with zero or negative opening
        // stock the row's full amount is moved.
        if (periodbeginqty.compareTo(BigDecimal.ZERO) > 0) {
            //期初结存数量大于0
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> PrevCostAdjustConstant prevCostParam=" + prevCostParam);
            // In proportion mode a zero group cost or quantity leaves the amount at zero, so no
            // bill is created.
            if (("proportion".equals(prevCostParam)) &&
                    (totaladjustcost.compareTo(BigDecimal.ZERO) != 0)
                    && (totaladjustqty.compareTo(BigDecimal.ZERO) != 0)) {
                // The excess-quantity share of group cost, kept at scale 10. Example:
                // totaladjustcost 100, totaladjustqty 10, opening 4 gives 100*6/10 = 60; a row
                // with singleadjustamt 30 and amtprecision 2 then gets 60*30/100 = 18.00.
                BigDecimal allTotalCost = totaladjustcost.multiply(totaladjustqty.subtract(periodbeginqty)).divide(totaladjustqty, 10, RoundingMode.HALF_UP);
                outAdjustAmt = allTotalCost.multiply(sinaleadjustcost).divide(totaladjustcost, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
            }
            // In all mode the row's whole adjustment amount is moved whatever the opening stock.
            if ("all".equals(prevCostParam)) {
                //全部转出
                outAdjustAmt = sinaleadjustcost;
            }
        } else {
            //期初无结存时全部转出
            outAdjustAmt = sinaleadjustcost;
        }
        // Zero amounts create no bill.
        if (outAdjustAmt.compareTo(BigDecimal.ZERO) != 0) {
            outCostAdjustBill = createCostAdjustBill(row.getLong("id"), row.getLong("invbillentryid"), outAdjustAmt);
        }
        return outCostAdjustBill;
    }

    /**
     * Loads the source inbound adjustment bill as cal_costadjustbill and copies its head and the
     * entry matching invenrtyid into a new bill.
     */
    private DynamicObject createCostAdjustBill(Long adjustId, Long invenrtyid, BigDecimal outAdjustAmt) {
        DynamicObject costAdjustInfo = BusinessDataServiceHelper.loadSingle(adjustId, "cal_costadjustbill");
        DynamicObject outCostAdjustBill = createCostAdjustHead(costAdjustInfo);
        addCostAdjustBillEntry(invenrtyid, outAdjustAmt, costAdjustInfo, outCostAdjustBill);
        return outCostAdjustBill;
    }

    /**
     * 建立成本调整单头
     */
    private DynamicObject createCostAdjustHead(DynamicObject costAdjustInfo) {
        // The new head copies org, account, bill type, currency, period, admin org and dates from
        // the source; status "B", create type "V" and difftype "B" are fixed.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        costAdjustBill.set("calorg", costAdjustInfo.getDynamicObject("calorg"));//核算组织
        costAdjustBill.set("costaccount", costAdjustInfo.getDynamicObject("costaccount"));//成本核算账簿
        // calorg and costaccount are set before numbering so they are on the bill passed to the
        // code rule.
        String number = createBillNo(costAdjustBill, String.valueOf(((DynamicObject) costAdjustInfo.getDynamicObject("calorg")).getPkValue()));
        costAdjustBill.set("billno", number);
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("biztype", "B");
        costAdjustBill.set("billtype", costAdjustInfo.getDynamicObject("billtype"));//单据类型
        costAdjustBill.set("currency", costAdjustInfo.get("currency"));//币种
        costAdjustBill.set("period", costAdjustInfo.get("period"));//会计期
        costAdjustBill.set("createtype", "V");
        costAdjustBill.set("difftype", "B");
        costAdjustBill.set("adminorg", costAdjustInfo.getDynamicObject("adminorg"));//行政组织
        costAdjustBill.set("bizdate", costAdjustInfo.getDate("bizdate"));
        costAdjustBill.set("bookdate", costAdjustInfo.getDate("bookdate"));

        // Creator, modifier and auditor are all the current user with one timestamp.
        Long userId = RequestContext.get().getCurrUserId();
        Date date = TimeServiceHelper.now();
        costAdjustBill.set("creator", userId);
        costAdjustBill.set("createtime", date);
        costAdjustBill.set("modifier", userId);
        costAdjustBill.set("modifytime", date);
        costAdjustBill.set("auditor", userId);
        costAdjustBill.set("auditdate", date);
        costAdjustBill.set("cstype", "bd_customer");
        return costAdjustBill;
    }

    /**
     * 按编码规则生成单据编号，取不到时使用当前时间戳
     *
     * @param bill  单据
     * @param orgId 组织id
     */
    private String createBillNo(DynamicObject bill, String orgId) {
        // Falls back to the current time in milliseconds when the code rule returns an empty or
        // blank number.
        String billNo = CodeRuleServiceHelper.getNumber(null, bill, orgId);
        if (StringUtils.isEmpty(billNo) || "".equals(billNo.trim())) {
            billNo = String.valueOf(System.currentTimeMillis());
        }
        return billNo;
    }

    /**
     * 根据原行生成调差单
     */
    private void addCostAdjustBillEntry(Long invenrtyid, BigDecimal outAdjustAmt, DynamicObject costAdjustInfo,
                                        DynamicObject costAdjustBillHead) {
        DynamicObjectCollection costAdjustEntrys = costAdjustInfo.getDynamicObjectCollection("entryentity");
        DynamicObject costAdjustEntry = null;
        // The first source entry with the same inbound entry id is copied; if none matches,
        // nothing is added and the source bill id is not recorded.
        for (DynamicObject entry : costAdjustEntrys) {
            if (invenrtyid.compareTo(entry.getLong("invbillentryid")) == 0) {
                costAdjustEntry = entry;
                break;
            }
        }
        if (costAdjustEntry == null) {
            return;
        }
        DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", costAdjustEntry.get("storageorgunit"));//仓储组织
        entry.set("material", costAdjustEntry.get("material"));//物料
        entry.set("mversion", costAdjustEntry.get("mversion"));//物料版本
        entry.set("assist", costAdjustEntry.get("assist"));//辅助属性
        entry.set("lot", costAdjustEntry.get("lot"));//批号
        entry.set("baseunit", costAdjustEntry.get("baseunit"));//基本单位
        if (outAdjustAmt != null) {
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> addCostAdjustBillEntry outAdjustAmt=" + outAdjustAmt.doubleValue());
        }
        // The amount from dealGPARageOutCost replaces the source entry's amount; all other values
        // come from the source entry.
        entry.set("adjustamt", outAdjustAmt);//调整金额
        entry.set("warehouse", costAdjustEntry.get("warehouse"));//仓库
        entry.set("location", costAdjustEntry.get("location"));//库位
        entry.set("ownertype", "bos_org");
        entry.set("owner", costAdjustEntry.get("owner"));//货主
        entry.set("ecostcenter", costAdjustEntry.get("ecostcenter"));//成本中心
        entry.set("project", costAdjustEntry.get("project"));//项目

        costAdjustBillHead.set("biztype", "B");
        entry.set("invbizdate", costAdjustEntry.get("invbizdate"));
        entry.set("invauditdate", costAdjustEntry.get("invauditdate"));
        // These source links point back to the inbound adjustment entry; buildCostAdjustDetail
        // uses srcbillentryid to find it again.
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("srcbilltype", 986031578352241664L);
        entry.set("srcbizentityobject", "cal_costadjust_subentity");
        entry.set("srcbillnum", costAdjustInfo.get("billno"));
        entry.set("srcentryseq", costAdjustEntry.get("seq"));
        entry.set("srcbillid", costAdjustInfo.get("id"));
        entry.set("srcbillentryid", costAdjustEntry.get("id"));
        entry.set("invtype", costAdjustEntry.get("invtype"));//库存类型
        entry.set("invstatus", costAdjustEntry.get("invstatus"));//库存状态
        entry.set("calrange", costAdjustEntry.get("calrange"));//核算范围
        entry.set("caldimension", costAdjustEntry.get("caldimension"));//核算维度
        entry.set("accounttype", costAdjustEntry.get("accounttype"));//账户类型
        String accType = costAdjustEntry.getString("accounttype");
        // Inbound bill links are copied only for MOVEDAVG_INTIME and FIFO account types.
        boolean isIntimeAccType = AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accType) || AccountTypeEnum.FIFO.getValue().equals(accType);
        if (isIntimeAccType) {//移动平均/先进先出
            entry.set("invbillid", costAdjustEntry.get("invbillid"));
            entry.set("invbillentryid", costAdjustEntry.get("invbillentryid"));
            entry.set("invbillnum", costAdjustEntry.get("invbillnum"));
            entry.set("inventryseq", costAdjustEntry.get("inventryseq"));
        }
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        // Extension fields listed by CommonSettingHelper are copied from the source entry to the
        // new entry.
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costAdjustEntityType, entry, costAdjustEntry);
        // Records the source bill so dealOutAdjustGpa can load it for cost-element details before
        // audit.
        this.inAdjBillIdSet.add(costAdjustInfo.getLong("id"));
    }

    /**
     * 构建成本调整单明细
     *
     * @param outCostAdjusts   出库调差生成的单据
     * @param inAdjEntryInfoMap 入库调整单分录ID与分录的映射
     */
    private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] outCostAdjusts,
                                                               Map<Long, DynamicObject> inAdjEntryInfoMap) {
        // Builds at most one detail per new entry: the cost element and sub-element of the first
        // source sub-entry with a non-zero sub_adjustamt, together with the new entry's full
        // adjustment amount.
        List<CostAdjustDetailParams> paramsList = new ArrayList<>();
        for (DynamicObject outDynamic : outCostAdjusts) {
            DynamicObjectCollection outcostadjustEntry = outDynamic.getDynamicObjectCollection("entryentity");

            for (DynamicObject outentry : outcostadjustEntry) {
                long entryId = outentry.getLong("id");
                Long srcBillEntryId = outentry.getLong("srcbillentryid");
                // Entries whose source entry is not among the loaded inbound bills get no detail.
                if (inAdjEntryInfoMap.containsKey(srcBillEntryId)) {
                    DynamicObjectCollection inEntryDetails = inAdjEntryInfoMap.get(srcBillEntryId).getDynamicObjectCollection("subentryentity");
                    for (DynamicObject detail : inEntryDetails) {
                        BigDecimal subAdjustamt = detail.getBigDecimal("sub_adjustamt");
                        if ((subAdjustamt != null) && (subAdjustamt.compareTo(BigDecimal.ZERO) != 0)) {
                            CostAdjustDetailParams param = new CostAdjustDetailParams();
                            param.setAdjustAmt(outentry.getBigDecimal("adjustamt"));//调整金额
                            param.setEntryid(entryId);
                            param.setCostElementId(detail.getLong("costelement.id"));
                            param.setCostSubElementId(detail.getLong("costsubelement.id"));
                            paramsList.add(param);
                            // Stops after the first qualifying sub-entry, so any other cost
                            // elements of the source entry are not passed on.
                            break;
                        }
                    }
                }
            }
        }
        return paramsList;
    }

    /**
     * 成本调整单查询字段
     *
     * @return 字段字符串
     */
    private String getCostAdjustBizField() {
        StringBuilder select = new StringBuilder();
        // Dimension fields from the parser come first so the select carries every dimension used
        // in joinDims.
        String costAdjustFields = this.balanceDimFieldParser.getCostAdjustFields();
        select.append(costAdjustFields);
        select.append("id,billno,difftype,entryentity.id as entryid,entryentity.seq as entryseq,calorg");
        // adjustamt is selected twice: adjustamt is summed in the groupings, while singleadjustamt
        // keeps each row's own amount for the proportion step.
        select.append(",isvoucher,TO_INT(period.periodyear*100+period.periodnumber) as periodid,billstatus,createtype,entryentity.adjustamt as adjustamt,entryentity.adjustamt as singleadjustamt");
        select.append(",currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision");
        select.append(",entryentity.accounttype as accounttype,entryentity.invbizdate as invbizdate,entryentity.calrange as calrange");
        // Every row starts with caldimensionvalue '0'; dealOutAdjustGpa maps it with
        // PrevCaldimensionFieldMapFunction before grouping and joining on it.
        select.append(",entryentity.material.group.longnumber as materialgrouplnum,'0' as caldimensionvalue");
        select.append(",entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid");
        return select.toString();
    }

    /**
     * 按维度字段逐个设置关联条件
     *
     * @param joinDataSet 联接结果集
     * @param joinDims    维度字段
     * @return 联接结果集
     */
    private JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
        // Each name adds an equality pair with the same field on both sides; an empty array adds
        // no condition.
        for (String joinDim : joinDims) {
            joinDataSet = joinDataSet.on(joinDim, joinDim);
        }
        return joinDataSet;
    }

    /**
     * 余额表查询字段
     *
     * @return 字段字符串
     */
    private String getBalanceBizField() {
        // Uses the same dimension fields as the adjustment query so both sides can be mapped to a
        // calculation dimension value the same way.
        StringBuilder select = new StringBuilder();
        //加入维度字段
        for (String dimField : this.dimFields) {
            select.append(dimField).append(",");
        }

        //新余额表的结存数量字段为baseqty_bal
        if(CalBalanceModelHelper.isNewBalance()){
            // The new balance quantity is aliased to periodendqty so later code uses one name for
            // both models.
            select.append("calrange,period,period as periodid,baseqty_bal as periodendqty");
        }else{
            select.append("calrange,period,period as periodid,periodendqty");
        }
        // caldimensionvalue and materialgrouplnum are selected as on the adjustment side, so the
        // map function works on both sets.
        select.append(",material.group.longnumber as materialgrouplnum,'0' as caldimensionvalue,calorg");
        return select.toString();
    }

    // 将入库调整单的分录放入Map中
    // map key : 调整单分录id; value: 调整单分录
    private Map<Long, DynamicObject> getInAdjEntryInfoMap(DynamicObject[] inCostAdjusts) {
        // Entries are keyed by their own id; a repeated id keeps the last entry.
        Map<Long, DynamicObject> entryInfosMap = new HashMap<>(16);
        for (DynamicObject inCostAdjust : inCostAdjusts) {
            DynamicObjectCollection entrys = inCostAdjust.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                entryInfosMap.put(entry.getLong("id"), entry);
            }
        }
        return entryInfosMap;
    }

    /**
     * 将余额表忽略成本要素、成本子要素后再聚合
     * @param balanceSet 余额数据集
     * @return 聚合后的余额数据集
     */
    private DataSet groupIgnoreElement(DataSet balanceSet){
        // Groups by every dimension except costelement and costsubelement, plus the fixed columns
        // selected in getBalanceBizField.
        StringBuilder groupFields = new StringBuilder();
        for (String dimField : this.dimFields) {
            //去除成本要素、成本子要素维度
            if(!"costsubelement".equals(dimField) && !"costelement".equals(dimField)){
                groupFields.append(dimField).append(",");
            }
        }
        groupFields.append("calrange,period,periodid,materialgrouplnum,caldimensionvalue,calorg");

        GroupbyDataSet groupByDataSet = balanceSet.groupBy(groupFields.toString().split(","));
        // With balance compression on, split rows are summed; otherwise max is taken.
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if(balCompress){
            //启用数据压缩
            groupByDataSet = groupByDataSet.sum("periodendqty");
        }else{
            //未启用数据压缩
            groupByDataSet = groupByDataSet.max("periodendqty");
        }

        balanceSet = groupByDataSet.finish().select(balanceSet.getRowMeta().getFieldNames());
        return balanceSet;
    }
}
