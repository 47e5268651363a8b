/* Stand-in for the host platform: one row of a DataSet, read by field name or position. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    default Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    default Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convert(get(field));
    }

    default Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }

    default String getString(int index) {
        return (String) DataType.StringType.convert(get(index));
    }

    default Long getLong(int index) {
        return (Long) DataType.LongType.convert(get(index));
    }

    default BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(index));
    }
}
