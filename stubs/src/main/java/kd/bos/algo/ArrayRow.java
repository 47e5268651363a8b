/* Stand-in for the host platform: the stand-in's own Row over an array of values. */
package kd.bos.algo;

import java.util.Arrays;

public class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
