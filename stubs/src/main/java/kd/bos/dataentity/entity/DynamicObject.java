/* Stand-in for the host platform: a data entity: values by property; references hold the referenced
 * object (loaded when first read), entries hold collections of rows. Once loaded or saved it keeps which
 * properties are set after, so that its next save updates only those (as the host's ORM does). */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Meta;
import kd.bos.host.Orm;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Object[] values;
    private Object parent;
    private BitSet changed;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (int i = 0; i < values.length; i++) {
            IDataEntityProperty p = type.getProperties().get(i);
            if (p instanceof DynamicCollectionProperty) {
                values[i] = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            } else if (!(p instanceof BasedataProp)) {
                values[i] = ((DynamicProperty) p).getDefaultValue();
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    private int index(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException("Property '" + name + "' not found in " + type.getName());
        }
        return type.indexOf(p);
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && refOfId(name) != null) {
            Object id = getRefId(type.indexOf(refOfId(name)));
            return id == null ? 0L : id;
        }
        int dot = name.indexOf('.');
        if (p == null && dot > 0 && type.getProperties().get(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return get(index(name));
    }

    /** The reference that a name "x_id" stands for, or null. */
    private IDataEntityProperty refOfId(String name) {
        if (!name.toLowerCase().endsWith("_id")) {
            return null;
        }
        IDataEntityProperty p = type.getProperties().get(name.substring(0, name.length() - 3));
        return p instanceof BasedataProp ? p : null;
    }

    /** The value of the property at that position (the stand-in's own call). */
    public Object get(int i) {
        IDataEntityProperty p = type.getProperties().get(i);
        if (p instanceof BasedataProp && values[i] != null && !(values[i] instanceof DynamicObject)) {
            values[i] = Orm.loadRef(((BasedataProp) p).getBaseEntityId(), values[i]);
        }
        return values[i];
    }

    /** The id a reference holds, without loading it (the stand-in's own call). */
    public Object getRefId(int i) {
        Object v = values[i];
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty ref = type.getProperties().get(name) == null ? refOfId(name) : null;
        set(ref != null ? type.indexOf(ref) : index(name), value);
    }

    /** Sets the property at that position (the stand-in's own call). */
    public void set(int i, Object value) {
        IDataEntityProperty p = type.getProperties().get(i);
        if (p instanceof BasedataProp) {
            if (value instanceof Number && ((Number) value).longValue() == 0) {
                value = null;
            } else if (value instanceof Number) {
                value = ((Number) value).longValue();
            } else if (value instanceof String) {
                boolean textId = Meta.entity(((BasedataProp) p).getBaseEntityId()).getIdType() == String.class;
                value = ((String) value).trim().isEmpty() || "0".equals(value) ? null : textId ? value : Long.valueOf((String) value);
            }
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection c = (DynamicObjectCollection) values[i];
            if (value != c) {
                c.clear();
                if (value != null) {
                    ((DynamicObjectCollection) value).forEach(c::add);
                }
            }
            return;
        } else if (value != null) {
            Class<?> c = p.getPropertyType();
            DataType t = c == String.class ? DataType.StringType : c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType
                    : c == BigDecimal.class ? DataType.BigDecimalType : c == Boolean.class ? DataType.BooleanType : c == Date.class ? DataType.DateType : null;
            if (t != null && !(t == DataType.StringType && !(value instanceof String) && !(value instanceof Number) && !(value instanceof Character))) {
                try {
                    value = t.convert(value);
                } catch (RuntimeException e) {
                    // keeps a value of another kind as it is
                }
            }
        }
        values[i] = value;
        if (changed != null) {
            changed.set(i);
        }
    }

    /** Marks the object as stored: a save of it then writes only the properties set again (the stand-in's own call). */
    public void stored() {
        changed = new BitSet();
    }

    /** Whether a save writes the property at that position: all of a new object, the ones set since of a stored one. */
    public boolean isChanged(int i) {
        return changed == null || changed.get(i);
    }

    /**
     * This stub always takes the key from position 0, the first property of the type; the host
     * reads the property the type declares as its primary key.
     */
    public Object getPkValue() {
        return values[0];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null || v instanceof String ? (String) v : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : (Long) DataType.LongType.convert(v);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (Integer) DataType.IntegerType.convert(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) DataType.BooleanType.convert(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(name));
    }

    public Date getDate(String name) {
        return (Date) DataType.DateType.convert(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(type.getProperties().get(i).getName()).append('=');
            Object v = values[i];
            sb.append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return sb.append('}').toString();
    }
}
