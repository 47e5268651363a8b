/* Stand-in for the host platform: the stand-in's DataSet, rows held in memory, every operation done at
 * once on them. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Expr;

public class LocalDataSet implements DataSet, CachedDataSet {
    static final Map<String, LocalDataSet> CACHE = new ConcurrentHashMap<>();

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;
    private String cacheId;

    public LocalDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
        for (Object[] r : rows) {
            for (int i = 0; i < r.length && i < meta.getFieldCount(); i++) {
                r[i] = coerce(meta.getDataType(i), r[i]);
            }
        }
    }

    public static Object coerce(DataType t, Object v) {
        if (v == null || t == null) {
            return v;
        }
        try {
            return t.convert(v);
        } catch (RuntimeException e) {
            return v;
        }
    }

    public List<Object[]> rows() {
        return rows;
    }

    /** An expression environment over one row of the given meta, with optional named parameters. */
    public static Expr.Env env(RowMeta meta, Object[] row, Map<String, Object> params) {
        return new Expr.Env() {
            @Override
            public Object value(String name) {
                int i = meta.getFieldIndex(name, params == null);
                if (i < 0) {
                    if (!params.containsKey(name)) {
                        throw new AlgoException("Field '" + name + "' not found in " + meta);
                    }
                    return params.get(name);
                }
                return row[i];
            }

            @Override
            public DataType type(String name) {
                int i = meta.getFieldIndex(name, params == null);
                return i < 0 ? DataType.of(params.get(name)) : meta.getDataType(i);
            }
        };
    }

    private static Expr parse(String text) {
        try {
            return Expr.parse(text);
        } catch (IllegalArgumentException e) {
            throw new AlgoException(e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ iteration

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(cursor++));
    }

    @Override
    public boolean isEmpty() {
        return rows.size() <= cursor;
    }

    /**
     * Closing does nothing in this stub: the rows stay in memory and the set can still be read
     * afterwards, whereas the platform's DataSet releases its resources on close and must not be
     * used after it.
     */
    @Override
    public void close() {
    }

    private List<Object[]> rest() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public DataSet copy() {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(r.clone());
        }
        return new LocalDataSet(meta, out);
    }

    @Override
    public void print(boolean all) {
        System.out.println(meta);
        rest().forEach(r -> System.out.println(Arrays.toString(r)));
    }

    // ------------------------------------------------------------------ row operations

    @Override
    public DataSet select(String fields) {
        return project(Expr.parseItems(fields));
    }

    @Override
    public DataSet select(String[] fields) {
        List<Expr.Item> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.parseItems(f, n -> meta.getFieldIndex(n, false) >= 0));
        }
        return project(items);
    }

    private DataSet project(List<Expr.Item> items) {
        Field[] fields = new Field[items.size()];
        Expr.Env typeEnv = env(meta, new Object[meta.getFieldCount()], null);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(items.get(i).alias, items.get(i).expr.type(typeEnv));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Expr.Env env = env(meta, r, null);
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = items.get(i).expr.eval(env);
            }
            out.add(v);
        }
        return new LocalDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet addField(String expression, String name) {
        Expr e = parse(expression);
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(name, e.type(env(meta, new Object[meta.getFieldCount()], null)));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = Arrays.copyOf(r, fields.length);
            v[fields.length - 1] = e.eval(env(meta, r, null));
            out.add(v);
        }
        return new LocalDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        Expr e = parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (e.test(env(meta, r, params), null)) {
                out.add(r);
            }
        }
        return new LocalDataSet(meta, out);
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (function.test(new ArrayRow(meta, r))) {
                out.add(r);
            }
        }
        return new LocalDataSet(meta, out);
    }

    @Override
    public DataSet[] splitByFilter(String[] filters, boolean withOthers) {
        List<List<Object[]>> parts = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String f : filters) {
            exprs.add(parse(f));
            parts.add(new ArrayList<>());
        }
        List<Object[]> others = new ArrayList<>();
        for (Object[] r : rest()) {
            boolean hit = false;
            for (int i = 0; i < exprs.size() && !hit; i++) {
                if (exprs.get(i).test(env(meta, r, null), null)) {
                    parts.get(i).add(r);
                    hit = true;
                }
            }
            if (!hit) {
                others.add(r);
            }
        }
        DataSet[] out = new DataSet[filters.length + (withOthers ? 1 : 0)];
        for (int i = 0; i < filters.length; i++) {
            out[i] = new LocalDataSet(meta, parts.get(i));
        }
        if (withOthers) {
            out[filters.length] = new LocalDataSet(meta, others);
        }
        return out;
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> compareValues(a[i], b[i]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rest());
        if (cmp != null) {
            out.sort(cmp);
        }
        return new LocalDataSet(meta, out);
    }

    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return compareNonNull(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareNonNull(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((BigDecimal) DataType.BigDecimalType.convert(a)).compareTo((BigDecimal) DataType.BigDecimalType.convert(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public DataSet top(int n) {
        return new LocalDataSet(meta, new ArrayList<>(rest().subList(0, Math.min(n, rest().size()))));
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction function) {
        return groupBy().reduceGroup(function);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(key(r, null), r);
        }
        return new LocalDataSet(meta, new ArrayList<>(seen.values()));
    }

    /** A grouping or join key: numbers compare by value, whatever their class. */
    public static List<Object> key(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>();
        int n = idx == null ? r.length : idx.length;
        for (int i = 0; i < n; i++) {
            Object v = r[idx == null ? i : idx[i]];
            k.add(v instanceof Number ? ((BigDecimal) DataType.BigDecimalType.convert(v)).stripTrailingZeros().toPlainString()
                    : v instanceof java.util.Date ? ((java.util.Date) v).getTime() : v);
        }
        return k;
    }

    @Override
    public DataSet union(DataSet... others) {
        Field[] fields = meta.getFields();
        for (DataSet o : others) {
            for (int i = 0; i < fields.length && i < o.getRowMeta().getFieldCount(); i++) {
                DataType a = fields[i].getDataType();
                DataType b = o.getRowMeta().getDataType(i);
                if (a != b && a.isNumber() && b.isNumber()) {
                    fields[i] = new Field(fields[i].getName(), DataType.wider(a, b));
                }
            }
        }
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            for (Row r : o) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < v.length && i < o.getRowMeta().getFieldCount(); i++) {
                    v[i] = r.get(i);
                }
                out.add(v);
            }
        }
        return new LocalDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet map(MapFunction function) {
        if (function.sourceRowMeta == null) {
            function.sourceRowMeta = meta;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(function.map(new ArrayRow(meta, r)));
        }
        return new LocalDataSet(function.getResultRowMeta(), out);
    }

    /**
     * The CacheHint is ignored here, unlike the platform, which uses the hint to decide how the
     * cache is kept. This stub copies only the unread rows and stores them in a static map under a
     * random id, and that entry is never removed.
     */
    @Override
    public CachedDataSet cache(CacheHint hint) {
        LocalDataSet c = (LocalDataSet) copy();
        c.cacheId = UUID.randomUUID().toString();
        CACHE.put(c.cacheId, c);
        return c;
    }

    @Override
    public String getCacheId() {
        return cacheId;
    }

    @Override
    public DataSet toDataSet(Algo algo, boolean closeAfterRead) {
        return copy();
    }

    // ------------------------------------------------------------------ grouping

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            groups.computeIfAbsent(key(r, idx), k -> new ArrayList<>()).add(r);
        }
        return new Grouped(idx, groups);
    }

    private final class Grouped implements GroupbyDataSet {
        private final int[] idx;
        private final Map<List<Object>, List<Object[]>> groups;
        private final List<String[]> aggs = new ArrayList<>();

        Grouped(int[] idx, Map<List<Object>, List<Object[]>> groups) {
            this.idx = idx;
            this.groups = groups;
        }

        private GroupbyDataSet agg(String op, String field) {
            aggs.add(new String[]{op, field});
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return agg("sum", field);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return agg("max", field);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return agg("min", field);
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return agg("count", alias);
        }

        @Override
        public DataSet finish() {
            Field[] fields = new Field[idx.length + aggs.size()];
            for (int i = 0; i < idx.length; i++) {
                fields[i] = meta.getField(idx[i]);
            }
            int[] src = new int[aggs.size()];
            for (int j = 0; j < aggs.size(); j++) {
                String[] a = aggs.get(j);
                if ("count".equals(a[0])) {
                    src[j] = -1;
                    fields[idx.length + j] = new Field(a[1], DataType.LongType);
                } else {
                    src[j] = meta.getFieldIndex(a[1]);
                    DataType t = meta.getDataType(src[j]);
                    fields[idx.length + j] = new Field(meta.getField(src[j]).getName(),
                            "sum".equals(a[0]) && t == DataType.IntegerType ? DataType.LongType : t);
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : groups.values()) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < idx.length; i++) {
                    v[i] = g.get(0)[idx[i]];
                }
                for (int j = 0; j < aggs.size(); j++) {
                    v[idx.length + j] = aggregate(aggs.get(j)[0], src[j], g, fields[idx.length + j].getDataType());
                }
                out.add(v);
            }
            return new LocalDataSet(new RowMeta(fields), out);
        }

        private Object aggregate(String op, int i, List<Object[]> g, DataType t) {
            if ("count".equals(op)) {
                return (long) g.size();
            }
            Object acc = null;
            for (Object[] r : g) {
                Object v = r[i];
                if (v == null) {
                    continue;
                }
                if (acc == null) {
                    acc = v;
                } else if ("sum".equals(op)) {
                    acc = ((BigDecimal) DataType.BigDecimalType.convert(acc)).add((BigDecimal) DataType.BigDecimalType.convert(v));
                } else {
                    int c = compareValues(v, acc);
                    acc = "max".equals(op) == c > 0 ? v : acc;
                }
            }
            if (acc == null && "sum".equals(op) && t.isNumber()) {
                acc = BigDecimal.ZERO;
            }
            return coerce(t, acc);
        }

        @Override
        public DataSet reduceGroup(ReduceGroupFunction function) {
            RowMeta out = function.getResultRowMeta() == null ? meta : function.getResultRowMeta();
            List<Object[]> rows = new ArrayList<>();
            for (List<Object[]> g : groups.values()) {
                List<Row> in = new ArrayList<>();
                g.forEach(r -> in.add(new ArrayRow(meta, r)));
                function.reduce(in.iterator()).forEachRemaining(rows::add);
            }
            return new LocalDataSet(out, rows);
        }
    }

    // ------------------------------------------------------------------ joins

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Joined(other, type);
    }

    private final class Joined implements JoinDataSet {
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields = new String[0];
        private boolean combined;

        Joined(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[]{leftField, rightField});
            return this;
        }

        /** Fields of either side, found on the left first. */
        @Override
        public JoinDataSet select(String[] fields) {
            this.leftFields = fields;
            this.rightFields = null;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields == null ? new String[0] : rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta rm = right.getRowMeta();
            List<Object[]> rightRows = new ArrayList<>();
            right.forEach(r -> rightRows.add(((ArrayRow) r).values()));
            int[] li = new int[keys.size()];
            int[] ri = new int[keys.size()];
            for (int k = 0; k < keys.size(); k++) {
                li[k] = meta.getFieldIndex(keys.get(k)[0]);
                ri[k] = rm.getFieldIndex(keys.get(k)[1]);
            }
            Map<List<Object>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : rightRows) {
                List<Object> k = key(r, ri);
                if (!k.contains(null)) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            String[] lf = leftFields == null ? meta.getFieldNames() : leftFields;
            combined = rightFields == null;
            List<Expr.Item> litems = items(lf, n -> meta.getFieldIndex(n, false) >= 0 || combined && rm.getFieldIndex(n, false) >= 0);
            List<Expr.Item> ritems = items(combined ? new String[0] : rightFields, n -> rm.getFieldIndex(n, false) >= 0);
            Field[] fields = new Field[litems.size() + ritems.size()];
            for (int i = 0; i < litems.size(); i++) {
                fields[i] = new Field(litems.get(i).alias, litems.get(i).expr.type(leftEnv(new Object[meta.getFieldCount()], new Object[rm.getFieldCount()], rm)));
            }
            for (int i = 0; i < ritems.size(); i++) {
                fields[litems.size() + i] = new Field(ritems.get(i).alias, ritems.get(i).expr.type(env(rm, new Object[rm.getFieldCount()], null)));
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rest()) {
                List<Object> k = key(l, li);
                List<Object[]> matches = k.contains(null) ? null : index.get(k);
                if (matches == null) {
                    if (type == JoinType.LEFT) {
                        out.add(joinRow(l, null, litems, ritems, rm, fields.length));
                    }
                    continue;
                }
                for (Object[] r : matches) {
                    out.add(joinRow(l, r, litems, ritems, rm, fields.length));
                }
            }
            return new LocalDataSet(new RowMeta(fields), out);
        }

        private List<Expr.Item> items(String[] fields, java.util.function.Predicate<String> isField) {
            List<Expr.Item> items = new ArrayList<>();
            for (String f : fields) {
                items.addAll(Expr.parseItems(f, isField));
            }
            return items;
        }

        /** The left row's environment; a select of one list also sees the right row's fields. */
        private Expr.Env leftEnv(Object[] l, Object[] r, RowMeta rm) {
            Expr.Env le = env(meta, l, null);
            if (!combined) {
                return le;
            }
            Object[] rr = r == null ? new Object[rm.getFieldCount()] : r;
            return new Expr.Env() {
                @Override
                public Object value(String name) {
                    return meta.getFieldIndex(name, false) >= 0 ? le.value(name) : rr[rm.getFieldIndex(name)];
                }

                @Override
                public DataType type(String name) {
                    return meta.getFieldIndex(name, false) >= 0 ? le.type(name) : rm.getDataType(rm.getFieldIndex(name));
                }
            };
        }

        private Object[] joinRow(Object[] l, Object[] r, List<Expr.Item> litems, List<Expr.Item> ritems, RowMeta rm, int n) {
            Object[] v = new Object[n];
            Expr.Env le = leftEnv(l, r, rm);
            for (int i = 0; i < litems.size(); i++) {
                v[i] = litems.get(i).expr.eval(le);
            }
            if (r != null) {
                Expr.Env re = env(rm, r, null);
                for (int i = 0; i < ritems.size(); i++) {
                    v[litems.size() + i] = ritems.get(i).expr.eval(re);
                }
            }
            return v;
        }
    }
}
