/* Stand-in for the host platform: the column types of a DataSet, each able to coerce a value to itself. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.DoubleType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public abstract class DataType implements Serializable {
    public static final StringType StringType = new StringType();
    public static final LongType LongType = new LongType();
    public static final IntegerType IntegerType = new IntegerType();
    public static final BigDecimalType BigDecimalType = new BigDecimalType();
    public static final BooleanType BooleanType = new BooleanType();
    public static final DateType DateType = new DateType();
    public static final TimestampType TimestampType = new TimestampType();
    public static final DoubleType DoubleType = new DoubleType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    /** Coerces a value to this type's Java class; null stays null. */
    public abstract Object convert(Object value);

    public boolean isNumber() {
        return this == LongType || this == IntegerType || this == BigDecimalType || this == DoubleType;
    }

    /** The type a column takes when values of both types meet (union, case branches, arithmetic). */
    public static DataType wider(DataType a, DataType b) {
        if (a == null) {
            return b;
        }
        if (b == null || a == b) {
            return a;
        }
        if (a.isNumber() && b.isNumber()) {
            if (a == BigDecimalType || b == BigDecimalType || a == DoubleType || b == DoubleType) {
                return BigDecimalType;
            }
            return LongType;
        }
        if ((a == DateType || a == TimestampType) && (b == DateType || b == TimestampType)) {
            return a;
        }
        return StringType;
    }

    /** The type of a Java value. */
    public static DataType of(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float || v instanceof java.math.BigInteger) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        return StringType;
    }

    protected static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return name;
    }
}
