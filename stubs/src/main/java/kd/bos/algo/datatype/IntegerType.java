/* Stand-in for the host platform: the Integer column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    public IntegerType() {
        super("Integer");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Integer) {
            return v;
        }
        return v instanceof String && ((String) v).trim().isEmpty() ? 0 : toDecimal(v).intValue();
    }
}
