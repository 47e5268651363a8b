/*
 * Builds the cost report for one matrix calculation result and saves it. writeRpt first settles
 * the report status and log from the weighted price, the calculation's error type and the closing
 * unit price. Unless only error reports are wanted and the status is success, it then adds summary
 * rows from opening balance through inbound, price, outbound and not-calculated rows to closing
 * balance, then detail rows, and finally flushes the holder in its own transaction. Most summary
 * rows are text formulas "quantity*unit cost=amount", each with one sub-row per cost element whose
 * amount is non-zero. The common info, domain info and report holder must be set through the
 * setters before writeRpt, because every step reads these shared fields and writes into the
 * holder.
 */
package kd.fi.calx.algox.matrix;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.matrix.obj.MatrixAfterCalDomainInfo;
import kd.fi.calx.algox.matrix.obj.MatrixBillDtl;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.algox.report.RptStatus;

/**
 * Has no constructor arguments, so its state comes only from the setters; if commonInfo,
 * matrixDomainInfo or holder is still null, writeRpt throws a NullPointerException on first use.
 */
public class MatrixRptManager {

    /**
     * Supplies the cost element map, the parameter cache (by-element switch, negative-price status
     * parameter) and the only-write-error-report switch.
     */
    private CommonInfo commonInfo;
    private RowMeta rowMeta;
    /**
     * Source of every total, per-element cost and quantity map, precision, price result and detail
     * line used to build rows.
     */
    private MatrixAfterCalDomainInfo matrixDomainInfo;
    /**
     * Receives the status, log, summary rows, sub-rows and detail rows; save2Db asks it to flush
     * them to the database.
     */
    private CalOutRptHolder holder;

    /**
     * <p>写报表，主要创建报表汇总，并保存入库<br/>
     */

    public void writeRpt() {

        // Must run first, because the skip test below reads the status that this call leaves in
        // the holder.
        dealRptStatus();

        // True only when the switch asks for error reports alone and the status equals the success
        // value; in that case no rows are built and save2Db is never called, so nothing from this
        // run is written.
        boolean isOnlyWriteErrRpt = commonInfo.isOnlyWriteErrRpt()
                && holder.getCalStatusValue().equals(RptStatus.SUCESS.getValue());

        if (isOnlyWriteErrRpt) {
            // 只写错误报表且计算成功时，直接跳过
            return;
        }

        // 生成成本报表条目
        createBeginEntry();
        // Each create call asks the holder for new entry indexes in turn, so this call order
        // decides the order in which the report entries are created; price, not-calculated inbound
        // and not-calculated outbound rows may add nothing, while the other seven always add a
        // row.
        createFixInEntry();
        createTranInEntry();
        createPriceEntry();
        createFixOutEntry();
        createTranOutEntry();
        createOutEntry();
        createNotCalInEntry();
        createNotCalOutEntry();
        createEndEntry();
        // 创建报表明细，并保存到数据库
        createRptDtl();
        // Runs after createRptDtl so that the detail rows are already in the holder when it is
        // flushed.
        save2Db();
    }

    /**
     * 生成单价行
     */
    private void createPriceEntry() {
        // The price row needs the detail-report switch and a non-null price result; a failed
        // result puts its error message where the formula would otherwise go, and gets no element
        // sub-rows.
        Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
        // 不写明细报表时不生成
        if (!writeDtlRpt) {
            return;
        }
        CostPriceResultInfo priceResult = matrixDomainInfo.getPriceInfo();
        if (priceResult == null) {
            return;
        }
        // The parent row is created first so that each element sub-row below can be attached to
        // its index.
        int lastPriceIndex = holder.createNewEntry();
        StringBuilder sb = new StringBuilder();
        // 核算参数精度
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        holder.setBillType(lastPriceIndex, priceResult.getSrcSchemeName());

        // 如果单价有问题
        if (!priceResult.isSuccess()) {
            holder.setInFormula(lastPriceIndex, priceResult.getErrMsg());
        } else {
            // 单价拼接内容为：单价来源名称：单价
            BigDecimal outUnitActualCost = BigDecimal.ZERO;
            // Walks the full element map from commonInfo, not getElementMap, so price sub-rows are
            // per element whatever the by-element setting; an element with a missing or zero unit
            // cost gets no sub-row and adds nothing to the total.
            for (Map.Entry<Long, CostSubElement> priceEntry : commonInfo.getElementMap()
                    .entrySet()) {
                Long elementId = priceEntry.getKey();
                BigDecimal unitCost = priceResult.getCostSubElementUnitcostMap().get(elementId);
                if (unitCost == null) {
                    unitCost = BigDecimal.ZERO;
                }
                // 如果等于0的不用处理
                if (unitCost.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // The sum is kept unrounded and rounded once at the end; for example unit costs
                // 1.234 and 0.504 at price precision 2 give sub-rows 1.23 and 0.50 but a total of
                // 1.738, shown as 1.74 rather than 1.73.
                outUnitActualCost = outUnitActualCost.add(unitCost);
                int subIndex = holder.createNewSubEntry(lastPriceIndex,
                        priceEntry.getValue().getName());
                // Sub-row text is "price source name:unit cost", with the unit cost rounded
                // HALF_UP to price precision.
                holder.setInFormula(subIndex, priceResult.getSrcPriceName() + ":"
                        + toBigDecimalString(unitCost.setScale(pricePrecision, RoundingMode.HALF_UP)));
            }
            sb.append(priceResult.getSrcPriceName());
            sb.append(':');
            sb.append(toBigDecimalString(outUnitActualCost.setScale(pricePrecision, RoundingMode.HALF_UP)));
            String srcBillNo = priceResult.getSrcBillno();

            // The source bill number is added on a new line in brackets only when it is non-empty,
            // giving text such as "name:1.74" followed by "(bill number)" on the next line.
            if (StringUtils.isNotEmpty(srcBillNo)) {
                sb.append("\n(").append(srcBillNo).append(")");
            }
            holder.setInFormula(lastPriceIndex, sb.toString());
        }
    }

    /**
     * 生成不参与计算出库行
     */
    private void createNotCalOutEntry() {
        // Built only with the detail switch on and when the per-element outbound cost map or
        // quantity map holds a non-zero value; the main row itself, however, reads the separate
        // total fields, not these maps.
        Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
        // 不写明细报表时不生成
        if (!writeDtlRpt) {
            return;
        }
        boolean hashNotZero = isHasNotZero(matrixDomainInfo.getEleIdNotCalOutCostMap())
                || isHasNotZero(matrixDomainInfo.getEleIdNotCalOutQtyMap());
        if (!hashNotZero) {
            return;
        }
        BigDecimal totalNotCalOutQty = matrixDomainInfo.getTotalNotCalOutQty();
        BigDecimal totalNotCalOutCost = matrixDomainInfo.getTotalNotCalOutCost();
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        int outIndex = holder.createNewEntry();
        holder.setBillType(outIndex, ResManager.loadKDString("不参与计算出库", "MatrixRptManager_7", "fi-calx-algox"));
        StringBuilder outFormula = new StringBuilder();
        outFormula.append(toBigDecimalString(totalNotCalOutQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        outFormula.append('*');
        // Unit cost falls back to zero when either cost or quantity is zero, which also keeps
        // divide away from a zero divisor; for example quantity 4 and cost -30 at precisions 2, 4
        // and 2 give "4.00*(-7.5000)=(-30.00)".
        BigDecimal outUnitActualCost = totalNotCalOutCost.compareTo(BigDecimal.ZERO) == 0
                || totalNotCalOutQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalNotCalOutCost.divide(totalNotCalOutQty,
                pricePrecision, RoundingMode.HALF_UP);
        outFormula.append(toBigDecimalString(outUnitActualCost));
        outFormula.append('=');
        outFormula.append(toBigDecimalString(totalNotCalOutCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setOutFormula(outIndex, outFormula.toString());

        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdNotCalOutCostMap().get(eleIdElement.getKey());
            BigDecimal qty = matrixDomainInfo.getEleIdNotCalOutQtyMap().get(eleIdElement.getKey());
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(outIndex, eleIdElement.getValue().getName());
            StringBuilder endFormula = new StringBuilder();
            endFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            endFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(elementUnitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setOutFormula(subIndex, endFormula.toString());
        }
    }

    /**
     * 生成不参与计算入库行
     */
    private void createNotCalInEntry() {
        // Same gating as the not-calculated outbound row, but it reads the inbound maps and totals
        // and writes into the in-formula column.
        Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
        // 不写明细报表时不生成
        if (!writeDtlRpt) {
            return;
        }
        boolean hashNotZero = isHasNotZero(matrixDomainInfo.getEleIdNotCalInCostMap())
                || isHasNotZero(matrixDomainInfo.getEleIdNotCalInQtyMap());
        if (!hashNotZero) {
            return;
        }
        BigDecimal totalNotCalInQty = matrixDomainInfo.getTotalNotCalInQty();
        BigDecimal totalNotCalInCost = matrixDomainInfo.getTotalNotCalInCost();
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        String tranInTitle = ResManager.loadKDString("不参与计算入库", "MatrixRptManager_6", "fi-calx-algox");
        int tranInIndex = holder.createNewEntry();
        holder.setBillType(tranInIndex, tranInTitle);
        StringBuilder tranInFormula = new StringBuilder();
        tranInFormula.append(toBigDecimalString(totalNotCalInQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        tranInFormula.append('*');
        // For example quantity 10 and cost 25.5 at quantity, price and amount precisions 2, 4 and
        // 2 give "10.00*2.5500=25.50".
        BigDecimal tranIinUnitActualCost = totalNotCalInCost.compareTo(BigDecimal.ZERO) == 0
                || totalNotCalInQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalNotCalInCost.divide(totalNotCalInQty,
                pricePrecision, RoundingMode.HALF_UP);
        tranInFormula.append(toBigDecimalString(tranIinUnitActualCost));
        tranInFormula.append('=');
        tranInFormula.append(toBigDecimalString(totalNotCalInCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setInFormula(tranInIndex, tranInFormula.toString());

        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdNotCalInCostMap().get(eleIdElement.getKey());
            BigDecimal qty = matrixDomainInfo.getEleIdNotCalInQtyMap().get(eleIdElement.getKey());
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(tranInIndex, eleIdElement.getValue().getName());
            StringBuilder endFormula = new StringBuilder();
            endFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            endFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(elementUnitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setInFormula(subIndex, endFormula.toString());
        }
    }

    /**
     * Returns true at the first non-zero value and false for an empty map; each value must be
     * non-null because compareTo is called on it directly.
     */
    private boolean isHasNotZero(Map<Long, BigDecimal> eleIdValueMap) {
        boolean hasNotZero = false;
        for (BigDecimal value : eleIdValueMap.values()) {
            if (value.compareTo(BigDecimal.ZERO) != 0) {
                hasNotZero = true;
                break;
            }
        }
        return hasNotZero;
    }

    /**
     * Turns the domain's detail lines into report detail rows; all ids are drawn in one call
     * before any row is built.
     */
    private void createRptDtl() {

        Map<String, MatrixBillDtl> eIdMatBillDtlMap = matrixDomainInfo.getEIdMatBillDtlMap();
        Map<String, List<MatrixBillDtl>> eIdAllNoZeroBillDtlsMap = matrixDomainInfo
                .getEIdAllNoZeroBillDtlsMap();

        // Counts every line in every non-zero list; together with the number of main details this
        // is the largest number of rows the loop below can add, so index i never runs past newIds.
        int noZeroBillDtlSize = 0;
        for (List<MatrixBillDtl> value : eIdAllNoZeroBillDtlsMap.values()) {
            noZeroBillDtlSize += value.size();
        }

        long[] newIds = DB.genLongIds("t_cal_caloutrpt_dtl", eIdMatBillDtlMap.size()
                + noZeroBillDtlSize);
        int i = 0;
        //避免遍历过程中修改map
        Map<String, MatrixBillDtl> newEIdMatBillDtlMap = new HashMap<>(
                matrixDomainInfo.getEIdMatBillDtlMap());
        // Keys that have non-zero lines but no main detail are added with a null value, so their
        // lists are still visited by the single loop below; the copy keeps these null entries out
        // of the domain's own map.
        Set<String> notDefMatEIdKeys = new HashSet<>(eIdAllNoZeroBillDtlsMap.keySet());
        notDefMatEIdKeys.removeAll(newEIdMatBillDtlMap.keySet());
        for (String notDefMatEIdKey : notDefMatEIdKeys) {
            newEIdMatBillDtlMap.put(notDefMatEIdKey, null);
        }

        for (Map.Entry<String, MatrixBillDtl> eIdMatDtlEnt : newEIdMatBillDtlMap.entrySet()) {
            String eIdAndType = eIdMatDtlEnt.getKey();
            MatrixBillDtl matrixBillDtl = eIdMatDtlEnt.getValue();
            List<MatrixBillDtl> matrixBillDtls = eIdAllNoZeroBillDtlsMap.get(eIdAndType);

            // A main detail is written when it is non-zero itself or when its key has no non-zero
            // lines; e.g. with main details for keys A and B and non-zero lists A=[x,y] and C=[z],
            // five ids are drawn, A writes its main only if it is non-zero and then x and y, B
            // writes its main, and C writes only z.
            boolean isNotZero = matrixBillDtl != null && matrixDomainInfo.isNotZero(matrixBillDtl);
            boolean isNoOtherNotZeroEle = matrixBillDtls == null || matrixBillDtls.isEmpty();

            if (matrixBillDtl != null && (isNotZero || isNoOtherNotZeroEle)) {
                addNewRptDtl(newIds, i, matrixBillDtl);
                ++i;
            }

            // Every non-zero line of the key follows the main detail, each taking the next id in
            // newIds.
            if (matrixBillDtls == null) {
                continue;
            }
            for (MatrixBillDtl notZeroMatrixBillDtl : matrixBillDtls) {
                addNewRptDtl(newIds, i, notZeroMatrixBillDtl);
                ++i;
            }

        }
    }


    /**
     * Fills a positional array of 26 slots and hands it to the holder; the slot order is the row
     * layout, so moving a value changes which slot it lands in. Index i picks the id drawn for
     * this row in createRptDtl.
     */
    private void addNewRptDtl(long[] newIds, int i, MatrixBillDtl matrixBillDtl) {
        Object[] matrixDtl = new Object[26];
        matrixDtl[0] = newIds[i];
        // Slots 1, 16, 17 and 18 copy header values 0, 8, 1 and 9 from the holder, so each detail
        // row carries them.
        matrixDtl[1] = holder.getRptHead()[0];
        matrixDtl[2] = matrixBillDtl.getMatrixType();
        matrixDtl[3] = matrixBillDtl.getBillNo();
        // Both dates must be non-null, since getTime is called on them to build the Timestamp
        // values.
        matrixDtl[4] = new Timestamp(matrixBillDtl.getBizDate().getTime());
        matrixDtl[5] = new Timestamp(matrixBillDtl.getAuditDate().getTime());
        matrixDtl[6] = matrixBillDtl.getSubEleId();
        matrixDtl[7] = matrixBillDtl.getBaseUnitId();
        matrixDtl[8] = matrixBillDtl.getCurrency();
        matrixDtl[9] = matrixBillDtl.getInBaseQty();
        matrixDtl[10] = matrixBillDtl.getInUnitCost();
        matrixDtl[11] = matrixBillDtl.getInCost();
        matrixDtl[12] = matrixBillDtl.getOutBaseQty();
        matrixDtl[13] = matrixBillDtl.getOutUnitCost();
        matrixDtl[14] = matrixBillDtl.getOutCost();
        matrixDtl[15] = matrixBillDtl.getDomainId();
        matrixDtl[16] = holder.getRptHead()[8];
        matrixDtl[17] = holder.getRptHead()[1];
        matrixDtl[18] = holder.getRptHead()[9];
        matrixDtl[19] = matrixBillDtl.getEntryId();
        String sortListId = matrixDomainInfo.getSortListId();
        // A null or empty sort list id, and a null price source, are stored as empty strings
        // rather than null.
        matrixDtl[20] = StringUtils.isEmpty(sortListId) ? "" : sortListId;
        matrixDtl[21] = matrixBillDtl.getEntity();
        matrixDtl[22] = matrixBillDtl.getRemark();
        String costPriceSource = matrixBillDtl.getCostPriceSource();
        matrixDtl[23] = costPriceSource == null ? "" : costPriceSource;
        matrixDtl[24] = matrixDomainInfo.getMaterialId();
        matrixDtl[25] = matrixBillDtl.getBillTypeName();
        holder.addMatrixDtl(matrixDtl);
    }

    /**
     * The opening balance row is always written, with no detail-switch check; its totals and
     * sub-rows go into the balance-formula column.
     */
    private void createBeginEntry() {

        BigDecimal totalBegQty = matrixDomainInfo.getTotalBegQty();
        BigDecimal totalBegCost = matrixDomainInfo.getTotalBegCost();
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        // 核算参数精度
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        // 开始生成
        int beginIndex = holder.createNewEntry();
        // 设置期初余额
        holder.setBillType(beginIndex, ResManager.loadKDString("期初余额", "AbstractAccountType_4", "fi-calx-algox"));
        StringBuilder formula = new StringBuilder();
        formula.append(toBigDecimalString(totalBegQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        formula.append('*');
        // Unlike most rows, only a zero quantity forces the zero unit cost here; a zero cost with
        // a non-zero quantity divides to zero at price precision anyway.
        BigDecimal unitActualCost = totalBegQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalBegCost.divide(totalBegQty, pricePrecision,
                RoundingMode.HALF_UP);
        formula.append(toBigDecimalString(unitActualCost));
        formula.append('=');
        formula.append(toBigDecimalString(totalBegCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setBalanceFormula(beginIndex, formula.toString());

        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdBegCostMap().get(eleIdElement.getKey());
            BigDecimal qty = matrixDomainInfo.getEleIdBegQtyMap().get(eleIdElement.getKey());
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(beginIndex, eleIdElement.getValue().getName());
            StringBuilder endFormula = new StringBuilder();
            endFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            endFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(elementUnitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setBalanceFormula(subIndex, endFormula.toString());
        }
    }

    /**
     * The ordinary inbound row is always written and goes into the in-formula column.
     */
    private void createFixInEntry() {

        // 本期归集入库成本
        BigDecimal totalFixedInQty = matrixDomainInfo.getTotalFixedInQty();
        BigDecimal totalFixInCost = matrixDomainInfo.getTotalFixInCost();
        // 核算参数精度
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        // 开始生成
        int fixInIndex = holder.createNewEntry();
        // 设置入库行
        holder.setBillType(fixInIndex, ResManager.loadKDString("普通入库", "MatrixRptManager_1", "fi-calx-algox"));
        StringBuilder inFormula = new StringBuilder();
        inFormula.append(toBigDecimalString(totalFixedInQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        inFormula.append('*');
        // Either a zero quantity or a zero cost gives a zero unit cost at price precision, so the
        // division only runs with both non-zero.
        BigDecimal inUnitActualCost = totalFixedInQty.compareTo(BigDecimal.ZERO) == 0
                || totalFixInCost.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalFixInCost.divide(totalFixedInQty,
                pricePrecision, RoundingMode.HALF_UP);
        inFormula.append(toBigDecimalString(inUnitActualCost));
        inFormula.append('=');
        inFormula.append(toBigDecimalString(totalFixInCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setInFormula(fixInIndex, inFormula.toString());

        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdFixInCostMap().get(eleIdElement.getKey());
            BigDecimal qty = matrixDomainInfo.getEleIdFixedInQtyMap().get(eleIdElement.getKey());
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(fixInIndex, eleIdElement.getValue().getName());
            StringBuilder endFormula = new StringBuilder();
            endFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            endFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(elementUnitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setInFormula(subIndex, endFormula.toString());
        }

    }

    /**
     * The group inbound row is always written and goes into the in-formula column, like the
     * ordinary inbound row.
     */
    private void createTranInEntry() {
        // 本期转入成本
        BigDecimal totalTraInQty = matrixDomainInfo.getTotalTraInQty();
        BigDecimal totalTraInCost = matrixDomainInfo.getTotalTraInCost();
        // 核算参数精度
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        // 开始生成
        String tranInTitle = ResManager.loadKDString("成组入库", "MatrixRptManager_2", "fi-calx-algox");
        int tranInIndex = holder.createNewEntry();
        // 设置成组入库行
        holder.setBillType(tranInIndex, tranInTitle);
        StringBuilder tranInFormula = new StringBuilder();
        tranInFormula.append(toBigDecimalString(totalTraInQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        tranInFormula.append('*');
        BigDecimal tranIinUnitActualCost = totalTraInCost.compareTo(BigDecimal.ZERO) == 0
                || totalTraInQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalTraInCost.divide(totalTraInQty,
                pricePrecision, RoundingMode.HALF_UP);
        tranInFormula.append(toBigDecimalString(tranIinUnitActualCost));
        tranInFormula.append('=');
        tranInFormula.append(toBigDecimalString(totalTraInCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setInFormula(tranInIndex, tranInFormula.toString());

        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdTraInCostMap().get(eleIdElement.getKey());
            BigDecimal qty = matrixDomainInfo.getEleIdTraInQtyMap().get(eleIdElement.getKey());
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(tranInIndex, eleIdElement.getValue().getName());
            StringBuilder endFormula = new StringBuilder();
            endFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            endFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(elementUnitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setInFormula(subIndex, endFormula.toString());
        }

    }

    /**
     * The group outbound row is always written and goes into the out-formula column.
     */
    private void createTranOutEntry() {
        // 本期转出成本
        BigDecimal totalTraOutQty = matrixDomainInfo.getTotalTraOutQty();
        BigDecimal totalTraOutCost = matrixDomainInfo.getTotalTraOutCost();
        // 核算参数精度
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        // 开始生成
        String tranInTitle = ResManager.loadKDString("成组转出", "MatrixRptManager_4", "fi-calx-algox");
        int tranOutIndex = holder.createNewEntry();
        // 设置成组转出行
        holder.setBillType(tranOutIndex, tranInTitle);
        StringBuilder tranOutFormula = new StringBuilder();
        tranOutFormula.append(toBigDecimalString(totalTraOutQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        tranOutFormula.append('*');
        BigDecimal tranOutUnitActualCost = totalTraOutCost.compareTo(BigDecimal.ZERO) == 0
                || totalTraOutQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalTraOutCost.divide(totalTraOutQty,
                pricePrecision, RoundingMode.HALF_UP);
        tranOutFormula.append(toBigDecimalString(tranOutUnitActualCost));
        tranOutFormula.append('=');
        tranOutFormula.append(toBigDecimalString(totalTraOutCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setOutFormula(tranOutIndex, tranOutFormula.toString());
        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdTraOutCostMap().get(eleIdElement.getKey());
            BigDecimal qty = matrixDomainInfo.getEleIdTraOutQtyMap().get(eleIdElement.getKey());
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(tranOutIndex, eleIdElement.getValue().getName());
            StringBuilder endFormula = new StringBuilder();
            endFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            endFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(elementUnitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setOutFormula(subIndex, endFormula.toString());
        }
    }

    /**
     * The ordinary outbound row is always written and goes into the out-formula column.
     */
    private void createOutEntry() {
        // 本期归集出库成本
        BigDecimal totalOutQty = matrixDomainInfo.getTotalOutQty();
        BigDecimal totalOutCost = matrixDomainInfo.getTotalOutCost();
        // 核算参数精度
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        // 开始生成
        int outIndex = holder.createNewEntry();
        holder.setBillType(outIndex, ResManager.loadKDString("普通出库", "MatrixRptManager_5", "fi-calx-algox"));
        StringBuilder outFormula = new StringBuilder();
        outFormula.append(toBigDecimalString(totalOutQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        outFormula.append('*');
        BigDecimal outUnitActualCost = totalOutCost.compareTo(BigDecimal.ZERO) == 0
                || totalOutQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalOutCost.divide(totalOutQty, pricePrecision,
                RoundingMode.HALF_UP);
        outFormula.append(toBigDecimalString(outUnitActualCost));
        outFormula.append('=');
        outFormula.append(toBigDecimalString(totalOutCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setOutFormula(outIndex, outFormula.toString());

        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdOutCostMap().get(eleIdElement.getKey());
            BigDecimal qty = matrixDomainInfo.getEleIdOutQtyMap().get(eleIdElement.getKey());
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(outIndex, eleIdElement.getValue().getName());
            StringBuilder endFormula = new StringBuilder();
            endFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            endFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(elementUnitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setOutFormula(subIndex, endFormula.toString());
        }
    }

    /**
     * The cost-fixed outbound row is always written and goes into the out-formula column.
     */
    private void createFixOutEntry() {

        // 本期固定出库成本
        BigDecimal totalFixOutQty = matrixDomainInfo.getTotalFixOutQty();
        BigDecimal totalFixedOutCost = matrixDomainInfo.getTotalFixedOutCost();
        // 核算参数精度
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();
        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        // 开始生成
        int fixoutIndex = holder.createNewEntry();
        holder.setBillType(fixoutIndex, ResManager.loadKDString("成本固定出库", "MatrixRptManager_3", "fi-calx-algox"));
        StringBuilder fixOutFormula = new StringBuilder();
        fixOutFormula.append(toBigDecimalString(totalFixOutQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        fixOutFormula.append('*');
        BigDecimal fixOutUnitActualCost = totalFixedOutCost.compareTo(BigDecimal.ZERO) == 0
                || totalFixOutQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalFixedOutCost.divide(totalFixOutQty,
                pricePrecision, RoundingMode.HALF_UP);
        fixOutFormula.append(toBigDecimalString(fixOutUnitActualCost));
        fixOutFormula.append('=');
        fixOutFormula.append(toBigDecimalString(totalFixedOutCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setOutFormula(fixoutIndex, fixOutFormula.toString());

        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdFixedOutCostMap().get(eleIdElement.getKey());
            BigDecimal qty = matrixDomainInfo.getEleIdFixOutQtyMap().get(eleIdElement.getKey());
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(fixoutIndex, eleIdElement.getValue().getName());
            StringBuilder endFormula = new StringBuilder();
            endFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            endFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(elementUnitActualCost));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setOutFormula(subIndex, endFormula.toString());
        }
    }

    /**
     * The closing balance row is always written and goes into the balance-formula column.
     */
    private void createEndEntry() {

        Integer amtPrecision = matrixDomainInfo.getAmtPrecision();
        // 期末余额
        BigDecimal totalEndQty = matrixDomainInfo.getTotalEndQty();
        BigDecimal totalEndCost = matrixDomainInfo.getTotalEndCost();

        // 核算参数精度
        Integer qtyPrecision = matrixDomainInfo.getQtyPrecision();
        Integer pricePrecision = matrixDomainInfo.getPricePrecision();

        // 开始生成
        int endindex = holder.createNewEntry();
        // 设置期末余额行
        holder.setBillType(endindex, ResManager.loadKDString("期末余额", "AbstractAccountType_1", "fi-calx-algox"));

        StringBuilder endFormula = new StringBuilder();
        endFormula.append(toBigDecimalString(totalEndQty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
        endFormula.append('*');
        // As in the opening row, only a zero quantity forces the zero unit cost.
        BigDecimal entUnitActualCost = totalEndQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                .setScale(pricePrecision) : totalEndCost.divide(totalEndQty,
                pricePrecision, RoundingMode.HALF_UP);
        endFormula.append(toBigDecimalString(entUnitActualCost));
        endFormula.append('=');
        endFormula.append(toBigDecimalString(totalEndCost.setScale(amtPrecision, RoundingMode.HALF_UP)));
        holder.setBalanceFormula(endindex, endFormula.toString());

        Long accountId = matrixDomainInfo.getAccountId();
        // 核算参数是否按要素核算
        for (Map.Entry<Long, CostSubElement> eleIdElement : getElementMap(accountId).entrySet()) {
            BigDecimal cost = matrixDomainInfo.getEleIdEndCostMap().get(eleIdElement.getKey());
            // Each element sub-row uses the total closing quantity rather than a per-element
            // quantity, so every element's unit cost is its closing cost divided by that shared
            // quantity; e.g. total quantity 5 with element costs 10 and 2.5 gives unit costs 2 and
            // 0.5.
            BigDecimal qty = matrixDomainInfo.getTotalEndQty();
            // 如果等于0的不用处理
            if (cost == null || cost.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            qty = getBigDecimalNotNull(qty);
            int subIndex = holder.createNewSubEntry(endindex, eleIdElement.getValue().getName());
            StringBuilder eleEndFormula = new StringBuilder();
            eleEndFormula.append(toBigDecimalString(qty.setScale(qtyPrecision, RoundingMode.HALF_UP)));
            eleEndFormula.append('*');
            BigDecimal elementUnitActualCost = cost.compareTo(BigDecimal.ZERO) == 0
                    || qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    .setScale(pricePrecision) : cost.divide(qty, pricePrecision,
                    RoundingMode.HALF_UP);
            eleEndFormula.append(toBigDecimalString(elementUnitActualCost));
            eleEndFormula.append('=');
            eleEndFormula.append(toBigDecimalString(cost.setScale(amtPrecision, RoundingMode.HALF_UP)));
            holder.setBalanceFormula(subIndex, eleEndFormula.toString());
        }
    }

    /**
     * Sets status and log in three steps: the sign of the weighted price, then the error type from
     * the calculation, then, only while the log is still empty, the sign of the closing unit
     * price.
     */
    private void dealRptStatus() {
        BigDecimal calPrice = matrixDomainInfo.getCalPrice();
        // A negative weighted price takes ERROR or WARNING as chosen by getAvgNegPriceRptStatus.
        if (calPrice.compareTo(BigDecimal.ZERO) < 0) {
            RptStatus negRgtStaValue = getAvgNegPriceRptStatus();
            holder.setCalStatus(negRgtStaValue);
            holder.setNewLog(ResManager.loadKDString("加权负单价", "WeightedAvgAT_7", "fi-calx-algox"));
        }
        // calPrice must be non-null; a zero weighted price always gives WARNING.
        if (calPrice.compareTo(BigDecimal.ZERO) == 0) {
            holder.setCalStatus(RptStatus.WARNING);
            holder.setNewLog(ResManager.loadKDString("加权单价为零", "WeightedAvgAT_8", "fi-calx-algox"));
        }
        String rptErrorType = matrixDomainInfo.getRptErrorType();
        // These checks run after the price-sign checks, so their setCalStatus and setNewLog calls
        // come last for these cases; the positive-price type sets success with an empty log, and a
        // null or unmatched type changes nothing here.
        if (RptErrorTypeEnum.AVG_ZERO_PRICE.getValue().equals(rptErrorType)) {
            holder.setCalStatus(RptStatus.WARNING);
            holder.setNewLog(ResManager.loadKDString("加权单价为零", "WeightedAvgAT_8", "fi-calx-algox"));
        } else if (RptErrorTypeEnum.AVG_NEG_PRICE.getValue().equals(rptErrorType)) {
            RptStatus negRgtStaValue = getAvgNegPriceRptStatus();
            holder.setCalStatus(negRgtStaValue);
            holder.setNewLog(ResManager.loadKDString("加权负单价", "WeightedAvgAT_7", "fi-calx-algox"));
        } else if (RptErrorTypeEnum.AVG_POS_PRICE.getValue().equals(rptErrorType)) {
            holder.setCalStatus(RptStatus.SUCESS);
            holder.setNewLog("");
        }

        // The closing check runs only when holder.getLog() is empty, for example after the
        // positive-price case above has set an empty log.
        if (StringUtils.isEmpty(holder.getLog())) {
            BigDecimal totalEndQty = matrixDomainInfo.getTotalEndQty();
            BigDecimal totalEndCost = matrixDomainInfo.getTotalEndCost();
            if (totalEndQty.compareTo(BigDecimal.ZERO) != 0) {
                // Scale 10 serves only the sign test; e.g. cost -1 and quantity 3 give
                // -0.3333333333, which sets WARNING with the closing negative-price log, while a
                // zero closing quantity skips the test.
                BigDecimal endPrice = totalEndCost.divide(totalEndQty, 10, RoundingMode.HALF_UP);
                boolean isEndNegPrice = endPrice.compareTo(BigDecimal.ZERO) < 0;
                if (isEndNegPrice) {
                    holder.setCalStatus(RptStatus.WARNING);
                    holder.setNewLog(ResManager.loadKDString("期末负单价", "AbstractAccountType_15", "fi-calx-algox"));
                }
            }
        }
    }

    /**
     * Status for a negative weighted price: ERROR by default, WARNING when the parameter names
     * WARNING, and WARNING as well when a price result exists, reports success and the helper
     * confirms the price was obtained.
     */
    private RptStatus getAvgNegPriceRptStatus() {
        RptStatus result = RptStatus.ERROR;
        String negRptSta = (String) commonInfo.getParamCache().getParamValue("matrix_neg_rpt_sta");
        // The parameter must hold the exact name of the WARNING constant. A null value or any
        // other text keeps the default ERROR status.
        if (RptStatus.WARNING.name().equals(negRptSta)) {
            result = RptStatus.WARNING;
        }
        CostPriceResultInfo priceInfo = matrixDomainInfo.getPriceInfo();
        boolean getPriceSuccess = new MatrixDesignCostHelper().isGetPriceSuccess(priceInfo);
        if (priceInfo != null && priceInfo.isSuccess() && getPriceSuccess) {
            result = RptStatus.WARNING;
        }
        return result;
    }

    /**
     * <p>把数字转换成字符显示，负数用小括号包起来
     *
     * @param bigdecimal 要显示的数字
     * @return String
     */

    protected String toBigDecimalString(BigDecimal bigdecimal) {
        // toPlainString avoids exponent notation, so 1E+3 prints as "1000"; a negative value keeps
        // its minus sign inside the brackets, e.g. -2.50 becomes "(-2.50)".
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0) {
            bgStr = "(" + bgStr + ")";
        }
        return bgStr;
    }

    // 根据核算账簿ID和是否按要素核算取要素列表
    protected final Map<Long, CostSubElement> getElementMap(Long costAccountId) {

        // The per-account parameter chooses the element set: with by-element accounting the map
        // from commonInfo.getElementMap() is passed straight through, otherwise a new map with one
        // entry under the fixed element id is built on each call.
        Map<Long, CostSubElement> elementMap;
        if (commonInfo.getParamCache().isCalByElement(costAccountId)) {
            // 按要素核算的报表是全部要素
            elementMap = commonInfo.getElementMap();
        } else {
            // 不按要素核算的报表只有一个总金额要素
            elementMap = new HashMap<>(16);
            elementMap.put(773175233367685120L, commonInfo.getElementMap().get(
                    773175233367685120L));
        }
        return elementMap;
    }

    /**
     * Must be set before writeRpt; several row methods and getElementMap read it.
     */
    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Saves in a transaction opened by TX.requiresNew, so the report commits or rolls back apart
     * from any caller transaction; any exception marks the handle for rollback and is rethrown,
     * and try-with-resources closes the handle either way.
     */
    public void save2Db() {
        try (TXHandle h = TX.requiresNew()) {
            try {
                boolean hasBill = matrixDomainInfo.hashBill();
                // The bill flag is passed to the holder before flushRptInfo, so it is already set
                // when the flush runs.
                holder.setHasBill(hasBill);
                // Flushes through the "cal" database route.
                holder.flushRptInfo(new DBRoute("cal"));
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Maps null to zero so that element quantities can be scaled, compared and divided by.
     */
    private BigDecimal getBigDecimalNotNull(BigDecimal srcValue) {
        srcValue = srcValue == null ? BigDecimal.ZERO : srcValue;
        return srcValue;
    }

    /**
     * Must be set before writeRpt; dealRptStatus reads it first.
     */
    public void setMatrixDomainInfo(MatrixAfterCalDomainInfo matrixDomainInfo) {
        this.matrixDomainInfo = matrixDomainInfo;
    }

    /**
     * Must be set before writeRpt; every row, status and log is written into this holder.
     */
    public void setRptHoder(CalOutRptHolder holder) {
        this.holder = holder;
    }
}
