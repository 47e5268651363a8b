/*
 * Collapses each group of transfer rows into one output row carrying a weighted average price.
 * Fixed-fee rows are ignored, and the first remaining row carries the result. For rows of target
 * bills, quantity times source price is summed separately for inbound and outbound queue rows. The
 * carrier then gets the averaged price, the summed quantities, five appended columns and a matrix
 * type from setDesOrOutBillMatrixType. A final check on the detail report flag decides whether it
 * is emitted.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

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
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * 处理调入单的加权平均单价和加权平均成本
 * 实现GroupReduceFunction
 *
 */
public class DealTranInPriceFunction extends GroupReduceFunction {

    private final CommonInfo commonInfo;
    private final RowMeta rowMeta;

    public DealTranInPriceFunction(CommonInfo commonInfo,RowMeta rowMeta){
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Input fields keep their positions ahead of the five appended ones, which is why reduce
        // can read input rows with result-layout indexes; the layout is rebuilt on every call.
        Field[] fields = rowMeta.getFields();
        Field[] newField = new Field[]{
                new Field("divprice", DataType.BooleanType),
                new Field("matrixtype",DataType.StringType),
                new Field("adjinfo",DataType.StringType),
                new Field("costpricesourcetype",DataType.StringType),
                new Field("calremark",DataType.StringType)};
        return new RowMeta(ArrayUtils.concatAll(fields,newField));
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        Iterator<RowX> it = iter.iterator();
        RowMeta resultRowMeta = getResultRowMeta();
        RowX sumRow = null;
        BigDecimal sumSrcCost = BigDecimal.ZERO;
        BigDecimal sumTranInQty = BigDecimal.ZERO;
        BigDecimal sumTranOutQty = BigDecimal.ZERO;
        int srcCalPriceIndex = resultRowMeta.getFieldIndex("srccalprice");
        int calCalPriceIndex = resultRowMeta.getFieldIndex("calprice");
        int transQtyIndex = resultRowMeta.getFieldIndex("transqty");
        int calOutTransqtyIndex = resultRowMeta.getFieldIndex("calouttransqty");
        int groupTypeIndex = resultRowMeta.getFieldIndex("type");
        while (it.hasNext()) {
            RowX rowX = it.next();
            Boolean isFixedFee = rowX.getBoolean(resultRowMeta.getFieldIndex("isfixedfee"));
            if(isFixedFee != null && isFixedFee){
                continue;
            }
            // The carrier is modified in place later with set.
            if(sumRow == null){
                sumRow = rowX;
            }
            BigDecimal transQty =  rowX.getBigDecimal(transQtyIndex);
            BigDecimal calOutTransqty = rowX.getBigDecimal(calOutTransqtyIndex);
            BigDecimal calprice = rowX.getBigDecimal(srcCalPriceIndex);
            calprice = calprice == null ? BigDecimal.ZERO:calprice;

            String queueType = rowX.getString(resultRowMeta.getFieldIndex("queuetype"));
            boolean isTgtBill = "1".equals(rowX.getString(groupTypeIndex));
            // Only rows whose type is 1 count: queue type 0 adds inbound, 1 adds outbound, and a
            // null quantity for the queue type skips the row. For example, inbound rows of 2 at 5
            // and 3 at 10 give quantity 5 and cost 40.
            boolean isTraninQtyNotNull = "0".equals(queueType) && transQty != null && isTgtBill;
            boolean isTranOutQtyNotNull = "1".equals(queueType) &&  calOutTransqty != null && isTgtBill;
            if (isTraninQtyNotNull){
                sumTranInQty = sumTranInQty.add(transQty);
                sumSrcCost = sumSrcCost.add(transQty.multiply(calprice).setScale(10, RoundingMode.HALF_UP));
            }else if (isTranOutQtyNotNull){
                sumTranOutQty = sumTranOutQty.add(calOutTransqty);
                sumSrcCost = sumSrcCost.add(calOutTransqty.multiply(calprice).setScale(10, RoundingMode.HALF_UP));
            }
        }
        // Empty groups, or groups of only fixed-fee rows, produce nothing.
        if (sumRow == null){
            return;
        }
        boolean notCalEntryId = new MatrixDesignCostHelper().isNotCalEntryId(rowMeta, sumRow,commonInfo);
        if(notCalEntryId){
            return;
        }
        if (sumRow != null){
            boolean isTgtBill = "1".equals(sumRow.getString(groupTypeIndex));
            BigDecimal baseQty = sumRow.getBigDecimal(resultRowMeta.getFieldIndex("baseqty"));
            // The divisor is the carrier's own baseqty, not a group sum, and must be non-zero;
            // with the example above and baseqty 5, the price is 8.
            if (isTgtBill){
                //重新计算目标成本的sum计算单价
                BigDecimal sumPrice = sumSrcCost.divide(baseQty,10, RoundingMode.HALF_UP);
                sumRow.set(calCalPriceIndex,sumPrice);
            }
            sumRow.set(transQtyIndex,sumTranInQty);
            sumRow.set(calOutTransqtyIndex,sumTranOutQty);
            String calPrcSrc = new MatrixDesignCostHelper().getPriceSrcType(sumRow,rowMeta,commonInfo);
            calPrcSrc = StringUtils.isEmpty(calPrcSrc) ? CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue():calPrcSrc;
            String priceSrcType = isTgtBill ? CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue() : calPrcSrc;
            // The appended values must follow the order of the fields in getResultRowMeta:
            // divprice takes the target-bill flag and costpricesourcetype the chosen source type.
            Object[] newRowValues = ArrayUtils.concatAll(sumRow.values(), new Object[][]{ { isTgtBill,"","",priceSrcType,"" } });
            setDesOrOutBillMatrixType(newRowValues);
            Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
            String matrixType = (String) newRowValues[resultRowMeta.getFieldIndex("matrixtype")];
            boolean writeRptAndEmptyMatrixType = writeDtlRpt && StringUtils.isEmpty(matrixType);
            Boolean isFixed = sumRow.getBoolean(rowMeta.getFieldIndex("isfixed"));
            isFixed = isFixed == null ? Boolean.FALSE : isFixed;
            int periodIdIndex = rowMeta.getFieldIndex("periodid");
            int costAcctIndex = rowMeta.getFieldIndex("costaccount");
            Long costAcctId = sumRow.getLong(costAcctIndex);
            Long curPeriodId = commonInfo.getParamCache().getCurrentPeriod(costAcctId);
            boolean isAfterPeriodBill = curPeriodId.compareTo((sumRow.getLong(periodIdIndex))) < 0;

            // Rows are emitted unless the detail report flag is on and the matrix type is empty.
            // In that case only target bills that are fixed, or whose period lies after the
            // current one, are kept.
            if(!writeRptAndEmptyMatrixType){
                RowX newRowX = new RowX(newRowValues);
                collector.collect(newRowX);
            }else if(isTgtBill && isFixed){//取固定费用单
                RowX newRowX = new RowX(newRowValues);
                collector.collect(newRowX);
            }else if(isTgtBill && isAfterPeriodBill){//取大于当前期间的非固定费用单
                RowX newRowX = new RowX(newRowValues);
                collector.collect(newRowX);
            }
        }
    }

    /**
     * 判断并设置矩阵类型
     * */
    private void setDesOrOutBillMatrixType(Object[] newRowValues) {
        // A non-zero inbound sum wins over an outbound one. With both zero, OUT is set only for a
        // non-fixed outbound-queue row that is neither voucher nor rework and not design fixed
        // cost per the helper. isvoucher and isrework must then be non-null, since they are
        // unboxed.
        String matrixType = "";
        int transQtyIndex = getResultRowMeta().getFieldIndex("transqty");
        int  calOutTransqtyIndex= getResultRowMeta().getFieldIndex("calouttransqty");
        int matrixTypeIndex = getResultRowMeta().getFieldIndex("matrixtype");
        int isFixedIndex = getResultRowMeta().getFieldIndex("isfixed");
        Boolean isFixed = (Boolean) newRowValues[isFixedIndex];
        isFixed = isFixed == null ? Boolean.FALSE : isFixed;
        BigDecimal sumTranInQty = (BigDecimal) newRowValues[transQtyIndex];
        BigDecimal sumTranOutQty = (BigDecimal) newRowValues[calOutTransqtyIndex];
        if (sumTranInQty.compareTo(BigDecimal.ZERO) != 0){//计算调入
            matrixType = MatrixTypeEnum.TRANIN.getValue();
        }else if (sumTranOutQty.compareTo(BigDecimal.ZERO) != 0){//计算调出
            matrixType = MatrixTypeEnum.TRANOUT.getValue();
        }else {//出入库
            String queueType = (String) newRowValues[rowMeta.getFieldIndex("queuetype")];
            Boolean isVou = (Boolean) newRowValues[rowMeta.getFieldIndex("isvoucher")];
            Boolean isRework = (Boolean) newRowValues[rowMeta.getFieldIndex("isrework")];
            boolean isVouOrRework = isVou || isRework;
            RowX newRowX = new RowX(newRowValues);
            RowMeta resultRowMeta = getResultRowMeta();
            boolean designFixedCost = new MatrixDesignCostHelper().isDesignFixedCostNotGroup(newRowX, resultRowMeta,commonInfo);
            if (!isFixed && "1".equals(queueType) && !isVouOrRework && !designFixedCost){
                matrixType = MatrixTypeEnum.OUT.getValue();
            }
        }
        newRowValues[matrixTypeIndex] = matrixType;
    }

}
