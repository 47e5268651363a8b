/*
 * Keeps at most one row per group. It emits the group's first row, copied field by field into the
 * result layout, unless some row has queue type "1" and creation type "W". Any such row suppresses
 * output for the whole group, even when rows before it were already seen.
 */
package kd.fi.calx.algox.diff.function;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class DealStdBillTailDiffFunction extends ReduceGroupFunctionWithCollector
{

    public RowMeta rowMeta;

    public DealStdBillTailDiffFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta()
    {
        return this.rowMeta;
    }

    /**
     * Copies the row's values by field name, in the order of the result layout.
     */
    private RowX getRowX(Row row){
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0, length = fields.length; i < length; i++) {
            values[i] = row.get(fields[i].getName());
        }
        return new RowX(values);
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector)
    {
        // Set when the group holds a row with queue type "1" created with type "W". Iteration
        // stops at that row.
        boolean outQueueExist = false;
        Row copyRow = null;
        while (iterator.hasNext()){
            Row row = iterator.next();
            String queueType = row.getString(rowMeta.getFieldIndex("queuetype"));
            String createType = row.getString(rowMeta.getFieldIndex("createtype"));

            if ("1".equals(queueType) && "W".equals(createType)){
                outQueueExist = true;
                break;
            }

            if (null == copyRow) {
                copyRow = row;
            }
        }

        // An empty group or one containing such a row emits nothing; otherwise only the first row
        // is emitted.
        if (!outQueueExist && null != copyRow){
            RowX rowX = getRowX(copyRow);
            collector.collect(rowX.values());
        }
    }
}
