/* Stand-in for the host platform: a DataSetX job's output, read back by its id after commit. */
package kd.bos.algo.output;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput implements Serializable {
    private final String id = UUID.randomUUID().toString();
    private final RowMeta meta;

    public DataSetOutput(RowMeta meta) {
        this.meta = meta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return meta;
    }
}
