/* Stand-in for the host platform: a simple property: its name, column, Java type and default value. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private final String name;
    private final String alias;
    private final Class<?> propertyType;
    private final Object defaultValue;
    private IDataEntityType parent;
    private String table;

    public DynamicProperty(String name, String alias, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The table that holds the column when it is not the owner's (a language table keyed by fid). */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
