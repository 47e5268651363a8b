/* Stand-in for the host platform: the stand-in's job session. Each DataSetX is a node computed at commit,
 * in this process and thread, from the nodes it was built on; outputs are kept by id until read. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.ArrayRow;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.LocalDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;

class LocalJobSession implements JobSession {
    private static final Map<String, LocalDataSet> RESULTS = new ConcurrentHashMap<>();

    private final String name;
    private final Map<Node, Object> outputs = new LinkedHashMap<>();
    private int generation;

    LocalJobSession(String name) {
        this.name = name;
    }

    @Override
    public DataSetX fromInput(Input... inputs) {
        RowMeta meta = inputs[0].getRowMeta();
        return new Node(meta) {
            @Override
            List<Object[]> compute() {
                List<Object[]> rows = new ArrayList<>();
                for (Input in : inputs) {
                    rows.addAll(rowsOf(in.read(), meta));
                }
                return rows;
            }
        };
    }

    /**
     * This stub ignores timeout and unit: every pipeline runs to its end in the calling thread
     * with no time limit, whereas the host stops waiting for the job once the timeout passes.
     */
    @Override
    public void commit(int timeout, TimeUnit unit) {
        generation++;
        try {
            for (Map.Entry<Node, Object> e : outputs.entrySet()) {
                List<Object[]> rows = e.getKey().rows();
                if (e.getValue() instanceof DataSetOutput) {
                    DataSetOutput out = (DataSetOutput) e.getValue();
                    List<Object[]> copy = new ArrayList<>();
                    rows.forEach(r -> copy.add(r.clone()));
                    RowMeta meta = out.getRowMeta() == null ? e.getKey().meta : out.getRowMeta();
                    RESULTS.put(out.getId(), new LocalDataSet(meta, copy));
                }
            }
        } catch (AlgoException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new AlgoException("Job " + name + " failed: " + ex.getMessage(), ex);
        } finally {
            outputs.clear();
        }
    }

    @Override
    public DataSet readDataSet(String outputId) {
        LocalDataSet ds = RESULTS.remove(outputId);
        if (ds == null) {
            throw new AlgoException("No output " + outputId);
        }
        return ds;
    }

    static List<Object[]> rowsOf(DataSet ds, RowMeta meta) {
        List<Object[]> rows = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = ((ArrayRow) r).values();
            rows.add(v.length == meta.getFieldCount() ? v : Arrays.copyOf(v, meta.getFieldCount()));
        }
        return rows;
    }

    private static Iterable<RowX> rowXs(List<Object[]> rows) {
        List<RowX> out = new ArrayList<>(rows.size());
        rows.forEach(r -> out.add(new RowX(r.clone())));
        return out;
    }

    /** One DataSetX: its meta is known when it is built, its rows when a commit asks for them. */
    abstract class Node implements DataSetX {
        final RowMeta meta;
        private List<Object[]> rows;
        private int computedIn = -1;

        Node(RowMeta meta) {
            this.meta = meta;
        }

        abstract List<Object[]> compute();

        /** The rows, each value of the type its field declares, as the rows pass between steps. */
        List<Object[]> rows() {
            if (computedIn != generation) {
                rows = compute();
                for (Object[] r : rows) {
                    for (int i = 0; i < r.length && i < meta.getFieldCount(); i++) {
                        r[i] = LocalDataSet.coerce(meta.getDataType(i), r[i]);
                    }
                }
                computedIn = generation;
            }
            return rows;
        }

        /** The rows as a DataSet of this node's meta (values coerced to the meta's types). */
        LocalDataSet dataSet() {
            List<Object[]> copy = new ArrayList<>();
            rows().forEach(r -> copy.add(r.clone()));
            return new LocalDataSet(meta, copy);
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public DataSetX map(MapFunction f) {
            f.setSourceRowMeta(meta);
            return new Node(f.getResultRowMeta()) {
                @Override
                List<Object[]> compute() {
                    List<Object[]> out = new ArrayList<>();
                    for (RowX r : rowXs(Node.this.rows())) {
                        out.add(f.map(r).values());
                    }
                    return out;
                }
            };
        }

        @Override
        public DataSetX flatMap(FlatMapFunction f) {
            f.setSourceRowMeta(meta);
            return new Node(f.getResultRowMeta()) {
                @Override
                List<Object[]> compute() {
                    List<Object[]> out = new ArrayList<>();
                    for (RowX r : rowXs(Node.this.rows())) {
                        f.flatMap(r, x -> out.add(x.values()));
                    }
                    return out;
                }
            };
        }

        @Override
        public DataSetX filter(FilterFunction f) {
            f.setSourceRowMeta(meta);
            return new Node(meta) {
                @Override
                List<Object[]> compute() {
                    List<Object[]> out = new ArrayList<>();
                    for (Object[] r : Node.this.rows()) {
                        if (f.test(new RowX(r.clone()))) {
                            out.add(r);
                        }
                    }
                    return out;
                }
            };
        }

        private DataSetX wrap(java.util.function.Function<LocalDataSet, DataSet> op) {
            DataSet sample = op.apply(new LocalDataSet(meta, new ArrayList<>()));
            RowMeta m = sample.getRowMeta();
            return new Node(m) {
                @Override
                List<Object[]> compute() {
                    return rowsOf(op.apply(Node.this.dataSet()), m);
                }
            };
        }

        @Override
        public DataSetX filter(String expression) {
            return wrap(ds -> ds.filter(expression));
        }

        @Override
        public DataSetX select(String[] fields) {
            return wrap(ds -> ds.select(fields));
        }

        @Override
        public DataSetX addFields(Field[] fields, Object[] values) {
            Field[] all = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
            System.arraycopy(fields, 0, all, meta.getFieldCount(), fields.length);
            return new Node(new RowMeta(all)) {
                @Override
                List<Object[]> compute() {
                    List<Object[]> out = new ArrayList<>();
                    for (Object[] r : Node.this.rows()) {
                        Object[] v = Arrays.copyOf(r, all.length);
                        System.arraycopy(values, 0, v, r.length, values.length);
                        out.add(v);
                    }
                    return out;
                }
            };
        }

        @Override
        public DataSetX union(DataSetX other) {
            Node o = (Node) other;
            RowMeta m = new LocalDataSet(meta, new ArrayList<>()).union(new LocalDataSet(o.meta, new ArrayList<>())).getRowMeta();
            return new Node(m) {
                @Override
                List<Object[]> compute() {
                    return rowsOf(Node.this.dataSet().union(o.dataSet()), m);
                }
            };
        }

        @Override
        public DataSetX distinct(String[] fields) {
            int[] idx = new int[fields.length];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = meta.getFieldIndex(fields[i]);
            }
            return new Node(meta) {
                @Override
                List<Object[]> compute() {
                    Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
                    for (Object[] r : Node.this.rows()) {
                        seen.putIfAbsent(LocalDataSet.key(r, idx), r);
                    }
                    return new ArrayList<>(seen.values());
                }
            };
        }

        @Override
        public DataSetX reduceGroup(GroupReduceFunction f) {
            return groupBy(new String[0]).reduceGroup(f);
        }

        @Override
        public GroupbyDataSetX groupBy(String[] fields) {
            return new Grouped(this, fields, new ArrayList<>());
        }

        @Override
        public JoinDataSetX join(DataSetX other) {
            return new Joined(this, (Node) other, false);
        }

        @Override
        public JoinDataSetX leftJoin(DataSetX other) {
            return new Joined(this, (Node) other, true);
        }

        @Override
        public void output(DataSetOutput output) {
            outputs.put(this, output);
        }

        @Override
        public void output(IgnoreOutput output) {
            outputs.put(this, output);
        }
    }

    private static RowMeta aggMeta(RowMeta src, String[] fields, List<String[]> aggs) {
        Field[] out = new Field[fields.length + aggs.size()];
        for (int i = 0; i < fields.length; i++) {
            out[i] = src.getField(fields[i]);
        }
        for (int j = 0; j < aggs.size(); j++) {
            DataType t = "count".equals(aggs.get(j)[0]) ? DataType.LongType : src.getField(aggs.get(j)[1]).getDataType();
            out[fields.length + j] = new Field(aggs.get(j)[2], "sum".equals(aggs.get(j)[0]) && t == DataType.IntegerType ? DataType.LongType : t);
        }
        return new RowMeta(out);
    }

    final class Grouped extends Node implements GroupbyDataSetX {
        private final Node source;
        private final String[] fields;
        private final List<String[]> aggs;

        Grouped(Node source, String[] fields, List<String[]> aggs) {
            super(aggMeta(source.meta, fields, aggs));
            this.source = source;
            this.fields = fields;
            this.aggs = aggs;
        }

        @Override
        List<Object[]> compute() {
            kd.bos.algo.GroupbyDataSet g = source.dataSet().groupBy(fields);
            for (String[] a : aggs) {
                if ("sum".equals(a[0])) {
                    g.sum(a[1]);
                } else if ("max".equals(a[0])) {
                    g.max(a[1]);
                } else {
                    g.count(a[2]);
                }
            }
            return rowsOf(g.finish(), meta);
        }

        private GroupbyDataSetX with(String op, String field, String alias) {
            List<String[]> more = new ArrayList<>(aggs);
            more.add(new String[]{op, field, alias});
            return new Grouped(source, fields, more);
        }

        @Override
        public GroupbyDataSetX sum(String field) {
            return with("sum", field, field);
        }

        @Override
        public GroupbyDataSetX sum(String field, String alias) {
            return with("sum", field, alias);
        }

        @Override
        public GroupbyDataSetX max(String field) {
            return with("max", field, field);
        }

        @Override
        public GroupbyDataSetX count(String field, String alias) {
            return with("count", field, alias);
        }

        @Override
        public DataSetX reduceGroup(GroupReduceFunction f) {
            if (!aggs.isEmpty()) {
                return super.reduceGroup(f);
            }
            f.setSourceRowMeta(source.meta);
            int[] idx = new int[fields.length];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = source.meta.getFieldIndex(fields[i]);
            }
            return new Node(f.getResultRowMeta()) {
                @Override
                List<Object[]> compute() {
                    Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
                    for (Object[] r : source.rows()) {
                        groups.computeIfAbsent(LocalDataSet.key(r, idx), x -> new ArrayList<>()).add(r);
                    }
                    List<Object[]> out = new ArrayList<>();
                    for (List<Object[]> g : groups.values()) {
                        f.reduce(rowXs(g), x -> out.add(x.values()));
                    }
                    return out;
                }
            };
        }
    }

    final class Joined implements JoinDataSetX {
        private final Node left;
        private final Node right;
        private final boolean leftJoin;
        private final List<String[]> keys = new ArrayList<>();
        private RowMeta selected;

        Joined(Node left, Node right, boolean leftJoin) {
            this.left = left;
            this.right = right;
            this.leftJoin = leftJoin;
        }

        @Override
        public JoinDataSetX on(String leftField, String rightField) {
            keys.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public DataSetX select(String[] leftFields) {
            return select(leftFields, null);
        }

        @Override
        public DataSetX select(String[] leftFields, String[] rightFields) {
            List<String[]> k = new ArrayList<>(keys);
            java.util.function.BiFunction<DataSet, DataSet, DataSet> op = (l, r) -> {
                kd.bos.algo.JoinDataSet j = leftJoin ? l.leftJoin(r) : l.join(r);
                for (String[] key : k) {
                    j = j.on(key[0], key[1]);
                }
                return (rightFields == null ? j.select(leftFields) : j.select(leftFields, rightFields)).finish();
            };
            RowMeta m = op.apply(new LocalDataSet(left.meta, new ArrayList<>()), new LocalDataSet(right.meta, new ArrayList<>())).getRowMeta();
            selected = m;
            return new Node(m) {
                @Override
                List<Object[]> compute() {
                    return rowsOf(op.apply(left.dataSet(), right.dataSet()), m);
                }
            };
        }

        @Override
        public RowMeta getRowMeta() {
            if (selected != null) {
                return selected;
            }
            Field[] all = Arrays.copyOf(left.meta.getFields(), left.meta.getFieldCount() + right.meta.getFieldCount());
            System.arraycopy(right.meta.getFields(), 0, all, left.meta.getFieldCount(), right.meta.getFieldCount());
            return new RowMeta(all);
        }
    }
}
