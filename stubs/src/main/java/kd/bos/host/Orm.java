/* Stand-in for the host platform: the ORM over the H2 tables: select strings and filters with dotted
 * paths through entries and references become SQL joins; entities load, save and delete with their
 * entries. */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.LocalDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    static DataType dataType(Class<?> c) {
        return c == String.class ? DataType.StringType : c == Integer.class ? DataType.IntegerType : c == BigDecimal.class ? DataType.BigDecimalType
                : c == Boolean.class ? DataType.BooleanType : c == Date.class ? DataType.DateType : DataType.LongType;
    }

    /** One SQL statement under construction: the joins its paths need, from the entity's table as t0. */
    static final class Sql implements Expr.Env {
        final MainEntityType root;
        final StringBuilder from = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final Set<String> collections = new HashSet<>();
        final Map<String, IDataEntityProperty> props = new HashMap<>();
        private final String prefix;

        Sql(MainEntityType root, String prefix) {
            this.root = root;
            this.prefix = prefix;
            from.append(root.getTable()).append(' ').append(prefix).append(0);
            aliases.put("", prefix + 0);
        }

        private String join(String path, DynamicObjectType t, String on) {
            return aliases.computeIfAbsent(path, p -> {
                String a = prefix + aliases.size();
                from.append(" left join ").append(t.getTable()).append(' ').append(a).append(" on ").append(String.format(on, a));
                return a;
            });
        }

        /** The SQL column of a path, and (in props) the property it ends on. */
        @Override
        public String column(String path) {
            String[] segs = path.split("\\.");
            DynamicObjectType cur = root;
            String alias = aliases.get("");
            StringBuilder curPath = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = cur.getProperties().get(seg);
                if (p == null && seg.toLowerCase(Locale.ROOT).endsWith("_id") && last
                        && cur.getProperties().get(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
                    p = cur.getProperties().get(seg.substring(0, seg.length() - 3));
                }
                if (p == null) {
                    throw new IllegalArgumentException("'" + path + "': no property '" + seg + "' in " + cur.getName() + " of entity " + root.getName());
                }
                curPath.append('.').append(seg.toLowerCase(Locale.ROOT));
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType et = ((DynamicCollectionProperty) p).getItemType();
                    String outer = alias;
                    String idCol = cur.getIdColumn();
                    alias = join(curPath.toString(), et, "%1$s." + et.getParentColumn() + " = " + outer + "." + idCol);
                    collections.add(curPath.toString());
                    cur = et;
                    if (last) {
                        props.put(path, et.getProperties().get("id"));
                        return alias + "." + et.getIdColumn();
                    }
                    continue;
                }
                String table = ((DynamicProperty) p).getTable();
                if (table != null) {
                    String outer = alias + "." + cur.getIdColumn();
                    DynamicObjectType lang = new DynamicObjectType(table);
                    lang.setStorage(table, "fid", null, null, Long.class);
                    alias = join(curPath + "#", lang, "%1$s.fid = " + outer);
                }
                if (p instanceof BasedataProp && !last) {
                    String next = segs[i + 1];
                    if ("id".equalsIgnoreCase(next) && i + 1 == segs.length - 1) {
                        props.put(path, p);
                        return alias + "." + p.getAlias();
                    }
                    MainEntityType ref = Meta.entity(((BasedataProp) p).getBaseEntityId());
                    String outer = alias;
                    alias = join(curPath.toString(), ref, "%1$s." + ref.getIdColumn() + " = " + outer + "." + p.getAlias());
                    cur = ref;
                    continue;
                }
                if (!last) {
                    throw new IllegalArgumentException("'" + path + "': '" + seg + "' is not a reference or an entry");
                }
                props.put(path, p);
                return alias + "." + p.getAlias();
            }
            throw new IllegalArgumentException("empty path");
        }

        @Override
        public DataType type(String path) {
            column(path);
            IDataEntityProperty p = props.get(path);
            return p instanceof BasedataProp ? DataType.LongType : dataType(p.getPropertyType());
        }

        @Override
        public Object value(String name) {
            throw new IllegalStateException("no value for " + name + " in SQL");
        }

        String id() {
            return aliases.get("") + "." + root.getIdColumn();
        }
    }

    /** A select statement: its SQL, arguments and result meta. */
    static final class Select {
        String sql;
        final List<Object> args = new ArrayList<>();
        final List<Field> fields = new ArrayList<>();
        final List<IDataEntityProperty> props = new ArrayList<>();
    }

    static Select select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Meta.entity(entity);
        Sql q = new Sql(t, "t");
        Select s = new Select();
        StringBuilder cols = new StringBuilder();
        List<Object> selectArgs = new ArrayList<>();
        for (Expr.Item item : Expr.parseItems(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields)) {
            if (cols.length() > 0) {
                cols.append(", ");
            }
            item.expr.sql(cols, q, selectArgs, null);
            s.fields.add(new Field(item.alias, item.expr.type(q)));
            s.props.add(item.expr instanceof Expr.Ident ? q.props.get(((Expr.Ident) item.expr).name) : null);
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                order.append(order.length() == 0 ? " order by " : ", ").append(q.column(parts[0]));
                if (parts.length > 1) {
                    order.append(' ').append(parts[1]);
                }
            }
        }
        String where = where(q, filters, s.args);
        s.sql = "select " + cols + " from " + q.from + where + order + (top > 0 ? " limit " + top : "");
        s.args.addAll(0, selectArgs);
        return s;
    }

    /** The where clause: a filter on paths the select already joins runs on its rows; one on other
     * entries picks the header rows that have a matching entry. */
    static String where(Sql q, QFilter[] filters, List<Object> args) {
        StringBuilder where = new StringBuilder();
        int sub = 0;
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f == null) {
                continue;
            }
            Expr e = Expr.parse(f.toString());
            Sql probe = new Sql(q.root, "p");
            e.sql(new StringBuilder(), probe, new ArrayList<>(), null);
            boolean inside = true;
            for (String c : probe.collections) {
                if (!q.collections.contains(c)) {
                    inside = false;
                }
            }
            where.append(where.length() == 0 ? " where " : " and ");
            if (inside) {
                e.sql(where, q, args, null);
            } else {
                Sql s = new Sql(q.root, "s" + (sub++) + "_");
                StringBuilder cond = new StringBuilder();
                e.sql(cond, s, args, null);
                where.append(q.id()).append(" in (select ").append(s.id()).append(" from ").append(s.from).append(" where ").append(cond).append(')');
            }
        }
        return where.toString();
    }

    private static Object normalize(IDataEntityProperty p, Object v) {
        if (v != null || p == null) {
            return v;
        }
        if (p instanceof BasedataProp) {
            return Meta.refIdType((BasedataProp) p) == String.class ? "" : (Object) 0L;
        }
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
    }

    public static LocalDataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top, RowMeta meta) {
        Select s = select(entity, selectFields, filters, orderBy, top);
        List<Object[]> rows = Database.rows(s.sql, s.args.toArray());
        for (Object[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                r[i] = normalize(s.props.get(i), r[i]);
            }
        }
        return new LocalDataSet(meta != null ? meta : new RowMeta(s.fields.toArray(new Field[0])), rows);
    }

    public static RowMeta rowMeta(String entity, String selectFields) {
        return new RowMeta(select(entity, selectFields, null, null, 0).fields.toArray(new Field[0]));
    }

    /** Query rows as plain objects whose properties are the select's names; references as ids. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        LocalDataSet ds = queryDataSet(entity, selectFields, filters, orderBy, top, null);
        DynamicObjectType t = new DynamicObjectType(entity);
        for (Field f : ds.getRowMeta().getFields()) {
            if (t.getProperties().get(f.getName()) == null) {
                t.addProperty(new DynamicProperty(f.getName(), f.getName(), javaType(f.getDataType()), null));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Object[] r : ds.rows()) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < r.length; i++) {
                o.set(t.indexOf(t.getProperties().get(ds.getRowMeta().getField(i).getName())), r[i]);
            }
            out.add(o);
        }
        return out;
    }

    static Class<?> javaType(DataType t) {
        return t == DataType.StringType ? String.class : t == DataType.IntegerType ? Integer.class : t == DataType.BigDecimalType ? BigDecimal.class
                : t == DataType.BooleanType ? Boolean.class : t == DataType.DateType || t == DataType.TimestampType ? Date.class : Long.class;
    }

    // ------------------------------------------------------------------ entities

    /** The ids of the entity's rows that pass the filters, in the given order. */
    public static List<Object> ids(MainEntityType t, QFilter[] filters, String orderBy) {
        Sql q = new Sql(t, "t");
        List<Object> args = new ArrayList<>();
        String where = where(q, filters, args);
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                order.append(order.length() == 0 ? " order by " : ", ").append(q.column(parts[0])).append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        List<Object> ids = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (Object[] r : Database.rows("select " + q.id() + " from " + q.from + where + order, args.toArray())) {
            if (seen.add(r[0])) {
                ids.add(r[0]);
            }
        }
        return ids;
    }

    public static DynamicObject[] load(MainEntityType t, QFilter[] filters, String orderBy) {
        return load(t, ids(t, filters, orderBy));
    }

    /** Whole objects with their entries, in the order of the ids; missing ids are skipped. */
    public static DynamicObject[] load(DynamicObjectType t, Collection<?> ids) {
        List<Object> typed = new ArrayList<>();
        for (Object id : ids) {
            typed.add(t.getIdType() == Long.class && id instanceof String ? (Object) Long.valueOf(((String) id).trim()) : id);
        }
        Map<Object, DynamicObject> byId = loadRows(t, t.getIdColumn(), typed, null);
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : typed) {
            DynamicObject o = byId.get(key(id));
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id == null ? null : id.toString();
    }

    /** Loads rows of a type whose column is in the values; for entries, adds each to its parent's collection. */
    private static Map<Object, DynamicObject> loadRows(DynamicObjectType t, String column, Collection<?> values, Map<Object, DynamicObject> parents) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        if (values.isEmpty()) {
            return out;
        }
        List<IDataEntityProperty> stored = new ArrayList<>();
        List<DynamicCollectionProperty> json = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                if (((DynamicCollectionProperty) p).getItemType().getJsonColumn() != null) {
                    json.add((DynamicCollectionProperty) p);
                }
            } else if (((DynamicProperty) p).getTable() == null) {
                stored.add(p);
                cols.append(cols.length() == 0 ? "" : ", ").append(p.getAlias());
            }
        }
        for (DynamicCollectionProperty p : json) {
            cols.append(", ").append(p.getItemType().getJsonColumn());
        }
        if (t.getParentColumn() != null) {
            cols.append(", ").append(t.getParentColumn());
        }
        List<Object> list = new ArrayList<>(values);
        for (int from = 0; from < list.size(); from += 500) {
            List<Object> part = list.subList(from, Math.min(list.size(), from + 500));
            StringBuilder sql = new StringBuilder("select ").append(cols).append(" from ").append(t.getTable()).append(" where ").append(column).append(" in (");
            for (int i = 0; i < part.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(')');
            if (t.getSeqColumn() != null) {
                sql.append(" order by ").append(t.getSeqColumn()).append(", ").append(t.getIdColumn());
            } else if (t.getParentColumn() != null) {
                sql.append(" order by ").append(t.getIdColumn());
            }
            for (Object[] r : Database.rows(sql.toString(), part.toArray())) {
                DynamicObject o = new DynamicObject(t);
                for (int i = 0; i < stored.size(); i++) {
                    Object v = r[i];
                    IDataEntityProperty p = stored.get(i);
                    o.set(t.indexOf(p), p instanceof BasedataProp ? v : normalize(p, v));
                }
                out.put(key(o.getPkValue()), o);
                for (int i = 0; i < json.size(); i++) {
                    Json.read(o.getDynamicObjectCollection(json.get(i).getName()), (String) r[stored.size() + i]);
                }
                if (parents != null) {
                    DynamicObject parent = parents.get(key(r[stored.size() + json.size()]));
                    for (IDataEntityProperty p : ((DynamicObjectType) parent.getDynamicObjectType()).getProperties()) {
                        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() == t) {
                            parent.getDynamicObjectCollection(p.getName()).add(o);
                        }
                    }
                }
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType().getTable() != null) {
                DynamicObjectType et = ((DynamicCollectionProperty) p).getItemType();
                loadRows(et, et.getParentColumn(), out.keySet(), out);
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).getTable() != null && !out.isEmpty()) {
                String table = ((DynamicProperty) p).getTable();
                List<Object> ids = new ArrayList<>(out.keySet());
                String marks = String.join(",", java.util.Collections.nCopies(ids.size(), "?"));
                for (Object[] r : Database.rows("select fid, " + p.getAlias() + " from " + table + " where fid in (" + marks + ")", ids.toArray())) {
                    DynamicObject o = out.get(key(r[0]));
                    if (o != null) {
                        o.set(t.indexOf(p), r[1]);
                    }
                }
            }
        }
        out.values().forEach(DynamicObject::stored);
        return out;
    }

    /** A referenced object, or null when the id names no row. */
    public static DynamicObject loadRef(String entity, Object id) {
        DynamicObject[] found = load(Meta.entity(entity), java.util.Collections.singletonList(id));
        return found.length == 0 ? null : found[0];
    }

    // ------------------------------------------------------------------ save and delete

    public static void save(DynamicObject[] objects) {
        Database.Frame tx = Database.begin(false);
        try {
            for (DynamicObject o : objects) {
                saveRow(o, o.getDynamicObjectType(), null);
            }
        } catch (RuntimeException e) {
            Database.markRollback(tx);
            throw e;
        } finally {
            Database.end(tx);
        }
    }

    private static boolean empty(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0) || (id instanceof String && ((String) id).trim().isEmpty());
    }

    private static void saveRow(DynamicObject o, DynamicObjectType t, Object parentId) {
        Object id = o.getPkValue();
        if (empty(id)) {
            id = t.getIdType() == String.class ? String.valueOf(Database.nextId()) : (Object) Database.nextId();
            o.set(0, id);
        }
        boolean exists = !Database.rows("select 1 from " + t.getTable() + " where " + t.getIdColumn() + " = ?", new Object[]{id}).isEmpty();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<IDataEntityProperty> elsewhere = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            int i = t.indexOf(p);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                String json = item.getJsonColumn() == null ? null : Json.write(o.getDynamicObjectCollection(p.getName()));
                if (json != null) {
                    int at = cols.indexOf(item.getJsonColumn());
                    if (at >= 0) {
                        cols.remove(at);
                        vals.remove(at);
                    }
                    cols.add(item.getJsonColumn());
                    vals.add(json);
                }
                continue;
            }
            if (exists && !o.isChanged(i)) {
                continue;
            }
            if (((DynamicProperty) p).getTable() != null) {
                elsewhere.add(p);
                continue;
            }
            if (cols.contains(p.getAlias())) {
                continue;
            }
            Object v = p instanceof BasedataProp ? o.getRefId(i) : o.get(i);
            if (p instanceof BasedataProp && v == null) {
                v = normalize(p, null);
            }
            cols.add(p.getAlias());
            vals.add(v == null ? ((DynamicProperty) p).getDefaultValue() : v);
        }
        if (t.getParentColumn() != null) {
            cols.add(t.getParentColumn());
            vals.add(parentId);
        }
        StringBuilder sql = new StringBuilder();
        if (exists) {
            sql.append("update ").append(t.getTable()).append(" set ");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            sql.append(" where ").append(t.getIdColumn()).append(" = ?");
            vals.add(id);
        } else {
            sql.append("insert into ").append(t.getTable()).append(" (").append(String.join(", ", cols)).append(") values (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')');
        }
        if (!cols.isEmpty()) {
            Database.execute(sql.toString(), vals.toArray());
        }
        for (IDataEntityProperty p : elsewhere) {
            String table = ((DynamicProperty) p).getTable();
            Object v = p instanceof BasedataProp ? o.getRefId(t.indexOf(p)) : o.get(t.indexOf(p));
            if (Database.execute("update " + table + " set " + p.getAlias() + " = ? where fid = ?", new Object[]{v, id}) == 0) {
                Database.execute("insert into " + table + " (fpkid, fid, flocaleid, " + p.getAlias() + ") values (?, ?, 'zh_CN', ?)",
                        new Object[]{String.valueOf(Database.nextId()), id, v});
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || ((DynamicCollectionProperty) p).getItemType().getTable() == null) {
                continue;
            }
            DynamicObjectType et = ((DynamicCollectionProperty) p).getItemType();
            DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
            Set<Object> kept = new HashSet<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (et.getSeqColumn() != null) {
                    row.set("seq", i + 1);
                }
                saveRow(row, et, id);
                kept.add(key(row.getPkValue()));
            }
            List<Object> gone = new ArrayList<>();
            for (Object[] r : Database.rows("select " + et.getIdColumn() + " from " + et.getTable() + " where " + et.getParentColumn() + " = ?", new Object[]{id})) {
                if (!kept.contains(key(r[0]))) {
                    gone.add(r[0]);
                }
            }
            deleteRows(et, gone);
        }
        o.stored();
    }

    public static int delete(MainEntityType t, QFilter[] filters) {
        List<Object> ids = ids(t, filters, null);
        deleteRows(t, ids);
        return ids.size();
    }

    public static void deleteRows(DynamicObjectType t, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType().getTable() != null) {
                DynamicObjectType et = ((DynamicCollectionProperty) p).getItemType();
                List<Object> children = new ArrayList<>();
                for (Object id : ids) {
                    for (Object[] r : Database.rows("select " + et.getIdColumn() + " from " + et.getTable() + " where " + et.getParentColumn() + " = ?", new Object[]{id})) {
                        children.add(r[0]);
                    }
                }
                deleteRows(et, children);
            }
        }
        for (Object id : ids) {
            Database.execute("delete from " + t.getTable() + " where " + t.getIdColumn() + " = ?", new Object[]{id});
        }
    }
}
