/* Stand-in for the host platform: makes in-memory DataSets from rows or inputs, and keeps cached ones. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /**
     * The context's close does nothing in this stub, unlike the platform's AlgoContext, which
     * closes the DataSets made in its scope.
     */
    public static AlgoContext newContext() {
        return () -> { };
    }

    public DataSet createDataSet(Iterable<?> rows, RowMeta meta) {
        List<Object[]> out = new ArrayList<>();
        for (Object r : rows) {
            out.add(((Object[]) r).clone());
        }
        return new LocalDataSet(meta, out);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> out = new ArrayList<>();
        rows.forEachRemaining(r -> out.add(r.clone()));
        return new LocalDataSet(meta, out);
    }

    public DataSet createDataSet(Input... inputs) {
        DataSet first = inputs[0].read();
        if (inputs.length == 1) {
            return first;
        }
        DataSet[] rest = new DataSet[inputs.length - 1];
        for (int i = 1; i < inputs.length; i++) {
            rest[i - 1] = inputs[i].read();
        }
        return first.union(rest);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] values) {
                rows.add(values.clone());
                return this;
            }

            @Override
            public DataSetBuilder append(Row row) {
                Object[] v = new Object[meta.getFieldCount()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = row.get(i);
                }
                return append(v);
            }

            @Override
            public DataSet build() {
                return new LocalDataSet(meta, rows);
            }
        };
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet ds = LocalDataSet.CACHE.get(cacheId);
        if (ds == null) {
            throw new AlgoException("No cached DataSet " + cacheId);
        }
        return ds;
    }

    public static void removeCacheDataSet(String cacheId) {
        LocalDataSet.CACHE.remove(cacheId);
    }

    public static void closeAllDataSet() {
    }

    @Override
    public String toString() {
        return name;
    }
}
