/* Stand-in for the host platform: the String column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    public StringType() {
        super("String");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof String) {
            return v;
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).toPlainString();
        }
        return v.toString();
    }
}
