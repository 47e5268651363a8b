/* Stand-in for the host platform: a mutable row of a DataSetX job, read and written by position. */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;

public class RowX implements Serializable {
    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int i) {
        return values[i];
    }

    public void set(int i, Object value) {
        values[i] = value;
    }

    public String getString(int i) {
        return (String) DataType.StringType.convert(values[i]);
    }

    public Long getLong(int i) {
        return (Long) DataType.LongType.convert(values[i]);
    }

    public Integer getInteger(int i) {
        return (Integer) DataType.IntegerType.convert(values[i]);
    }

    public BigDecimal getBigDecimal(int i) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[i]);
    }

    public Boolean getBoolean(int i) {
        return (Boolean) DataType.BooleanType.convert(values[i]);
    }

    public Date getDate(int i) {
        return (Date) DataType.DateType.convert(values[i]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
