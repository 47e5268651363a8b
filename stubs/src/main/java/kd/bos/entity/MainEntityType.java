/* Stand-in for the host platform: the type of an entity's header, with its entries below it. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** A property of the header or of any entry, by key or by dotted path through entries. */
    public IDataEntityProperty findProperty(String name) {
        if (name.contains(".")) {
            DynamicObjectType t = this;
            String[] parts = name.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                IDataEntityProperty p = t.getProperties().get(parts[i]);
                if (!(p instanceof DynamicCollectionProperty)) {
                    return null;
                }
                t = ((DynamicCollectionProperty) p).getItemType();
            }
            return t.getProperties().get(parts[parts.length - 1]);
        }
        return getAllFields().get(name.toLowerCase());
    }

    /** Every field of the header and its entries, by lower-case key; the header's first. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType t, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                all.putIfAbsent(p.getName().toLowerCase(), p);
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) p).getItemType(), all);
            }
        }
    }
}
