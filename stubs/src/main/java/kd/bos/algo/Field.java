/* Stand-in for the host platform: a named, typed column of a DataSet. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private final String name;
    private final String alias;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, dataType, name);
    }

    public Field(String name, DataType dataType, String alias) {
        this.name = name;
        this.dataType = dataType;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
