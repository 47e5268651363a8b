/* Stand-in for the host platform: reduces the rows of one group of a DataSetX to result rows. */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction extends Function {
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
