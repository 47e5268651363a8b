/* Stand-in for the host platform: a join of two DataSetX, awaiting keys and selected fields. */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public interface JoinDataSetX {
    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] leftFields);

    DataSetX select(String[] leftFields, String[] rightFields);

    RowMeta getRowMeta();
}
