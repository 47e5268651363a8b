/* Stand-in for the host platform: an in-memory table of rows with relational operations. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet addField(String expression, String name);

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet filter(FilterFunction function);

    DataSet where(String expression);

    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet top(int n);

    DataSet reduceGroup(ReduceGroupFunction function);

    DataSet union(DataSet... others);

    DataSet map(MapFunction function);

    DataSet[] splitByFilter(String[] filters, boolean withOthers);

    GroupbyDataSet groupBy(String[] fields);

    GroupbyDataSet groupBy();

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    CachedDataSet cache(CacheHint hint);

    boolean isEmpty();

    void print(boolean all);

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
