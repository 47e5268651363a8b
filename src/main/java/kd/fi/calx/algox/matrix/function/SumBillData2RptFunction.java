/*
 * Collapses each group into one row. The six cost and quantity fields are summed, id keeps its
 * largest value, dysortlistid takes the last non-empty value in the group, and the other fields
 * come from the first row. That first row is the running accumulator: sumCost and max change it in
 * place. It is then copied field by field into a new row laid out as getResultRowMeta describes.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/**
 * description: 分组内成本与数量加和,取最大id<br>
 */


public class SumBillData2RptFunction extends GroupReduceFunction {
    /**
     * Layout of the incoming rows; every lookup uses it, while output positions follow
     * getResultRowMeta.
     */
    private final RowMeta srcRowMeta;

    public SumBillData2RptFunction(RowMeta rowMeta) {
        srcRowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        Iterator<RowX> it = iter.iterator();
        RowX sumRow = null;
        getResultRowMeta();
        // Each non-empty dysortlistid overwrites this value and empty ones leave it alone; for
        // example, A, empty, B gives B. The first row is included, because this runs before the
        // accumulator check.
        String sortListId = "";
        while (it.hasNext()) {
            RowX rowX = it.next();
            String dySortListId = rowX.getString(srcRowMeta.getFieldIndex("dysortlistid"));
            sortListId = StringUtils.isEmpty(dySortListId) ? sortListId : dySortListId;
            // The first row becomes the accumulator without any summing, so a single-row group
            // comes out with its own values.
            if (sumRow == null) {
                sumRow = rowX;
                continue;
            }
            //将billData求和
            sumCost(sumRow, rowX, "tranincost");
            sumCost(sumRow, rowX, "tranoutcost");
            sumCost(sumRow, rowX, "traninqty");
            sumCost(sumRow, rowX, "tranoutqty");
            sumCost(sumRow, rowX, "domainoutcost");
            sumCost(sumRow, rowX, "domainoutqty");
            max(sumRow, rowX, "id");
        }

        // An empty group produces no output row.
        if(sumRow==null){
            return;
        }
        //按结果RowMeta顺序组装新行
        int fieldIndex = srcRowMeta.getFieldIndex("dysortlistid");
        sumRow.set(fieldIndex, sortListId);
        // Values are placed by result position, so traninqty and tranoutqty land in tgtbaseqty and
        // outtgtbaseqty, and the largest id becomes billid.
        RowX newSumRow=new RowX(new Object[]{
            sumRow.getString(srcRowMeta.getFieldIndex("domainid")),sumRow.getLong(srcRowMeta.getFieldIndex("subelementid")),sumRow.getLong(srcRowMeta.getFieldIndex("periodid")),
                sumRow.getBigDecimal(srcRowMeta.getFieldIndex("tranincost")),sumRow.getBigDecimal(srcRowMeta.getFieldIndex("tranoutcost")),sumRow.getBigDecimal(srcRowMeta.getFieldIndex("traninqty")),sumRow.getBigDecimal(srcRowMeta.getFieldIndex("tranoutqty")),sumRow.getBigDecimal(srcRowMeta.getFieldIndex("domainoutcost")),sumRow.getBigDecimal(srcRowMeta.getFieldIndex("domainoutqty")),
                sumRow.getLong(srcRowMeta.getFieldIndex("id")),sumRow.getString(srcRowMeta.getFieldIndex("dysortlistid")),sumRow.getString(srcRowMeta.getFieldIndex("priceinfostr")),sumRow.getString(srcRowMeta.getFieldIndex("rpterrortype"))
        });
        collector.collect(newSumRow);
    }

    /**
     * A null incoming id counts as 0. For example, an accumulator of 5 and an incoming null keep
     * 5, while a null accumulator takes the incoming value.
     */
    private void max(RowX sumRow, RowX rowX, String fieldName) {
        int fieldIndex = srcRowMeta.getFieldIndex(fieldName);
        Long value = rowX.getLong(fieldIndex);
        value = value == null ? 0L : value;
        Long maxValue = sumRow.getLong(fieldIndex);
        //保留最大ID
        if (maxValue == null || value.compareTo(maxValue) > 0) {
            maxValue = value;
        }
        sumRow.set(fieldIndex, maxValue);
    }

    /**
     * Adds the incoming value into the accumulator's field in place and returns the new sum; for
     * example, 10 and 2.5 give 12.5.
     */
    private BigDecimal sumCost(RowX sumRow, RowX rowX, String fieldName) {
        int fieldIndex = srcRowMeta.getFieldIndex(fieldName);
        BigDecimal sumValue = sumRow.getBigDecimal(fieldIndex);
        BigDecimal curValue = rowX.getBigDecimal(fieldIndex);
        sumValue = sumValue.add(curValue);
        sumRow.set(fieldIndex, sumValue);
        return sumValue;
    }


    /**
     * Thirteen fields, in the same order reduce fills each output row.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[]{
                new Field("domainid", DataType.StringType)
                , new Field("subelementid", DataType.LongType)
                , new Field("periodid", DataType.LongType)
                , new Field("tranincost", DataType.BigDecimalType)
                , new Field("tranoutcost", DataType.BigDecimalType)
                , new Field("tgtbaseqty", DataType.BigDecimalType)
                , new Field("outtgtbaseqty", DataType.BigDecimalType)
                , new Field("domainoutcost", DataType.BigDecimalType)
                , new Field("domainoutqty", DataType.BigDecimalType)
                , new Field("billid", DataType.LongType)
                , new Field("dysortlistid", DataType.StringType)
                , new Field("priceinfostr", DataType.StringType)
                , new Field("rpterrortype", DataType.StringType)
        });
    }

}
