/*
 * Spreads one outbound quantity across the inbound rows of a group. Each row is copied into the
 * result layout with baseqty taken from its inbaseqty. With several rows, the outbound quantity is
 * split in proportion to each inbound quantity, and the last row takes the remainder. A single row
 * keeps its inbound quantity unless its outbound and inbound materials differ, in which case it
 * takes the outbound quantity.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description 处理调出队列产生多条入库数量**/
public class DealTransInQtyFunction extends ReduceGroupFunction {

    protected RowMeta resultRowMeta;

    public DealTransInQtyFunction(RowMeta resultRowMeta) {
        this.resultRowMeta = resultRowMeta;
    }
    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> dataList = new ArrayList<>(16);

        BigDecimal inTotalQty = BigDecimal.ZERO;

        BigDecimal outQty = BigDecimal.ZERO;
        int rowCount = 0;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Object[] values = new Object[resultRowMeta.getFieldCount()];
            int index = 0;
            for (String field : resultRowMeta.getFieldNames()) {
                if ("baseqty".equals(field)) {
                    values[index++] = row.getBigDecimal("inbaseqty");
                } else {
                    values[index++] = row.get(field);
                }
            }
            // The total uses absolute inbound quantities, while the share below uses the signed
            // value.
            inTotalQty = inTotalQty.add(row.getBigDecimal("inbaseqty").abs());
            // Each row overwrites outQty, so the last row's outbaseqty is the quantity that gets
            // spread.
            outQty = row.getBigDecimal("outbaseqty");
            rowCount++;
            dataList.add(values);
        }

        BigDecimal tempInTotalQty = BigDecimal.ZERO;
        int doRowCount = 0;
        for (Object[] values : dataList) {
            int outMatidIndex = resultRowMeta.getFieldIndex("outmaterial");
            int inMatidIndex = resultRowMeta.getFieldIndex("inmaterial");
            int qtyIndex = resultRowMeta.getFieldIndex("baseqty");
            doRowCount++;
            // A single row takes the outbound quantity only when the two material values are not
            // equal.
            if (rowCount == 1) {
                if (!Objects.equals(values[outMatidIndex], values[inMatidIndex])) {
                    values[qtyIndex] = outQty;
                }
                continue;
            }

            if (rowCount > 1) {
                BigDecimal inQty = (BigDecimal) values[qtyIndex];
                if (doRowCount == dataList.size()) {
                    // 最后一行取剩余数量，避免分摊尾差
                    values[qtyIndex] = outQty.subtract(tempInTotalQty);
                } else {
                    // When the inbound total is zero, rows before the last keep their inbaseqty
                    // and are left out of the running total. The last row then gets the whole
                    // outbound quantity.
                    if (BigDecimal.ZERO.compareTo(inTotalQty) != 0) {
                        // Computed to ten decimal places, rounding half up. For example, outQty 10
                        // with inbound 1 and 2 gives 3.3333333333 for the first row and 10 −
                        // 3.3333333333 = 6.6666666667 for the last.
                        BigDecimal currInQty = inQty.multiply(outQty).divide(inTotalQty, 10, RoundingMode.HALF_UP);
                        values[qtyIndex] = currInQty;
                        tempInTotalQty = tempInTotalQty.add(currInQty);
                    }

                }
            }
        }
        return dataList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
