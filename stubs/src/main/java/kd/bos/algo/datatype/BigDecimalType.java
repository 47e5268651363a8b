/* Stand-in for the host platform: the BigDecimal column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    public BigDecimalType() {
        super("BigDecimal");
    }

    @Override
    public Object convert(Object v) {
        return v == null ? null : toDecimal(v);
    }
}
