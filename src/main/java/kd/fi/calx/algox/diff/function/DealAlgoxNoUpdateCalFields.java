/*
 * The listed fields are reset by writing into the incoming RowX itself, at indexes of the input
 * layout. Only afterwards is the noupdatecalfields column cut out, by copying the row into a
 * shorter array. getResultRowMeta drops the same column from the field list, so the collected
 * values and the declared layout line up position for position. There is no name prefix, so listed
 * names are matched as written.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Row-by-row variant on RowX. It resets the fields named under "setnull" in noupdatecalfields to
 * type defaults and collects each row without the noupdatecalfields column.
 */
public class DealAlgoxNoUpdateCalFields extends GroupReduceFunction {

    private RowMeta rowMeta;

    public DealAlgoxNoUpdateCalFields(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> it = iterable.iterator();

        while (it.hasNext()) {
            RowX row = it.next();
            // Read by index, so rowMeta must contain noupdatecalfields. A null or empty string
            // parses to null and skips the reset.
            String noUpdateCalFields = row.getString(rowMeta.getFieldIndex("noupdatecalfields"));
            JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
            if (jsonObject != null) {
                JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
                for (Object noupdateField : noupdateFields) {
                    if (noupdateField == null) continue;
                    String field = noupdateField.toString();
                    if (rowMeta.getFieldIndex(field, false) >= 0) {
                        // Writes into the incoming row while it still has the input layout, so
                        // rowMeta indexes are valid here.
                        row.set(rowMeta.getFieldIndex(field), getDefaultVal(row, field));
                    }
                }
            }
            // Copies every value except the one at skip, e.g. with skip 1 of 3 fields the new row
            // holds the values from positions 0 and 2.
            int skip = rowMeta.getFieldIndex("noupdatecalfields", false);
            if (skip >= 0) {
                Object[] values = new Object[rowMeta.getFieldCount() - 1];
                for (int i = 0, j = 0; i < rowMeta.getFieldCount(); i++) {
                    if (i != skip) values[j++] = row.get(i);
                }
                row = new RowX(values);
            }
            collector.collect(row);

        }

    }

    /**
     * Matches the removal in reduce: the same column is dropped and the remaining fields keep
     * their input order.
     */
    public RowMeta getResultRowMeta() {
        if (rowMeta.getFieldIndex("noupdatecalfields", false) >= 0) {
            Field[] fields = new Field[rowMeta.getFieldCount() - 1];
            int index = 0;
            for (Field field : rowMeta.getFields()) {
                if ("noupdatecalfields".equals(field.getName())) continue;
                fields[index++] = field;
            }
            return new RowMeta(fields);
        }
        return rowMeta;
    }

    /**
     * Returns the default for BigDecimal, String, Long, Integer and Boolean columns (zero, a
     * single space, 0L, 0, false) even when a value is present. Other types keep the current
     * value.
     */
    private Object getDefaultVal(RowX row, String fieldAlias) {
        int index = rowMeta.getFieldIndex(fieldAlias);
        Object value = row.get(index);
        if (rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
            value = BigDecimal.ZERO;
        }
        if (rowMeta.getDataType(index).equals(DataType.StringType)) {
            value = " ";
        }
        if (rowMeta.getDataType(index).equals(DataType.LongType)) {
            value = 0L;
        }
        if (rowMeta.getDataType(index).equals(DataType.IntegerType)) {
            value = 0;
        }
        if (rowMeta.getDataType(index).equals(DataType.BooleanType)) {
            value = false;
        }
        return value;
    }

}
