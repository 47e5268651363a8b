/* Stand-in for the host platform: the type of a DynamicObject: its properties and, for stored types, the
 * table with its id, parent and sequence columns. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;
    private String table;
    private String idColumn = "fid";
    private String parentColumn;
    private String seqColumn;
    private Class<?> idType = Long.class;
    private String jsonColumn;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
        if (p instanceof DynamicCollectionProperty) {
            ((DynamicCollectionProperty) p).getItemType().parent = this;
        }
    }

    public int indexOf(IDataEntityProperty p) {
        return properties.indexOf(p);
    }

    public void setStorage(String table, String idColumn, String parentColumn, String seqColumn, Class<?> idType) {
        this.table = table;
        this.idColumn = idColumn;
        this.parentColumn = parentColumn;
        this.seqColumn = seqColumn;
        this.idType = idType;
    }

    /** For rows kept as JSON in a column of the parent's table: that column. */
    public String getJsonColumn() {
        return jsonColumn;
    }

    public void setJsonColumn(String jsonColumn) {
        this.jsonColumn = jsonColumn;
    }

    public String getTable() {
        return table;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public String getSeqColumn() {
        return seqColumn;
    }

    public Class<?> getIdType() {
        return idType;
    }

    @Override
    public String toString() {
        return name;
    }
}
