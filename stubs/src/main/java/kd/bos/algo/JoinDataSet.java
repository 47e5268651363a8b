/* Stand-in for the host platform: a join of two DataSets, awaiting its keys and selected fields. */
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
