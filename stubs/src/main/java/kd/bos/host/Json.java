/* Stand-in for the host platform: entry rows kept as JSON in a column of their parent row:
 * {"index": [field names], "data": [[values of one row], ...]}, references as ids (also under name_id). */
package kd.bos.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

final class Json {
    private Json() {
    }

    static void read(DynamicObjectCollection rows, String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            JsonNode root = Meta.JSON.readTree(json);
            JsonNode index = root.path("index");
            DynamicObjectType t = rows.getDynamicObjectType();
            for (JsonNode data : root.path("data")) {
                DynamicObject row = rows.addNew();
                for (int i = 0; i < index.size(); i++) {
                    IDataEntityProperty p = t.getProperties().get(index.get(i).asText());
                    JsonNode v = data.get(i);
                    if (p != null && v != null && !v.isNull()) {
                        row.set(t.indexOf(p), v.isNumber() ? v.decimalValue() : v.isBoolean() ? (Object) v.booleanValue() : v.asText());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("bad entry JSON " + json, e);
        }
    }

    /** The JSON of the rows (new rows get ids and sequence numbers), or null when there are none. */
    static String write(DynamicObjectCollection rows) {
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObjectType t = rows.getDynamicObjectType();
        List<String> index = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            index.add(p.getName());
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof BasedataProp) {
                index.add(p.getName() + "_id");
            }
        }
        List<List<Object>> data = new ArrayList<>();
        int seq = 0;
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0) {
                row.set("id", Database.nextId());
            }
            if (t.getProperties().get("seq") != null) {
                row.set("seq", ++seq);
            }
            List<Object> values = new ArrayList<>();
            for (IDataEntityProperty p : t.getProperties()) {
                values.add(p instanceof BasedataProp ? row.getRefId(t.indexOf(p)) : row.get(t.indexOf(p)));
            }
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof BasedataProp) {
                    values.add(row.getRefId(t.indexOf(p)));
                }
            }
            data.add(values);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("data", data);
        root.put("index", index);
        try {
            return Meta.JSON.writeValueAsString(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
