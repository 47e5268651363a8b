/* Stand-in for the host platform: the Date column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public DateType() {
        super("Date");
    }

    @Override
    public Object convert(Object v) {
        Object d = TimestampType.convert(v);
        return d == null || d.getClass() == java.util.Date.class ? d : new java.util.Date(((java.util.Date) d).getTime());
    }
}
