/* Stand-in for the host platform: the Timestamp column type. */
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
    public TimestampType() {
        super("Timestamp");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Date) {
            return v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }
}
