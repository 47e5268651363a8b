/* Stand-in for the host platform: DcJsonSerializer, a DynamicObject as JSON: properties by name,
 * references as ids, entries (and multi-select references) as arrays. */
package kd.bos.dataentity.serialization;

import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.services.Settings;
import kd.bos.util.JSONUtils;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object entity, Object option) {
        return tree((DynamicObject) entity).toString();
    }

    public Object deserializeFromString(String json, Object option) {
        try {
            return object((DynamicObjectType) binder.getType(), JSONUtils.MAPPER.readTree(json));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static ObjectNode tree(DynamicObject o) {
        ObjectNode n = JSONUtils.MAPPER.createObjectNode();
        DynamicObjectType t = o.getDynamicObjectType();
        for (IDataEntityProperty p : t.getProperties()) {
            int i = t.indexOf(p);
            if (p instanceof DynamicCollectionProperty) {
                ArrayNode rows = n.putArray(p.getName());
                o.getDynamicObjectCollection(p.getName()).forEach(r -> rows.add(tree(r)));
            } else {
                n.set(p.getName(), JSONUtils.MAPPER.valueToTree(p instanceof BasedataProp ? o.getRefId(i) : o.get(i)));
            }
        }
        return n;
    }

    static DynamicObject object(DynamicObjectType t, JsonNode n) {
        DynamicObject o = new DynamicObject(t);
        for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            IDataEntityProperty p = t.getProperties().get(f.getKey());
            if (p instanceof DynamicCollectionProperty) {
                for (JsonNode r : f.getValue()) {
                    o.getDynamicObjectCollection(p.getName()).add(object(((DynamicCollectionProperty) p).getItemType(), r));
                }
            } else if (p != null) {
                o.set(p.getName(), Settings.value(f.getValue()));
            }
        }
        return o;
    }
}
