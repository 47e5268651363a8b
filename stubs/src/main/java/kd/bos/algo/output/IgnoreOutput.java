/* Stand-in for the host platform: a DataSetX job's output whose rows are dropped; it makes the pipeline run. */
package kd.bos.algo.output;

import java.io.Serializable;

public class IgnoreOutput implements Serializable {
}
