/* Stand-in for the host platform: maps each DataSetX row to one result row. */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class MapFunction extends Function {
    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
