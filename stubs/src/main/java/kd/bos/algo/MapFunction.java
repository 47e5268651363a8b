/* Stand-in for the host platform: maps each DataSet row to a row of the result meta. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    protected RowMeta sourceRowMeta;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
