/* Stand-in for the host platform: reduces the rows of one group to result rows. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunction implements Serializable {
    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    /** The meta of the emitted rows; the stand-in keeps the source meta where a function gives none. */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
