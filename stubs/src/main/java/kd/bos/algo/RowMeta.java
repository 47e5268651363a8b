/* Stand-in for the host platform: the fields of a DataSet row; a name matches its own field first, else any
 * field without regard to case. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, Integer> exact = new HashMap<>();

    public RowMeta(Field... fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
            exact.putIfAbsent(fields[i].getName(), i);
        }
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = name == null ? null : exact.getOrDefault(name.trim(), index.get(name.trim().toLowerCase(Locale.ROOT)));
        if (i == null && failIfMissing) {
            throw new AlgoException("Field '" + name + "' not found in " + this);
        }
        return i == null ? -1 : i;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(String name, boolean failIfMissing) {
        int i = getFieldIndex(name, failIfMissing);
        return i < 0 ? null : fields[i];
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
