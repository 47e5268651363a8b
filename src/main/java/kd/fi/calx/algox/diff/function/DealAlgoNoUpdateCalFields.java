/*
 * Rewrites each row of a group so that the columns named under the "setnull" key of its
 * noupdatecalfields JSON hold per-type defaults, and emits the rows without the noupdatecalfields
 * column. reduce first builds each output row through getRowx on the layout from getResultRowMeta,
 * then overwrites the listed columns via getDefaultVal. The optional prefix goes in front of every
 * listed name, so with prefix "g" an entry "material" resets "gmaterial".
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class DealAlgoNoUpdateCalFields extends ReduceGroupFunction {

    private RowMeta rowMeta;
    /**
     * Defaults to empty so the one-argument constructor matches listed names exactly as written.
     */
    private String prefix = "";

    public DealAlgoNoUpdateCalFields(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DealAlgoNoUpdateCalFields(RowMeta rowMeta, String prefix) {
        this.rowMeta = rowMeta;
        this.prefix = prefix;
    }

    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> dataList = new ArrayList<>(16);

        while (iterator.hasNext()) {
            Row row = iterator.next();
            RowX rowx = getRowx(row);
            String noUpdateCalFields = row.getString("noupdatecalfields");
            // A null or empty JSON string parses to null, so the row passes through with only the
            // noupdatecalfields column dropped.
            JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
            if (jsonObject != null) {
                JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
                for (Object noupdateField : noupdateFields) {
                    if (noupdateField == null) continue;
                    String field = noupdateField.toString();
                    // Listed names missing from the input layout are ignored. The existence check
                    // uses rowMeta, but the write goes to the position in the result layout, which
                    // shifts once noupdatecalfields is removed.
                    if (rowMeta.getFieldIndex(this.prefix + field, false) >= 0) {
                        rowx.set(getResultRowMeta().getFieldIndex(this.prefix + field), getDefaultVal(row, this.prefix + field));
                    }
                }
            }
            dataList.add(rowx.values());
        }

        return dataList.iterator();
    }

    public RowMeta getResultRowMeta() {
        // Drops noupdatecalfields and keeps the rest in order, e.g. [a, noupdatecalfields, b]
        // becomes [a, b]. Without that column the input layout is returned as it is. A new RowMeta
        // is built on every call.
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

    private RowX getRowx(Row row) {
        // Values are fetched by field name, so the copy follows the result layout wherever the
        // input row keeps them.
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }
        return new RowX(values);
    }


    /**
     * Replaces the current value whether or not it is null: BigDecimal becomes zero, String a
     * single space, Long 0L, Integer 0 and Boolean false. Columns of any other type keep the row's
     * existing value.
     */
    private Object getDefaultVal(Row row, String fieldAlias) {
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
