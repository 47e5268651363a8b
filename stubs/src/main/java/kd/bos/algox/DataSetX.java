/* Stand-in for the host platform: a lazily computed DataSet of a job session. */
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;

public interface DataSetX {
    RowMeta getRowMeta();

    DataSetX map(MapFunction function);

    DataSetX flatMap(FlatMapFunction function);

    DataSetX filter(FilterFunction function);

    DataSetX filter(String expression);

    DataSetX select(String[] fields);

    DataSetX addFields(Field[] fields, Object[] values);

    DataSetX union(DataSetX other);

    DataSetX distinct(String[] fields);

    DataSetX reduceGroup(GroupReduceFunction function);

    GroupbyDataSetX groupBy(String[] fields);

    JoinDataSetX join(DataSetX other);

    JoinDataSetX leftJoin(DataSetX other);

    void output(DataSetOutput output);

    void output(IgnoreOutput output);
}
