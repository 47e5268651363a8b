/* Stand-in for the host platform: maps each DataSetX row to any number of result rows. */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction extends Function {
    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
