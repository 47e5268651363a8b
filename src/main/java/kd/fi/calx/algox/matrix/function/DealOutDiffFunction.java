/*
 * Spreads the rounding difference of a group's outbound costs onto one row and passes every row on
 * with six added columns. reduce totals the cost and base quantity of qualifying outbound rows and
 * tracks the row with the largest quantity. It then sets that row's cost so the group total equals
 * price times total quantity, rounded to the row's amount precision. Parameter rules, a saved-cost
 * check and a sign check can reset that difference to zero. afterCollectorRow emits each row with
 * transfer-in, domain-out and transfer-out cost and quantity columns, in the order declared by
 * getResultRowMeta. Rows marked as not calculated are dropped.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;
import kd.fi.calx.algox.util.ArrayUtils;

public class DealOutDiffFunction extends GroupReduceFunction {

    private final CommonInfo commonInfo;
    private RowMeta rowMeta;

    public DealOutDiffFunction(final CommonInfo commonInfo,final RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.commonInfo = commonInfo;
    }

    @Override
    public void reduce(final Iterable<RowX> iter, final Collector collector) {
        Iterator<RowX> it = iter.iterator();
        BigDecimal billTotalOutCost = BigDecimal.ZERO;
        BigDecimal billTotalQty = BigDecimal.ZERO;
        BigDecimal calPrice = BigDecimal.ZERO;
        RowX maxEntryRow = null;
        BigDecimal maxBaseQty = BigDecimal.ZERO;
        // Keys are entryid and subelementid joined with no separator, for example 12 and 3 give
        // "123"; a null ID becomes "null".
        Set<String> srcEntryIdEles = new HashSet<>(16);

        while (it.hasNext()) {
            RowX row = it.next();
            BigDecimal currAmt = row.getBigDecimal(rowMeta.getFieldIndex("cost"));
            BigDecimal currQty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
            Boolean isVoucher = row.getBoolean(rowMeta.getFieldIndex("isvoucher"));
            Boolean isRework = row.getBoolean(rowMeta.getFieldIndex("isrework"));
            BigDecimal billCalPrice = row.getBigDecimal(rowMeta.getFieldIndex("calprice"));
            String type = row.getString(rowMeta.getFieldIndex("type"));
            String entryEleStr = "" + row.getLong(rowMeta.getFieldIndex("entryid"))
                + row.getLong(rowMeta.getFieldIndex("subelementid"));
            // The key is recorded before any filtering, so a row dropped or passed through below
            // still marks later rows with the same key as duplicates.
            boolean isDul = !(srcEntryIdEles.add(entryEleStr));
            String queueType = row.getString(rowMeta.getFieldIndex("queuetype"));

            //判定单据不计算标记，如退料单和非委外工序外其他过滤单据
            boolean notCalEntryId = new MatrixDesignCostHelper().isNotCalEntryId(rowMeta, row, commonInfo);
            // These rows are not collected at all, so they are missing from this function's
            // output.
            if (notCalEntryId){
                continue;
            }
            //过滤领料单/重复要素结果行/不进单据(期初-期初数据占位、跨级汇总行等） 计算尾差的时候不需要汇总统计
            if ("1".equals(type) || isVoucher || isRework || !("1".equals(queueType)) || isDul || "0".equals(type)){
                // Excluded rows are still emitted with the added columns but do not count toward
                // the totals.
                afterCollectorRow(collector, row);
                continue;
            }

            billTotalOutCost = billTotalOutCost.add(currAmt);
            billTotalQty = billTotalQty.add(currQty);
            // calPrice ends as the last non-null calprice among qualifying rows, starting from
            // zero.
            calPrice = billCalPrice == null ? calPrice : billCalPrice;
            // Only a strictly smaller quantity keeps the current maximum, so on ties the later row
            // takes over. For quantities 5, 8, 8 the row with 5 is emitted when the first 8
            // arrives, the first 8 is emitted when the second arrives, and the second 8 ends up
            // adjusted.
            if (maxEntryRow != null && maxBaseQty.compareTo(currQty) > 0) {
                afterCollectorRow(collector, row);
                continue;
            }

            if (maxEntryRow != null) {
                afterCollectorRow(collector, maxEntryRow);
            }

            maxEntryRow = row;
            maxBaseQty = currQty;
        }

        // Null here means no row qualified, so nothing is adjusted.
        if (maxEntryRow != null) {
            int amtprecision = maxEntryRow.getInteger(rowMeta.getFieldIndex("amtprecision"));
            // For example, price 3.333, total quantity 3 and precision 2 give 9.999, rounded to
            // 10.00. If the rows' costs sum to 9.99, diff is 0.01.
            final BigDecimal domainOutTotalCost = calPrice.multiply(billTotalQty)
                    .setScale(amtprecision,
                            RoundingMode.HALF_UP);
            BigDecimal diff = domainOutTotalCost.subtract(billTotalOutCost);

            // 根据覆盖单据处理结果规则，做业务调整（<=0不覆盖时尾差调整为0）
            Boolean coverZero = (Boolean) commonInfo.getParamCache().getParamValue("matrix_cover_zero");
            Boolean coverNeg = (Boolean) commonInfo.getParamCache().getParamValue("matrix_cover_neg");
            // 处理业务调整项，计算成本<=0的尾差情况
            BigDecimal billCalPrice = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("calprice"));
            boolean isCalPriceZero = billCalPrice == null || billCalPrice.compareTo(BigDecimal.ZERO) == 0;
            diff = (isCalPriceZero && (!coverZero)) ? BigDecimal.ZERO : diff;
            boolean isCalPriceNeg = billCalPrice == null ? false : billCalPrice.compareTo(BigDecimal.ZERO) < 0;
            diff = (isCalPriceNeg && (!coverNeg)) ? BigDecimal.ZERO : diff;

            // 最大成本行为矩阵存在保留成本结果行，该结果行不需要计算尾差
            boolean saveBillCost = new MatrixDesignCostHelper().isSaveBillCost(maxEntryRow, rowMeta);
            diff = saveBillCost ? BigDecimal.ZERO : diff;

            // 调整后成本与数量符号相反（单价为负）时，不计算尾差
            BigDecimal maxAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("cost"));
            BigDecimal newMaxAmt = maxAmt.add(diff);
            BigDecimal maxQty = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
            // For example, cost 0.01 with diff -0.02 gives -0.01 against quantity 5, so diff
            // becomes zero. A zero cost or zero quantity has signum 0 and keeps the difference.
            boolean isNegPrice = newMaxAmt.signum() * maxQty.signum() < 0;
            diff = isNegPrice ? BigDecimal.ZERO : diff;
            //尾差调整的备注信息维护
            String remark = MatrixRemarkUtil.getSumOut();
            // With a zero difference the remark becomes empty, replacing any earlier calremark on
            // the row.
            remark = diff.compareTo(BigDecimal.ZERO) == 0 ? "" : String.format(remark, diff.toPlainString());
            maxEntryRow.set(rowMeta.getFieldIndex("calremark"), remark);
            String elementType = maxEntryRow.getString(rowMeta.getFieldIndex("elementtype"));
            // Cost and actualcost are both set to the adjusted cost even when diff is zero, so
            // actualcost always ends equal to cost.
            maxEntryRow.set(rowMeta.getFieldIndex("cost"), maxAmt.add(diff));
            maxEntryRow.set(rowMeta.getFieldIndex("actualcost"), maxAmt.add(diff));
            if (BigDecimal.ZERO.compareTo(diff) != 0){
                maxEntryRow.set(rowMeta.getFieldIndex("divprice"), Boolean.TRUE);
            }
            // The difference is also added to one per-type column chosen by the element type code;
            // other codes leave those columns as they are.
            if ("001".equals(elementType)) {
                BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("materialcost"));
                maxEntryRow.set(rowMeta.getFieldIndex("materialcost"), currTypeAmt.add(diff));
            } else if ("002".equals(elementType)) {
                BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("fee"));
                maxEntryRow.set(rowMeta.getFieldIndex("fee"), currTypeAmt.add(diff));
            } else if ("003".equals(elementType)) {
                BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("manufacturecost"));
                maxEntryRow.set(rowMeta.getFieldIndex("manufacturecost"), currTypeAmt.add(diff));
            } else if ("004".equals(elementType)) {
                BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("resource"));
                maxEntryRow.set(rowMeta.getFieldIndex("resource"), currTypeAmt.add(diff));
            } else if ("005".equals(elementType)) {
                BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("processcost"));
                maxEntryRow.set(rowMeta.getFieldIndex("processcost"), currTypeAmt.add(diff));
            }
            // The adjusted row is emitted last, after every other row in the group.
            afterCollectorRow(collector, maxEntryRow);
        }
    }

    /**
     * A type "1" row can fill both its transfer-in and transfer-out columns, each only when its
     * own quantity field is nonzero. Other rows fill the domain-out columns only when queuetype is
     * "1" and the row is neither a voucher nor rework. Every unset column stays zero.
     */
    private void afterCollectorRow(final Collector collector, final RowX row) {
        BigDecimal tranInCost = BigDecimal.ZERO;
        BigDecimal tranInQty = BigDecimal.ZERO;
        BigDecimal tranOutCost = BigDecimal.ZERO;
        BigDecimal tranOutQty = BigDecimal.ZERO;
        BigDecimal domainOutCost = BigDecimal.ZERO;
        BigDecimal domainOutQty = BigDecimal.ZERO;
        String type = row.getString(rowMeta.getFieldIndex("type"));
        String queueType = row.getString(rowMeta.getFieldIndex("queuetype"));
        BigDecimal cost = row.getBigDecimal(rowMeta.getFieldIndex("cost"));
        BigDecimal baseQty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
        Boolean isVoucher = row.getBoolean(rowMeta.getFieldIndex("isvoucher"));
        Boolean isRework = row.getBoolean(rowMeta.getFieldIndex("isrework"));
        if ("1".equals(type)) {
            if (row.getBigDecimal(rowMeta.getFieldIndex("transqty")).compareTo(BigDecimal.ZERO) != 0) {
                tranInCost = cost;
                tranInQty = baseQty;
            }
            if (row.getBigDecimal(rowMeta.getFieldIndex("calouttransqty")).compareTo(BigDecimal.ZERO) != 0) {
                tranOutCost = cost;
                tranOutQty = baseQty;
            }
        } else if ("1".equals(queueType) && !isVoucher && !isRework) {
            domainOutCost = cost;
            domainOutQty = baseQty;
        }

        // The six values are appended in the same order as the fields added in getResultRowMeta;
        // changing one requires changing the other.
        collector.collect(new RowX(ArrayUtils.concatAll(row.values(), new Object[][] {{tranInCost, tranInQty,
             domainOutCost, domainOutQty, tranOutCost, tranOutQty}})));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(ArrayUtils.concatAll(rowMeta.getFields(), new Field[][] {{new Field("tranincost", DataType
            .BigDecimalType), new Field("traninqty", DataType.BigDecimalType), new Field("domainoutcost", DataType
            .BigDecimalType), new Field("domainoutqty", DataType.BigDecimalType), new Field("tranoutcost", DataType
            .BigDecimalType), new Field("tranoutqty", DataType.BigDecimalType)}}));
    }
}
