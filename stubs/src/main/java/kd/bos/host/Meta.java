/* Stand-in for the host platform: reads the entity metadata files (src/main/resources/metadata/*.json)
 * into entity types, and gives the DDL of their tables. */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ParentBasedataProp;

public final class Meta {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JsonNode> FILES = new ConcurrentHashMap<>();

    private Meta() {
    }

    /** The raw metadata file of an entity or form, or null when there is none. */
    public static JsonNode json(String name) {
        JsonNode j = FILES.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                return in == null ? JSON.nullNode() : JSON.readTree(in);
            } catch (IOException e) {
                throw new IllegalStateException("bad metadata " + n, e);
            }
        });
        return j.isNull() ? null : j;
    }

    public static MainEntityType entity(String name) {
        MainEntityType t = TYPES.get(name.toLowerCase(Locale.ROOT));
        if (t == null) {
            JsonNode j = json(name);
            if (j == null || !j.has("table")) {
                throw new IllegalArgumentException("No entity metadata for " + name);
            }
            t = build(name, j);
            TYPES.putIfAbsent(name.toLowerCase(Locale.ROOT), t);
            t = TYPES.get(name.toLowerCase(Locale.ROOT));
        }
        return t;
    }

    /** The names of every metadata file. */
    public static List<String> names() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> en = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        names.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        java.util.Collections.sort(names);
        return names;
    }

    private static MainEntityType build(String name, JsonNode j) {
        MainEntityType t = new MainEntityType(j.path("name").asText(name));
        Class<?> idType = "text".equals(j.path("idType").asText()) ? String.class : Long.class;
        t.setStorage(j.get("table").asText(), j.path("idColumn").asText("fid"), null, null, idType);
        t.addProperty(new DynamicProperty("id", t.getIdColumn(), idType, idType == Long.class ? (Object) 0L : ""));
        fill(t, t, j, 0);
        return t;
    }

    private static void fill(MainEntityType main, DynamicObjectType t, JsonNode j, int level) {
        for (Iterator<Map.Entry<String, JsonNode>> it = j.path("fields").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            t.addProperty(property(main, t, f.getKey(), f.getValue()));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = j.path("entries").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode spec = e.getValue();
            EntryType et = new EntryType(e.getKey());
            String idCol = spec.path("idColumn").asText(level == 0 ? "fentryid" : "fdetailid");
            et.setStorage(spec.path("table").asText(null), idCol, spec.path("parentColumn").asText(t.getIdColumn()), "fseq", Long.class);
            et.setJsonColumn(spec.path("jsonColumn").asText(null));
            et.addProperty(new DynamicProperty("id", idCol, Long.class, 0L));
            et.addProperty(new DynamicProperty("seq", "fseq", Integer.class, 0));
            t.addProperty(new DynamicCollectionProperty(e.getKey(), et));
            fill(main, et, spec, level + 1);
        }
    }

    private static DynamicProperty property(MainEntityType main, DynamicObjectType owner, String key, JsonNode spec) {
        String type = spec.isTextual() ? spec.asText() : spec.path("type").asText();
        String col = spec.path("column").asText("f" + key.toLowerCase(Locale.ROOT));
        String ref = spec.path("ref").asText(null);
        JsonNode def = spec.path("default");
        DynamicProperty p = simple(key, type, col, def);
        if (p != null) {
            p.setTable(spec.path("table").asText(null));
            return p;
        }
        switch (type) {
            case "ref": {
                DynamicProperty r = "parent".equals(key) && main.getName().equals(ref) ? new ParentBasedataProp(key, col, ref) : new BasedataProp(key, col, ref);
                r.setTable(spec.path("table").asText(null));
                return r;
            }
            case "flex":
                return new FlexProp(key, col, ref);
            case "mulref": {
                EntryType item = new EntryType(key);
                item.setStorage(owner.getTable() + "_" + key.toLowerCase(Locale.ROOT), "fpkid", owner.getIdColumn(), null, Long.class);
                item.addProperty(new DynamicProperty("id", "fpkid", Long.class, 0L));
                item.addProperty(new BasedataProp("fbasedataid", "fbasedataid", ref));
                return new DynamicCollectionProperty(key, item);
            }
            default:
                throw new IllegalArgumentException("field " + key + " of " + main.getName() + ": unknown type " + type);
        }
    }

    private static DynamicProperty simple(String key, String type, String col, JsonNode def) {
        switch (type) {
            case "text":
                return new DynamicProperty(key, col, String.class, def.isMissingNode() ? "" : def.isNull() ? null : def.asText());
            case "int":
                return new DynamicProperty(key, col, Integer.class, def.isMissingNode() ? 0 : def.asInt());
            case "long":
                return new DynamicProperty(key, col, Long.class, def.isMissingNode() ? 0L : def.asLong());
            case "decimal":
                return new DynamicProperty(key, col, BigDecimal.class, def.isMissingNode() ? BigDecimal.ZERO : new BigDecimal(def.asText()));
            case "date":
                return new DynamicProperty(key, col, Date.class, null);
            case "bool":
                return new DynamicProperty(key, col, Boolean.class, def.isMissingNode() ? Boolean.FALSE : def.asBoolean());
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ DDL

    /** CREATE TABLE statements for every table the metadata names, columns merged across entities. */
    public static List<String> ddl() {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        Map<String, String> keys = new LinkedHashMap<>();
        for (String n : names()) {
            JsonNode j = json(n);
            if (j.has("table")) {
                columns(entity(n), tables, keys);
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = j.path("tables").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> tb = it.next();
                Map<String, String> cols = tables.computeIfAbsent(tb.getKey().toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
                for (Iterator<Map.Entry<String, JsonNode>> c = tb.getValue().fields(); c.hasNext(); ) {
                    Map.Entry<String, JsonNode> col = c.next();
                    cols.putIfAbsent(col.getKey().toLowerCase(Locale.ROOT), sqlType(col.getValue().asText()));
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> tb : tables.entrySet()) {
            StringBuilder sb = new StringBuilder("create table if not exists ").append(tb.getKey()).append(" (");
            String key = keys.get(tb.getKey());
            boolean first = true;
            for (Map.Entry<String, String> c : tb.getValue().entrySet()) {
                sb.append(first ? "" : ", ").append(c.getKey()).append(' ').append(c.getValue());
                if (c.getKey().equals(key)) {
                    sb.append(" primary key");
                }
                first = false;
            }
            out.add(sb.append(')').toString());
        }
        return out;
    }

    private static void columns(DynamicObjectType t, Map<String, Map<String, String>> tables, Map<String, String> keys) {
        if (t.getTable() == null) {
            return;
        }
        String table = t.getTable().toLowerCase(Locale.ROOT);
        Map<String, String> cols = tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
        keys.putIfAbsent(table, t.getIdColumn().toLowerCase(Locale.ROOT));
        if (t.getParentColumn() != null) {
            cols.putIfAbsent(t.getParentColumn().toLowerCase(Locale.ROOT), t.getParent() instanceof DynamicObjectType
                    && ((DynamicObjectType) t.getParent()).getIdType() == String.class ? sqlType("text") : sqlType("long"));
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                columns(item, tables, keys);
                if (item.getJsonColumn() != null) {
                    cols.putIfAbsent(item.getJsonColumn().toLowerCase(Locale.ROOT), sqlType("text"));
                }
            } else if (((DynamicProperty) p).getTable() == null) {
                Class<?> c = p.getPropertyType();
                String sql = c == String.class || p instanceof BasedataProp && refIdType((BasedataProp) p) == String.class ? sqlType("text")
                        : c == Integer.class ? sqlType("int") : c == BigDecimal.class ? sqlType("decimal")
                        : c == Date.class ? sqlType("date") : c == Boolean.class ? "boolean default " + ((DynamicProperty) p).getDefaultValue() : sqlType("long");
                cols.putIfAbsent(p.getAlias().toLowerCase(Locale.ROOT), sql);
            }
        }
    }

    /** The id type of the entity a reference points to. */
    public static Class<?> refIdType(BasedataProp p) {
        JsonNode j = json(p.getBaseEntityId());
        return j != null && "text".equals(j.path("idType").asText()) ? String.class : Long.class;
    }

    static String sqlType(String type) {
        switch (type) {
            case "text":
                return "varchar default ''";
            case "int":
                return "int default 0";
            case "decimal":
                return "decimal(38,10) default 0";
            case "date":
                return "timestamp";
            case "bool":
                return "boolean default false";
            default:
                return "bigint default 0";
        }
    }
}
