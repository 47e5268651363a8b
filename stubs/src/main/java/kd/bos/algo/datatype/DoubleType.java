/* Stand-in for the host platform: the Double column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DoubleType extends DataType {
    public DoubleType() {
        super("Double");
    }

    @Override
    public Object convert(Object v) {
        return v == null ? null : toDecimal(v).doubleValue();
    }
}
