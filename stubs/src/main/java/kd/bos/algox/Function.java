/* Stand-in for the host platform: what the DataSetX functions share: the meta of the rows they receive,
 * which the engine sets before it runs them. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class Function implements Serializable {
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    void setSourceRowMeta(RowMeta meta) {
        this.sourceRowMeta = meta;
    }
}
