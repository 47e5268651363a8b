/*
 * Accumulates inventory quantities and costs for one matrix domain, both as totals and per cost
 * sub-element, across beginning balance, fixed, general, transfer and non-accounting receipts and
 * issues, and gathers bill detail lines for a cost detail report. The row methods read RowX values
 * by field name through the shared rowMeta, so setRowMeta has to come first; setMatrixComInfo
 * supplies the precisions, currency and domain key that addBillDtl and addBillDtlByAdj later rely
 * on. setMatrixSumCostInfo and setMatrixNotCalInfo fill the quantity totals and per-element maps,
 * calEleCost2SumCost rebuilds all cost totals from those maps, and endSubNotCalBill folds
 * non-accounting costs into per-element end costs. Bill details pass through addRptDtl, which
 * indexes them by entry and matrix type and records that bills exist, while getCalPrice,
 * getTotalEndQty, getTotalEndCost and hashBill derive figures from the totals as they stand when
 * called.
 */
package kd.fi.calx.algox.matrix.obj;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;

/**
 * matrix的聚合统计信息对象
 *
 *
 */

public class MatrixAfterCalDomainInfo {

    /**
     * 期初数量
     */
    private BigDecimal totalBegQty = BigDecimal.ZERO;

    /**
     * 期初成本
     */
    private BigDecimal totalBegCost = BigDecimal.ZERO;

    /**
     * 固定收入数量
     */
    private BigDecimal totalFixedInQty = BigDecimal.ZERO;

    /**
     * 固定收入成本
     */
    private BigDecimal totalFixInCost = BigDecimal.ZERO;

    /**
     * 固定发出数量
     */
    private BigDecimal totalFixOutQty = BigDecimal.ZERO;

    /**
     * 固定发出成本
     */
    private BigDecimal totalFixedOutCost = BigDecimal.ZERO;

    /**
     * 发出数量
     */

    private BigDecimal totalOutQty = BigDecimal.ZERO;

    /**
     * 发出成本
     */
    private BigDecimal totalOutCost = BigDecimal.ZERO;

    /**
     * 调拨收入数量
     */
    private BigDecimal totalTraInQty = BigDecimal.ZERO;

    /**
     * 调拨收入成本
     */
    private BigDecimal totalTraInCost = BigDecimal.ZERO;

    /**
     * 调拨发出数量
     */

    private BigDecimal totalTraOutQty = BigDecimal.ZERO;

    /**
     * 调拨发出成本
     */
    private BigDecimal totalTraOutCost = BigDecimal.ZERO;

    /**
     * 非核算发出数量
     */

    private BigDecimal totalNotCalOutQty = BigDecimal.ZERO;

    /**
     * 非核算发出成本
     */
    private BigDecimal totalNotCalOutCost = BigDecimal.ZERO;
    /**
     * 非核算收入数量
     */

    private BigDecimal totalNotCalInQty = BigDecimal.ZERO;

    /**
     * 非核算收入成本
     */

    private BigDecimal totalNotCalInCost = BigDecimal.ZERO;

    /**
     * key：要素ID，value：期初数量
     */
    private Map<Long, BigDecimal> eleIdBegQtyMap = new HashMap<>(16);

    /**
     * key：要素ID，value：期初成本
     */
    private Map<Long, BigDecimal> eleIdBegCostMap = new HashMap<>(16);

    /**
     * key：要素ID，value：固定收入数量
     */
    private Map<Long, BigDecimal> eleIdFixedInQtyMap = new HashMap<>(16);

    /**
     * key：要素ID，value：固定收入成本
     */
    private Map<Long, BigDecimal> eleIdFixInCostMap = new HashMap<>(16);

    /**
     * key：要素ID，value：固定发出数量
     */
    private Map<Long, BigDecimal> eleIdFixOutQtyMap = new HashMap<>(16);

    /**
     * key：要素ID，value：固定发出成本
     */
    private Map<Long, BigDecimal> eleIdFixedOutCostMap = new HashMap<>(16);

    /**
     * key：要素ID，value：发出数量
     */

    private Map<Long, BigDecimal> eleIdOutQtyMap = new HashMap<>(16);

    /**
     * key：要素ID，value：发出成本
     */
    private Map<Long, BigDecimal> eleIdOutCostMap = new HashMap<>(16);

    /**
     * key：要素ID，value：调拨收入数量
     */
    private Map<Long, BigDecimal> eleIdTraInQtyMap = new HashMap<>(16);

    /**
     * key：要素ID，value：调拨收入成本
     */
    private Map<Long, BigDecimal> eleIdTraInCostMap = new HashMap<>(16);

    /**
     * key：要素ID，value：调拨发出数量
     */
    private Map<Long, BigDecimal> eleIdTraOutQtyMap = new HashMap<>(16);

    /**
     * key：要素ID，value：调拨发出成本
     */
    private Map<Long, BigDecimal> eleIdTraOutCostMap = new HashMap<>(16);

    /**
     * key：要素ID，value：非核算发出数量
     */
    private Map<Long, BigDecimal> eleIdNotCalOutQtyMap = new HashMap<>(16);

    /**
     * key：要素ID，value：非核算发出成本
     */
    private Map<Long, BigDecimal> eleIdNotCalOutCostMap = new HashMap<>(16);

    /**
     * key：要素ID，value：非核算收入数量
     */
    private Map<Long, BigDecimal> eleIdNotCalInQtyMap = new HashMap<>(16);

    /**
     * key：要素ID，value：非核算收入成本
     */
    private Map<Long, BigDecimal> eleIdNotCalInCostMap = new HashMap<>(16);

    /**
     * 单价精度
     */
    private Integer pricePrecision;

    /**
     * 金额精度
     */
    private Integer amtPrecision;

    /**
     * 数量精度
     */
    private Integer qtyPrecision;

    /**
     * 核算体系
     */
    private Long accountId;

    /**
     * Per-element end cost keyed by sub-element id. setMatrixSumCostInfo stores beginning plus
     * fixed and transfer receipts minus fixed, general and transfer issues, and endSubNotCalBill
     * later adds non-accounting receipts and subtracts non-accounting issues in place.
     */
    private Map<Long, BigDecimal> eleIdEndCostMap = new HashMap<>(16);

    /**
     * Costing organization id copied from the calorg field by setMatrixComInfo.
     */
    private Long calOrgId;

    /**
     * 关联字段值，多个逗号分割
     */
    private String domainKey;

    /**
     * Shared field layout that every row-reading method uses to turn column names into indexes; it
     * must be set through setRowMeta before any RowX is passed in, since those methods call
     * getFieldIndex on it directly.
     */
    private RowMeta rowMeta;

    /**
     * key: entryId,matrixType
     */
    private Map<String, MatrixBillDtl> eIdMatBillDtlMap = new HashMap<>(16);

    /**
     * key: entryId,matrixType,subeleId；不会重复，只记录非零的数据
     */
    private Set<String> eIdAndTypeAndSubStrs = new HashSet<>(16);

    /**
     * key: entryId,matrixType；只记录非零的明细
     */
    private Map<String, List<MatrixBillDtl>> eIdAllNoZeroBillDtlsMap = new HashMap<>(16);

    /**
     * Sub-element id from the row given to setMatrixComInfo; each later call replaces it.
     */
    private Long subEleId;

    /**
     * Local currency id; setMatrixComInfo sets it only when the row layout has a localcurrency
     * field, and addBillDtlByAdj copies it onto every detail it builds.
     */
    private Long localCurrency;

    /**
     * Sort list id from the dysortlistid field, overwritten by every setMatrixSumCostInfo call, so
     * it holds the last row's value.
     */
    private String sortListId;

    /**
     * Material id from the material field of the row given to setMatrixComInfo.
     */
    private Long materialId;

    /**
     * Turns true once addRptDtl has run for any detail, including one dropped as all zero or
     * duplicate, and from then on hashBill reports that bills exist.
     */
    private boolean hasBillDtl = false;

    /**
     * Price result parsed from the first non-empty priceinfostr field seen by setPriceInfo; it
     * stays null until then and is not replaced afterwards.
     */
    private CostPriceResultInfo priceInfo = null;
    /**
     * 成本明细报告错误行类型
     */
    private String rptErrorType = "";

    public MatrixAfterCalDomainInfo() {
    }

    /**
     * 设置矩阵中的公共信息
     * @param matrixDomainInfo
     * @param row
     */
    public void setMatrixComInfo(MatrixAfterCalDomainInfo matrixDomainInfo, RowX row){
        // Every field index comes from this object's rowMeta, while the values are written into
        // the matrixDomainInfo argument, which may be this object or another one.
        Long subEleId = row.getLong(rowMeta.getFieldIndex("subelementid"));
        Long calOrgId = row.getLong(rowMeta.getFieldIndex("calorg"));
        String domainKey = row.getString(rowMeta.getFieldIndex("domainid"));
        Integer pricePrecision = row.getInteger(rowMeta.getFieldIndex("priceprecision"));
        // A null precision falls back to 10 decimal places, so later divisions such as the unit
        // cost in addBillDtl always get a scale; a row without priceprecision yields
        // pricePrecision 10.
        pricePrecision  = pricePrecision == null ? 10 :pricePrecision;
        Integer amtPrecision = row.getInteger(rowMeta.getFieldIndex("amtprecision"));
        amtPrecision = amtPrecision == null ? 10 :amtPrecision;
        Integer qtyPrecision = row.getInteger(rowMeta.getFieldIndex("qtyprecision"));
        qtyPrecision = qtyPrecision == null ? 10 :qtyPrecision;
        Long acctId = row.getLong(rowMeta.getFieldIndex("costaccount"));
        Long materialId = row.getLong(rowMeta.getFieldIndex("material"));
        matrixDomainInfo.setPricePrecision(pricePrecision);
        matrixDomainInfo.setAmtPrecision(amtPrecision);
        matrixDomainInfo.setQtyPrecision(qtyPrecision);
        matrixDomainInfo.setAccountId(acctId);
        matrixDomainInfo.setCalOrgId(calOrgId);
        // The second argument asks for the index without requiring the field; a result of -1 means
        // the layout has no local currency column and the current value is kept.
        int localCurrencyIndex = rowMeta.getFieldIndex("localcurrency", false);
        if(localCurrencyIndex > -1){
            Long localCurrency = row.getLong(localCurrencyIndex);
            matrixDomainInfo.setLocalCurrency(localCurrency);
        }
        matrixDomainInfo.setDomainKey(domainKey);
        matrixDomainInfo.setSubEleId(subEleId);
        matrixDomainInfo.setMaterialId(materialId);
    }

    /**
     * 设置矩阵聚合的数量和成本和对数量和成本聚合统计
     * @param matrixDomainInfo
     * @param row
     */
    public void setMatrixSumCostInfo(MatrixAfterCalDomainInfo matrixDomainInfo, RowX row){

        // All twelve values are read and null-checked before any total or map is touched, so a
        // null value counts as zero instead of reaching compareTo or add.
        BigDecimal begQty = row.getBigDecimal(rowMeta.getFieldIndex("beginqty"));
        BigDecimal begCost = row.getBigDecimal(rowMeta.getFieldIndex("begincost"));
        BigDecimal fixedInQty = row.getBigDecimal(rowMeta.getFieldIndex("fixedinqty"));
        BigDecimal fixInCost = row.getBigDecimal(rowMeta.getFieldIndex("fixedincost"));
        BigDecimal fixOutQty = row.getBigDecimal(rowMeta.getFieldIndex("fixedoutqty"));
        BigDecimal fixedOutCost = row.getBigDecimal(rowMeta.getFieldIndex("fixedoutcost"));
        BigDecimal outCost = row.getBigDecimal(rowMeta.getFieldIndex("outcost"));
        BigDecimal tranInCost = row.getBigDecimal(rowMeta.getFieldIndex("tranincost"));
        BigDecimal tranOutCost = row.getBigDecimal(rowMeta.getFieldIndex("tranoutcost"));
        BigDecimal domainOutQty = row.getBigDecimal(rowMeta.getFieldIndex("domainoutqty"));
        BigDecimal tgtBaseQty = row.getBigDecimal(rowMeta.getFieldIndex("tgtbaseqty"));
        BigDecimal outTgtBaseQty = row.getBigDecimal(rowMeta.getFieldIndex("outtgtbaseqty"));

        // 填充分录聚合字段值
        //1）期初数量
        begQty =  getBigDecimalNotNull(begQty);
        begCost =  getBigDecimalNotNull(begCost);
        fixedInQty =  getBigDecimalNotNull(fixedInQty);
        fixInCost = getBigDecimalNotNull(fixInCost);
        fixOutQty =  getBigDecimalNotNull(fixOutQty);
        fixedOutCost = getBigDecimalNotNull(fixedOutCost);
        outCost = getBigDecimalNotNull(outCost);
        tranInCost = getBigDecimalNotNull(tranInCost);
        tranOutCost =  getBigDecimalNotNull(tranOutCost);
        domainOutQty = getBigDecimalNotNull(domainOutQty);
        tgtBaseQty = getBigDecimalNotNull(tgtBaseQty);
        outTgtBaseQty = getBigDecimalNotNull(outTgtBaseQty);
        // Each quantity total is replaced, not added to, and only when the row's value is
        // non-zero: rows with beginning quantity 5 then 0 leave totalBegQty at 5, while rows 5
        // then 3 leave 3. Cost totals are not set here; calEleCost2SumCost builds them from the
        // maps.
        if(begQty.compareTo(BigDecimal.ZERO)!= 0){
            matrixDomainInfo.setTotalBegQty(begQty);
        }
        //2）固定收入数量
        if(fixedInQty.compareTo(BigDecimal.ZERO)!= 0){
            matrixDomainInfo.setTotalFixedInQty(fixedInQty);
        }

        //3）固定发出数量
        if(fixOutQty.compareTo(BigDecimal.ZERO)!= 0){
            matrixDomainInfo.setTotalFixOutQty(fixOutQty);
        }

        //4）发出数量
        if(domainOutQty.compareTo(BigDecimal.ZERO)!= 0){
            matrixDomainInfo.setTotalOutQty(domainOutQty);
        }

        //5）调拨收入数量
        if(tgtBaseQty.compareTo(BigDecimal.ZERO)!= 0){
            matrixDomainInfo.setTotalTraInQty(tgtBaseQty);
        }

        //6）调拨发出数量
        if(outTgtBaseQty.compareTo(BigDecimal.ZERO)!= 0){
            matrixDomainInfo.setTotalTraOutQty(outTgtBaseQty);
        }


        //1）期初数量
        Long eleId = row.getLong(rowMeta.getFieldIndex("subelementid"));
        matrixDomainInfo.getEleIdBegQtyMap().put(eleId, begQty);
        //2）固定收入数量
        matrixDomainInfo.getEleIdFixedInQtyMap().put(eleId, fixedInQty);
        //3）固定发出数量
        matrixDomainInfo.getEleIdFixOutQtyMap().put(eleId, fixOutQty);
        //4）发出数量
        matrixDomainInfo.getEleIdOutQtyMap().put(eleId, domainOutQty);
        //5）调拨收入数量
        matrixDomainInfo.getEleIdTraInQtyMap().put(eleId, tgtBaseQty);
        //6）调拨发出数量
        matrixDomainInfo.getEleIdTraOutQtyMap().put(eleId, outTgtBaseQty);


        //1）期初成本
        matrixDomainInfo.getEleIdBegCostMap().put(eleId, begCost);
        //2）固定收入成本
        matrixDomainInfo.getEleIdFixInCostMap().put(eleId, fixInCost);
        //3）固定发出成本
        matrixDomainInfo.getEleIdFixedOutCostMap().put(eleId, fixedOutCost);
        //4）发出成本
        matrixDomainInfo.getEleIdOutCostMap().put(eleId, outCost);
        //5）调拨收入成本
        matrixDomainInfo.getEleIdTraInCostMap().put(eleId, tranInCost);
        //6）调拨发出成本
        matrixDomainInfo.getEleIdTraOutCostMap().put(eleId, tranOutCost);


        //期末成本
        BigDecimal totalEndCost =  begCost.add(fixInCost).add(tranInCost)
                .subtract(fixedOutCost).subtract(outCost).subtract(tranOutCost);
        // The end cost leaves out non-accounting movements, which endSubNotCalBill adds later;
        // beginning 100, fixed in 40, transfer in 10, fixed out 20, out 50 and transfer out 5
        // store 100+40+10-20-50-5 = 75 for the element. The subelementid field is read again here
        // and gives the same key as eleId.
        matrixDomainInfo.getEleIdEndCostMap().put(row.getLong(rowMeta.getFieldIndex("subelementid")), totalEndCost);

        // Only the last processed row's sort list id survives.
        matrixDomainInfo.setSortListId(row.getString(rowMeta.getFieldIndex("dysortlistid")));

    }

    /**
     * 设置非核算
     * @param commonInfo
     * @param matrixDomainInfo
     * @param row
     */
    public void setMatrixNotCalInfo(CommonInfo commonInfo, MatrixAfterCalDomainInfo matrixDomainInfo, RowX row){
        // When the detail-report switch from MatrixDesignCostHelper is off, this method adds
        // nothing to the non-accounting maps or totals, so the end quantity and end cost formulas
        // see none of these movements from it.
        Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            // 不写入
            return;
        }
        // Only rows whose matrixtype equals the NOTCALOUT or NOTCALIN value are used; any other
        // type falls through both branches and changes nothing.
        String matrixType = row.getString(rowMeta.getFieldIndex("matrixtype"));
        BigDecimal baseQty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
        BigDecimal cost = row.getBigDecimal(rowMeta.getFieldIndex("cost"));
        Long eleId = row.getLong(rowMeta.getFieldIndex("subelementid"));
        if(MatrixTypeEnum.NOTCALOUT.getValue().equals(matrixType)){
            baseQty = baseQty == null ? BigDecimal.ZERO : baseQty;
            cost = cost == null ? BigDecimal.ZERO :cost;
            // 按要素统计非核算发出
            BigDecimal eleNotCalOutQty = matrixDomainInfo.getEleIdNotCalOutQtyMap().get(eleId);
            eleNotCalOutQty = eleNotCalOutQty == null ? BigDecimal.ZERO : eleNotCalOutQty;
            matrixDomainInfo.getEleIdNotCalOutQtyMap().put(eleId, eleNotCalOutQty.add(baseQty));

            BigDecimal eleNotCalOutCost = matrixDomainInfo.getEleIdNotCalOutCostMap().get(eleId);
            eleNotCalOutCost = eleNotCalOutCost == null ? BigDecimal.ZERO : eleNotCalOutCost;
            matrixDomainInfo.getEleIdNotCalOutCostMap().put(eleId, eleNotCalOutCost.add(cost));
            // The issue quantity total grows only for rows of sub-element 773175233367685120, so
            // quantities of other elements reach only the per-element map.
            if(773175233367685120L == eleId.longValue()){
                matrixDomainInfo.setTotalNotCalOutQty(matrixDomainInfo.getTotalNotCalOutQty().add(baseQty));
            }
            // Cost is summed over every element; calEleCost2SumCost later recomputes this same
            // total from eleIdNotCalOutCostMap.
            matrixDomainInfo.setTotalNotCalOutCost(matrixDomainInfo.getTotalNotCalOutCost().add(cost));

        }else if(MatrixTypeEnum.NOTCALIN.getValue().equals(matrixType)){
            baseQty = baseQty == null ? BigDecimal.ZERO : baseQty;
            cost = cost == null ? BigDecimal.ZERO :cost;
            BigDecimal eleNotCalInQty = matrixDomainInfo.getEleIdNotCalInQtyMap().get(eleId);
            eleNotCalInQty = eleNotCalInQty == null ? BigDecimal.ZERO : eleNotCalInQty;
            matrixDomainInfo.getEleIdNotCalInQtyMap().put(eleId, eleNotCalInQty.add(baseQty));

            BigDecimal eleNotCalInCost = matrixDomainInfo.getEleIdNotCalInCostMap().get(eleId);
            eleNotCalInCost = eleNotCalInCost == null ? BigDecimal.ZERO : eleNotCalInCost;
            matrixDomainInfo.getEleIdNotCalInCostMap().put(eleId, eleNotCalInCost.add(cost));
            // Same rule as the issue branch: the receipt quantity total counts only that one
            // sub-element id, while the cost total below counts every element.
            if(773175233367685120L == eleId.longValue()){
                matrixDomainInfo.setTotalNotCalInQty(matrixDomainInfo.getTotalNotCalInQty().add(baseQty));

            }
            matrixDomainInfo.setTotalNotCalInCost(matrixDomainInfo.getTotalNotCalInCost().add(cost));

        }

    }

    /**
     * 设置总期初数量
     *
     */
    public void setTotalBegQty(BigDecimal totalBegQty) {
        // setMatrixSumCostInfo calls this only with a non-zero row value, replacing any earlier
        // total.
        this.totalBegQty = totalBegQty;
    }

    /**
     * 获取总期初数量
     */
    public BigDecimal getTotalBegQty() {
        return totalBegQty;
    }

    /**
     * 设置总期初成本
     *
     */
    public void setTotalBegCost(BigDecimal totalBegCost) {
        // calEleCost2SumCost resets this total and recomputes it from eleIdBegCostMap, replacing
        // any value set here.
        this.totalBegCost = totalBegCost;
    }

    /**
     * 获取总期初成本
     */
    public BigDecimal getTotalBegCost() {
        return totalBegCost;
    }

    /**
     * 设置固定收入数量
     *
     */
    public void setTotalFixedInQty(BigDecimal totalFixedInQty) {
        this.totalFixedInQty = totalFixedInQty;
    }

    /**
     * 获取固定收入数量
     */
    public BigDecimal getTotalFixedInQty() {
        return totalFixedInQty;
    }

    /**
     * 设置固定收入成本
     *
     */
    public void setTotalFixInCost(BigDecimal totalFixInCost) {
        // Like the other cost totals, this is overwritten by calEleCost2SumCost with the sum of
        // eleIdFixInCostMap.
        this.totalFixInCost = totalFixInCost;
    }

    /**
     * 获取固定收入成本
     */
    public BigDecimal getTotalFixInCost() {
        return totalFixInCost;
    }


    /**
     * 设置固定发出数量
     *
     */
    public void setTotalFixOutQty(BigDecimal totalFixOutQty) {
        this.totalFixOutQty = totalFixOutQty;
    }

    /**
     * 获取固定发出数量
     */
    public BigDecimal getTotalFixOutQty() {
        return totalFixOutQty;
    }

    /**
     * 设置固定发出成本
     *
     */
    public void setTotalFixedOutCost(BigDecimal totalFixedOutCost) {
        this.totalFixedOutCost = totalFixedOutCost;
    }

    /**
     * 获取固定发出成本
     */
    public BigDecimal getTotalFixedOutCost() {
        return totalFixedOutCost;
    }

    /**
     * 设置发出数量
     *
     */
    public void setTotalOutQty(BigDecimal totalOutQty) {
        this.totalOutQty = totalOutQty;
    }

    /**
     * 获取发出数量
     */
    public BigDecimal getTotalOutQty() {
        return totalOutQty;
    }

    /**
     * 设置发出成本
     *
     */
    public void setTotalOutCost(BigDecimal totalOutCost) {
        this.totalOutCost = totalOutCost;
    }

    /**
     * 获取发出成本
     */
    public BigDecimal getTotalOutCost() {
        return totalOutCost;
    }


    /**
     * 设置调拨收入数量
     *
     */
    public void setTotalTraInQty(BigDecimal totalTraInQty) {
        this.totalTraInQty = totalTraInQty;
    }

    /**
     * 获取调拨收入数量
     */
    public BigDecimal getTotalTraInQty() {
        return totalTraInQty;
    }

    /**
     * 设置调拨收入成本
     */
    public void setTotalTraInCost(BigDecimal totalTraInCost) {
        this.totalTraInCost = totalTraInCost;
    }

    /**
     * 获取调拨收入成本
     */
    public BigDecimal getTotalTraInCost() {
        return totalTraInCost;
    }


    /**
     * 设置调拨发出数量
     *
     */
    public void setTotalTraOutQty(BigDecimal totalTraOutQty) {
        this.totalTraOutQty = totalTraOutQty;
    }

    /**
     * 获取调拨发出数量
     */
    public BigDecimal getTotalTraOutQty() {
        return totalTraOutQty;
    }

    /**
     * 设置调拨发出成本
     *
     */
    public void setTotalTraOutCost(BigDecimal totalTraOutCost) {
        this.totalTraOutCost = totalTraOutCost;
    }

    /**
     * 获取调拨发出成本
     */
    public BigDecimal getTotalTraOutCost() {
        return totalTraOutCost;
    }

    /**
     * The map itself is returned, not a copy, so setMatrixSumCostInfo writes into it through this
     * getter.
     */
    public Map<Long, BigDecimal> getEleIdBegQtyMap() {
        return eleIdBegQtyMap;
    }

    public void setEleIdBegQtyMap(Map<Long, BigDecimal> eleIdBegQtyMap) {
        this.eleIdBegQtyMap = eleIdBegQtyMap;
    }

    public Map<Long, BigDecimal> getEleIdBegCostMap() {
        return eleIdBegCostMap;
    }

    public void setEleIdBegCostMap(Map<Long, BigDecimal> eleIdBegCostMap) {
        this.eleIdBegCostMap = eleIdBegCostMap;
    }

    public Map<Long, BigDecimal> getEleIdFixedInQtyMap() {
        return eleIdFixedInQtyMap;
    }

    public void setEleIdFixedInQtyMap(Map<Long, BigDecimal> eleIdFixedInQtyMap) {
        this.eleIdFixedInQtyMap = eleIdFixedInQtyMap;
    }

    public Map<Long, BigDecimal> getEleIdFixInCostMap() {
        return eleIdFixInCostMap;
    }

    public void setEleIdFixInCostMap(Map<Long, BigDecimal> eleIdFixInCostMap) {
        this.eleIdFixInCostMap = eleIdFixInCostMap;
    }

    public Map<Long, BigDecimal> getEleIdFixOutQtyMap() {
        return eleIdFixOutQtyMap;
    }

    public void setEleIdFixOutQtyMap(Map<Long, BigDecimal> eleIdFixOutQtyMap) {
        this.eleIdFixOutQtyMap = eleIdFixOutQtyMap;
    }

    public Map<Long, BigDecimal> getEleIdFixedOutCostMap() {
        return eleIdFixedOutCostMap;
    }

    public void setEleIdFixedOutCostMap(Map<Long, BigDecimal> eleIdFixedOutCostMap) {
        this.eleIdFixedOutCostMap = eleIdFixedOutCostMap;
    }

    public Map<Long, BigDecimal> getEleIdOutQtyMap() {
        return eleIdOutQtyMap;
    }

    public void setEleIdOutQtyMap(Map<Long, BigDecimal> eleIdOutQtyMap) {
        this.eleIdOutQtyMap = eleIdOutQtyMap;
    }

    public Map<Long, BigDecimal> getEleIdOutCostMap() {
        return eleIdOutCostMap;
    }

    public void setEleIdOutCostMap(Map<Long, BigDecimal> eleIdOutCostMap) {
        this.eleIdOutCostMap = eleIdOutCostMap;
    }

    public Map<Long, BigDecimal> getEleIdTraInQtyMap() {
        return eleIdTraInQtyMap;
    }

    public void setEleIdTraInQtyMap(Map<Long, BigDecimal> eleIdTraInQtyMap) {
        this.eleIdTraInQtyMap = eleIdTraInQtyMap;
    }

    public Map<Long, BigDecimal> getEleIdTraInCostMap() {
        return eleIdTraInCostMap;
    }

    public void setEleIdTraInCostMap(Map<Long, BigDecimal> eleIdTraInCostMap) {
        this.eleIdTraInCostMap = eleIdTraInCostMap;
    }

    public Map<Long, BigDecimal> getEleIdTraOutQtyMap() {
        return eleIdTraOutQtyMap;
    }

    public void setEleIdTraOutQtyMap(Map<Long, BigDecimal> eleIdTraOutQtyMap) {
        this.eleIdTraOutQtyMap = eleIdTraOutQtyMap;
    }

    public Map<Long, BigDecimal> getEleIdTraOutCostMap() {
        return eleIdTraOutCostMap;
    }

    public void setEleIdTraOutCostMap(Map<Long, BigDecimal> eleIdTraOutCostMap) {
        this.eleIdTraOutCostMap = eleIdTraOutCostMap;
    }

    /**
     * 根据要素聚合成本计算得到总的成本聚合信息
     *
     */

    public void calEleCost2SumCost() {
        //计算总的期初成本
        this.totalBegCost = BigDecimal.ZERO;
        // All eight cost totals are reset before summing, so repeated calls give the same result
        // instead of doubling, and any value stored earlier through the cost setters or
        // setMatrixNotCalInfo is replaced by the map sums. Quantity totals are left untouched.
        this.totalFixInCost = BigDecimal.ZERO;
        this.totalFixedOutCost = BigDecimal.ZERO;
        this.totalOutCost = BigDecimal.ZERO;
        this.totalTraInCost = BigDecimal.ZERO;
        this.totalTraOutCost = BigDecimal.ZERO;
        this.totalNotCalOutCost = BigDecimal.ZERO;
        this.totalNotCalInCost = BigDecimal.ZERO;

        // Each total is the plain sum of its map's values whatever the keys; an empty map leaves
        // it at zero. Beginning costs of 30 and 70 for two elements give totalBegCost 100.
        for (BigDecimal eleCost : this.getEleIdBegCostMap().values()) {
            totalBegCost = totalBegCost.add(eleCost);
        }
        //计算总的固定收入成本
        for (BigDecimal eleCost : this.getEleIdFixInCostMap().values()) {
            totalFixInCost = totalFixInCost.add(eleCost);
        }
        //计算总的固定发出成本
        for (BigDecimal eleCost : this.getEleIdFixedOutCostMap().values()) {
            totalFixedOutCost = totalFixedOutCost.add(eleCost);
        }

        //计算总的发出成本
        for (BigDecimal eleCost : this.getEleIdOutCostMap().values()) {
            totalOutCost = totalOutCost.add(eleCost);
        }

        //计算总的调拨收入成本
        for (BigDecimal eleCost : this.getEleIdTraInCostMap().values()) {
            totalTraInCost = totalTraInCost.add(eleCost);
        }
        //计算总的调拨发出成本
        for (BigDecimal eleCost : this.getEleIdTraOutCostMap().values()) {
            totalTraOutCost = totalTraOutCost.add(eleCost);
        }
        // 非核算发出
        for (BigDecimal eleCost : this.getEleIdNotCalOutCostMap().values()) {
            totalNotCalOutCost = totalNotCalOutCost.add(eleCost);
        }
        // 非核算收入
        for (BigDecimal eleCost : this.getEleIdNotCalInCostMap().values()) {
            totalNotCalInCost = totalNotCalInCost.add(eleCost);
        }
    }

    public void setPricePrecision(Integer pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public Integer getPricePrecision() {
        return pricePrecision;
    }

    public void setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public void setQtyPrecision(Integer qtyPrecision) {
        this.qtyPrecision = qtyPrecision;
    }

    public Integer getQtyPrecision() {
        return qtyPrecision;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAccountId() {
        return accountId;
    }

    /**
     * 计算总收入数量
     * @return
     */
    public BigDecimal getTotalBeInQty(){
        // Combines beginning, fixed receipt and transfer receipt quantities; non-accounting
        // receipts are left out here, unlike in getTotalEndQty.
        return totalBegQty.add(totalFixedInQty).add(totalTraInQty);
    }

    public BigDecimal getTotalBeInCost(){
        // Cost counterpart of getTotalBeInQty with the same three parts, so it depends on
        // calEleCost2SumCost having filled the cost totals.
        return totalBegCost.add(totalFixInCost).add(totalTraInCost);
    }

    /**
     * 取(期初+收入)总成本/(期初+收入)总数量作为计算单价
     * @return
     */
    public BigDecimal getCalPrice(){
        // The price is receipt cost over receipt quantity at scale 10 with HALF_UP, independent of
        // pricePrecision, and zero quantity gives zero instead of a division error. Beginning 10
        // units costing 100 plus fixed receipts of 5 units costing 60 give 160 / 15 =
        // 10.6666666667.
        BigDecimal totalBeInQty = this.getTotalBeInQty();
        BigDecimal totalBeInCost = this.getTotalBeInCost();
        BigDecimal calPrice = totalBeInQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                totalBeInCost.divide(totalBeInQty, 10, RoundingMode.HALF_UP);
        return calPrice;
    }
    /**
     *  获取总的期末结存数量
     *  期初数量+固定收入数量+调拨收入数量+非核算收入数量 - 固定发出数量 - 发出数量 - 调拨发出数量 - 非核算发出数量
     * @return
     */
    public BigDecimal getTotalEndQty(){
       // Works on the totals as they stand, so quantities set only from non-zero rows and
       // non-accounting quantities counted for the single element id feed in directly; beginning
       // 10, fixed in 5, transfer in 0, non-accounting in 2, fixed out 3, out 4, transfer out 1
       // and non-accounting out 0 give 9.
       BigDecimal totalEndQty = totalBegQty.add(totalFixedInQty).add(totalTraInQty).add(totalNotCalInQty).subtract(totalFixOutQty)
                .subtract(totalOutQty).subtract(totalTraOutQty).subtract(totalNotCalOutQty);
        return totalEndQty;
    }

    /**
     * 获取总的期末结存成本
     * 期初成本 + 固定收入成本 + 调拨收入成本 + 非核算收入成本 - 固定发出成本 - 发出成本 - 调拨发出成本 - 非核算发出成本
     * @return
     */
    public BigDecimal getTotalEndCost(){
        // Non-accounting costs enter through the totals; once calEleCost2SumCost has run, all
        // eight cost totals are sums of the per-element maps.
        BigDecimal totalEndCost = totalBegCost.add(totalFixInCost).add(totalTraInCost).add(totalNotCalInCost)
                .subtract(totalFixedOutCost).subtract(totalOutCost)
                .subtract(totalTraOutCost).subtract(totalNotCalOutCost);
        return totalEndCost;
    }


    public void setEleIdEndCostMap(Map<Long, BigDecimal> eleIdEndCostMap) {
        this.eleIdEndCostMap = eleIdEndCostMap;
    }

    public Map<Long, BigDecimal> getEleIdEndCostMap() {
        return eleIdEndCostMap;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setDomainKey(String domainKey) {
        this.domainKey = domainKey;
    }

    public String getDomainKey() {
        return domainKey;
    }


    /**
     * 是否存在单据：
     * 收入和发出的数量、成本都为0，且不存在单据明细时，认为没有单据
     * @return
     */
    public boolean hashBill(){
        // Beginning balances are ignored, and each side is tested on its quantity sum and cost sum
        // separately; only the sums are compared, so a fixed receipt of 5 and a transfer receipt
        // of -5 count as no receipt.
        boolean noIn = totalFixedInQty.add(totalTraInQty).add(totalNotCalInQty).compareTo(BigDecimal.ZERO) == 0
                && totalFixInCost.add(totalTraInCost).add(totalNotCalInCost).compareTo(BigDecimal.ZERO) == 0;
        boolean noOut = totalFixOutQty.add(totalOutQty).add(totalTraOutQty).add(totalNotCalOutQty).compareTo(BigDecimal.ZERO) == 0
                && totalFixedOutCost.add(totalOutCost).add(totalTraOutCost).add(totalNotCalOutCost).compareTo(BigDecimal.ZERO) == 0;
        // The local hasBill is true only when both sides are zero and no detail ever reached
        // addRptDtl; the method returns its negation, which is true when any movement or any
        // detail exists.
        boolean hasBill = noIn && noOut && !hasBillDtl;
        return !hasBill;
    }

    public void setRowMeta(RowMeta rowMeta) {
        // Must run before any row method, because those look up every field index on this meta.
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Maps null to zero so the compareTo and add calls in setMatrixSumCostInfo never see null.
     */
    private BigDecimal getBigDecimalNotNull(BigDecimal srcValue){
        srcValue =  srcValue == null ? BigDecimal.ZERO :srcValue;
        return srcValue;
    }

    /**
     * 写入报告单据明细数据
     * @param commonInfo
     * @param row
     */
    public void addBillDtl(CommonInfo commonInfo,RowX row){
        // The switch is read straight from the parameter cache here, while setMatrixNotCalInfo and
        // the other methods ask MatrixDesignCostHelper; when it is off no detail is collected and
        // hasBillDtl is unchanged.
        Boolean writeDtlRpt = (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        if (!writeDtlRpt) {
            // 不写入
            return;
        }
        Long entryId = row.getLong(rowMeta.getFieldIndex("entryid"));
        // Rows with a null or 0 entry id are skipped before any other field is read, so they add
        // no detail.
        boolean noBill = entryId == null || entryId.equals(0L);
        if(noBill){
            return;
        }
        String matrixType = row.getString(rowMeta.getFieldIndex("matrixtype"));
        String billNo = row.getString(rowMeta.getFieldIndex("billno"));
        Long subEleId = row.getLong(rowMeta.getFieldIndex("subelementid"));
        String queueType = row.getString(rowMeta.getFieldIndex("queuetype"));
        Date bizDate = row.getDate(rowMeta.getFieldIndex("bizdate"));
        Date auditDate = row.getDate(rowMeta.getFieldIndex("auditdate"));
        BigDecimal baseQty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
        BigDecimal cost = row.getBigDecimal(rowMeta.getFieldIndex("cost"));
        Long baseUnit = row.getLong(rowMeta.getFieldIndex("baseunit"));
        Long localCurrency = row.getLong(rowMeta.getFieldIndex("localcurrency"));
        String domainId = row.getString(rowMeta.getFieldIndex("domainid"));
        String costpricesourcetype = row.getString(rowMeta.getFieldIndex("costpricesourcetype"));
        //成本价格来源原信息
        String costPriceSource = row.getString(rowMeta.getFieldIndex("costpricesource"));
        // The shown price source depends on its type: "splitbill" blanks it to a single space,
        // "saveps" keeps the raw field, any other non-empty type converts it through
        // CostPriceSourceTypeEnum with that type, and an empty type converts it with the
        // CALCULATE_COST_SPECIFICATION value.
        if("splitbill".equals(costpricesourcetype)){
            //拆单
            costPriceSource = " ";
        }else if("saveps".equals(costpricesourcetype)){
            //保存后取单的不提示分摊
        } else {
            if(StringUtils.isNotEmpty(costpricesourcetype)){
                costPriceSource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costPriceSource,costpricesourcetype);
            }else {
                costPriceSource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costPriceSource,CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
            }
        }
        String calRemark = row.getString(rowMeta.getFieldIndex("calremark"));
        String billTypeName = row.getString(rowMeta.getFieldIndex("billtypename"));
        String rowType= row.getString(rowMeta.getFieldIndex("rowtype"));
        String createType= row.getString(rowMeta.getFieldIndex("createtype"));

        Boolean divPrice = row.getBoolean(rowMeta.getFieldIndex("divprice"));
        // sub_unitactualcost supplies the unit cost when divprice is false.
        BigDecimal oldUnitCost = row.getBigDecimal(rowMeta.getFieldIndex("sub_unitactualcost"));
        // The direction decides which side of the detail gets quantity and cost: three receipt
        // types and four issue types; a row of any other type yields a detail with neither side
        // filled.
        boolean isIn = MatrixTypeEnum.FIXEDIN.getValue().equals(matrixType)
                || MatrixTypeEnum.TRANIN.getValue().equals(matrixType)
                || MatrixTypeEnum.NOTCALIN.getValue().equals(matrixType);
        boolean isOut = MatrixTypeEnum.FIXEDOUT.getValue().equals(matrixType)
                || MatrixTypeEnum.TRANOUT.getValue().equals(matrixType)
                ||MatrixTypeEnum.OUT.getValue().equals(matrixType)
                ||MatrixTypeEnum.NOTCALOUT.getValue().equals(matrixType);
        // 存在调整信息时，调整单单独生成一条明细，并从原成本中扣除调整成本
        String adjInfoStr = row.getString(rowMeta.getFieldIndex("adjinfo"));
        // adjinfo is a JSON list read by position: bill number, adjustment cost, booking date and
        // audit date as epoch milliseconds, and entry id; the casts require those elements to come
        // back as a String, a BigDecimal, two longs and a Long.
        if (kd.bos.util.StringUtils.isNotEmpty(adjInfoStr)) {
            List<Object> adjInfos = SerializationUtils.fromJsonString(adjInfoStr, List.class);
            String adjBillNo = (String)adjInfos.get(0);
            BigDecimal adjCost = (BigDecimal) adjInfos.get(1);
            Date adjBookDate = new Date((long)adjInfos.get(2));
            Date adjAuditDate = new Date((long)adjInfos.get(3));
            Long adjEntryId = (Long) adjInfos.get(4);
            // The adjustment becomes its own detail carrying cost only, with no quantity or unit
            // cost, on the same side as the row, remarked with the group-issue description plus
            // the source bill reference.
            MatrixBillDtl matrixRptDtl = new MatrixBillDtl();
            matrixRptDtl.setMatrixType(matrixType);
            matrixRptDtl.setBillNo(adjBillNo);
            matrixRptDtl.setSubEleId(subEleId);
            matrixRptDtl.setQueueType(queueType);
            matrixRptDtl.setBizDate(adjBookDate);
            matrixRptDtl.setAuditDate(adjAuditDate);
            matrixRptDtl.setBaseUnitId(baseUnit);
            matrixRptDtl.setCurrency(localCurrency);
            matrixRptDtl.setDomainId(domainId);
            matrixRptDtl.setEntryId(adjEntryId);
            if(isIn){
                matrixRptDtl.seInCost(adjCost);
            }
            if(isOut){
                matrixRptDtl.setOutCost(adjCost);
            }
            String enumDesc = CostAdjustBilCreateTypeEnum.getEnumDesc(CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
            String msg = MatrixRemarkUtil.getGroupSrcBill(billNo);
            matrixRptDtl.setRemark(enumDesc + msg);
            matrixRptDtl.setEntity("cal_costadjust_subentity");
            matrixRptDtl.setBillTypeName(ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox"));
            addRptDtl(matrixRptDtl);
            // The main detail then carries the cost net of the adjustment: a row cost of 100 with
            // an adjustment of 30 gives an adjustment detail of 30 and a bill detail of 70, which
            // together still equal the row cost.
            cost = cost.subtract(adjCost);
        }
        // 计算单位成本：需重新计算单价时按成本/数量计算，否则取原单位成本
        BigDecimal unitCost = BigDecimal.ZERO;
        // With divprice true the unit cost is the net cost over the base quantity at
        // pricePrecision, so setMatrixComInfo must have set that precision first; cost 70 over
        // quantity 4 at precision 2 gives 17.50. Otherwise the stored unit cost is reused.
        if(divPrice){
            unitCost = baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0 ?
                    cost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        }else {
            unitCost = oldUnitCost == null ? BigDecimal.ZERO : oldUnitCost;
        }
        // Whichever branch ran, a null or zero quantity forces the unit cost to zero, so a stored
        // unit cost never appears on a cost-only line.
        if(baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0){
            unitCost = BigDecimal.ZERO;
       }
        MatrixBillDtl matrixRptDtl = new MatrixBillDtl();
        matrixRptDtl.setMatrixType(matrixType);
        matrixRptDtl.setBillNo(billNo);
        matrixRptDtl.setSubEleId(subEleId);
        matrixRptDtl.setQueueType(queueType);
        matrixRptDtl.setBizDate(bizDate);
        matrixRptDtl.setAuditDate(auditDate);
        matrixRptDtl.setBaseUnitId(baseUnit);
        matrixRptDtl.setCurrency(localCurrency);
        matrixRptDtl.setDomainId(domainId);
        matrixRptDtl.setEntryId(entryId);
        matrixRptDtl.setCostPriceSource(costPriceSource);
        if(isIn){
            matrixRptDtl.setInBaseQty(baseQty);
            matrixRptDtl.seInCost(cost);
            matrixRptDtl.setInUnitCost(unitCost);
        }
        if(isOut){
            matrixRptDtl.setOutBaseQty(baseQty);
            matrixRptDtl.setOutCost(cost);
            matrixRptDtl.setOutUnitCost(unitCost);
        }
        // A null calculation remark becomes empty text, so the row type check below works with
        // text rather than null.
        matrixRptDtl.setRemark(calRemark == null ? "" : calRemark);
        matrixRptDtl.setEntity("cal_costrecord_subentity");
        // Row type "2" moves the detail to the cost adjustment sub-entity and builds the remark as
        // the create-type description followed by the old remark in parentheses when one exists,
        // so a remark "abc" becomes the description plus "(abc)".
        if("2".equals(rowType)){
            matrixRptDtl.setEntity("cal_costadjust_subentity");
            String enumDesc = CostAdjustBilCreateTypeEnum.getEnumDesc(createType);
            String oldRemark = kd.bos.util.StringUtils.isEmpty(matrixRptDtl.getRemark()) ? "" : "(" + matrixRptDtl.getRemark() + ")";
            matrixRptDtl.setRemark(enumDesc + oldRemark);
        }
        matrixRptDtl.setBillTypeName(billTypeName);
        // Goes through addRptDtl, so a zero detail of an ordinary element is dropped while
        // hasBillDtl still turns true.
        addRptDtl(matrixRptDtl);
    }

    private void addRptDtl(MatrixBillDtl matrixRptDtl) {
        // The key joins entry id and matrix type with a comma, so entry 1001 gives "1001,"
        // followed by the type; a null entry id becomes the text "null".
        Long entryId = matrixRptDtl.getEntryId();
        String eIdAndType = entryId + "," + matrixRptDtl.getMatrixType();
        // Details of sub-element 773175233367685120 are stored one per key with no zero check, and
        // a later one with the same key replaces the earlier; every other element takes the list
        // path below.
        if(matrixRptDtl.getSubEleId().equals(773175233367685120L)){
            // 按entryId，matrixtype记录
            eIdMatBillDtlMap.put(eIdAndType, matrixRptDtl);
        }else {
            // 记录本条记录的唯一标识
            String eIdAndTypeAndSubStr = eIdAndType + "," + matrixRptDtl.getSubEleId();
            // For other elements a detail is kept only when some cost is non-zero and its entry,
            // type and element triple is new; add returning false drops a duplicate, so the first
            // non-zero detail of a triple wins. A zero detail never reaches add, so it does not
            // block a later non-zero one.
            boolean isNotZero = isNotZero(matrixRptDtl);
            // 只记录有变动的分录
            if (isNotZero && eIdAndTypeAndSubStrs.add(eIdAndTypeAndSubStr)) {
                // Lists are created on first use of an entry-and-type key and keep details of
                // different elements in arrival order.
                List<MatrixBillDtl> matrixBillDtls = eIdAllNoZeroBillDtlsMap
                        .computeIfAbsent(eIdAndType, k -> new ArrayList<>(16));
                matrixBillDtls.add(matrixRptDtl);
            }
        }
        // Set on every path, even when the detail was dropped as zero or duplicate, which makes
        // hashBill return true.
        hasBillDtl = true;
    }

    /**
     * 判断明细是否全0
     * @param matrixRptDtl
     * @return 明细是否非0
     */
    public boolean isNotZero(MatrixBillDtl matrixRptDtl) {
        // A detail is non-zero if its out cost, in cost or end cost is present and differs from
        // zero; quantities are not checked, so a line with quantity 3 and cost 0 counts as zero.
        boolean isOutNotZero = matrixRptDtl.getOutCost() != null &&
                matrixRptDtl.getOutCost().compareTo(BigDecimal.ZERO) != 0;
        boolean isInNotZero = matrixRptDtl.getInCost() != null &&
                matrixRptDtl.getInCost().compareTo(BigDecimal.ZERO) != 0;

        boolean isEndNotZero = matrixRptDtl.getEndCost() != null && matrixRptDtl.getEndCost().compareTo(BigDecimal.ZERO) != 0;
        boolean isNotZero = isOutNotZero || isInNotZero || isEndNotZero;
        return isNotZero;
    }

    /**
     * 只显示尾差调整单,没有业务单
     * @param commonInfo
     * @param adjustInfo
     */
    public void addBillDtlByAdj(CommonInfo commonInfo, CostAdjustInfo adjustInfo) {
        // Same switch check as addBillDtl; when it is off nothing is collected.
        Boolean writeDtlRpt = (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        if (!writeDtlRpt) {
            // 不写入
            return;
        }
        // The type is fixed to OUT, so isIn below is always false and isOut always true: every
        // tail-difference detail lands on the issue side.
        String matrixType = MatrixTypeEnum.OUT.getValue();
        DynamicObject adjBillDyc = adjustInfo.getCostAdjustBill();
        DynamicObjectCollection entryDycs = adjBillDyc.getDynamicObjectCollection("entryentity");
        // Only the first entry of the adjustment bill supplies entry id, queue type and base unit;
        // a bill with no entries adds nothing.
        if (entryDycs.isEmpty()) {
            return;
        }
        DynamicObject entryDyc = entryDycs.get(0);
        String billNo = adjBillDyc.getString("billno");
        Date bizDate = adjustInfo.getBizDate();
        Date auditDate = adjustInfo.getAuditDate();
        long entryId = entryDyc.getLong("id");

        Map<Long, CostSubElement> elementMap = commonInfo.getElementMap();
        // One detail is built per element in commonInfo's element map whose adjustment cost is
        // non-null and non-zero; adjustment costs of elements absent from that map are never read.
        for (Map.Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = adjustInfo.getAdjustCost(elementId);
            if (elementCost != null && elementCost.compareTo(BigDecimal.ZERO) != 0){
                String queueType = entryDyc.getString("queuetype");
                // Quantity and unit cost stay zero for these lines; only the element's adjustment
                // cost is shown.
                BigDecimal baseQty = BigDecimal.ZERO;
                BigDecimal cost = elementCost;
                Long baseUnit = entryDyc.getLong("baseunit_id");
                // Currency and domain come from this object rather than the bill, so they are
                // whatever setMatrixComInfo stored, or null if it has not run.
                Long localCurrency = this.getLocalCurrency();
                String domainId = this.getDomainKey();
                BigDecimal unitCost = BigDecimal.ZERO;

                boolean isIn = MatrixTypeEnum.FIXEDIN.getValue().equals(matrixType)
                        || MatrixTypeEnum.TRANIN.getValue().equals(matrixType);
                boolean isOut = MatrixTypeEnum.FIXEDOUT.getValue().equals(matrixType)
                        || MatrixTypeEnum.TRANOUT.getValue().equals(matrixType)
                        || MatrixTypeEnum.OUT.getValue().equals(matrixType);
                Long subEleId = elementId;
                MatrixBillDtl matrixRptDtl = new MatrixBillDtl();
                matrixRptDtl.setMatrixType(matrixType);
                matrixRptDtl.setBillNo(billNo);
                matrixRptDtl.setSubEleId(subEleId);
                matrixRptDtl.setQueueType(queueType);
                matrixRptDtl.setBizDate(bizDate);
                matrixRptDtl.setAuditDate(auditDate);
                matrixRptDtl.setBaseUnitId(baseUnit);
                matrixRptDtl.setCurrency(localCurrency);
                matrixRptDtl.setDomainId(domainId);
                matrixRptDtl.setEntryId(entryId);
                if(isIn){
                    matrixRptDtl.setInBaseQty(baseQty);
                    matrixRptDtl.seInCost(cost);
                    matrixRptDtl.setInUnitCost(unitCost);
                }
                if(isOut){
                    matrixRptDtl.setOutBaseQty(baseQty);
                    matrixRptDtl.setOutCost(cost);
                    matrixRptDtl.setOutUnitCost(unitCost);
                }
                matrixRptDtl.setRemark(CostAdjustBilCreateTypeEnum.getEnumDesc(CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue()));
                matrixRptDtl.setEntity("cal_costadjust_subentity");
                matrixRptDtl.setBillTypeName(ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox"));
                // All details share the first entry's id and the OUT type, so they fall under one
                // entry-and-type key, each element kept once by addRptDtl.
                addRptDtl(matrixRptDtl);
            }
        }
    }

    public void setSubEleId(Long subEleId) {
        this.subEleId = subEleId;
    }

    public Long getSubEleId() {
        return subEleId;
    }

    public void setLocalCurrency(Long localCurrency) {
        this.localCurrency = localCurrency;
    }

    public Long getLocalCurrency() {
        return localCurrency;
    }

    /**
     * Returns the map itself, so callers see and can change the details addRptDtl stored for
     * sub-element 773175233367685120.
     */
    public Map<String, MatrixBillDtl> getEIdMatBillDtlMap() {
        return eIdMatBillDtlMap;
    }

    public void setEIdAllNoZeroBillDtlsMap(Map<String, List<MatrixBillDtl>> eIdAllNoZeroBillDtlsMap) {
        this.eIdAllNoZeroBillDtlsMap = eIdAllNoZeroBillDtlsMap;
    }

    /**
     * Returns the map itself; each list holds the non-zero details of the other elements for one
     * entry-and-type key.
     */
    public Map<String, List<MatrixBillDtl>> getEIdAllNoZeroBillDtlsMap() {
        return eIdAllNoZeroBillDtlsMap;
    }

    public void setSortListId(String sortListId) {
        this.sortListId = sortListId;
    }

    public String getSortListId() {
        return sortListId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public BigDecimal getTotalNotCalOutQty() {
        return totalNotCalOutQty;
    }

    public void setTotalNotCalOutQty(BigDecimal totalNotCalOutQty) {
        // setMatrixNotCalInfo adds to this only for sub-element 773175233367685120, through this
        // setter.
        this.totalNotCalOutQty = totalNotCalOutQty;
    }

    public BigDecimal getTotalNotCalOutCost() {
        return totalNotCalOutCost;
    }

    public void setTotalNotCalOutCost(BigDecimal totalNotCalOutCost) {
        this.totalNotCalOutCost = totalNotCalOutCost;
    }

    public BigDecimal getTotalNotCalInQty() {
        return totalNotCalInQty;
    }

    public void setTotalNotCalInQty(BigDecimal totalNotCalInQty) {
        this.totalNotCalInQty = totalNotCalInQty;
    }

    public BigDecimal getTotalNotCalInCost() {
        return totalNotCalInCost;
    }

    public void setTotalNotCalInCost(BigDecimal totalNotCalInCost) {
        this.totalNotCalInCost = totalNotCalInCost;
    }

    public Map<Long, BigDecimal> getEleIdNotCalOutQtyMap() {
        return eleIdNotCalOutQtyMap;
    }

    public void setEleIdNotCalOutQtyMap(Map<Long, BigDecimal> eleIdNotCalOutQtyMap) {
        this.eleIdNotCalOutQtyMap = eleIdNotCalOutQtyMap;
    }

    public Map<Long, BigDecimal> getEleIdNotCalOutCostMap() {
        return eleIdNotCalOutCostMap;
    }

    public void setEleIdNotCalOutCostMap(Map<Long, BigDecimal> eleIdNotCalOutCostMap) {
        this.eleIdNotCalOutCostMap = eleIdNotCalOutCostMap;
    }

    public Map<Long, BigDecimal> getEleIdNotCalInQtyMap() {
        return eleIdNotCalInQtyMap;
    }

    public void setEleIdNotCalInQtyMap(Map<Long, BigDecimal> eleIdNotCalInQtyMap) {
        this.eleIdNotCalInQtyMap = eleIdNotCalInQtyMap;
    }

    public Map<Long, BigDecimal> getEleIdNotCalInCostMap() {
        return eleIdNotCalInCostMap;
    }

    public void setEleIdNotCalInCostMap(Map<Long, BigDecimal> eleIdNotCalInCostMap) {
        this.eleIdNotCalInCostMap = eleIdNotCalInCostMap;
    }

    public void endSubNotCalBill(CommonInfo commonInfo) {
        // Same MatrixDesignCostHelper switch as setMatrixNotCalInfo, so when it is off end costs
        // keep excluding non-accounting movements.
        Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            // 不写入
            return;
        }
        // Adds non-accounting receipt cost and subtracts non-accounting issue cost into each
        // element's end cost, with zero for an element missing from either map; an end cost of 75
        // with receipts of 10 and issues of 4 becomes 81. A second call would apply the amounts
        // again.
        Map<Long, BigDecimal> eleIdEndCostMap = this.getEleIdEndCostMap();
        Map<Long, BigDecimal> eleIdNotCalInCostMap = this.getEleIdNotCalInCostMap();
        Map<Long, BigDecimal> eleIdNotCalOutCostMap = this.getEleIdNotCalOutCostMap();
        // Only elements already present in the end cost map are adjusted; an element found only in
        // the non-accounting maps gets no end cost entry.
        for (Map.Entry<Long, BigDecimal> entry : eleIdEndCostMap.entrySet()) {
            Long eleId = entry.getKey();
            BigDecimal endCost = entry.getValue();
            BigDecimal notCalInCost = eleIdNotCalInCostMap.get(eleId);
            notCalInCost = notCalInCost == null ? BigDecimal.ZERO : notCalInCost;
            BigDecimal notCalOutCoset = eleIdNotCalOutCostMap.get(eleId);
            notCalOutCoset = notCalOutCoset == null ? BigDecimal.ZERO : notCalOutCoset;

            // Replacing the value through the entry changes the map in place without altering its
            // structure during the loop.
            entry.setValue(endCost.add(notCalInCost).subtract(notCalOutCoset));
        }
    }

    public void setPriceInfo(CommonInfo commonInfo, RowX row) {
        Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            // 不写入
            return;
        }
        // The first parsed price result is kept; later rows never replace it, even with different
        // content.
        if (this.priceInfo != null) {
            return;
        }
        String priceInfoStr = row.getString(rowMeta.getFieldIndex("priceinfostr"));
        // Empty text leaves priceInfo null, so a later row can still supply it.
        if (kd.bos.util.StringUtils.isEmpty(priceInfoStr)) {
            return;
        }
        // The text is parsed as JSON into a CostPriceResultInfo.
        CostPriceResultInfo priceInfo = SerializationUtils.fromJsonString(priceInfoStr, CostPriceResultInfo.class);
        this.priceInfo = priceInfo;
    }

    public CostPriceResultInfo getPriceInfo() {
        return priceInfo;
    }

    public void setRptErrorType(RowX row) {
        // Only non-empty values replace the stored type, so the last non-empty rpterrortype among
        // the rows wins, and the initial empty string remains when no row has one.
        String rptErrorType = row.getString(rowMeta.getFieldIndex("rpterrortype"));
        if (kd.bos.util.StringUtils.isNotEmpty(rptErrorType)) {
            // 只取非空值
            this.rptErrorType = rptErrorType;
        }
    }

    public String getRptErrorType() {
        return rptErrorType;
    }
}
