/* Stand-in for the host platform: the Long column type. */
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    public LongType() {
        super("Long");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Long) {
            return v;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof String && ((String) v).trim().isEmpty() ? 0L : toDecimal(v).longValue();
    }
}
