/* Stand-in for the host platform: the Boolean column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    public BooleanType() {
        super("Boolean");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
