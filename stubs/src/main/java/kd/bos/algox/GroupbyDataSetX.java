/* Stand-in for the host platform: a DataSetX grouped by fields; each aggregate added gives the grouped rows. */
package kd.bos.algox;

public interface GroupbyDataSetX extends DataSetX {
    GroupbyDataSetX sum(String field);

    GroupbyDataSetX sum(String field, String alias);

    GroupbyDataSetX max(String field);

    GroupbyDataSetX count(String field, String alias);

    DataSetX reduceGroup(GroupReduceFunction function);
}
