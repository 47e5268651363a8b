/* Stand-in for the host platform: a DataSet grouped by fields, awaiting its aggregates. */
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    GroupbyDataSet count(String alias);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunction function);
}
