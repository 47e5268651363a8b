/* Stand-in for the host platform: saves records given as JSON (entity -> records, entries nested under
 * their keys, references as ids) through the ORM; also the preset rows of the metadata. */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class Loader {
    private Loader() {
    }

    /** Saves the records of a JSON file; returns how many, per entity, in the order of the file. */
    public static String load(File file) throws IOException {
        JsonNode root = Meta.JSON.readTree(file);
        StringBuilder done = new StringBuilder();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            MainEntityType t = Meta.entity(e.getKey());
            DynamicObject[] objs = new DynamicObject[e.getValue().size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = record(t, e.getValue().get(i));
            }
            Orm.save(objs);
            done.append(done.length() == 0 ? "" : ", ").append(e.getKey()).append(": ").append(objs.length);
        }
        return done.toString();
    }

    static DynamicObject record(DynamicObjectType t, JsonNode j) {
        DynamicObject o = new DynamicObject(t);
        for (Iterator<Map.Entry<String, JsonNode>> it = j.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            IDataEntityProperty p = t.getProperties().get(f.getKey());
            if (p == null) {
                throw new IllegalArgumentException("no field " + f.getKey() + " in " + t.getName());
            }
            JsonNode v = f.getValue();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (JsonNode r : v) {
                    rows.add(r.isObject() ? record(item, r) : ref(item, r));
                }
            } else {
                o.set(p.getName(), v.isNull() ? null : v.isNumber() ? v.numberValue() : v.isBoolean() ? v.booleanValue() : v.asText());
            }
        }
        return o;
    }

    private static DynamicObject ref(DynamicObjectType item, JsonNode id) {
        DynamicObject row = new DynamicObject(item);
        row.set("fbasedataid", id.asLong());
        return row;
    }

    /** Saves the metadata's preset rows that are not stored yet. */
    static void presets() {
        for (String n : Meta.names()) {
            JsonNode j = Meta.json(n);
            if (!j.has("presets")) {
                continue;
            }
            MainEntityType t = Meta.entity(n);
            for (JsonNode r : j.get("presets")) {
                Object id = t.getIdType() == String.class ? (Object) r.path("id").asText() : (Object) r.path("id").asLong();
                if (Orm.load(t, java.util.Collections.singletonList(id)).length == 0) {
                    Orm.save(new DynamicObject[]{record(t, r)});
                }
            }
        }
    }
}
