/*
 * Group reduction that buffers every row of one group. If any of those rows has issrcandtgt true,
 * it sets that flag on all of them, so the whole group counts as both source and target. Output
 * rows keep the input layout.
 */
package kd.fi.calx.algox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 同组内任一行为源单且为目标单时，组内所有行都标记为源单且为目标单
 */
public class DealAllRelaGidFunction extends ReduceGroupFunction {
    private final RowMeta srcRowMeta;

    public DealAllRelaGidFunction(RowMeta rowMeta) {
        this.srcRowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iter) {
        List<Object[]> dataList = new ArrayList<>(16);
        boolean isSrcAndTgt = false;
        //ITER,此iter只包含分组字段相同的行
        while (iter.hasNext()) {
            Row row = iter.next();
            if (row.getBoolean("issrcandtgt")){
                isSrcAndTgt = true;
            }
            Object[] newValues = createNewRow(row);
            dataList.add(newValues);
        }
        // The flag can only be raised here, never cleared; a group with no true row passes through
        // unchanged.
        if (isSrcAndTgt){
            RowMeta resultRowMeta = getResultRowMeta();
            for (Object[] objects : dataList) {
                objects[resultRowMeta.getFieldIndex("issrcandtgt")] = true;
            }
        }
        return dataList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcRowMeta;
    }

    /**
     * Copies values by field name in source order; since the result meta is the source meta, the
     * array holds exactly the source fields.
     */
    private Object[] createNewRow(Row row) {
        RowMeta resultRowMeta = getResultRowMeta();
        int resultFieldCount = resultRowMeta.getFieldCount();
        Object[] newValues = new Object[resultFieldCount];
        Field[] srcFields = srcRowMeta.getFields();
        for(int i = 0; i < srcRowMeta.getFieldCount(); ++i) {
            newValues[i] = row.get(srcFields[i].getName());
        }
        return newValues;
    }
}
