/*
 * Values one material's inventory rows by a running moving average. Rows are handled one at a time
 * in the order from getOrderByField: inbound rows add quantity and per-cost-element cost to the
 * balance, and outbound rows are costed at the unit cost the balance has at that moment.
 * beforeCalculated seeds the running unit costs and loads prior-period adjustment amounts.
 * calculateOut sends each row to the inbound or outbound path, and both paths end in
 * joinCalculate, which writes report entries, updates the balance and recomputes the unit costs.
 * Rows tied to group costing that can't be settled at once are parked in tempInGroupRow and
 * settled, sorted, in beforeEndCalculated. Zero or negative unit costs trigger price lookups or
 * raise flags read by getEndErrorMsg, and afterEndCalculated writes the final per-element unit
 * cost and balance to cal_recentcost, using up currentElementUnitCost as it goes.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;
import kd.fi.calx.algox.helper.PrevCostAdjustHelper;
import kd.fi.calx.algox.report.RptStatus;

/**
 * 核算账簿为移动平均即时结转算法
 */

public class MovedAvgIntimeAT extends AbstractAccountType {
    /** 日志对象 **/
    protected static Log LOG = LogFactory.getLog(MovedAvgIntimeAT.class);

    private static final long serialVersionUID = -6210517757509318916L;

    /**
     * 实际单位成本
     */
    private BigDecimal currentUnitCost = BigDecimal.ZERO;

    /**
     * 成本要素实际单位成本
     */
    private Map<Long, BigDecimal> currentElementUnitCost = new HashMap<>();

    /**
     * 是否存在取价失败的场景
     */
    private boolean hasPriceFailed = false;

    /**
     * Prior-period adjustment amount keyed by row entry id, filled in beforeCalculated. A present
     * key makes an adjust row spawn a proportional outbound adjustment and exempts that row from
     * the last-row balance clean-up.
     */
    private Map<Long, BigDecimal> outAdjustCostMap = new HashMap<>();

    /**
     * Stays true until an inbound, non-adjust row with a non-zero actual cost is processed, so at
     * any point it reflects only the rows seen so far. It gates the zero-price lookup for outbound
     * rows and the zero-costing of rowtype "1" rows.
     */
    private boolean inBillAllAmtZero = true;

    /**
     * Stays true until an inbound, non-adjust row with a non-zero base quantity is processed;
     * addQtyAmtMark clears it alongside inBillAllAmtZero.
     */
    private boolean inBillAllQtyZero = true;

    /**
     * Raised when an outbound row meets a zero unit cost on a zero balance while zero-price lookup
     * is disabled. Costing still continues at zero, and getEndErrorMsg reports the flag.
     */
    private boolean curUnitCostZero = false;

    /**
     * Raised when the running unit cost is negative and negative-balance pricing is disabled. The
     * row is still costed at the negative unit cost.
     */
    private boolean curUnitCostNegative = false;

    public boolean isInBillAllAmtZero() {
        return inBillAllAmtZero;
    }

    public void setInBillAllAmtZero(boolean inBillAllAmtZero) {
        this.inBillAllAmtZero = inBillAllAmtZero;
    }

    public boolean isInBillAllQtyZero() {
        return inBillAllQtyZero;
    }

    public void setInBillAllQtyZero(boolean inBillAllQtyZero) {
        this.inBillAllQtyZero = inBillAllQtyZero;
    }

    /**
     * Passes the context, source data set and running mode to the base class. Running mode 2 is
     * checked in both queue paths to reset the cost price source type of cost-determined rows.
     */
    public MovedAvgIntimeAT(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
        super(ctx, dataSet, runningMode);
    }

    /**
     * 取计算行的排序字段
     *
     * @return
     */
    @Override
    protected String[] getOrderByField() {
        // Reads the move-order parameter. The value "A" sorts by business date first; any other
        // value, null included, sorts by audit date and adds id before entry id. In both orders
        // queuetype and grouptype sort descending, so among rows that tie on the earlier keys,
        // inbound rows ("0") follow any queue type that sorts higher.
        String orderModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCMOVE_ORDER_MODEL, null);
        if ("A".equals(orderModel)) {
            return new String[] {"bizdate", "auditdate", "bizbillentryid", "queuetype desc", "entryid", "grouptype desc"};
        } else {
            return new String[] {"auditdate", "bizbillentryid", "queuetype desc", "id", "entryid", "grouptype desc"};
        }
    }

    /**
     * 计算指定计算行的出库成本
     *
     * @param row
     */
    @Override
    protected void calculateOut(LocalRow row) {
        // Updates the all-zero inbound flags before routing, so a later outbound row's zero-price
        // test and zero-cost rule see every inbound row processed up to it. Queue type "0" is
        // inbound; anything else, null included, takes the outbound path.
        String currentRowType = row.getQueuetype();
        addQtyAmtMark(row);
        if ("0".equals(currentRowType)) {
            calInQueueCost(row);
        } else {
            calOutQueueCost(row);
        }
    }

    /**
     * 处理入库金额和数量
     * @param row
     */
    protected void addQtyAmtMark(LocalRow row) {
        // Only inbound rows that are not rowtype "2" adjustments count, and a null cost or
        // quantity counts as zero. Example: an inbound row with quantity 5 and cost 0 clears
        // inBillAllQtyZero but leaves inBillAllAmtZero true.
        if (!"0".equals(row.getQueuetype()) || "2".equals(row.getRowtype())) {
            // 出库队列或调成本行，跳过，不处理
        } else {
            // 只处理入库队列并且非调成本单的逻辑
            BigDecimal amt = row.getActualCost() == null ? BigDecimal.ZERO : row.getActualCost();
            BigDecimal qty = row.getBaseqty() == null ? BigDecimal.ZERO : row.getBaseqty();

            if (BigDecimal.ZERO.compareTo(amt) != 0) {
                this.setInBillAllAmtZero(false);
            }

            if (BigDecimal.ZERO.compareTo(qty) != 0) {
                this.setInBillAllQtyZero(false);
            }
        }
    }

    @Override
    protected void beforeCalculated() {
        // Seeds the running unit costs from the opening balance at scale 10 with half-up rounding.
        // Example: cost 100 over quantity 3 gives 33.3333333333, and a zero quantity gives 0
        // instead of a division error.
        BigDecimal totalQty = getCurrentTotalQty();
        BigDecimal totalCost = getCurrentTotalCost();

        currentUnitCost = totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
            : totalCost.divide(totalQty, 10, RoundingMode.HALF_UP);
        for (Entry<Long, BigDecimal> entry : this.getElementTotalCostMap().entrySet()) {
            currentElementUnitCost.put(entry.getKey(),
                totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : entry.getValue().divide(totalQty, 10, RoundingMode.HALF_UP));
        }

        // 处理上期结转的成本调整金额
        PrevCostAdjustHelper helper = new PrevCostAdjustHelper();
        // Fills outAdjustCostMap before any row is processed, because
        // addPrevCostBillCostAdjustInfo and the last-row check in joinCalculate read it.
        helper.dealAllDataSet(dataSet, this.getCalOrgId(), this.getCostAccountId(), outAdjustCostMap, this.getAmtPrecision());
    }

    /**
     * 处理入库成本
     *
     * @param row
     */
    private void calInQueueCost(LocalRow row) {
        // Adjust rows (rowtype "2") enter the balance first. Any prior-period amount keyed to
        // their entry id is then carried out as a separate outbound adjustment, and the early
        // return skips the cost-update registration at the end of this method.
        if ("2".equals(row.getRowtype())) {
            // 入库调成本，直接参与结转
            joinCalculate(row, null, null);
            // 处理上一期结转的成本调整单
            CostAdjustInfo prevCostBill = addPrevCostBillCostAdjustInfo(row);
            // joinCalculate ignores the null returned when the entry has no prior-period amount,
            // so no guard is needed here.
            joinCalculate(prevCostBill);
            return;
        } else {
            if (row.isCostDetermined()) {
                // 单据成本已确定，直接结转
                if (2 == getRunningMode()) {
                    // In running mode 2 the computed source type is reset to the last source
                    // recorded in the bill's cost price source.
                    row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
                }
                joinCalculate(row, null, null);
                // Cost-determined target rows are joined now and also parked. beforeEndCalculated
                // skips re-costing them because they stay cost-determined, but it still runs the
                // group adjustment for them.
                if (row.isDestBill()) {
                    // 目标单据需要进入分组队列
                    tempInGroupRow.add(row);
                }
            } else {
                // Target rows whose cost is not yet fixed take one of three routes. Group-costed
                // rows are settled now, priced rows are joined now, and the rest are only parked,
                // so they leave the balance untouched until beforeEndCalculated.
                if (row.isDestBill()) {
                    // Target rows that are already group-costed are settled here and not parked,
                    // so beforeEndCalculated never revisits them.
                    if (row.isGroupCostCalculated()) {
                        // 目标单据已经参与了分组成本计算
                        CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                        joinCalculate(row, null, null);
                        addCostUpdateInfo(row);
                        CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                        if (costAdjustInfo != null) {
                            joinCalculate(costAdjustInfo);
                        }
                    } else if (row.isPriced()) {
                        // 目标单据已完成取价
                        CostPriceResultInfo priceResult = row.getPriceResult();
                        // A successfully priced target row is parked for the group step. It is
                        // joined now whether or not pricing succeeded, which is why
                        // beforeEndCalculated does not join priced inbound rows again.
                        if (priceResult.isSuccess()) {
                            // 设置现在单据价格类型为指定成本
                            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                            addCostUpdateInfo(row);
                            // 进入分组队列
                            tempInGroupRow.add(row);
                        }
                        // 取价成功与否都参与结转
                        joinCalculate(row, null, null);
                    } else {
                        // 目标单据未参与分组成本计算，也未完成取价
                        tempInGroupRow.add(row);
                    }
                } else {
                    // 非目标单据直接结转
                    joinCalculate(row, null, null);
                }
            }
        }

        // Non-adjust inbound rows whose cost came from group calculation or from a successful
        // price lookup are registered for cost update.
        if ((row.isDestBill() && row.isGroupCostCalculated()) || (row.isPriced() && row.getPriceResult().isSuccess())) {
            addCostUpdateInfo(row);
        }
    }

    /**
     * 处理上一期结转成本调整单
     * @param row
     * @return
     */
    protected final CostAdjustInfo addPrevCostBillCostAdjustInfo(LocalRow row) {
        // 1.判断是否存在待处理的成本调整信息
        if (!outAdjustCostMap.containsKey(row.getEntryId())) {
            return null;
        }

        // Returns null when the entry has no prior-period amount or the amount is zero. Otherwise
        // it builds an outbound ("B") adjustment of type "V" and spreads the amount over the row's
        // elements in proportion to each element's share of the row's actual cost.
        String callBillType = "B";
        CostAdjustInfo adjustInfo = null;
        BigDecimal oldAdjustCost = row.getActualCost();
        BigDecimal outAdjustCost = outAdjustCostMap.get(row.getEntryId());

        // 调整金额为0，不需要做任何处理
        if (outAdjustCost.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

        Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();

        // 2. 创建成本调整出库行信息
        adjustInfo = createCostAdjustInfo(row, callBillType, "V", null);
        for (Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            BigDecimal oldSubCost = entry.getValue();
            // Example: actual cost 100 with elements 60 and 40 and a prior-period amount 10 gives
            // 6 and 4 at the row's amount precision. The row's actual cost must be non-null and
            // non-zero here, because BigDecimal.divide throws on a zero divisor.
            BigDecimal outSubCost =
                oldSubCost.divide(oldAdjustCost, 10, RoundingMode.HALF_UP).multiply(outAdjustCost).setScale(row.getAmtprecision(), RoundingMode.HALF_UP);
            // Overwrites the row's own element cost map with the carried-out amounts during the
            // loop. Replacing the value of an existing key does not disturb the entry-set
            // iteration.
            elementCostMap.put(entry.getKey(), outSubCost);
            adjustInfo.setAdjustCost(getElementMap().get(entry.getKey()), outSubCost);
        }

        return adjustInfo;
    }

    /**
     * 处理出库成本
     *
     * @param row
     */
    private void calOutQueueCost(LocalRow row) {
        // Outbound adjust rows are joined as they are, with none of the pricing or group logic
        // below.
        if ("2".equals(row.getRowtype())) {
            // 出库调成本，直接参与结转
            joinCalculate(row, null, null);
            return;
        }
        // Same cost-determined handling as the inbound path: running mode 2 resets the source
        // type, and target rows are also parked for the group step.
        if (row.isCostDetermined()) {
            // 单据成本已确定，直接结转
            if (2 == getRunningMode()) {
                row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
            }
            joinCalculate(row, null, null);
            if (row.isDestBill()) {
                // 目标单据需要进入分组队列
                tempInGroupRow.add(row);
            }
        } else {
            if (row.isDestBill()) {
                // Group-costed target rows are settled now. Other target rows are only parked,
                // leaving the balance unchanged until beforeEndCalculated joins them after group
                // costing.
                if (row.isGroupCostCalculated()) {
                    // 目标单据已经参与了分组成本计算
                    CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                    joinCalculate(row, null, null);

                    addCostUpdateInfo(row);
                    CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                    if (costAdjustInfo != null) {
                        joinCalculate(costAdjustInfo);
                    }
                } else {
                    // 第一次尝试结转目标行
                    tempInGroupRow.add(row);
                }
            } else {
                // 非目标单据，计算出库行的结转成本
                BigDecimal qty = row.getBaseqty();
                // Ordinary outbound rows are costed at the running unit cost that holds before
                // this row leaves the balance.
                BigDecimal currentTotalQty = getCurrentTotalQty();

                // Zero-price case: the running unit cost and the balance quantity are both zero,
                // the transaction type is not zero-cost, and some cost could exist. That means the
                // opening amounts are not all zero, an inbound row carried an amount, or the
                // opening price is zero with all opening quantities zero.
                if ((currentUnitCost.compareTo(BigDecimal.ZERO) == 0) && (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) // 即时单价和结存数量都为0
                    && !(row.isInvTxZeroCost()) // 库存事务类型不是零成本
                    && (!this.isBeginAmtAllZero()
                        || !this.isInBillAllAmtZero()
                        || (this.getBeginPrice() == 0 && this.isBeginQtyAllZero()))) {
                    if (ctx.enableZeroPrice()) { // 是否启用零单价取价
                        // Looks up a price of kind "E", logs it, and joins the row at that price.
                        // The row is marked group-calculated and the method returns, skipping the
                        // negative and ordinary costing below.
                        CostPriceResultInfo priceInfo = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "E");
                        joinCalRpt(ResManager.loadKDString("零单价取价结果", "WeightedAvgAT_5", "fi-calx-algox"), priceInfo, row);
                        joinCalculate(row, null, priceInfo);

                        row.setGroupCostCalculated(true);
                        addCostUpdateInfo(row);
                        return;
                    }
                    // 未启用零单价取价，记录即时零单价
                    curUnitCostZero = true;
                }

                // Negative unit cost with balance pricing enabled: looks up a price of kind "H"
                // and posts, per element, an outbound adjustment of (current unit − new unit) ×
                // balance quantity. Example: unit −2, new price 5 and quantity 10 give −70.
                // Subtracting −70 from a balance of −20 leaves 50, i.e. 10 × 5, and joining the
                // adjustment recomputes the running unit cost to 5 before this row is costed.
                if (currentUnitCost.compareTo(BigDecimal.ZERO) < 0) {
                    // 负单价：按取价结果生成出库成本调整单
                    if (ctx.enableBalanceNeg()) {
                        CostPriceResultInfo priceInfo = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "H");
                        joinCalRpt(ResManager.loadKDString("负单价取价结果", "MovedAvgIntimeAT_0",  "fi-calx-algox"), priceInfo, row);

                        DynamicObject costAdjustOutBillType =
                            (DynamicObject)ctx.getParamCache().getParamValue("costAdjustOutBillType");
                        CostAdjustInfo adjustInfo = null;
                        adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);
                        for (java.util.Map.Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                            Long elementId = priceEntry.getKey();
                            BigDecimal newUnitCost = priceEntry.getValue();
                            BigDecimal adjustUnitCost = currentElementUnitCost.get(elementId).subtract(newUnitCost);
                            adjustInfo.setAdjustCost(getElementMap().get(elementId), adjustUnitCost.multiply(currentTotalQty).setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
                        }

                        // 结转成本调整单，生成出库行
                        joinCalculate(adjustInfo);
                    } else {
                        // Without balance pricing the row is still costed below at the negative
                        // unit cost; only the flag records the case.
                        curUnitCostNegative = true;
                    }
                }

                // Direct costs are overwritten only for rows without a business-designated cost,
                // or when covering designated outbound cost is enabled. Otherwise the row keeps
                // its own costs.
                boolean designatedcost = row.isDesignatedcost();
                boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
                // 非业务指定单据成本 或 已勾选配置覆盖业务指定成本
                if (!designatedcost || designatedcost && coverdesigoutcost) {
                    for (Entry<Long, BigDecimal> entry : currentElementUnitCost.entrySet()) {
                        Long elementId = entry.getKey();
                        BigDecimal totalCost = getElementTotalCost(elementId);
                        BigDecimal unitCost = entry.getValue();
                        row.setDirectUnitCost(entry.getKey(), unitCost);
                        // When the row takes the whole remaining quantity, each element takes the
                        // whole element balance. This stops rounding of unit × quantity from
                        // leaving a small residue in the balance.
                        if (qty.compareTo(currentTotalQty) == 0) {
                            // 出库数量等于当前结存数量，为避免尾差，金额取余额金额
                            row.setDirectCost(entry.getKey(), totalCost);
                        } else {
                            row.setDirectCost(elementId, unitCost.multiply(qty).setScale(getAmtPrecision(), RoundingMode.HALF_UP));
                        }
                    }
                }
                // Totals are refreshed from the element costs before joining. The row is then
                // flagged group-calculated, so the cost-update record and later checks treat it as
                // settled.
                row.refreshDirectActualCostByElement();
                joinCalculate(row, null, null);

                row.setGroupCostCalculated(true);
                addCostUpdateInfo(row);
            }
        }
    }

    /**
     * 成本计算单中添加取价结果
     * @param description 描述信息
     * @param priceInfo 取价信息
     * @param row 行信息
     */
    private void joinCalRpt(String description, CostPriceResultInfo priceInfo, LocalRow row) {
        // A failed lookup sets hasPriceFailed and puts the error message in the report's inbound
        // formula. A successful one marks the row as specification-priced, sets its source bill
        // number to the price-source name followed by the source bill number, and writes the total
        // and per-element unit prices at price precision.
        if (!priceInfo.isSuccess()) {
            hasPriceFailed = true;
        }

        int kei = holder.createNewEntry();
        holder.setBillType(kei, description);

        if (!priceInfo.isSuccess()) {
            holder.setInFormula(kei, priceInfo.getErrMsg());
        } else {
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
            row.setSrcbillno(priceInfo.getSrcPriceName() + priceInfo.getSrcBillno());
            holder.setInFormula(kei,
                toBigDecimalString(priceInfo.getTotalUnitCost().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            for (java.util.Map.Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                int subEntryId = holder.createNewSubEntry(kei, getElementMap().get(priceEntry.getKey()).getName());
                holder.setInFormula(subEntryId, priceInfo.getSrcPriceName() + ":"
                    + toBigDecimalString(priceEntry.getValue().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            }
        }
    }

    /**
     * 结转计算行成本
     *
     * @param row
     *            计算行
     * @param exDescription
     *            补充说明
     * @param priceInfo
     *            指定单价
     */
    private void joinCalculate(LocalRow row, String exDescription, CostPriceResultInfo priceInfo) {
        // Posts one inventory row. It builds the report label, applies any passed-in price, zeroes
        // the cost of presents and zero-cost rows, and writes the before-balance formulas. It then
        // adds the row to or subtracts it from the balance, refreshes the running unit costs, and
        // runs the last-row and negative-to-positive clean-ups, each of which may post an
        // adjustment through the other overload.
        int kei = holder.createNewEntry(row);
        String costpricesource = row.getCostpricesource(); // 单据上的价格来源
        String billtypestr = row.getBilltype();
        String costpriceSourceType = row.getCostpriceSourceType(); // 本次计算的价格来源
        boolean vouStr = false;
        String srcBillNo = null;
        boolean isGroupCost = false;
        boolean designatedcost = row.isDesignatedcost();
        row.getCalbilltype();
        boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();

        // 库存业务单据的计算逻辑，根据设置进行显示
        if ("1".equals(row.getRowtype())) {
            // 判断是否关联了凭证
            if (row.isVoucher())
                vouStr = true;
            // For rowtype "1", a group-cost source on a target bill contributes the source bill
            // number and marks the label as group cost.
            if (StringUtils.isNotEmpty(costpricesource)) {
                // 获取最后的价格来源
                String costPriceSourceStr = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                // 判断是否分组成本，追加来源单号
                if (StringUtils.isNotEmpty(costPriceSourceStr)
                    && CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costPriceSourceStr)) {
                    if (row.isDestBill()) {
                        srcBillNo = row.getSrcbillno();
                        isGroupCost = true;
                    }
                }
            }

            // A price-lookup source in this computation replaces that bill number with the row's
            // source bill number, unless a designated cost is not being covered.
            if (StringUtils.isNotEmpty(costpriceSourceType)
                && CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)) {
                // 非业务指定单据成本 或 已勾选配置覆盖业务指定成本
                if (!designatedcost || designatedcost && coverdesigoutcost) {
                    srcBillNo = row.getSrcbillno();
                }

            }

            // Four label forms result: voucher and bill number, voucher only, bill number only, or
            // plain. Example: bill type T, a voucher, number N and no group cost give
            // "T(已生成凭证,N)". With group cost, the number follows "来源单号：".
            if (vouStr && (srcBillNo != null)) {
                // 有凭证号，并且来源单号不为空
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s(已生成凭证,来源单号：%2$s)", "CalculateOutCostPlugin_32", "fi-calx-algox"),
                        billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s(已生成凭证,%2$s)", "CalculateOutCostPlugin_35", "fi-calx-algox"),
                        billtypestr, srcBillNo);
                }
                billtypestr = msg;
            } else if (vouStr && (srcBillNo == null)) {
                // 有凭证号，没有来源单号
                String msg = String.format(ResManager.loadKDString("%1$s(已生成凭证)", "CalculateOutCostPlugin_33", "fi-calx-algox"), billtypestr);
                billtypestr = msg;
            } else if (!vouStr && (srcBillNo != null)) {
                // 没凭证号，有来源单号
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s(来源单号：%2$s)", "CalculateOutCostPlugin_34", "fi-calx-algox"), billtypestr,
                        srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s(%2$s)", "CalculateOutCostPlugin_36", "fi-calx-algox"), billtypestr,
                        srcBillNo);
                }
                billtypestr = msg;
            }

            // The built label is written only for rowtype "1" rows; adjust rows get theirs in the
            // next block.
            holder.setBillType(kei, billtypestr);

        }

        // 成本调整单显示生成方式
        if ("2".equals(row.getRowtype())) {
            // Adjust rows created by the system, meaning a non-empty create type, show how they
            // were created and note a linked voucher in the label.
            String createtype = row.getCreatetype();
            if (StringUtils.isNotEmpty(createtype)) { // 非手工录入调整单
                holder.setDescribe(kei, CostAdjustBilCreateTypeEnum.getEnumDesc(createtype));

                // 判断是否关联了凭证
                if (row.isVoucher()) {
                    String msg =
                        String.format(ResManager.loadKDString("%1$s(已生成凭证)", "CalculateOutCostPlugin_33", "fi-calx-algox"), billtypestr);
                    holder.setBillType(kei, msg);
                }
            }
        }

        // An explicit suffix replaces any label built above with the raw bill type plus the
        // suffix. Voucher and source-number notes are therefore dropped for deferred or
        // undetermined rows.
        if (exDescription != null) {
            holder.setBillType(kei, row.getBilltype() + exDescription);
        } else {
            String curBillType = "";
            // Without a suffix, priced rows get the price-source name appended on success, or the
            // error message on failure.
            if (row.isPriced()) {
                CostPriceResultInfo billPriceInfo = row.getPriceResult();
                if (billPriceInfo.isSuccess()) {
                    row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                    curBillType = billtypestr + "(" + billPriceInfo.getSrcPriceName() + ")";
                    holder.setBillType(kei, curBillType);
                } else {
                    // 加注取价失败的标志
                    holder.setBillType(kei, row.getBilltype() + "(" + billPriceInfo.getErrMsg() + ")");
                }
            }
        }

        // 若直接传入了取价结果，则按传入的单价更新成本
        if (priceInfo != null && priceInfo.isSuccess()) {
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
            // 非业务指定单据成本 或 已勾选配置覆盖业务指定成本
            if (!designatedcost || designatedcost && coverdesigoutcost) {
                currentUnitCost = priceInfo.getTotalUnitCost();
                for (java.util.Map.Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                    currentElementUnitCost.put(priceEntry.getKey(), priceEntry.getValue());
                }
                for (Entry<Long, BigDecimal> entry : currentElementUnitCost.entrySet()) {
                    Long elementId = entry.getKey();
                    BigDecimal unitCost = entry.getValue();
                    row.setDirectUnitCost(entry.getKey(), unitCost);
                    row.setDirectCost(elementId, unitCost.multiply(row.getBaseqty()).setScale(getAmtPrecision(), RoundingMode.HALF_UP));
                }
                row.refreshDirectActualCostByElement();
            }

        }

        // 对于赠品或零成本单据，结转成本为 0
        boolean isGoDown = (row.isDestBill() && row.isGroupCostCalculated()) || row.isCostDetermined();
        if (!(isGoDown)) { // 若单据成本已确定，则不再对单价进行调整
            if ("0".equals(row.getRowtype())) {
                // 赠品成本置零
                if (row.isPresent()) {
                    Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                    for (Long element : elementCostMap.keySet()) {
                        elementCostMap.put(element, BigDecimal.ZERO);
                        row.setDirectCost(element, BigDecimal.ZERO);
                        row.setDirectUnitCost(element, BigDecimal.ZERO);
                    }
                    row.setDirectUnitActualCost(BigDecimal.ZERO);
                    row.setActualCost(BigDecimal.ZERO, Boolean.TRUE);
                    row.refreshDirectActualCostByElement();

                    row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                    String msg = String.format(ResManager.loadKDString("%1$s(赠品)", "WeightedAvgAT_15", "fi-calx-algox"), row.getBilltype());
                    holder.setBillType(kei, msg);
                }
            } else if ((row.isInvTxZeroCost() || ((row.isEnableInBillZeroCost()) && isInBillAllAmtZero()))
                && "1".equals(row.getRowtype())) {
                // 库存事务类型为零成本，或入库金额全为零时，成本置零
                row.setDirectUnitActualCost(BigDecimal.ZERO);
                Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                for (Long element : elementCostMap.keySet()) {
                    elementCostMap.put(element, BigDecimal.ZERO);
                    row.setDirectCost(element, BigDecimal.ZERO);
                    row.setDirectUnitCost(element, BigDecimal.ZERO);
                }
                row.setDirectUnitActualCost(BigDecimal.ZERO);
                row.setActualCost(BigDecimal.ZERO, Boolean.TRUE);
                row.refreshDirectActualCostByElement();

                row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                if (row.isInvTxZeroCost()) {
                    String msg = String.format(ResManager.loadKDString("%1$s(零成本)", "WeightedAvgAT_14", "fi-calx-algox"), row.getBilltype());
                    holder.setBillType(kei, msg);
                }
            }
        }

        // 设置库存单据的成本来源描述
        if ("1".equals(row.getRowtype())) {
            CostPriceSourceTypeEnum.setDescribeByCostpricesource(row, coverdesigoutcost, holder, kei, null);
        }

        // The first balance line shows the balance before this row as quantity × unit cost = cost,
        // followed by a newline. The unit cost shown is 0 when the quantity is zero.
        StringBuilder formula = new StringBuilder();

        BigDecimal currentTotalQty = getCurrentTotalQty();
        BigDecimal currentTotalCost = getCurrentTotalCost();

        formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        BigDecimal tempUnitCost = (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
            : currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        formula.append(toBigDecimalString(tempUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
        holder.setBalanceFormula(kei, formula.toString());

        Map<Long, CostSubElement> elementMap = getElementMap();
        Map<Long, Integer> subIndexMap = new HashMap<>(elementMap.size());
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = row.getCost(elementId);
            BigDecimal elementTotalCost = getElementTotalCostMap().get(elementId);
            // Elements with zero row cost and zero balance are left out of the report unless a
            // price was passed in. Only the elements written here get an after-balance line
            // further down.
            if (priceInfo == null && (elementCost.compareTo(BigDecimal.ZERO) == 0)
                && (elementTotalCost.compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            }
            int subIndex = holder.createNewSubEntry(kei, entry.getValue().getName());

            // 金额公式
            formula.setLength(0);
            formula.append(toBigDecimalString(row.getCost(elementId).setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            if ("0".equals(row.getQueuetype())) { // 入库队列
                holder.setInFormula(subIndex, formula.toString());
            } else { // 出库队列
                holder.setOutFormula(subIndex, formula.toString());
            }
            // 余额公式
            formula.setLength(0);
            formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(currentTotalQty.compareTo(BigDecimal.ZERO) == 0
                ? (toBigDecimalString(BigDecimal.ZERO.setScale(getPricePrecision(), RoundingMode.HALF_UP)))
                : toBigDecimalString(elementTotalCost.divide(currentTotalQty, getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
            holder.setBalanceFormula(subIndex, formula.toString());
            subIndexMap.put(elementId, subIndex);
        }

        // The row's own formula, quantity × unit actual cost = actual cost, goes to the inbound or
        // outbound column according to the queue type.
        formula.setLength(0);
        formula.append(toBigDecimalString(row.getBaseqty().setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(row.getUnitActualCost().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(row.getActualCost().setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
        if ("0".equals(row.getQueuetype())) { // 入库队列
            holder.setInFormula(kei, formula.toString());
        } else { // 出库队列
            holder.setOutFormula(kei, formula.toString());
        }

        // Inbound rows add to the balance and others subtract. The balance changes only here,
        // after every before-state formula has been written.
        if ("0".equals(row.getQueuetype())) {
            sumToTotal(row);
            this.zeroInClearUnitCost(row);
        } else {
            substractToTotal(row);
        }

        // 行处理情况
        formula.setLength(0);
        currentTotalCost = getCurrentTotalCost();
        currentTotalQty = getCurrentTotalQty();

        // The running unit costs follow the new balance only while the quantity stays positive. At
        // zero or negative quantity they keep their last value, which is what the outbound path
        // uses next.
        BigDecimal unitCost = (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
            : currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0) {
            currentUnitCost = unitCost;
        }
        formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.appendBalanceFormula(kei, formula.toString());

        for (Entry<Long, Integer> entry : subIndexMap.entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost = getElementTotalCostMap().get(entry.getKey());
            BigDecimal elementUnitCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : elementTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
            if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0) {
                currentElementUnitCost.put(entry.getKey(), elementUnitCost);
            }
            formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(elementUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            holder.appendBalanceFormula(entry.getValue().intValue(), formula.toString());
        }

        // 存在上期结转成本调整的调成本行，不做特殊场景处理
        boolean hasPerCostAdjust = row.getRowtype().equals("2") && outAdjustCostMap.containsKey(row.getEntryId());

        // 特殊场景在最后一行处理
        if (!hasPerCostAdjust) {
            // On the last row, dealSpCondition may post an outbound adjustment that clears a cost
            // left over on a zero quantity.
            if (isLastRow) {
                dealSpCondition(row);
            }
        }

        // 负结存转正后，按行单价生成出库成本调整单调整余额
        if (neg2pos) {
            DynamicObject costAdjustOutBillType =
                (DynamicObject)ctx.getParamCache().getParamValue("costAdjustOutBillType");
            CostAdjustInfo adjustInfo = null;
            adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);
            boolean notZeroAmt = false;
            for (Long elementId : getElementMap().keySet()) {
                BigDecimal elementUnitCost = row.getElementUnitCostMap().get(elementId);
                elementUnitCost = elementUnitCost == null ? BigDecimal.ZERO : elementUnitCost;
                BigDecimal expectCost = elementUnitCost.multiply(currentTotalQty).setScale(row.getAmtprecision(), RoundingMode.HALF_UP);
                BigDecimal currcntElementCost = getElementTotalCost(elementId);
                BigDecimal adjustamt = currcntElementCost.subtract(expectCost);
                adjustInfo.setAdjustCost(getElementMap().get(elementId), adjustamt);
                notZeroAmt = notZeroAmt || adjustamt.compareTo(BigDecimal.ZERO) != 0;
            }

            if (notZeroAmt) {
                // 结转成本调整单，生成出库行
                joinCalculate(adjustInfo);
            } else {
                adjustInfo.setEmptyEntry(true);
            }

            neg2pos = false;
        }
    }

    /**
     * 入库数量不为0且各要素金额全为0时，将即时单价清0
     * @param row
     */
    private void zeroInClearUnitCost(LocalRow row) {
        // Applies only to inbound rows with a non-zero quantity whose element costs are all zero.
        // The total is cleared inside the loop, so with no element entries it stays unchanged. The
        // balance step that follows in joinCalculate recomputes the total and each reported
        // element whenever the quantity stays positive, so the clearing holds only when the
        // quantity after the row is not positive, or for elements left out of the report.
        boolean inQtyNotZero = row.getBaseqty().compareTo(BigDecimal.ZERO) != 0;
        Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
        boolean allEleCostIsZero = true;
        for (Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            if (entry.getValue().compareTo(BigDecimal.ZERO) != 0) {
                allEleCostIsZero = false;
                break;
            }
        }
        if (inQtyNotZero && allEleCostIsZero) {
            for (Entry<Long, BigDecimal> entry : currentElementUnitCost.entrySet()) {
                currentUnitCost = BigDecimal.ZERO;
                entry.setValue(BigDecimal.ZERO);
            }
        }
    }

    /**
     * 针对存货数量结存为0，存货金额结存不为0的情况，需要创建成本调整单<br>
     */
    private void dealSpCondition(LocalRow row) {
        // Does nothing when the difference-bill setting is "no". Otherwise a zero quantity with a
        // non-zero cost posts an outbound adjustment equal to each element's balance. Example:
        // quantity 0 and cost 0.03 lead to a 0.03 adjustment that brings the balance to zero.
        String creatediffbilltype = this.getCreateDiffBillType();
        if ("no".equals(creatediffbilltype)) {
            return;
        }

        CostAdjustInfo adjustInfo = null;
        BigDecimal currentTotalQty = getCurrentTotalQty();
        BigDecimal currentTotalCost = getCurrentTotalCost();

        if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0 && currentTotalCost.compareTo(BigDecimal.ZERO) != 0) {
            // 创建“B-出库成本调整单”，金额为当前结存金额
            DynamicObject costAdjustOutBillType =
                (DynamicObject)ctx.getParamCache().getParamValue("costAdjustOutBillType");
            adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);

            // 按成本要素将所有的累积的金额全部收集到出库单里
            for (Entry<Long, BigDecimal> entry : getElementTotalCostMap().entrySet()) {
                BigDecimal totalCost = entry.getValue();
                Long elementId = entry.getKey();
                adjustInfo.setAdjustCost(getElementMap().get(elementId), totalCost);
            }

            // 结转成本调整单，生成出库行
            joinCalculate(adjustInfo);
        }
    }

    /**
     *  返回结转结束时的错误信息
     *
     *  @return
     */
    @Override
    protected final String getEndErrorMsg() {
        // Checks run in the order price failure, zero unit cost, negative unit cost, so only the
        // first raised flag is reported. When none is raised, the base class message is returned.
        if (hasPriceFailed)
            return ResManager.loadKDString("存在取价失败的场景，结转失败。", "MovedAvgIntimeAT_2", "fi-calx-algox");
        if (curUnitCostZero)
            return ResManager.loadKDString("存在即时零单价，结转失败", "MovedAvgIntimeAT_5", "fi-calx-algox");
        if (curUnitCostNegative)
            return ResManager.loadKDString("存在即时负单价，结转失败", "MovedAvgIntimeAT_6", "fi-calx-algox");
        else
            return super.getEndErrorMsg();
    }

    /**
     * 调整单行处理情况
     *
     * @param adjustInfo
     */
    private void joinCalculate(CostAdjustInfo adjustInfo) {
        // Posts a cost adjustment, which moves an amount but no quantity, so its own formula is
        // always 0 × 0 = amount. Call bill type "A" adds to the balance and uses the inbound
        // column; any other type subtracts and uses the outbound column. A null argument is
        // ignored, so callers can pass optional results straight in.
        if (adjustInfo == null)
            return;
        int kei = holder.createNewEntry(adjustInfo);

        StringBuilder formula = new StringBuilder();
        formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getPricePrecision())));
        formula.append('=');
        formula.append(toBigDecimalString(adjustInfo.getAdjustAmt().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        if ("A".equals(adjustInfo.getCallBillType())) {
            holder.setInFormula(kei, formula.toString());
        } else {
            holder.setOutFormula(kei, formula.toString());
        }

        // When the adjustment maps to an inventory bill number, the label names that number.
        String invbillnum = CostPriceSourceTypeEnum.getCostAdjuestInvbillNum(adjustInfo);
        if (!StringUtils.isEmpty(invbillnum)) {
            String msg =
                String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)", "MoveAddAverageCalculate_14", "fi-calx-algox"), invbillnum);
            holder.setBillType(kei, msg);
        }

        formula.setLength(0);
        BigDecimal currentTotalQty = getCurrentTotalQty();
        BigDecimal currentTotalCost = getCurrentTotalCost();
        formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        BigDecimal tempUnitCost = (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
            : currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        formula.append(toBigDecimalString(tempUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
        holder.setBalanceFormula(kei, formula.toString());

        Map<Long, CostSubElement> elementMap = getElementMap();
        Map<Long, Integer> subIndexMap = new HashMap<>(elementMap.size());
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = adjustInfo.getAdjustCost(elementId);
            BigDecimal elementTotalCost = getElementTotalCostMap().get(elementId);
            // Same skipping rule as in the row overload, but without the passed-in price
            // exception.
            if ((elementCost.compareTo(BigDecimal.ZERO) == 0)
                && (elementTotalCost.compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            }
            int subIndex = holder.createNewSubEntry(kei, entry.getValue().getName());
            // 金额公式
            formula.setLength(0);
            formula.append(toBigDecimalString(adjustInfo.getAdjustCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            if ("A".equals(adjustInfo.getCallBillType())) { // 入库金额调整单
                holder.setInFormula(subIndex, formula.toString());
            } else {// 出库金额调整单
                holder.setOutFormula(subIndex, formula.toString());
            }
            // 余额公式
            formula.setLength(0);
            formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? toBigDecimalString(BigDecimal.ZERO.setScale(getPricePrecision(), RoundingMode.HALF_UP))
                : toBigDecimalString(elementTotalCost.divide(currentTotalQty, getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
            holder.setBalanceFormula(subIndex, formula.toString());
            subIndexMap.put(elementId, subIndex);
        }

        // The balance changes only after the before-state formulas are written. Afterwards the
        // running unit costs follow the new balance only while the quantity is positive.
        if ("A".equals(adjustInfo.getCallBillType())) {
            sumToTotal(adjustInfo);
        } else {
            substractToTotal(adjustInfo);
        }
        // 行处理情况
        formula.setLength(0);
        currentTotalCost = getCurrentTotalCost();
        currentTotalQty = getCurrentTotalQty();
        BigDecimal unitCost = (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
            : currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0)
            currentUnitCost = unitCost;
        formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

        holder.appendBalanceFormula(kei, formula.toString());
        for (Entry<Long, Integer> entry : subIndexMap.entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost = getElementTotalCostMap().get(entry.getKey());
            BigDecimal elementUnitCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : elementTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
            if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0) {
                currentElementUnitCost.put(entry.getKey(), elementUnitCost);
            }
            formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(elementUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.appendBalanceFormula(entry.getValue(), formula.toString());
        }
    }

    @Override
    protected void beforeEndCalculated() {
        // 将暂存的库存行按时间排序
        tempInGroupRow.sort(new Comparator<LocalRow>() {
            @Override
            public int compare(LocalRow row1, LocalRow row2) {
                if (row1.getBizDate().equals(row2.getBizDate())) {
                    if (row1.getAuditTime().equals(row2.getAuditTime())) {
                        if (row1.getQueuetype() != null && row2.getQueuetype() != null) {
                            return 0 - row1.getQueuetype().compareTo(row2.getQueuetype());
                        } else {
                            // 序列类型为空，取该行的单据号报错
                            String billno =
                                row1.getQueuetype() == null ? row1.getBillnumber() : row2.getBillnumber();
                            String msg = String.format(
                                ResManager.loadKDString("核算成本记录“%1$s”中，存在序列类型为空的分录，计算终止。", "WeightedAvgAT_6", "fi-calx-algox"),
                                billno);
                            throw new KDBizException(msg);
                        }
                    } else {
                        return row1.getAuditTime().compareTo(row2.getAuditTime());
                    }
                } else {
                    return row1.getBizDate().compareTo(row2.getBizDate());
                }
            }
        });

        List<LocalRow> rows = new ArrayList<>(16);
        for (LocalRow row : tempInGroupRow) {
            // 从更新后的分组Map中重新获得
            row = getGroupedRow(row.getEntryId());
            rows.add(row);
        }

        // 调用算法接口
        afterCalcGroupCost(rows);

        List<LocalRow> costNotDeterminedRows = new ArrayList<>(16);// 成本未确定表

        // 重算入库/出库行成本信息
        for (LocalRow row : rows) {
            // Rows that gained a group cost without being cost-determined are posted now. Priced
            // inbound rows were already joined in calInQueueCost, so only unpriced ones are
            // joined, labelled as deferred. Outbound target rows reach here unjoined and are all
            // joined.
            if (row.isGroupCostCalculated() && (!row.isCostDetermined())) {
                CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                if ("0".equals(row.getQueuetype())) { // 入库队列
                    addCostUpdateInfo(row);
                    // 未取价的行延后结转
                    if (!row.isPriced()) {
                        joinCalculate(row, ResManager.loadKDString("(延后获取成本)", "MovedAvgIntimeAT_1",  "fi-calx-algox"), null);
                    }

                } else { // 出库队列
                    addCostUpdateInfo(row);
                    joinCalculate(row, null, null);
                }
            } else {
                // Rows that have neither a group cost, a determined cost nor a price are collected
                // to be posted last.
                if (!row.isCostDetermined() && !row.isPriced()) {
                    costNotDeterminedRows.add(row);
                }
            }
            // Group adjustment is attempted for every parked row, cost-determined ones included;
            // joinCalculate ignores a null result.
            CostAdjustInfo adjustInfo = addGroupBillCostAdjustInfo(row);
            joinCalculate(adjustInfo);
        }

        // Undetermined rows set the report status to warning and are posted at the end with an
        // undetermined-cost label, at whatever cost they carry.
        if (!costNotDeterminedRows.isEmpty()) { // 将未确定的成本行最后计算
            // 标记报告标志为有警告
            holder.setCalStatus(RptStatus.WARNING);
            for (LocalRow costNotDeterminedRow : costNotDeterminedRows) {
                joinCalculate(costNotDeterminedRow,
                    ResManager.loadKDString("(成本未确定)", "WeightedAvgAT_13", "fi-calx-algox"), null);
            }
        }
    }

    /**
     * 更新最近期成本表cal_recentcost
     */
    @Override
    protected void afterEndCalculated() {
        // Skips writing when the report status is error. Records are matched on cost account,
        // material, every calculation dimension, and either the divide-basis values (when the
        // range is empty) or the calculation range. Base-data properties get their string value
        // converted to Long.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_recentcost");
        // 报错的返回
        if (RptStatus.ERROR.getValue().equals(holder.getCalStatusValue()))
            return;

        QFilter filter = new QFilter("costaccount", "=", this.getCostAccountId());
        filter.and("material", "=", Long.valueOf(getMaterialId()));
        if (isEmptyRange()) {
            for (Entry<String, String> entry : getDivideBasisValueMap().entrySet()) {
                String property = entry.getKey();
                if (entityType.findProperty(property) instanceof BasedataProp) {
                    filter.and(property, "=", Long.valueOf(entry.getValue()));
                } else {
                    filter.and(property, "=", entry.getValue());
                }
            }
        } else {
            filter.and("calrange", "=", Long.valueOf(getCalRangeId()));
        }
        for (Entry<String, String> entry : getCalDimensionMap().entrySet()) {
            String property = entry.getKey();
            if (entityType.findProperty(property) instanceof BasedataProp) {
                filter.and(property, "=", Long.valueOf(entry.getValue()));
            } else {
                filter.and(property, "=", entry.getValue());
            }
        }

        DynamicObject[] recentCosts = BusinessDataServiceHelper.load("cal_recentcost",
            "id,costsubelement,price,recentqty,recentcost,calrptid", filter.toArray());
        // Each matched record's element is removed from currentElementUnitCost, and when it was
        // present the record gets the element balance, report id, balance quantity and running
        // unit cost. All loaded records are saved, changed or not. A second record for an element
        // already removed stays unchanged.
        for (DynamicObject recentCost : recentCosts) {
            Long elementId = Long.valueOf(recentCost.getDynamicObject("costsubelement").getLong("id"));
            BigDecimal cost = currentElementUnitCost.remove(elementId);
            if (cost != null) {
                recentCost.set("recentcost", getElementTotalCost(elementId));
                recentCost.set("calrptid", holder.getCalRptID());
                recentCost.set("recentqty", getCurrentTotalQty());
                recentCost.set("price", cost);
            }
        }
        SaveServiceHelper.save(recentCosts);

        // Elements still in the map had no matching record, so a new record is built for each,
        // using the same key fields as the filter plus cost element, sub-element and currency.
        if (!currentElementUnitCost.isEmpty()) {
            List<DynamicObject> addNewCost = new ArrayList<>(currentElementUnitCost.size());
            for (Entry<Long, BigDecimal> entry : currentElementUnitCost.entrySet()) {
                DynamicObject recentCost = BusinessDataServiceHelper.newDynamicObject("cal_recentcost");
                addNewCost.add(recentCost);
                recentCost.set("costaccount", this.getCostAccountId());
                recentCost.set("material", getMaterialId());
                Long costSubElementId = entry.getKey();
                recentCost.set("costelement", getElementMap().get(costSubElementId).getCostElementId());
                recentCost.set("costsubelement", costSubElementId);
                recentCost.set("currency", getCurrency());
                if (isEmptyRange()) {
                    for (Entry<String, String> entry1 : getDivideBasisValueMap().entrySet()) {
                        String property = entry1.getKey();
                        if (entityType.findProperty(property) instanceof BasedataProp) {
                            recentCost.set(property, Long.valueOf(entry1.getValue()));
                        } else {
                            recentCost.set(property, entry1.getValue());
                        }
                    }
                } else {
                    recentCost.set("calrange", this.getCalRangeId());
                }
                for (Entry<String, String> entry1 : getCalDimensionMap().entrySet()) {
                    String property = entry1.getKey();
                    if (entityType.findProperty(property) instanceof BasedataProp) {
                        recentCost.set(property, Long.valueOf(entry1.getValue()));
                    } else {
                        recentCost.set(property, entry1.getValue());
                    }
                }
                recentCost.set("recentcost", getElementTotalCost(entry.getKey()));
                recentCost.set("calrptid", holder.getCalRptID());
                recentCost.set("recentqty", getCurrentTotalQty());
                recentCost.set("price", entry.getValue());
            }
            // The new records are saved in one call after all of them are built.
            SaveServiceHelper.save(addNewCost.toArray(new DynamicObject[addNewCost.size()]));
        }
    }

}
