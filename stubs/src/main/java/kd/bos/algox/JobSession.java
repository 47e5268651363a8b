/* Stand-in for the host platform: a DataSetX job: inputs, pipelines and outputs, run by commit. */
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface JobSession {
    DataSetX fromInput(Input... inputs);

    void commit(int timeout, TimeUnit unit);

    DataSet readDataSet(String outputId);
}
