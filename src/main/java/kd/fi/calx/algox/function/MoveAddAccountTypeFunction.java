/*
 * Computes moving weighted-average costs for one reduce group of cost rows, one running balance
 * per cost domain, and records each step as formula text in a per-domain report holder. The reduce
 * call rebuilds the context and domain state, loads opening balances, then replays record and
 * adjustment rows in a configurable order. Inbound rows add their own cost to the running totals.
 * Outbound rows are costed at the current unit cost, with optional price lookups for zero or
 * negative balances. Grouped bills either wait in a temporary list or bring a difference
 * adjustment. Unless the running mode is 0, closing lines are written, cost updates are queued,
 * adjustment bills are saved and audited, and reports are stored in new transactions.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalServiceHelper;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.algox.report.RptStatus;

/**
 * 即时加权平均核算算法，按成本域逐笔计算出入库成本并写入计算报告。
 */
public class MoveAddAccountTypeFunction extends AbstractAccountTypeFunction {

    private static final long serialVersionUID = -4302725707069780021L;

    /**
     * Used only by afterCalcGroupCost, through DiffAllocHelper.writeLog, to log timings and before
     * and after costs.
     */
    private static Log logger = LogFactory.getLog(MoveAddAccountTypeFunction.class);
    /** 不按成本要素核算时使用的默认成本要素id */
    public static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;


    /**
     * 用来存放按成本域分组的的临时数据。
     * key 是成本域 id
     * value 是 CostDomainDataInfo
     * */
    private Map<String,CostDomainDataInfo> domainMap = new HashMap<>(128);

    /** 该算法所关联的元素成本 */
    private Map<Long,CostSubElement> elementMap;

    /** 核算范围的参数，是否按成本要素核算 */
    private boolean calbycostelement = false;

    /**
     * Recreated by every reduce call from its collector. It supplies the parameter cache, price
     * helper, group bill holder, balance calculator, option flags and the queue that gathers cost
     * updates.
     */
    AccountTypeContext ctx;

    /** 核算模式，等于0时不做期末处理 */
    private int runningMode;

    /** 核算组织是否启用循环计价 */
    private boolean isPriced = false;

    /** 成本核算范围，核算组织 */
    private long calOrgId;

    /** 成本核算范围，成本账簿 */
    private long costAccountId;

    /**
     * Kept alongside the copy given to super so that loadParameters can read the running mode map.
     */
    private CommonInfo commonInfo;


    /**
     * Hands all arguments to the parent and keeps commonInfo for later parameter loading; domain
     * state is built only when reduce runs.
     */
    public MoveAddAccountTypeFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap) {
        super(rowMeta ,commonInfo ,costAccountMap);
        this.commonInfo = commonInfo;
    }

    /**
     * Runs once per reduce group. Clearing domainMap stops domains from an earlier group leaking
     * into this one, and ctx must be rebuilt before doCalculate because every later step reads it.
     * The dataset made from the iterable is closed when the try block ends.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        try (DataSet ds = createDataSet(iterable)) {
            domainMap.clear();
            ctx = createContext(collector);
            doCalculate(ds);
        }

    }

    /**
     * Must run after calOrgId and costAccountId are set. A missing loop-pricing parameter reads as
     * false. The running mode is unboxed from the map, so a missing entry would throw here.
     */
    private void loadParameters() {

        ParamCache pc = ctx.getParamCache();
        Object iscyclebillcal = pc.getParamValue(calOrgId, "iscyclebillcal");
        isPriced = iscyclebillcal == null ? false : (boolean)iscyclebillcal;
        calbycostelement = pc.isCalByElement(costAccountId);
        Map<String, Integer> runningModeMap = commonInfo.getRunningModeMap();
        runningMode = runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue());
    }

    /**
     * Order matters here. The range ids feed loadParameters, which sets calbycostelement, and
     * initElementMap depends on that flag.
     */
    private void initCalRangeInfo(Row row) {
        calOrgId = row.getLong("calorg");
        costAccountId = row.getLong("costaccount");
        loadParameters();
        initElementMap();
    }

    /**
     * Drives one group from start to finish. It registers rows with the group holder, builds
     * domain state, loads and reports opening balances, derives opening unit costs, replays the
     * sorted records, and then runs the closing steps.
     */
    private void doCalculate(DataSet ds) {

        //由于读取数据的时候，因为版本号的性质，可能出库的数据先读取，此时就会认为是异常的（成本未确定），这时后来的最新的入库数据就不能再进行处理了，所以直接把成组的数据保存起来
        for (Row row : ds.copy()) {
            ctx.getGroupBillHolder().addGroupRecord(row);
        }

        //期初数据集合
        String balanceType = getBalanceRowType();
        // Balance rows are chosen by the overridable getBalanceRowType, which is "0" here. Record
        // rows use types "1" and "2".
        DataSet balanceData = ds.copy().filter("rowtype = '" + balanceType +"'");
        //成本记录数据集合
        DataSet dataSet = ds.copy().filter("rowtype in ('1','2')");

        // Calculation range parameters come from the first row only, so every row of the group is
        // treated as belonging to that organisation and cost account.
        boolean firstRow = true;
        for (Row row : ds) {
            if (firstRow) {
                //核算范围的参数，从首行数据中读取
                initCalRangeInfo(row);
            }
            firstRow=false;
            String costDomainId = row.getString("costdomainid");
            // One CostDomainDataInfo is made per domain id, from the first row seen for it.
            // Balance rows take part too, so dealBalanceData always finds a domain for each
            // balance row.
            if (domainMap.containsKey(costDomainId)) {
                continue;
            }
            // elementMap must already be set, which initCalRangeInfo on the first row ensures.
            CostDomainDataInfo info = new CostDomainDataInfo(elementMap,row);
            domainMap.put(costDomainId, info);
        }

        // Opening totals must be in place before the opening report line and before
        // beforeCalculated divides them into unit costs.
        dealBalanceData(balanceData);
        addRptBeginData();

        // The replay order decides which running unit cost each outbound row receives, so changing
        // the sort changes the results.
        dataSet = dataSet.orderBy(buildOrderByField());
        beforeCalculated();

        // Processing lags one row behind: a row is calculated only when the next row has a
        // different entryid. Of several consecutive rows sharing an entryid, only the last one
        // reaches doCalculate. Example: entry ids 5, 5, 7 give one call for the second row of 5 on
        // reaching 7, and one call for 7 after the loop.
        Long beforeRowId = null;
        LocalRow beforeRow = null;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String domainId = row.getString("costdomainid");
            CostDomainDataInfo domainInfo = domainMap.get(domainId);
            // Domains with an empty range collect each row's divide-basis value on their report
            // holder.
            if (domainInfo.isEmptyRange()) {
                domainInfo.getHolder().addDivideBasisValue(row.getString("divideBasisValue"));
            }

            Long currentId = row.getLong("entryid");

            LocalRow currentRow = createCurrentRow(row);

            // On the first iteration beforeRowId is null, and doCalculate returns at once.
            if (!currentId.equals(beforeRowId)) {
                doCalculate(ctx, beforeRowId, beforeRow);
            }

            beforeRowId = currentId;
            beforeRow = currentRow;
        }

        // Flushes the last pending row. With no record rows, beforeRowId is still null and nothing
        // happens.
        doCalculate(ctx, beforeRowId, beforeRow);

        afterCalculated();

    }

    /**
     * Grouped rows still waiting in a domain at the end mark it as WARNING. Each one is posted
     * through joinCalculate with a "cost not determined" suffix, so its quantity and cost enter
     * the closing balance.
     */
    private void beforeEndCalculated() {
        for (Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();

            if (!domainInfo.getTempInGroupRow().isEmpty()) {
                domainInfo.getHolder().setCalStatus(RptStatus.WARNING);
            }

            for (LocalRow costNotDeterminedRow : domainInfo.getTempInGroupRow()) {
                // 增加成本未确定提醒
                joinCalculate(costNotDeterminedRow, ResManager.loadKDString("(成本未确定)",
                        "WeightedAvgAT_13", "fi-calx-algox"), null);
            }
        }
    }

    /**
     * Returns null when there is no error. A failed zero or negative price lookup (hasPriceFailed)
     * wins and returns its message with no leading line break. A failed bill price comes next.
     * After that come rows with a negative unit cost, which addCostUpdateInfo collected.
     */
    private String getEndErrorMsg(CostDomainDataInfo domainInfo) {
        if (domainInfo.isHasPriceFailed()) {
            return ResManager.loadKDString("存在取价失败的场景，结转失败。", "MovedAvgIntimeAT_2", "fi-calx-algox");
        }

        StringBuilder endFormula = new StringBuilder();
        if (domainInfo.isHasPriceFailedBill()) {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("成本域内存在取价失败的单据，结转失败。", "AbstractAccountType_12", "fi-calx-algox"));
        } else if (domainInfo.getExceptionRow().size() <= 0) {
            return null;
        } else {
            endFormula.append("\r\n");
            StringBuilder newendFormula = new StringBuilder();
            // With more than three exception rows, indices 0 to 3 are listed. Five rows A to E
            // give "A,B,C,D...", and two rows give "A,B".
            if (domainInfo.getExceptionRow().size() > 3) {
                for (int i = 0; i <= 3; i++) {
                    LocalRow row = domainInfo.getExceptionRow().get(i);
                    newendFormula.append(row.getBillnumber());
                    newendFormula.append(',');
                }

                // Drops the trailing comma before the ellipsis is appended.
                newendFormula.deleteCharAt(newendFormula.length() - 1);
                newendFormula.append("...");

            } else {
                for (LocalRow row : domainInfo.getExceptionRow()) {
                    newendFormula.append(row.getBillnumber());
                    newendFormula.append(',');
                }
                newendFormula.deleteCharAt(newendFormula.length() - 1);
            }

            String msg = String.format(
                    ResManager.loadKDString("存在成组入库或出库单位材料成本小于0的单据“%1$s”，结转失败。", "AbstractAccountType_6",
                            "fi-calx-algox"), newendFormula.toString());
            endFormula.append(msg);
        }
        return endFormula.toString();
    }

    /***
     * 带出期末警告信息，无警告时返回null。
     */
    protected String getEndWarnMsg(CostDomainDataInfo domainInfo) {

        StringBuilder endFormula = new StringBuilder();
        // This unit cost at scale 10 is only used for the sign tests below, and zero quantity is
        // treated as price 0. The first matching branch wins. Quantity 10 with cost 0 gives the
        // zero-price warning. Quantity -5 with cost 50 has unit -10 and hits the negative-price
        // warning. Quantity -5 with cost -50 has unit 10 and reaches the negative-quantity
        // warning. Quantity 0 with cost 3 gives the last warning.
        BigDecimal unitActualCost = domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : domainInfo.getCurrentTotalCost().divide(domainInfo.getCurrentTotalQty(), 10, RoundingMode.HALF_UP);
        if (domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) != 0
                && unitActualCost.compareTo(BigDecimal.ZERO) == 0) {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量不为0，但期末单价=0。", "AbstractAccountType_13", "fi-calx-algox"));
        } else if (domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) != 0
                && unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量不为0，但期末单价<0。", "AbstractAccountType_2", "fi-calx-algox"));
        } else if (domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) < 0) {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量<0，请确认。", "AbstractAccountType_3", "fi-calx-algox"));
        } else if (domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) == 0
                && domainInfo.getCurrentTotalCost().compareTo(BigDecimal.ZERO) != 0) {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量为0但期末成本不为0，请确认。", "AbstractAccountType_5",
                    "fi-calx-algox"));
        } else {
            return null;
        }
        return endFormula.toString();
    }

    /**
     * Adds a closing line per domain as "qty*unit=cost", rounded to the domain precisions, and
     * appends an error or a warning. The ERROR status set here later keeps that domain out of
     * flushUpdateRow and flushCostAdjust.
     */
    private void writeEndRpt() {
        for (Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            CalOutRptHolder holder = domainInfo.getHolder();
            StringBuilder endFormula = new StringBuilder();
            int endindex = holder.createNewEntry();
            holder.setBillType(endindex,
                    ResManager.loadKDString("期末余额", "AbstractAccountType_1", "fi-calx-algox"));
            endFormula.append(toBigDecimalString(domainInfo.getCurrentTotalQty()
                    .setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            endFormula.append('*');
            // Zero quantity shows a zero price at price precision instead of dividing by zero.
            BigDecimal unitActualCost = domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) == 0
                    ? BigDecimal.ZERO.setScale(domainInfo.getPricePrecision())
                    : domainInfo.getCurrentTotalCost().divide(domainInfo.getCurrentTotalQty(),
                    domainInfo.getPricePrecision(), RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(unitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(
                    domainInfo.getCurrentTotalCost().setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.setBalanceFormula(endindex, endFormula.toString());
            // Warnings are only checked when there is no error, so a domain shows at most one of
            // the two.
            String errorInfo = getEndErrorMsg(domainInfo);
            if (StringUtils.isEmpty(errorInfo)) {
                String warnInfo = getEndWarnMsg(domainInfo);
                if (StringUtils.isNotEmpty(warnInfo)) {
                    holder.appendBalanceFormula(endindex, warnInfo);
                    holder.setCalStatus(RptStatus.WARNING);
                }
            } else {
                // 存在错误，期末将计算状态置为错误
                holder.setCalStatus(RptStatus.ERROR);
                holder.appendBalanceFormula(endindex, errorInfo);
            }

            // Element sub-lines are written only for non-zero element totals. Each key must exist
            // in elementMap for its name lookup.
            for (Entry<Long, BigDecimal> entry : domainInfo.getCurrentTotalElementCostMap().entrySet()) {
                endFormula.setLength(0);
                Long elementId = entry.getKey();
                BigDecimal elementTotalCost = entry.getValue();
                if (elementTotalCost.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                int subIndex = holder.createNewSubEntry(endindex, elementMap.get(elementId).getName());
                endFormula.append(toBigDecimalString(domainInfo.getCurrentTotalQty()
                        .setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
                endFormula.append('*');

                BigDecimal elementUnitActualCost = domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) == 0
                        ? BigDecimal.ZERO.setScale(domainInfo.getPricePrecision())
                        : elementTotalCost.divide(domainInfo.getCurrentTotalQty(), domainInfo.getPricePrecision(),
                        RoundingMode.HALF_UP);
                endFormula.append(toBigDecimalString(elementUnitActualCost));
                endFormula.append('=');
                endFormula.append(toBigDecimalString(
                        elementTotalCost.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));

                holder.setBalanceFormula(subIndex, endFormula.toString());
            }
        }
    }

    /**
     * Running mode 0 skips all closing work: no closing report, no cost updates, no adjustment
     * bills and no stored report.
     */
    protected void afterCalculated() {
        if(runningMode==0) {
            return;
        }

        // Waiting rows are posted first so that the closing totals include them.
        beforeEndCalculated();
        //先写入计算报告，再更新成本
        writeEndRpt();
        // writeEndRpt must run before this line and the next steps, because they read the ERROR
        // status it sets.
        afterEndCalculated();
        flushUpdateRow();

        //以成本调整单形式回写
        flushCostAdjust();

        // The report is stored last. If saving or auditing adjustments throws, no report is stored
        // for any domain.
        insertCalRpt();
    }

    /**
     * 更新成本
     */
    private void flushUpdateRow() {
        // Domains in ERROR queue no updates. Every queued row of a domain gets the same
        // domain-level closing values stamped into slots 20 to 24 before it is handed to the
        // context.
        for (Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            if (RptStatus.ERROR.getValue().equals(domainInfo.getHolder().getCalStatusValue())) {
                continue;
            }

            /* 插入成本更新队列 */
            for (Object[] updateRowInfo : domainInfo.getToUpdatedRowMap().values()) {
                updateRowInfo[20] = domainInfo.getRecentCostId();
                updateRowInfo[21] = domainInfo.getCurrentTotalQty();//期末数量
                updateRowInfo[22] = domainInfo.getCurrentTotalCost();//期末成本
                updateRowInfo[23] = domainInfo.getHolder().getCalRptID();//计算报告ID
                // Stores the remainder of the recent cost id's hash code divided by 8.
                updateRowInfo[24] = domainInfo.getRecentCostId().hashCode() % 8;
                ctx.collectCostUpdateInfo(updateRowInfo);
            }

        }
    }

    /**
     * 在独立事务中写入计算报告
     */
    private void insertCalRpt(){
        // Matrix and end-date flags are set on every holder, including ones that are not stored.
        // Each domain writes in its own new transaction, so a failure rolls back only that write.
        // The rethrown exception stops the remaining domains.
        for (Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            CalOutRptHolder holder = domainInfo.getHolder();
            boolean matrix = ctx.enableMatrix();
            holder.setMatrix(matrix);
            // 设置日结日期
            boolean costatenddateenable = ctx.enableCostatenddateenable();
            holder.setCostatenddateenable(costatenddateenable);
            if (costatenddateenable){
                Date costatenddate = ctx.getCostatenddate();
                holder.setCostatenddate(costatenddate);
            }
            try(TXHandle h = TX.requiresNew()) {
                try {
                    // 如果未勾选写计算报告，则不写
                    if(!ctx.isWriteRpt()){
                        continue;
                    }
                    // 如果勾选只写失败计算报告
                    if(ctx.isOnlyWriteErrRpt()&&holder.getCalStatusValue().equals(RptStatus.SUCESS.getValue())){
                        continue;
                    }
                    holder.flushRptInfo(new DBRoute("cal"));
                }catch (Exception ex){
                    // 异常时回滚
                    h.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * For each domain that is not in ERROR and has adjustments, it saves all adjustment bills,
     * reloads them by id, audits them with the option variables below set to "true", and then
     * updates balances once per period. A failed audit throws, which also aborts the later domains
     * and the report insert.
     */
    private void flushCostAdjust() {
        for (Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();

            if (RptStatus.ERROR.getValue().equals(domainInfo.getHolder().getCalStatusValue())
                    || domainInfo.getAdjustInfoMap().isEmpty()) {
                continue;
            }
            DynamicObject[] adjustDyInfos = new DynamicObject[domainInfo.getAdjustInfoMap().size()];
            int i = 0;
            // Groups adjustment entry ids by the bill's period value, so updateBalance4CostAdjust
            // runs once per distinct period.
            Map<Object,List<Long>> periodAdjustInfoMap = new HashMap<>(16);
            for (CostAdjustInfo adjustInfo : domainInfo.getAdjustInfoMap().values()) {
                adjustDyInfos[i] = adjustInfo.getCostAdjustBill();
                i++;
                Object period = adjustInfo.getCostAdjustBill().get("period");
                periodAdjustInfoMap.putIfAbsent(period,new ArrayList<>());
                List<Long> adjustInfoList =  periodAdjustInfoMap.get(period);
                adjustInfoList.add(adjustInfo.getCostAdjustEntryId());
            }
            SaveServiceHelper.save(adjustDyInfos);

            // Ids are read after the save. A set collapses duplicates when several entries share
            // one bill.
            Set<Long> adjustIdSet = new HashSet<>(16);
            for (DynamicObject info : adjustDyInfos) {
                adjustIdSet.add(info.getLong("id"));
            }
            DynamicObject[] auditAdjustDyInfos = BusinessDataServiceHelper.load(adjustIdSet.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreop", "true");
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true");
            OperationResult opResult = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity",auditAdjustDyInfos, option);
            if (!opResult.isSuccess()) {
                throw new KDBizException(opResult.getAllErrorOrValidateInfo()+"\r\n"+opResult.getMessage());
            }

            for (List<Long> entryIdList : periodAdjustInfoMap.values()) {
                ctx.getBalanceCalculator().updateBalance4CostAdjust(entryIdList.toArray());
            }
        }
    }

    /**
     * Empty step that runs between writing closing lines and queuing cost updates.
     */
    private void afterEndCalculated(){

    }

    /**
     * Returns null when the entry is not part of a group, which doCalculate treats as the plain
     * case. The element flag is passed so that the grouped row uses the same element mode as
     * ordinary rows.
     */
    protected LocalRow getGroupedRow(final Long rowId) {
        return ctx.getGroupBillHolder().getGroupedLocalRow(rowId,calbycostelement);
    }

    /**
     * 对成本记录行取价，取价失败时标记成本域存在取价失败的单据
     */
    protected final void getCostPrice4CostRecord(LocalRow row, final String priceObject) {
        // Price results are stored on the row even when null. A null or failed result sets
        // hasPriceFailedBill, which getEndErrorMsg turns into a closing error.
        if (!"1".equals(row.getRowtype())) {
            // 只处理单据
            return;
        }

        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());

        CostPriceResultInfo priceResult = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), priceObject);
        row.setPriceResult(priceResult);
        if (priceResult == null || !priceResult.isSuccess()) {
            domainInfo.setHasPriceFailedBill(true);
        }
    }

    /**
     * 成组入库单的循环计价取价
    * @param groupedRow 入库单
    */
    protected void loopInBillGetPrice(LocalRow groupedRow) {
        // Prices a grouped inbound target with object "D" only when all six conditions hold.
        // calInQueueCost then uses the stored result to decide whether the row can be posted or
        // must wait.
        if (!groupedRow.isCostDetermined()//成本未确定
            && !groupedRow.isGroupCostCalculated()//未成组成本结转
            && isPriced//当前核算组织勾选了循环计价
            && "0".equals(groupedRow.getQueuetype())//是入库单据
            && groupedRow.isDestBill()//是成组的目标
            && ctx.enableLoopInBill()) {//启用了循环计价处理
            getCostPrice4CostRecord(groupedRow, "D");
        }
    }

    /**
     * 对一条记录进行成本计算，存在成组单据时以成组后的行数据计算。
     */
    protected void doCalculate(AccountTypeContext ctx, final Long rowId, LocalRow localRow) throws KDBizException {

        // A null id occurs for the first row of a replay and when there were no record rows.
        if (rowId == null) {
            return;
        }
        // 重新获取成组的行数据，(计价后数据得更新信息（写入了成组出库的balanceid和queuetype）)
        LocalRow groupedRow = getGroupedRow(rowId);

        // The grouped row is fetched again rather than taken from localRow, because pricing may
        // have updated the holder's copy.
        if (groupedRow == null) {
            // 不存在成组单据，正常情况
            if ("OUT".equals(localRow.getCalbilltype()) && "0".equals(localRow.getQueuetype())
                    && ctx.enableNoSrcOutReturn()) {
                // 启用无出库取冲销
                getCostPrice4CostRecord(localRow, "I");
            }
            // For ungrouped outbound rows with queue type "0", the optional "I" price is read
            // before costing.
            calculateOut(localRow);
        } else {
            // 存在成组单据，判断组内成本是否确定,需组内所有数据都能取出数据才真正处理
            if (!groupedRow.isCostDetermined() && groupedRow.isGroupCostCalculated()) {
                // Runs the configured group-cost chain on the target row when its group cost is
                // already calculated but its own cost is not determined. The chain's result map is
                // not used here.
                if (groupedRow.isDestBill()) {
                    List<LocalRow> localRows = new ArrayList<>(1);
                    localRows.add(groupedRow);
                    afterCalcGroupCost(localRows);
                }
            }


            // 是否循环计价
            loopInBillGetPrice(groupedRow);
            // 以它的成组组成员信息为准
            groupedRow.setBizbillid(localRow.getBizbillid());
            groupedRow.setBizbillentryid(localRow.getBizbillentryid());
            groupedRow.setBilltypenum(localRow.getBilltypenum());
            groupedRow.setBilltype(localRow.getBilltype());
            groupedRow.setBillnumber(localRow.getBillnumber());
            groupedRow.setBizTypeId(localRow.getBizTypeId());
            groupedRow.setCalbilltype(localRow.getCalbilltype());
            groupedRow.setBizDate(localRow.getBizDate());
            groupedRow.setAuditTime(localRow.getAuditTime());
            groupedRow.setEntrySeq(localRow.getEntrySeq());
            groupedRow.setBaseUnitId(localRow.getBaseUnitId());
            groupedRow.setQtyPrecision(localRow.getQtyPrecision());
            // The grouped row is the one costed, so quantities and costs come from the group
            // holder while the bill identity fields copied above come from this member row.
            calculateOut(groupedRow);
        }

    }

    /**
     * Only queue type "0" is inbound. Any other value, null included, goes to the outbound path.
     */
    protected void calculateOut(LocalRow row) {
        String currentRowType = row.getQueuetype();
        if ("0".equals(currentRowType)) {
            // 是入队
            calInQueueCost(row);
        } else {
            // 是出队
            calOutQueueCost(row);
        }

    }

    /**
     * 把调整单的成本加入到期末成本中
     */
    protected void sumToTotal(CostAdjustInfo adjustInfo, CostDomainDataInfo domainInfo) {
        // Adjustments change cost only, never quantity. The element loop relies on the totals map
        // holding an entry for every element id in elementMap.
        domainInfo.setCurrentTotalCost(domainInfo.getCurrentTotalCost().add(adjustInfo.getAdjustAmt()));
        for (Long elementId : elementMap.keySet()) {
            BigDecimal elementTotalCost = domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal rowElementCost = adjustInfo.getAdjustCost(elementId);
            elementTotalCost = elementTotalCost.add(rowElementCost);
            domainInfo.getCurrentTotalElementCostMap().put(elementId, elementTotalCost.stripTrailingZeros());
        }
    }

    /**
     * 把调整单的成本从期末成本中减去
     *
     * @param adjustInfo
     */
    private void substractToTotal(CostAdjustInfo adjustInfo, CostDomainDataInfo domainInfo) {
        // Mirror of the adding overload: it subtracts the adjustment amount and each element's
        // adjustment cost, and leaves quantity unchanged.
        domainInfo.setCurrentTotalCost(domainInfo.getCurrentTotalCost().subtract(adjustInfo.getAdjustAmt()));

        for (Long elementId : elementMap.keySet()) {
            BigDecimal elementTotalCost = domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal rowElementCost = adjustInfo.getAdjustCost(elementId);
            elementTotalCost = elementTotalCost.subtract(rowElementCost);
            domainInfo.getCurrentTotalElementCostMap().put(elementId, elementTotalCost.stripTrailingZeros());
        }
    }

    /**
     * 即时加权平均算法下特殊的成本调整单处理方式
     * <p>
     * 更新计算报告
     */
    private void joinCalculate(CostAdjustInfo adjustInfo, CostDomainDataInfo domainInfo) {

        // addGroupBillCostAdjustInfo returns null when there is no difference, and some callers
        // pass that result straight in.
        if (adjustInfo == null) {
            // 防护代码
            return;
        }

        CalOutRptHolder holder = domainInfo.getHolder();
        // Writes the report line and the balance before posting, posts the adjustment, recomputes
        // the unit cost and then appends the balance after posting. Example: qty 10 cost 100 and
        // an outbound adjustment of 20 show "10*10=100", then "10*8=80".
        int index = holder.createNewEntry(adjustInfo);
        // 成组异常调整单 需要出现在报告上，方便核查
        StringBuilder formula = new StringBuilder();
        // 进
        formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(domainInfo.getPricePrecision())));
        formula.append('=');
        formula.append(toBigDecimalString(adjustInfo.getAdjustAmt().setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
        if ("A".equals(adjustInfo.getCallBillType())) {
            holder.setInFormula(index, formula.toString());
        } else {
            holder.setOutFormula(index, formula.toString());
        }

        // 结
        formula.setLength(0);
        BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
        BigDecimal currentTotalCost = domainInfo.getCurrentTotalCost();
        formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(domainInfo.getCurrentUnitCost().setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
        holder.setBalanceFormula(index, formula.toString());
        // 创建要素分录,要素分录均为差异
        Map<Long, Integer> subIndexMap = new HashMap<>(elementMap.size());

        // Elements whose adjustment and total are both zero get no sub-line. Only elements
        // recorded in subIndexMap get an after-posting line and a refreshed element unit cost; the
        // others keep their previous unit cost.
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = adjustInfo.getAdjustCost(elementId);
            BigDecimal elementTotalCost = domainInfo.getCurrentTotalElementCostMap().get(elementId);

            // 处理要素值均为0的情况
            if (elementCost.compareTo(BigDecimal.ZERO) == 0 && elementTotalCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            int subIndex = holder.createNewSubEntry(index, entry.getValue().getName());

            // 进
            formula.setLength(0);
            formula.append(toBigDecimalString(adjustInfo.getAdjustCost(elementId).setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));

            if ("A".equals(adjustInfo.getCallBillType())) {
                holder.setInFormula(subIndex, formula.toString());
            } else {
                holder.setOutFormula(subIndex, formula.toString());
            }

            // 结
            formula.setLength(0);
            formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(currentTotalQty.compareTo(BigDecimal.ZERO) == 0
                    ? toBigDecimalString(BigDecimal.ZERO.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP))
                    : toBigDecimalString(elementTotalCost.divide(currentTotalQty, domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementTotalCost.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
            holder.setBalanceFormula(subIndex, formula.toString());

            subIndexMap.put(elementId, subIndex);
        }

        // Call bill type "A" adds to the totals; any other value subtracts.
        if ("A".equals(adjustInfo.getCallBillType())) {
            sumToTotal(adjustInfo, domainInfo);
        } else {
            substractToTotal(adjustInfo, domainInfo);
        }

        formula.setLength(0);
        currentTotalCost = domainInfo.getCurrentTotalCost();
        currentTotalQty = domainInfo.getCurrentTotalQty();
        // The unit cost is kept at scale 10, and zero quantity gives 0 to avoid dividing by zero.
        domainInfo.setCurrentUnitCost(
                currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : currentTotalCost
                .divide(currentTotalQty, 10, RoundingMode.HALF_UP));
        formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(domainInfo.getCurrentUnitCost().setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.appendBalanceFormula(index, formula.toString());

        for (Entry<Long, Integer> entry : subIndexMap.entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost = domainInfo.getCurrentTotalElementCostMap().get(entry.getKey());
            BigDecimal elementUnitCost =
                    currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : elementTotalCost
                            .divide(currentTotalQty, 10, RoundingMode.HALF_UP);
            // 更新要素单价
            domainInfo.getCurrentElementUnitCost().put(entry.getKey(), elementUnitCost);
            formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(elementUnitCost.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementTotalCost.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.appendBalanceFormula(entry.getValue(), formula.toString());
        }

    }

    /**
     * 更新计算报告（取价）
     *
     * @param row
     * @param exDescription
     *            取价场景的描述信息
     * @param priceInfo
     *            取价结果，为空时不取价
     */
    private void joinCalculate(LocalRow row, String exDescription, CostPriceResultInfo priceInfo ) {
        // Posts one record or adjustment row. It describes the bill, optionally reprices the row,
        // writes the balance before posting, the row's in or out formula and element lines,
        // updates the totals and unit costs, and then checks for a leftover cost at zero quantity.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        CalOutRptHolder holder = domainInfo.getHolder();
        int index = holder.createNewEntry(row);
        StringBuilder formula;
        String costpricesource = row.getCostpricesource();
        // A non-empty cost price source is turned into a readable description when the enum
        // resolves it.
        if (StringUtils.isNotEmpty(costpricesource)) {
            String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
            if (StringUtils.isNotEmpty(costPriceSourceStr)) {
                holder.setDescribe(index, costPriceSourceStr);
            }
        }

        // 描述
        String billtypestr = row.getBilltype();
        // 成本调整单不在此设置单据类型描述
        if (!"cal_costadjustbill".equals(row.getBilltypenum())) {
            String vouStr = null;
            if(row.isVoucher()) {
                vouStr = ResManager.loadKDString("已生成凭证", "CalculateOutCostPlugin_30", "fi-calx-algox");
            }
            if (!StringUtils.isEmpty(vouStr)) {
                billtypestr = row.getBilltype() + "(" + vouStr + ")";
            }
            holder.setBillType(index, billtypestr);
        }

        // An explicit description suffix takes precedence over the price-result text. When the row
        // is priced, its price result must not be null.
        if (exDescription != null) {
            holder.setBillType(index, billtypestr + exDescription);
        } else if(row.isPriced()) {
            CostPriceResultInfo billPriceInfo = row.getPriceResult();
            if (billPriceInfo.isSuccess()) {
                // 格式化
                String msg = String.format(ResManager.loadKDString("%1$s(来源于取价)", "WeightedAvgAT_2", "fi-calx-algox"), billtypestr);
                holder.setBillType(index, msg);
            } else {
                holder.setBillType(index, billtypestr + "(" + billPriceInfo.getErrMsg() + ")");
            }
        }

        // A successful price replaces the domain unit cost and element unit costs. Each element
        // cost of the row becomes unit cost times base quantity, rounded to amount precision.
        // Example: unit 2.5 and quantity 4 give 10.00 at precision 2. The balance line below then
        // shows the old total at the new price.
        if(priceInfo!=null && priceInfo.isSuccess()) {
            // 取价带走的单位成本
            BigDecimal currentUnitCost = priceInfo.getTotalUnitCost();
            domainInfo.setCurrentUnitCost(currentUnitCost);
            //取价后需要更新要素单价
            for (Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                domainInfo.getCurrentElementUnitCost().put(priceEntry.getKey(), priceEntry.getValue());
            }
            // 更新成本要素单价
            for (Entry<Long, BigDecimal> entry : domainInfo.getCurrentElementUnitCost().entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal unitCost = entry.getValue();
                row.setDirectUnitCost(entry.getKey(), unitCost);
                row.setDirectCost(elementId,
                        unitCost.multiply(row.getBaseqty()).setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP));
            }
            row.refreshDirectActualCostByElement();
        }

        // 结
        formula = new StringBuilder();
        BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
        BigDecimal currentTotalCost = domainInfo.getCurrentTotalCost();
        formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(domainInfo.getCurrentUnitCost().setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
        holder.setBalanceFormula(index, formula.toString());
        Map<Long, Integer> subIndexMap = new HashMap<>(elementMap.size());

        // With a price result every element gets a sub-line. Without one, elements that are zero
        // both in the row and in the totals are skipped.
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = row.getCost(elementId);
            BigDecimal elementTotalCost = domainInfo.getCurrentTotalElementCostMap().get(elementId);
            //使用指定成本（即不取价）时，有要素成本就核算
            if (priceInfo == null && elementCost.compareTo(BigDecimal.ZERO) == 0 && elementTotalCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            int subIndex = holder.createNewSubEntry(index, entry.getValue().getName());
            // 进
            formula.setLength(0);
            formula.append(toBigDecimalString(row.getCost(elementId).setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            if ("0".equals(row.getQueuetype())) {
                holder.setInFormula(subIndex, formula.toString());
            } else {
                holder.setOutFormula(subIndex, formula.toString());
            }
            // 结
            formula.setLength(0);
            BigDecimal unitElementTotalCost = domainInfo.getCurrentElementUnitCost().get(elementId);
            formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(unitElementTotalCost.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
            holder.setBalanceFormula(subIndex, formula.toString());

            subIndexMap.put(elementId, subIndex);
        }
        // The row's own line is "baseqty*unitActualCost=actualCost". It goes in the in column for
        // queue type "0" and in the out column otherwise.
        formula.setLength(0);
        formula.append(toBigDecimalString(row.getBaseqty().setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(row.getUnitActualCost().setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(row.getActualCost().setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
        if ("0".equals(row.getQueuetype())) {
            holder.setInFormula(index, formula.toString());
        } else {
            holder.setOutFormula(index, formula.toString());
        }

        if ("0".equals(row.getQueuetype())) {
            sumToTotal(row);
        } else {
            substractToTotal(row);
        }

        formula.setLength(0);
        currentTotalCost = domainInfo.getCurrentTotalCost();
        currentTotalQty = domainInfo.getCurrentTotalQty();
        domainInfo.setCurrentUnitCost(
                currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : currentTotalCost
                .divide(currentTotalQty, 10, RoundingMode.HALF_UP));
        formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(domainInfo.getCurrentUnitCost().setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.appendBalanceFormula(index, formula.toString());

        for (Entry<Long, Integer> entry : subIndexMap.entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost = domainInfo.getCurrentTotalElementCostMap().get(entry.getKey());
            BigDecimal elementUnitCost =
                    currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : elementTotalCost
                            .divide(currentTotalQty, 10, RoundingMode.HALF_UP);
            // 更新要素单价
            domainInfo.getCurrentElementUnitCost().put(entry.getKey(), elementUnitCost);
            formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(elementUnitCost.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            holder.appendBalanceFormula(entry.getValue(), formula.toString());
        }

        // Runs after every posted row, so a balance that reaches zero quantity is cleared at once.
        dealSpCondition(row);
    }

    /**
     * 期末数量等于0，但是期末成本不等于0，生成成本调整单平掉期末成本。
     * @param row
     */
    private void dealSpCondition(LocalRow row) {

        // When quantity is zero but cost remains, it creates an outbound adjustment whose element
        // costs equal the remaining element totals. Posting that through joinCalculate subtracts
        // them. Example: qty 0 with cost 0.03 leaves "0*0=0". The adjustment overload does not
        // call this method again.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());

        CostAdjustInfo adjustInfo = null;
        BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
        BigDecimal currentTotalCost = domainInfo.getCurrentTotalCost();
        if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0 &&currentTotalCost.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject costAdjustOutBillType = (DynamicObject)ctx.getParamCache().getParamValue("costAdjustOutBillType");
            adjustInfo =createCostAdjustInfo(row, "B", "N",costAdjustOutBillType,domainInfo);
            for (Entry<Long, BigDecimal> entry : domainInfo.getCurrentTotalElementCostMap().entrySet()) {
                BigDecimal totalCost = entry.getValue();
                Long elementId = entry.getKey();
                adjustInfo.setAdjustCost(elementMap.get(elementId), totalCost);
            }
            joinCalculate(adjustInfo, domainInfo);
        }
    }

    /**
     * 把行的数量、成本从期末总数量、期末总成本中减去
     */
    protected void substractToTotal(LocalRow row) {
        // Quantity has trailing zeros stripped, and cost is rounded to the row's amount precision
        // on every posting. Element totals are kept unrounded.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());

        domainInfo.setCurrentTotalQty(domainInfo.getCurrentTotalQty().subtract(row.getBaseqty()).stripTrailingZeros());
        domainInfo.setCurrentTotalCost(
                domainInfo.getCurrentTotalCost().subtract(row.getActualCost()).setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
        for (Long elementId : elementMap.keySet()) {
            BigDecimal elementTotalCost = domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal rowElementCost = row.getCost(elementId);
            elementTotalCost = elementTotalCost.subtract(rowElementCost);
            domainInfo.getCurrentTotalElementCostMap().put(elementId, elementTotalCost.stripTrailingZeros());
        }

    }

    /**
     * 把行的数量、成本加入到期末总数量、期末总成本中
     */
    protected void sumToTotal(LocalRow row) {
        // Inbound counterpart of substractToTotal: the row's signed quantity, cost and element
        // costs are added using the same rounding rules.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        domainInfo.setCurrentTotalQty(domainInfo.getCurrentTotalQty().add(row.getBaseqty()).stripTrailingZeros());
        domainInfo.setCurrentTotalCost(
                domainInfo.getCurrentTotalCost().add(row.getActualCost()).setScale(row.getAmtprecision(), RoundingMode.HALF_UP));

        for (Long elementId : elementMap.keySet()) {
            BigDecimal elementTotalCost = domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal rowElementCost = row.getCost(elementId);
            elementTotalCost = elementTotalCost.add(rowElementCost);
            domainInfo.getCurrentTotalElementCostMap().put(elementId, elementTotalCost.stripTrailingZeros());
        }
    }

    /**
     * 把取价结果写入计算报告
     *
     * @param description
     * @param priceInfo
     * @param domainInfo
     */
    private void joinCalRpt(String description, CostPriceResultInfo priceInfo, CostDomainDataInfo domainInfo) {
        // 取价失败则标记成本域
        if (!priceInfo.isSuccess()) {
            // Any failed result sets hasPriceFailed, which makes getEndErrorMsg return its first
            // and strongest error for the domain.
            domainInfo.setHasPriceFailed(true);
        }

        CalOutRptHolder holder = domainInfo.getHolder();

        int index = holder.createNewEntry();
        holder.setBillType(index, description);
        // A failure shows its error message in the in column. A success shows the total unit
        // price, with one sub-line per element prefixed by the source price name.
        if (!priceInfo.isSuccess()) {
            holder.setInFormula(index, priceInfo.getErrMsg());
        } else {
            holder.setInFormula(index, toBigDecimalString(
                    priceInfo.getTotalUnitCost().setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            for (Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                int subIndex = holder.createNewSubEntry(index, elementMap.get(priceEntry.getKey()).getName());
                holder.setInFormula(subIndex, priceInfo.getSrcPriceName() + ":" + toBigDecimalString(priceEntry.getValue()
                        .setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            }
        }
    }

    /**
     * Costs an outbound row. Adjustment rows are simply posted. Rows with determined cost or
     * grouped rows are posted or left waiting. Ordinary rows may first get a zero-price or
     * negative-price lookup, and are then costed at the domain's current element unit costs.
     */
    private void calOutQueueCost(LocalRow row) {
        // 获取成本域
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        if ("2".equals(row.getRowtype())) {
            // 是调整单 可能是成组异常调单
            joinCalculate(row, null, null); // 写入报告
            return;
        }


        // 成本已确定
        if (row.isCostDetermined()) {
            // A determined grouped target whose group cost is not yet calculated waits;
            // beforeEndCalculated posts it at the end if it is still waiting.
            if(row.isDestBill() && !row.isGroupCostCalculated()){
                domainInfo.getTempInGroupRow().add(row); // 加入临时行等待成组成本完成后再补
            } else {
                joinCalculate(row, null, null); // 写入报告
                if(row.isDestBill()){
                    // 是成组出库单，成本已确定则计算调整金额，生成异常调整单，并重算成本
                    CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                    joinCalculate(costAdjustInfo,domainInfo);
                }
            }
            return;
        }

        // 是成组的单据
        if (row.isDestBill()) {
            if (row.isGroupCostCalculated()) {
                joinCalculate(row, null, null); // 写入报告
                addCostUpdateInfo(row);
                CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                if(costAdjustInfo != null){
                    joinCalculate(costAdjustInfo,domainInfo);
                }
            } else {
                domainInfo.getTempInGroupRow().add(row); // 加入临时行等待成组成本完成后再补
            }
            return;
        }

        // 零单价与负单价的取价处理
        BigDecimal qty = row.getBaseqty();
        BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
        // 无成本且结存数量为0
        if (domainInfo.getCurrentUnitCost().compareTo(BigDecimal.ZERO) == 0 && ctx.enableZeroPrice()
                && currentTotalQty.compareTo(BigDecimal.ZERO) == 0) {
            // With zero quantity and zero unit cost, price object "E" is tried. A non-null result
            // always returns early. A failed result is reported and marks the domain, but
            // joinCalculate then leaves the row's own costs unchanged.
            CostPriceResultInfo priceInfo = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "E");
            if (priceInfo != null) {
                joinCalRpt(ResManager.loadKDString("零单价取价结果", "WeightedAvgAT_5", "fi-calx-algox"), priceInfo, domainInfo);
                joinCalculate(row, null, priceInfo); // 写入报告
                row.setGroupCostCalculated(true);
                addCostUpdateInfo(row);
                return;
            }
        }

        // 负单价
        if (domainInfo.getCurrentUnitCost().compareTo(BigDecimal.ZERO) < 0 && ctx.enableBalanceNeg()) {
            // Price object "H" handles a negative unit cost. Each element is adjusted by (current
            // unit − new unit) × total quantity. Example: unit −2, new 5 and qty 10 give −70.
            // Subtracting that outbound adjustment turns cost −20 into 50, so the unit becomes 5.
            // Execution then continues to the normal costing below.
            CostPriceResultInfo priceInfo = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "H");
            if (priceInfo != null) {
                joinCalRpt(ResManager.loadKDString("负单价取价结果", "MovedAvgIntimeAT_0", "fi-calx-algox"), priceInfo, domainInfo);
                DynamicObject costAdjustOutBillType = (DynamicObject)ctx.getParamCache().getParamValue("costAdjustOutBillType");
                CostAdjustInfo adjustInfo = createCostAdjustInfo(row, "B", "N",costAdjustOutBillType,domainInfo);
                for (Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                    Long elementId = priceEntry.getKey();
                    BigDecimal newUnitCost = priceEntry.getValue();
                    BigDecimal adjustUnitCost = domainInfo.getCurrentElementUnitCost().get(elementId).subtract(newUnitCost);
                    adjustInfo.setAdjustCost(elementMap.get(elementId),
                            adjustUnitCost.multiply(currentTotalQty).setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
                }
                joinCalculate(adjustInfo,domainInfo);
            }
        }

        // 更新成本要素单价
        for (Entry<Long, BigDecimal> entry : domainInfo.getCurrentElementUnitCost().entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal totalCost = domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal unitCost = entry.getValue();
            row.setDirectUnitCost(entry.getKey(), unitCost);
            // When the row takes the whole balance quantity, it takes the exact element totals, so
            // no rounding residue is left. Example: qty 3 with cost 10.00 at unit 3.3333333333
            // costs 3.33 for qty 1, but exactly 10.00 for qty 3.
            if (qty.compareTo(currentTotalQty) == 0) {
                row.setDirectCost(entry.getKey(), totalCost);
            } else {
                row.setDirectCost(elementId,
                        unitCost.multiply(qty).setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP));
            }
        }
        row.refreshDirectActualCostByElement();

        joinCalculate(row, null, null); // 写入报告
        // Marks the row as calculated before queuing its update.
        row.setGroupCostCalculated(true);
        addCostUpdateInfo(row);

    }

    /**
     * 按行类型从成本记录或成本调整单分录取价
     */
    protected final CostPriceResultInfo getCostPrice(Long rowHeadId, Long rowEntryId, String rowType, String priceConstant) {
        // Rowtype "1" reads from the cost record entity and "2" from the cost adjustment entity.
        // Any other type returns null.
        CostPriceResultInfo result = null;
        if ("1".equals(rowType)) {
            result = ctx.getPriceHelper().getPriceFromEntryId("cal_costrecord_subentity", rowHeadId, rowEntryId, priceConstant);
        } else if ("2".equals(rowType)) {
            result = ctx.getPriceHelper().getPriceFromEntryId("cal_costadjust_subentity", rowHeadId, rowEntryId, priceConstant);
        }
        return result;
    }

    /**
     * 产生该行的成本调整Bean对象
     *
     * @param row
     * @param callBillType
     * @param createType
     * @return
     */
    protected CostAdjustInfo createCostAdjustInfo(LocalRow row, String callBillType, String createType, DynamicObject costAdjustOutBillType, CostDomainDataInfo domainInfo) {
        // The result is registered in the domain's adjustment map by entry id, so a later
        // adjustment for the same entry replaces an earlier one. Other rowtypes get null and
        // nothing is registered.
        CostAdjustInfo info = null;

        if ("1".equals(row.getRowtype())) {
            info = CostAdjustInfo.createCostAdjustByRecord(row.getHeadid(), row.getEntryId(), callBillType, createType,costAdjustOutBillType);
        } else if ("2".equals(row.getRowtype())) {
            info = CostAdjustInfo.createCostAdjustByAdjust(row.getHeadid(), row.getEntryId(), callBillType, createType,costAdjustOutBillType);
        }

        if (info != null) {
            domainInfo.getAdjustInfoMap().put(info.getCostAdjustEntryId(), info);
        }

        return info;
    }

    /**
     * 生成成组成本差异的调整单
    * @param row 成组单据
    * @return 无差异时返回null
     */
    protected final CostAdjustInfo addGroupBillCostAdjustInfo(LocalRow row) {
        // Returns null unless the row asks for a group adjustment bill or any amount differs.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        if (!row.isGenGroupAdjBill()) {
            // 是否应该生成成组的调整单
            return null;
        }
        String callbilltype = null;
        if (row.getQueuetype().equals("0")) {
            callbilltype = "A";
        } else {
            callbilltype = "B";
        }
        CostAdjustInfo adjustInfo = null;
        BigDecimal totalAdjustAmt = BigDecimal.ZERO;
        // Each difference is the absolute group amount minus the absolute row cost, times the row
        // sign. Example: group 120, row cost −100 and sign −1 give −20. Keys are element ids in
        // element mode and strings otherwise, so the cast must match the row's mode.
        for (Entry<Object, BigDecimal> entry : row.getGroupCostAmtMap().entrySet()) {
            BigDecimal adjustCost = BigDecimal.ZERO;
            //是否启用要素核算
            if (row.isCalbycostelement()) {
                adjustCost = entry.getValue().abs().subtract(row.getCost((Long) entry.getKey()).abs());
            } else {
                adjustCost = entry.getValue().abs().subtract(row.getCost((String) entry.getKey()).abs());
            }
            if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // The bill is created once, lazily, with create type "F" and no bill type. It is
            // registered directly rather than through createCostAdjustInfo.
            if (adjustInfo == null) {
                adjustInfo = CostAdjustInfo.createCostAdjustByRecord(row.getHeadid(), row.getEntryId(), callbilltype, "F", null);
            }
            adjustCost = adjustCost.multiply(row.getSign());
            totalAdjustAmt = totalAdjustAmt.add(adjustCost);
            if (row.isCalbycostelement()){
                adjustInfo.setAdjustCost(elementMap.get((Long) entry.getKey()), adjustCost);
            }
        }

        if (adjustInfo != null) {
            // Without element costing, the summed difference goes to the default element, the only
            // key in elementMap in that mode.
            if (!row.isCalbycostelement()) {
                adjustInfo.setAdjustCost(elementMap.get(MoveAddAccountTypeFunction.DEFAULT_MATERIAL_SUBCOSTELEMENT),
                        totalAdjustAmt);
            }
            domainInfo.getAdjustInfoMap().put(adjustInfo.getCostAdjustEntryId(), adjustInfo);
        }

        return adjustInfo;
    }

    /**
     * 第一步：成本已经确定的直接进入报告<br>
     * 第二步：成组单据已结转的写入报告、更新成本并生成成组成本调整单<br>
     * 第三步：不是成组的单据直接写入报告<br>
     *
     * @param row
     */
    private void calInQueueCost(LocalRow row) {

        // Inbound rows are posted with their own costs, with no averaging or price lookup. Grouped
        // rows follow the same wait-or-post rules as outbound rows, except that a successful loop
        // price lets an uncalculated target be posted.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        if ("2".equals(row.getRowtype())) {
            // 是调整单
            joinCalculate(row, null, null); // 写入报告
            return;
        }

        if (row.isCostDetermined()) {
            if(row.isDestBill() && !row.isGroupCostCalculated()){
                domainInfo.getTempInGroupRow().add(row); // 加入临时行等待成组成本完成后再补
            } else {
                joinCalculate(row, null, null); // 写入报告
                if(row.isDestBill()){
                    // 是成组单据，成本已确定则计算调整金额，生成异常调整单，并重算成本
                    CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                    joinCalculate(costAdjustInfo,domainInfo);
                }
            }

        } else if (row.isDestBill()) {
            // 是成组的单据
            if (row.isGroupCostCalculated()) {
                //已经成本结转完成，核算成本调整
                // 更新成本

                joinCalculate(row, null, null); // 写入报告
                addCostUpdateInfo(row);
                // 成组成本调整
                CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                if(costAdjustInfo != null){
                    joinCalculate(costAdjustInfo,domainInfo);
                }
            } else {
                // 是否循环计价
                if (row.isPriced()) {
                    CostPriceResultInfo priceResult = row.getPriceResult();
                    if (priceResult.isSuccess()) {
                        // 处理成本结转
                        joinCalculate(row, null, null); // 写入报告
                        addCostUpdateInfo(row);
                        CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                        // A null adjustment is ignored inside joinCalculate.
                        joinCalculate(costAdjustInfo,domainInfo);
                    } else {
                        domainInfo.getTempInGroupRow().add(row);

                    }
                } else {
                    // 加入临时行等待成组成本完成后再补
                    domainInfo.getTempInGroupRow().add(row);
                }
            }

        } else {
            joinCalculate(row, null, null); // 写入报告
        }


        // Calculated targets and successfully priced rows are queued again. addCostUpdateInfo
        // reuses the array already stored for the entry id, so this refreshes the costs instead of
        // adding a duplicate.
        if ((row.isDestBill() && row.isGroupCostCalculated()) || (row.isPriced() && row.getPriceResult().isSuccess())) {
            addCostUpdateInfo(row);
        }

    }

    /**
     * 生成更新单据成本的信息数组
     *
     */
    protected void addCostUpdateInfo(LocalRow row) {
        // Rows with a negative unit cost are only listed as exceptions and never queued;
        // getEndErrorMsg turns them into an error. One update array is created per entry id, and a
        // grouped target shares it with the group map.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        // 异常成本不予更新成本到单据
        if (row.getUnitActualCost().compareTo(BigDecimal.ZERO) < 0) {
            domainInfo.getExceptionRow().add(row);
            return;
        }

        Object[] updateInfo = domainInfo.getToUpdatedRowMap().get(row.getEntryId());
        if (updateInfo == null) {
            updateInfo = ctx.createUpdateInfo(row);
            domainInfo.getToUpdatedRowMap().put(row.getEntryId(), updateInfo);
        }

        if (row.isDestBill()) {
            domainInfo.getToUpdatedGroupRowMap().put(row.getEntryId(), updateInfo);
        }
        ctx.setUpdateCost(row, updateInfo);
    }

    /**
     * 创建algo Row对象的LocalRow封装类
     *
     * @param row
     * @return
     */
    private LocalRow createCurrentRow(Row row) {
        // Base quantity and all cost columns are multiplied by signnum. Price precision is fixed
        // at 10.
        LocalRow localRow = new LocalRow(calbycostelement,elementMap);
        localRow.setHeadid(row.getLong("id"));
        localRow.setEntyrId(row.getLong("entryid"));
        localRow.setCostaccountid(row.getLong("costaccount"));
        localRow.setLocalcurrencyid(row.getLong("localcurrency"));
        localRow.setPriceprecision(10);
        localRow.setAmtprecision(row.getInteger("amtprecision"));
        localRow.setQtyPrecision(row.getInteger("qtyprecision"));

        localRow.setRowtype(row.getString("rowtype"));
        BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum"));
        localRow.setSignnum(signnum);
        localRow.setBaseqty(row.getBigDecimal("baseqty").multiply(signnum));
        // Adjustment rows take their sign from the sign of actual cost times signnum, and record
        // rows from the sign of the signed quantity. Example: signnum −1 with base quantity 5
        // gives −5 and sign −1, while actual cost −30 with signnum −1 gives sign 1.
        if ("2".equals(localRow.getRowtype())) {
            // 调整单按实际成本的正负取符号
            localRow.setSign(BigDecimal.valueOf(row.getBigDecimal("actualcost").signum()).multiply(signnum));
        } else if ("1".equals(localRow.getRowtype())) {
            localRow.setSign(BigDecimal.valueOf(localRow.getBaseqty().signum()));
        }

        localRow.setQueuetype(row.getString("queuetype"));
        localRow.setCalbilltype(row.getString("calbilltype"));
        localRow.setBizbillid(row.getLong("bizbillid"));
        localRow.setBizbillentryid(row.getLong("bizbillentryid"));
        localRow.setBizTypeId(row.getLong("biztypeid"));
        localRow.setBilltypenum(row.getString("billtypenum"));
        localRow.setBilltype(row.getString("billtypename"));
        localRow.setBillnumber(row.getString("billnumber"));
        localRow.setBizDate(row.getDate("bizdate"));
        localRow.setAuditTime(row.getDate("auditdate"));
        localRow.setPeriodid(row.getLong("periodid"));
        localRow.setBaseUnitId(row.getLong("baseunit"));
        localRow.setCostDomainId(row.getString("costdomainid"));
        localRow.setMaterialcost(row.getBigDecimal("materialcost").multiply(signnum));
        localRow.setProcesscost(row.getBigDecimal("processcost").multiply(signnum));
        localRow.setFee(row.getBigDecimal("fee").multiply(signnum));
        BigDecimal manufacturecost = BigDecimal.ZERO;
        BigDecimal resource = BigDecimal.ZERO;
        // Manufacture and resource columns may be null and then count as zero.
        if (row.getBigDecimal("manufacturecost") != null) {
            manufacturecost = row.getBigDecimal("manufacturecost");
        }
        if (row.getBigDecimal("resource") != null) {
            resource = row.getBigDecimal("resource");
        }
        localRow.setManufacturecost(manufacturecost.multiply(signnum));
        localRow.setResource(resource.multiply(signnum));

        localRow.setEntrySeq(row.getInteger("entryseq"));
        boolean isVoucher = row.getBoolean("isvoucher");
        boolean isCalculated = row.getBoolean("iscalculated");
        boolean isrework = row.getBoolean("isrework");
        // Cost counts as determined for voucher rows, for already calculated rows when the running
        // mode is 2, or for rework rows when rework is enabled.
        localRow.setCostDetermined(isVoucher || (isCalculated && 2 == runningMode) || (isrework && ctx.enableRework()));
        localRow.setVoucher(isVoucher);

        // 成本要素的值
        for (Long elementId : elementMap.keySet()) {
            // Element cost columns are named by element id. A missing value counts as zero, and
            // actual cost is refreshed only after all of them are set.
            BigDecimal elementCost = row.getBigDecimal(elementId.toString());
            if(elementCost==null) {
                elementCost = BigDecimal.ZERO;
            }
            localRow.setCost(elementId, elementCost.multiply(signnum));
        }
        localRow.refreshActualCost();
        localRow.setCostpricesource(row.getString("costpricesource"));
        localRow.setDesignatedcost(row.getBoolean("designatedcost"));
        return localRow;
    }

    /**
     * 算得每个成本域期初单价
     */
    protected void beforeCalculated() {
        // Opening unit costs are kept at scale 10, and zero quantity gives 0. Example: qty 3 with
        // cost 10 gives 3.3333333333. The element unit cost map is replaced with a new map.
        BigDecimal unitCost;
        for (Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            BigDecimal totalQty = domainInfo.getCurrentTotalQty();//期初数量
            BigDecimal totalCost = domainInfo.getCurrentTotalCost();//期初金额
            unitCost = totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : totalCost.divide(totalQty, 10, RoundingMode.HALF_UP);
            domainInfo.setCurrentUnitCost(unitCost);


            Map<Long, BigDecimal> currentElementUnitCost = new HashMap<>();
            for (Entry<Long, BigDecimal> entry : domainInfo.getCurrentTotalElementCostMap().entrySet()) {
                currentElementUnitCost.put(entry.getKey(),
                        totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                                : entry.getValue().divide(totalQty, 10, RoundingMode.HALF_UP));
            }
            domainInfo.setCurrentElementUnitCost(currentElementUnitCost);
        }
    }

    /**
     * 根据参数构造不同逻辑的排序模式
     * <p>
     * <ul>
     * <li>排序模式为A时，根据“业务日期、审核时间、出入库标识、记录分录ID、分组类型”排序；</li>
     * <li>其他情况根据“审核时间、出入库标识、记录ID、记录分录ID、分组类型”排序。</li>
     * </ul>
     *
     * @return
     */
    private String[] buildOrderByField() {
        // The database parameter is read on each call. Both orders end with entryid and then
        // grouptype descending, which keeps rows of one entry adjacent when they share the earlier
        // keys, as the replay needs. At equal earlier keys, queue type "1" sorts before "0".
        String orderModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCMOVE_ORDER_MODEL, null);
        if ("A".equals(orderModel)) {
            return new String[] {"bizdate", "auditdate", "queuetype desc", "entryid", "grouptype desc"};
        } else {
            return new String[] {"auditdate", "queuetype desc", "id", "entryid", "grouptype desc"};
        }
    }

    /**
     * 设置期初信息
     *
     */
    protected void addRptBeginData() {
        for (Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            CalOutRptHolder holder = domainInfo.getHolder();
            BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
            BigDecimal currentTotalCost = domainInfo.getCurrentTotalCost();
            Map<Long, BigDecimal> currentTotalElementCost = domainInfo.getCurrentTotalElementCostMap();
            // The opening line uses the calculated price precision from getCalPricePrecision,
            // while the closing line uses getPricePrecision.
            int pricePrecision = domainInfo.getCalPricePrecision();

            int index = holder.createNewEntry();
            holder.setBillType(index,
                    ResManager.loadKDString("期初余额", "AbstractAccountType_4", "fi-calx-algox"));
            StringBuilder formula = new StringBuilder();
            formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            BigDecimal unitActualCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision)
                    : currentTotalCost.divide(currentTotalQty, pricePrecision,
                    RoundingMode.HALF_UP);
            formula.append(toBigDecimalString(unitActualCost));
            formula.append('=');
            formula.append(toBigDecimalString(currentTotalCost.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.setBalanceFormula(index, formula.toString());

            for (Entry<Long, BigDecimal> entry : currentTotalElementCost.entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal elementBalance = entry.getValue();
                // Elements with a zero opening amount get no sub-line.
                if (elementBalance.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                int subIndex = holder.createNewSubEntry(index, elementMap.get(elementId).getName());
                formula.setLength(0);
                formula.append(toBigDecimalString(currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                formula.append(toBigDecimalString(currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        .setScale(pricePrecision)
                        : elementBalance.divide(currentTotalQty,
                        pricePrecision,
                        RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(toBigDecimalString(elementBalance.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
                holder.setBalanceFormula(subIndex, formula.toString());

            }
        }

    }

    /**
     * 初始化期初数量、成本，收集成本要素及期初成本要素金额
     *
     * @param balanceData
     */
    private void dealBalanceData(DataSet balanceData) {
        // Adds each balance row's quantity, actual cost and element columns into its domain. A
        // balance id seen before is skipped, so a balance returned as several rows counts once.
        Set<Long> balanceIdSet = new HashSet<>(16);
        while (balanceData.hasNext()) {
            Row row = balanceData.next();
            Long balanceId = row.getLong("id");
            // 剔除同一个期初余额返回多行的情况
            if (balanceIdSet.contains(balanceId)) {
                continue;
            }
            balanceIdSet.add(balanceId);
            String costDomainId = row.getString("costdomainid");
            CostDomainDataInfo domainInfo = domainMap.get(costDomainId);
            if (domainInfo.isEmptyRange()) {
                domainInfo.getHolder().addDivideBasisValue(row.getString("divideBasisValue"));
            }
            BigDecimal actualcost = row.getBigDecimal("actualcost");
            BigDecimal qty = row.getBigDecimal("baseqty");

            Map<Long, BigDecimal> currentTotalElementCost = domainInfo.getCurrentTotalElementCostMap();
            for (Long elementId : elementMap.keySet()) {
                // 期初 各要素成本金额
                BigDecimal elementBalance = currentTotalElementCost.get(elementId);
                currentTotalElementCost.put(elementId, elementBalance.add(row.getBigDecimal(elementId.toString())));
            }
            domainInfo.setCurrentTotalCost(domainInfo.getCurrentTotalCost().add(actualcost));
            domainInfo.setCurrentTotalQty(domainInfo.getCurrentTotalQty().add(qty));
        }

    }

    protected void initElementMap() {
        // Element costing uses the context's element map directly. Otherwise the map holds only
        // the default element, so every per-element loop runs once.
        if(this.calbycostelement) { // 启用要素核算
            this.elementMap = ctx.getElementMap();
        } else { // 不启用要素核算维度
            elementMap = new HashMap<>();
            elementMap.put(DEFAULT_MATERIAL_SUBCOSTELEMENT, ctx.getElementMap().get(DEFAULT_MATERIAL_SUBCOSTELEMENT));
        }
    }

    /**
     * 取得期初余额数据的行类型
     */
    protected String getBalanceRowType(){
        // Overridable, and used only to filter opening balance rows.
        return "0";
    }

    /**
     * 转为字符串，负数用括号表示
     * @param bigdecimal
     * @return
     */
    protected String toBigDecimalString(BigDecimal bigdecimal) {
        // Plain notation avoids exponent output. Negatives are wrapped in parentheses with the
        // minus sign kept, so −12.50 becomes "(-12.50)".
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0) {
            bgStr = "(" + bgStr + ")";
        }

        return bgStr;
    }

    protected Map<Long, String> afterCalcGroupCost(List<LocalRow> inGroupRows) {

        // The implementation class list is read before the empty check. Null or empty input
        // returns null without running the chain.
        List<String> implClassList = ctx.getCalGroupCostImplClasses();
        CalServiceHelper calServiceHelper = new CalServiceHelper();

        if (inGroupRows == null || inGroupRows.size() < 1) {
            return null;
        }

        //写入日志，异常差异排查
        BigDecimal actualCost = inGroupRows.get(0) == null ? BigDecimal.ZERO : inGroupRows.get(0).getActualCost();

        Long entryid = inGroupRows.get(0) == null ? Long.valueOf(0L) : inGroupRows.get(0).getEntryId();
        DiffAllocHelper.writeLog(logger, "AbstractAccountType_afterCalcGroupCost_billentryid:" + entryid + "_before_afterCalcGroupCost_actualcost:" + actualCost);

        Long currtime = System.currentTimeMillis();
        Map<Long, String> result = calServiceHelper.doBizChain(implClassList, inGroupRows);
        Long times = System.currentTimeMillis() - currtime;

        DiffAllocHelper.writeLog(logger, "AbstractAccountType_afterCalcGroupCost_time:" + times + "ms");
        //写入日志，异常差异排查
        actualCost = inGroupRows.get(0) == null ? BigDecimal.ZERO : inGroupRows.get(0).getActualCost();
        DiffAllocHelper.writeLog(logger, "AbstractAccountType_afterCalcGroupCost_billentryid:" + entryid + "_after_afterCalcGroupCost_actualcost:" + actualCost);

        return result;
    }


}
