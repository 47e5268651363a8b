/* Stand-in for the host platform: a source of rows for a DataSet or a DataSetX job. */
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
    /** Reads the rows now (the stand-in's own call). */
    DataSet read();

    /** The meta of the rows, known before they are read (the stand-in's own call). */
    RowMeta getRowMeta();
}
