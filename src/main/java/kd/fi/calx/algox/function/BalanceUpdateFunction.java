/*
 * Acts as a group reduce step that emits no rows. It gathers the distinct entryid values of each
 * group and calls the balance calculator once for the whole group, tagging the update as coming
 * from outbound cost calculation. The output layout it reports is the same layout it reads.
 */
package kd.fi.calx.algox.function;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.balance.BalanceSourceEnum;

public class BalanceUpdateFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 5839401337930701787L;
    private RowMeta rowMeta;
    private BalanceCalculator calculator;

    public BalanceUpdateFunction(RowMeta rowMeta, BalanceCalculator calculator){
        this.rowMeta=rowMeta;
        this.calculator = calculator;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> it = iterable.iterator();
        // The set drops repeated ids, so an entry that appears on several rows is passed only
        // once.
        Set<Long> entryIdSet = new HashSet<>();
        while(it.hasNext()){
            RowX row = it.next();
            entryIdSet.add(row.getLong(rowMeta.getFieldIndex("entryid")));
        }
        // The collector is never written to, so the balance update is this method's only effect.
        calculator.updateBalance4Others(entryIdSet.toArray(), BalanceSourceEnum.CAL_OUTCOST);
    }

}
