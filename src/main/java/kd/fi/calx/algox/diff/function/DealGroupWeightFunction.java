/*
 * Adds a totalweight column to the rows of a group. Rows whose bizgrouprecordid is "0" pass
 * straight through. The rest are held until the whole group has been read, then each is emitted
 * with the sum of the absolute weights of the held rows.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

public class DealGroupWeightFunction extends DealBaseFunction {

    public DealGroupWeightFunction(RowMeta rowMeta ) {
        super(rowMeta,null,null);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rowIterable, Collector collector) {
        Iterator<RowX> it =  rowIterable.iterator();
        Set<RowX> rows = new HashSet<>(16);
        BigDecimal totalWeight = BigDecimal.ZERO;
        while(it.hasNext()){
            RowX row = it.next();
            if ("0".equals((String) this.getRowValue(Boolean.FALSE, row, "bizgrouprecordid"))) {
                collector.collect(row);
                continue;
            }
            // Absolute values are summed, so weights 2 and -3 give a total of 5.
            BigDecimal weight = (BigDecimal) getRowValue(row,"weight");
            totalWeight = totalWeight.add(weight.abs());
            rows.add(row);
        }
        // Held rows are emitted only after the loop because the total is known only then.
        for(RowX tRow : rows){
           tRow.set(rowMeta.getFieldIndex("totalweight"),totalWeight);
           collector.collect(tRow);
        }
    }
}
