/*
 * Splits each reduced group of cost rows into source rows (group type "0") and target rows, and
 * emits them in a wider layout that adds transfer quantities, transfer costs, fixed-adjustment
 * flags, matrix type, price-source type and a remark. Source rows of the current period pass
 * through and are marked fixed when they come from a voucher, the inbound queue, rework or a
 * zero-out source group. Each target row is then paired with every source row to share out
 * quantity and, for fixed sources, cost; under the same-sign conditions the latest-period target
 * takes the remaining cost. The helpers add fixed rows for fees and for write-off rows, and all of
 * them read resultRowMeta, which reduce sets first.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * Group reducer whose output rows are the input row values followed by the thirteen columns
 * declared in getResultRowMeta, so every input field index is also valid on an output array.
 */
public class TransInQtyFunction extends GroupReduceFunction {

    /**
     * Supplies per-cost-account parameters: current period, element-based accounting and the
     * business-entity sets.
     */
    private CommonInfo commonInfo;
    /**
     * Layout of the input rows; every field lookup on an incoming row goes through it.
     */
    private RowMeta rowMeta;
    /**
     * Output layout, rebuilt at the start of each reduce call; the helper methods depend on it
     * being set.
     */
    private RowMeta resultRowMeta;

    /**
     * The returnRowMeta argument is kept as the input layout, and the output layout is derived
     * from it later.
     */
    public TransInQtyFunction(CommonInfo commonInfo, RowMeta returnRowMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = returnRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {

        // Built here so the helpers below see the extended layout before any row is written.
        resultRowMeta = getResultRowMeta();
        Iterator<RowX> it = iter.iterator();
        // Keyed by entry id, so a later source row with the same entry id replaces an earlier one
        // in the allocation.
        Map<Long, RowX> srcEIdRowxMap = new HashMap<>(16); //源单分录行
        List<RowX> tgtEIdRowxs = new ArrayList<>(16);
        BigDecimal tgtTotalWeight = BigDecimal.ZERO; //目标行总的权重
        int groupTypeIndex = rowMeta.getFieldIndex("grouptype");
        int groupWeightIndex = rowMeta.getFieldIndex("groupweight");
        int entryIdIndex = rowMeta.getFieldIndex("entryid");
        int baseQtyIndex = rowMeta.getFieldIndex("baseqty");
        int groupOccQty = rowMeta.getFieldIndex("groupoccupiedqty");
        int domainIdIndex = rowMeta.getFieldIndex("domainid");
        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        int periodIdIndex = rowMeta.getFieldIndex("periodid");
        int costIndex = rowMeta.getFieldIndex("cost");

        boolean isExitNegQty = false; //记录是否存在负数行。以决定算法
        RowX maxTgtRow = null; //最新期间的目标行
        Set<Integer> tgtQtySigns = new HashSet<>(15); //目标行数量的正负号集合
        BigDecimal sumSrcQty = BigDecimal.ZERO;
        BigDecimal sumTgtQty = BigDecimal.ZERO;
        BigDecimal sumSrcCost = BigDecimal.ZERO;
        boolean hasLastPeriodTgtBill = false; //目标行期间是否大于核算期间
        // Set when any row is rejected by isNotCalEntryId; the group then emits no target rows.
        boolean hasNotCalEntryId = false;
        while (it.hasNext()) {
            RowX row = it.next();
            String groupType = row.getString(groupTypeIndex);
            BigDecimal groupWeight = row.getBigDecimal(groupWeightIndex);
            BigDecimal currQty = row.getBigDecimal(baseQtyIndex);
            Long costAcctId = row.getLong(costaccountIndex);
            Long curPeriodId = commonInfo.getParamCache().getCurrentPeriod(costAcctId);
            // Rejected rows add nothing to any sum, weight or sign set, and the flag they set
            // stops the method after the loop.
            boolean notCalEntryId = new MatrixDesignCostHelper().isNotCalEntryId(rowMeta, row, commonInfo);
            if (notCalEntryId) {
                hasNotCalEntryId = true;
                continue;
            }
            if ("0".equals(groupType)) {
                // Every source row joins the allocation and the sums whatever its period; only
                // output is limited to the current period.
                srcEIdRowxMap.put(row.getLong(entryIdIndex), row);
                //只输出当前期间的行
                if(curPeriodId.compareTo(row.getLong(periodIdIndex)) == 0){
                    // The thirteen appended values match the fields of getResultRowMeta in order:
                    // no source entry, null domain, zero quantities and costs, not fixed, empty
                    // strings and divprice false.
                    Object[] newSrcRowValues = ArrayUtils.concatAll(row.values(), new Object[][]{{0L, null, BigDecimal.ZERO, BigDecimal.ZERO, Boolean.FALSE, BigDecimal.ZERO, BigDecimal.ZERO,Boolean.FALSE, "", "", "", "", Boolean.FALSE}});
                    //凭证、入库队列、返工或零出库源单组的源单记为固定调整
                    Boolean isSrcVoucher = (Boolean) newSrcRowValues[resultRowMeta.getFieldIndex("isvoucher")];
                    // Reads the input row with an output index, which is valid because the output
                    // layout begins with the input fields.
                    String srcQueue = row.getString(resultRowMeta.getFieldIndex("queuetype"));
                    boolean isSrcInQueue = "0".equals(srcQueue);
                    Boolean isRework = row.getBoolean(rowMeta.getFieldIndex("isrework"));
                    boolean isZeroOutSrcGroup = new MatrixDesignCostHelper().getZeroOutSrcGroup(row, rowMeta, commonInfo);
                    if (isSrcVoucher || isSrcInQueue || isRework || isZeroOutSrcGroup) {
                        BigDecimal srcCost = (BigDecimal) newSrcRowValues[resultRowMeta.getFieldIndex("cost")];
                        BigDecimal srcBaseQty = (BigDecimal) newSrcRowValues[resultRowMeta.getFieldIndex("baseqty")];
                        // This repeats the in-queue test, so an inbound-queue source becomes
                        // fixed-in and any other fixed source becomes fixed-out, each carrying its
                        // own cost and quantity.
                        if ("0".equals(newSrcRowValues[resultRowMeta.getFieldIndex("queuetype")])) {
                            newSrcRowValues[resultRowMeta.getFieldIndex("fixedincost")] = srcCost;
                            newSrcRowValues[resultRowMeta.getFieldIndex("fixedinqty")] = srcBaseQty;
                            newSrcRowValues[resultRowMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.FIXEDIN.getValue();
                        } else {
                            newSrcRowValues[resultRowMeta.getFieldIndex("fixedoutcost")] = srcCost;
                            newSrcRowValues[resultRowMeta.getFieldIndex("fixedoutqty")] = srcBaseQty;
                            newSrcRowValues[resultRowMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.FIXEDOUT.getValue();
                        }
                        newSrcRowValues[resultRowMeta.getFieldIndex("isfixed")] = Boolean.TRUE;

                        int priceSrcIndex = resultRowMeta.getFieldIndex("costpricesource");
                        String priceSrcType = (String) newSrcRowValues[priceSrcIndex];
                        String lastByCostPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(priceSrcType);
                        // When the price source maps to nothing, the document-specification type
                        // is used.
                        lastByCostPriceSource = StringUtils.isEmpty(lastByCostPriceSource) ? CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue() : lastByCostPriceSource;
                        newSrcRowValues[resultRowMeta.getFieldIndex("costpricesourcetype")] = lastByCostPriceSource;
                        String remark = MatrixRemarkUtil.getFixedSrcBill(isSrcVoucher, isSrcInQueue, isRework, isZeroOutSrcGroup);
                        newSrcRowValues[resultRowMeta.getFieldIndex("calremark")] = remark;
                    }
                    collector.collect(new RowX(newSrcRowValues));
                }
                // The sums cover all source rows, including earlier-period rows that were not
                // emitted.
                sumSrcQty = sumSrcQty.add(currQty);
                sumSrcCost = sumSrcCost.add(row.getBigDecimal(costIndex));
            } else {
                // The total weight is the denominator of each target's share in the completed
                // case.
                tgtTotalWeight = tgtTotalWeight.add(groupWeight);
                // The list keeps the latest-period target row last: a row with a later period than
                // the current maximum is appended, any other row goes to the front. With periods
                // 3, 5, 4 in arrival order the list becomes 4, 3, 5; on ties the first row seen
                // stays last.
                if (maxTgtRow == null) {
                    maxTgtRow = row;
                    tgtEIdRowxs.add(row);
                } else {
                    if (maxTgtRow.getLong(periodIdIndex) < row.getLong(periodIdIndex)) {
                        maxTgtRow = row;
                        tgtEIdRowxs.add(row);
                    } else {
                        tgtEIdRowxs.add(0, row);
                    }
                }
                // A zero quantity adds 0 to the set, which the same-sign check ignores.
                tgtQtySigns.add(currQty.signum());
                sumTgtQty = sumTgtQty.add(currQty);
                // Any target later than its account's current period turns off the last-row
                // remainder.
                if (row.getLong(periodIdIndex) > curPeriodId) {
                    hasLastPeriodTgtBill = true;
                }
            }
            // A negative quantity on any row, source or target, switches every transfer to the
            // plain target quantity.
            if (row.getBigDecimal(baseQtyIndex).compareTo(BigDecimal.ZERO) < 0) {
                isExitNegQty = true;
            }
        }
        // Source rows already collected in the loop stay in the output; only the target processing
        // is skipped.
        if (hasNotCalEntryId) {
            return;
        }
        //加价比例字段，可能不存在
        int addPriceFieldIndex = rowMeta.getFieldIndex("addpricefield", false);
        //目标行数量全正或全负且无后续期间目标行时，末行处理尾差
        boolean isTgtSameSign = getIsTgtQtySameSign(tgtQtySigns);
        // For example, signs {1, 0} with no later-period target enable the remainder, while signs
        // {1, -1} or any later-period target disable it.
        boolean isDealDiff = isTgtSameSign && (!hasLastPeriodTgtBill);
        //已分摊到目标行的金额之和
        BigDecimal sumTgtCost = BigDecimal.ZERO;
        // Target entry ids whose fee row has been emitted, so each fee row appears once per target
        // even though the inner loop visits every source.
        Set<Long> fixedFeeEIds = new HashSet<>(16);
        // Targets are visited in list order, so the latest-period row is handled last and can
        // receive the remainder.
        for(int index = 0;index < tgtEIdRowxs.size(); index++) {
            RowX tgtRow = tgtEIdRowxs.get(index);
            Long costAcctId = tgtRow.getLong(costaccountIndex);
            // The current period comes from the target's own cost account and is also used for the
            // source-period test below.
            Long curPeriodId = commonInfo.getParamCache().getCurrentPeriod(costAcctId);
            BigDecimal tgtWeight = tgtRow.getBigDecimal(groupWeightIndex);
            BigDecimal tgtBaseQty = tgtRow.getBigDecimal(baseQtyIndex);
            BigDecimal tgtOccQty = tgtRow.getBigDecimal(groupOccQty);
            // The amount precision is the scale of the derived source cost.
            int amtPrecisionIndex = tgtRow.getInteger(rowMeta.getFieldIndex("amtprecision"));
            // Read from the target with an output index, which is valid because the output layout
            // starts with the input fields.
            Boolean isCompleted = tgtRow.getBoolean(resultRowMeta.getFieldIndex("iscompleted"));
            //加价系数，无加价时为1
            BigDecimal addPricePercent = getAddPricePercent(addPriceFieldIndex, tgtRow);
            // Sign of the target quantity, -1, 0 or 1; a zero target quantity makes its transfer
            // quantity and derived cost zero.
            BigDecimal tgtQtySign = new BigDecimal(tgtBaseQty.signum());
            // Every target gets one output row per source row, so two sources and three targets
            // give six rows before period filtering.
            for (Map.Entry<Long, RowX> srcEidRowxEnt : srcEIdRowxMap.entrySet()) {
                RowX srcRow = srcEidRowxEnt.getValue();
                String domainId = srcRow.getString(domainIdIndex);
                Long srcEId = srcRow.getLong(entryIdIndex);
                BigDecimal srcOccQty = srcRow.getBigDecimal(groupOccQty);
                BigDecimal transQty = BigDecimal.ZERO;
                // When any quantity is negative or the target is not completed, the whole target
                // quantity is used for each source, without weighting.
                if (isExitNegQty || !isCompleted) {
                    transQty = tgtBaseQty;
                } else {
                    // transQty = srcOccQty * groupWeight / sum[groupWeight] * tgtBaseQty / groupOccQty
                    transQty = srcOccQty.multiply(tgtWeight).multiply(tgtBaseQty).divide(tgtTotalWeight.multiply(tgtOccQty), 10, BigDecimal.ROUND_HALF_UP);
                }
                // Weighted case example: source occupied 100, weight 2 of total 4, target quantity
                // 30 and occupied 60 give 100*2*30/(4*60) = 25. A zero total weight or occupied
                // quantity makes the division throw ArithmeticException. The result then takes the
                // target quantity's sign.
                transQty = transQty.abs().multiply(tgtQtySign);
                // The markup factor scales the quantity: a 10 percent markup gives 1.1, turning 25
                // into 27.5.
                transQty = transQty.multiply(addPricePercent).setScale(10, BigDecimal.ROUND_HALF_UP);
                BigDecimal transInQty = BigDecimal.ZERO;
                BigDecimal transOutQty = BigDecimal.ZERO;
                String queueType = tgtRow.getString(rowMeta.getFieldIndex("queuetype"));
                // Queue type "1" records the quantity as transfer out, every other value as
                // transfer in.
                if ("1".equals(queueType)) {
                    transOutQty = transQty;
                } else {
                    transInQty = transQty;
                }
                // Same thirteen appended columns as for source rows, here carrying the source
                // entry id, its domain and the transfer quantity, with divprice true.
                Object[] tgtNewRowValues = ArrayUtils.concatAll(tgtRow.values(), new Object[][]{{srcEId, domainId, transInQty, BigDecimal.ZERO, Boolean.FALSE, transOutQty, BigDecimal.ZERO,Boolean.FALSE, "", "", "", "", Boolean.TRUE}});
                // A source from before the target account's current period forces a fixed
                // adjustment.
                boolean isSrcBeforePeriod = curPeriodId.compareTo(srcRow.getLong(periodIdIndex)) > 0;
                Boolean isSrcVoucher = srcRow.getBoolean(resultRowMeta.getFieldIndex("isvoucher"));
                String srcQueue = srcRow.getString(resultRowMeta.getFieldIndex("queuetype"));
                boolean isSrcInQueue = "0".equals(srcQueue);
                Boolean isRework = srcRow.getBoolean(rowMeta.getFieldIndex("isrework"));
                //不按要素核算时，费用单独记为固定调整行
                dealNoCalByEleFeeAsFixed(collector, tgtRow, domainId, fixedFeeEIds);
                boolean isZeroOutSrcGroup = new MatrixDesignCostHelper().getZeroOutSrcGroup(srcRow, rowMeta, commonInfo);
                // A fixed source makes this target row a fixed adjustment whose cost is derived
                // from the source's cost.
                if (isSrcVoucher || isSrcBeforePeriod || isSrcInQueue || isRework || isZeroOutSrcGroup) {
                    BigDecimal srcCost = srcRow.getBigDecimal(resultRowMeta.getFieldIndex("cost")); //源单的成本
                    BigDecimal srcBaseQty = srcRow.getBigDecimal(resultRowMeta.getFieldIndex("baseqty")); //源单的数量
                    // tgtSrcCost = srcCost * transQty / srcBaseQty, and zero for a source without
                    // quantity, whose cost the last-row difference below then takes.
                    BigDecimal tgtSrcCost = srcBaseQty.signum() == 0 ? BigDecimal.ZERO : srcCost.multiply(transQty).divide(srcBaseQty, amtPrecisionIndex, BigDecimal.ROUND_HALF_UP);
                    tgtSrcCost = tgtSrcCost.abs().multiply(new BigDecimal(tgtBaseQty.signum())); //金额方向与目标行数量一致
                    // Only the latest-period target, which the list keeps last, can take the
                    // remainder.
                    boolean isLastRow = index == tgtEIdRowxs.size() - 1;
                    boolean notAddPrice = BigDecimal.ONE.compareTo(addPricePercent) == 0;
                    //末行记差异
                    if (isCompleted && isLastRow && isDealDiff && notAddPrice) {
                        // Remainder: the source cost total, signed like the target quantity total,
                        // minus what earlier rows already received. With source cost 500 split
                        // over three targets, if the first two get 166.67 each, the last gets 500
                        // - 333.34 = 166.66.
                        BigDecimal lastSumSrcCost = sumSrcCost.abs().multiply(new BigDecimal(sumTgtQty.signum())).subtract(sumTgtCost);
                        tgtSrcCost = lastSumSrcCost;
                    }
                    //目标行早于当前期间时取原成本
                    boolean isTgtBeforePeriod = curPeriodId.compareTo(tgtRow.getLong(periodIdIndex)) > 0;
                    // An earlier-period target keeps its stored cost, overriding both the
                    // proportional share and the remainder.
                    if (isTgtBeforePeriod) {
                        tgtSrcCost = tgtRow.getBigDecimal(rowMeta.getFieldIndex("cost"));
                    }
                    // The fixed quantity is the full target quantity, not the transfer quantity,
                    // and the transfer quantities are zeroed so the row counts only as fixed.
                    if ("0".equals(tgtNewRowValues[resultRowMeta.getFieldIndex("queuetype")])) {
                        tgtNewRowValues[resultRowMeta.getFieldIndex("fixedincost")] = tgtSrcCost;
                        tgtNewRowValues[resultRowMeta.getFieldIndex("fixedinqty")] = tgtBaseQty;
                        tgtNewRowValues[resultRowMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.FIXEDIN.getValue();
                    } else {
                        tgtNewRowValues[resultRowMeta.getFieldIndex("fixedoutcost")] = tgtSrcCost;
                        tgtNewRowValues[resultRowMeta.getFieldIndex("fixedoutqty")] = tgtBaseQty;
                        tgtNewRowValues[resultRowMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.FIXEDOUT.getValue();
                    }
                    tgtNewRowValues[resultRowMeta.getFieldIndex("transinqty")] = BigDecimal.ZERO;
                    tgtNewRowValues[resultRowMeta.getFieldIndex("transoutqty")] = BigDecimal.ZERO;
                    //不按要素核算的采购入库应付核销行取行里的材料成本
                    boolean noCalByElePurInApWf = getNoCalByElePurInApWfNotWriteMatCost( tgtRow,costAcctId);
                    // The fixed cost written above keeps the earlier value; only the transfer
                    // cost, actual cost and cost take the material cost.
                    if(noCalByElePurInApWf){
                        BigDecimal materialCost = (BigDecimal)tgtNewRowValues[resultRowMeta.getFieldIndex("materialcost")];
                        tgtSrcCost = materialCost;
                    }
                    if ("1".equals(queueType)) {
                        tgtNewRowValues[resultRowMeta.getFieldIndex("tranoutcost")] = tgtSrcCost;
                    } else {
                        tgtNewRowValues[resultRowMeta.getFieldIndex("tranincost")] = tgtSrcCost;
                    }
                    tgtNewRowValues[resultRowMeta.getFieldIndex("actualcost")] = tgtSrcCost;
                    tgtNewRowValues[resultRowMeta.getFieldIndex("cost")] = tgtSrcCost;
                    tgtNewRowValues[resultRowMeta.getFieldIndex("isfixed")] = Boolean.TRUE;
                    tgtNewRowValues[resultRowMeta.getFieldIndex("isfixedfee")] = Boolean.FALSE;
                    // The running total includes every override, so the remainder on the last row
                    // reflects what was actually assigned.
                    sumTgtCost = sumTgtCost.add(tgtSrcCost);
                    String remark = MatrixRemarkUtil.getFixedBySrcBill(isSrcBeforePeriod, isSrcVoucher, isSrcInQueue, isRework,isZeroOutSrcGroup);
                    tgtNewRowValues[resultRowMeta.getFieldIndex("calremark")] = remark;
                }
                // Runs for every target row, fixed or not.
                int priceSrcIndex = resultRowMeta.getFieldIndex("costpricesource");
                String priceSrcType = (String) tgtNewRowValues[priceSrcIndex];
                String lastByCostPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(priceSrcType);
                lastByCostPriceSource = StringUtils.isEmpty(lastByCostPriceSource) ? CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue() : lastByCostPriceSource;
                String groupType = (String)tgtNewRowValues[groupTypeIndex];
                // Group type "1" always takes the group-cost-specification type, overriding the
                // mapped value.
                if("1".equals(groupType)){
                    lastByCostPriceSource = CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue();
                }
                tgtNewRowValues[resultRowMeta.getFieldIndex("costpricesourcetype")] = lastByCostPriceSource;
                // Runs last, so for element-based write-off rows it overwrites the fixed values
                // set above.
                dealCalByEleAsFixed(tgtRow, costAcctId, tgtNewRowValues, tgtBaseQty);
                //只输出当前期间的行
                if(curPeriodId.compareTo(tgtRow.getLong(periodIdIndex)) == 0){
                    collector.collect(new RowX(tgtNewRowValues));
                }

            }
        }
    }

    /**
     * Turns a markup percentage into a factor: a missing field or null value gives 1, and 10 gives
     * 1 + 10/100 = 1.1, with the division kept to ten decimal places.
     */
    private BigDecimal getAddPricePercent(int addPriceFieldIndex, RowX tgtRow) {
        BigDecimal addPricePercent = BigDecimal.ONE;
        if (addPriceFieldIndex >= 0) {
            BigDecimal addPrice = tgtRow.getBigDecimal(addPriceFieldIndex);
            if (addPrice != null) {
                addPricePercent = BigDecimal.ONE.add(addPrice.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP));
            }
        }
        return addPricePercent;
    }

    /**
     * Returns false only when the set holds both 1 and -1. Zeros are skipped because a zero leaves
     * tgtSign at 0 and the next sign replaces it; an empty set gives true.
     */
    private boolean getIsTgtQtySameSign(Set<Integer> tgtSigns) {
        boolean isTgtSameSign = true;
        int tgtSign = 0;
        for (Integer curTgtSign : tgtSigns) {
            int curTgtSignIntValue = curTgtSign.intValue();
            if (tgtSign == 0) {
                tgtSign = curTgtSignIntValue;
                continue;
            }
            if (curTgtSignIntValue != 0 && tgtSign != curTgtSignIntValue) {
                isTgtSameSign = false;
            }
        }
        return isTgtSameSign;
    }

    /**
     * Turns a target row into a fixed adjustment when the account uses element-based accounting,
     * the row has the issubbillinvoiceverify flag, and it is either a purchase-set entity with
     * element type "001" or an ominBizEntityObjectSet entity with element type "005"; otherwise
     * the array is left unchanged.
     */
    private void dealCalByEleAsFixed(RowX tgtRow, Long costAcctId, Object[] tgtNewRowValues, BigDecimal tgtBaseQty) {
        boolean isCalByElement = commonInfo.getParamCache().isCalByElement(costAcctId);
        Set<Object> purSet = (Set<Object>) commonInfo.getParamCache().getParamValue("purBizEntityObjectSet");
        Set<Object> omInSet = (Set<Object>) commonInfo.getParamCache().getParamValue("ominBizEntityObjectSet");
        String bizEntity = tgtRow.getString(rowMeta.getFieldIndex("bizentityobject"));
        boolean isPurIn = purSet.contains(bizEntity);
        boolean isOmIn = omInSet.contains(bizEntity);
        Boolean isApWf = tgtRow.getBoolean(rowMeta.getFieldIndex("issubbillinvoiceverify"));
        // Reads the output array with an input index, which points to the same column.
        String elementType = (String) tgtNewRowValues[rowMeta.getFieldIndex("elementtype")];
        boolean isPurFixed = isPurIn && "001".equals(elementType);
        boolean isOmInFixed = isOmIn && "005".equals(elementType);
        boolean isPurOrOmInFixed = isPurFixed || isOmInFixed;
        //按要素核算的采购入库、委外入库应付核销行记为固定调整
        if ((!isCalByElement) || (!isApWf) || (!isPurOrOmInFixed)) {
            return;
        }
        //不记入库成本，也不记出库成本
        BigDecimal fixedCost = (BigDecimal) tgtNewRowValues[resultRowMeta.getFieldIndex("cost")];
        // The fixed amounts follow the array's queue type, while the matrix type below follows the
        // input row's queue type, where "1" means fixed-out and anything else fixed-in.
        if ("0".equals(tgtNewRowValues[resultRowMeta.getFieldIndex("queuetype")])) {
            tgtNewRowValues[resultRowMeta.getFieldIndex("fixedincost")] = fixedCost;
            tgtNewRowValues[resultRowMeta.getFieldIndex("fixedinqty")] = tgtBaseQty;
        } else {
            tgtNewRowValues[resultRowMeta.getFieldIndex("fixedoutcost")] = fixedCost;
            tgtNewRowValues[resultRowMeta.getFieldIndex("fixedoutqty")] = tgtBaseQty;
        }
        tgtNewRowValues[resultRowMeta.getFieldIndex("transinqty")] = BigDecimal.ZERO;
        tgtNewRowValues[resultRowMeta.getFieldIndex("transoutqty")] = BigDecimal.ZERO;
        tgtNewRowValues[resultRowMeta.getFieldIndex("tranoutcost")] = BigDecimal.ZERO;
        tgtNewRowValues[resultRowMeta.getFieldIndex("tranincost")] = BigDecimal.ZERO;
        tgtNewRowValues[resultRowMeta.getFieldIndex("actualcost")] = fixedCost;
        tgtNewRowValues[resultRowMeta.getFieldIndex("cost")] = fixedCost;
        tgtNewRowValues[resultRowMeta.getFieldIndex("isfixed")] = Boolean.TRUE;
        tgtNewRowValues[resultRowMeta.getFieldIndex("isfixedfee")] = Boolean.FALSE;
        String queueType = tgtRow.getString(rowMeta.getFieldIndex("queuetype"));
        if ("1".equals(queueType)) {
            tgtNewRowValues[resultRowMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.FIXEDOUT.getValue();
        } else {
            tgtNewRowValues[resultRowMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.FIXEDIN.getValue();
        }
        // The quantity is zeroed so the row carries cost only.
        tgtNewRowValues[resultRowMeta.getFieldIndex("baseqty")] = BigDecimal.ZERO;
        int priceSrcIndex = resultRowMeta.getFieldIndex("costpricesource");
        String priceSrcType = (String) tgtNewRowValues[priceSrcIndex];
        String lastByCostPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(priceSrcType);
        lastByCostPriceSource = StringUtils.isEmpty(lastByCostPriceSource) ? CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue() : lastByCostPriceSource;
        tgtNewRowValues[resultRowMeta.getFieldIndex("costpricesourcetype")] = lastByCostPriceSource;
        String calRemark = MatrixRemarkUtil.getCalEleApWf();
        tgtNewRowValues[resultRowMeta.getFieldIndex("calremark")] = calRemark;
    }

    /**
     * For accounts not using element-based accounting, emits a separate fixed row carrying the
     * target's fee, manufacture cost, resource and process cost total, with zero quantity and
     * isfixedfee true. Returns that total whether or not a row is emitted.
     */
    private BigDecimal dealNoCalByEleFeeAsFixed(Collector collector, RowX tgtRow, String domainId, Set<Long> fixedFeeEIds) {
        BigDecimal fixedFee = BigDecimal.ZERO;
        int periodIdIndex = rowMeta.getFieldIndex("periodid");
        Long costAcctId = tgtRow.getLong(rowMeta.getFieldIndex("costaccount"));
        boolean isCalByElement = commonInfo.getParamCache().isCalByElement(costAcctId);
        Long curPeriodId = commonInfo.getParamCache().getCurrentPeriod(costAcctId);
        // The appended values leave the source entry at 0 and set isfixedfee true from the start.
        Object[] noCalByEleTgtNewRow = ArrayUtils.concatAll(tgtRow.values(), new Object[][]{{0L, domainId, BigDecimal.ZERO, BigDecimal.ZERO, Boolean.FALSE, BigDecimal.ZERO, BigDecimal.ZERO, Boolean.TRUE, "", "", "", "", Boolean.FALSE}});
        BigDecimal fee = (BigDecimal) noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("fee")];
        BigDecimal manCost = (BigDecimal) noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("manufacturecost")];
        BigDecimal resource = (BigDecimal) noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("resource")];
        BigDecimal processCost = (BigDecimal) noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("processcost")];
        // Example: fee 10, manufacture cost 5, resource 0 and process cost 2 give 17; a null in
        // any of the four makes add throw NullPointerException.
        BigDecimal allFeeCost = fee.add(manCost).add(resource).add(processCost);
        fixedFee = allFeeCost;
        //不按要素 且 有费用项，必记固定调整
        boolean isFixedFeeNoZero = fixedFee.compareTo(BigDecimal.ZERO) != 0;
        // Element-based accounts and a zero total emit nothing.
        if (isCalByElement || (!isFixedFeeNoZero)) {
            return fixedFee;
        }
        if ("0".equals(noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("queuetype")])) {
            noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("fixedincost")] = allFeeCost;
            noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("fixedinqty")] = BigDecimal.ZERO;
            noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.FIXEDIN.getValue();
        } else {
            noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("fixedoutcost")] = allFeeCost;
            noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("fixedoutqty")] = BigDecimal.ZERO;
            noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.FIXEDOUT.getValue();
        }
        String calRemark = MatrixRemarkUtil.getNotCalEleFixedFee();
        // The remark template is filled with the two flags, which at this point are always false
        // and true.
        calRemark = String.format(calRemark, isCalByElement, isFixedFeeNoZero);
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("calremark")] = calRemark;
        int priceSrcIndex = resultRowMeta.getFieldIndex("costpricesource");
        String priceSrcType = (String) noCalByEleTgtNewRow[priceSrcIndex];
        String lastByCostPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(priceSrcType);
        lastByCostPriceSource = StringUtils.isEmpty(lastByCostPriceSource) ? CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue() : lastByCostPriceSource;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("costpricesourcetype")] = lastByCostPriceSource;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("transinqty")] = BigDecimal.ZERO;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("transoutqty")] = BigDecimal.ZERO;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("tranoutcost")] = BigDecimal.ZERO;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("tranincost")] = BigDecimal.ZERO;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("actualcost")] = allFeeCost;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("cost")] = allFeeCost;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("isfixed")] = Boolean.TRUE;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("isfixedfee")] = Boolean.TRUE;
        noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("baseqty")] = BigDecimal.ZERO;
        //同一目标行的费用只输出一次
        Long entryId = (Long) noCalByEleTgtNewRow[resultRowMeta.getFieldIndex("entryid")];
        // An entry id is recorded only when its row is emitted, and rows outside the current
        // period are never emitted.
        boolean notAdd = (!fixedFeeEIds.contains(entryId));
        //只输出当前期间的行
        if (curPeriodId.compareTo(tgtRow.getLong(periodIdIndex)) == 0 && notAdd) {
            fixedFeeEIds.add(entryId);
            collector.collect(new RowX(noCalByEleTgtNewRow));
        }
        return fixedFee;
    }

    /**
     * True when the account is not element-based, the row has the issubbillinvoiceverify flag, and
     * its business entity is in the purchase set; reduce then replaces the transfer and actual
     * cost with the row's material cost.
     */
    private boolean getNoCalByElePurInApWfNotWriteMatCost(RowX tgtRow, Long costAcctId) {
        boolean isCalByElement = commonInfo.getParamCache().isCalByElement(costAcctId);
        Boolean isApWf = tgtRow.getBoolean(rowMeta.getFieldIndex("issubbillinvoiceverify"));
        String bizEntity = tgtRow.getString(rowMeta.getFieldIndex("bizentityobject"));
        Set<Object> purSet = (Set<Object>) commonInfo.getParamCache().getParamValue("purBizEntityObjectSet");
        boolean isPurInEntity = purSet.contains(bizEntity);
        boolean noCalByElePurInApWf = (!isCalByElement) && isApWf && isPurInEntity;
        return noCalByElePurInApWf;
    }

    /**
     * Input fields followed by thirteen appended fields. Their order must match the value arrays
     * appended in reduce and in the fee helper, because values are placed by position. Each call
     * builds a new RowMeta.
     */
    public RowMeta getResultRowMeta() {
        return new RowMeta(ArrayUtils.concatAll(
                rowMeta.getFields(),
                new Field[][]{
                        {new Field("srcentryid", DataType.LongType),
                                new Field("srcdomainid", DataType.StringType),
                                new Field("transinqty", DataType.BigDecimalType),
                                new Field("tranincost", DataType.BigDecimalType),
                                new Field("isfixed", DataType.BooleanType),
                                new Field("transoutqty", DataType.BigDecimalType),
                                new Field("tranoutcost", DataType.BigDecimalType),
                                new Field("isfixedfee", DataType.BooleanType),
                                new Field("matrixtype", DataType.StringType),
                                new Field("adjinfo", DataType.StringType),
                                new Field("costpricesourcetype", DataType.StringType),
                                new Field("calremark", DataType.StringType),
                                new Field("divprice", DataType.BooleanType),
                        }}
        ));
    }


}
