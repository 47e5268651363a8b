/*
 * Passes every row through unchanged except for the fields named in its own settings. Each row's
 * "noupdatecalfields" column is parsed as a JSON object. Every name in its "setnull" array that
 * exists in the row layout is reset to a type-based default before the row is collected.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 处理不更新的数据：将 setnull 中列出的字段置为默认值后直接归集
 */
public class DealUnDiffNoUpdateReduceFunction extends GroupReduceFunction{

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public DealUnDiffNoUpdateReduceFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> it = iterable.iterator();
        while (it.hasNext()) {
            RowX rowX = it.next();
            String noUpdateCalFields = rowX.getString(rowMeta.getFieldIndex("noupdatecalfields"));
            // A missing or empty JSON value leaves the row as it is. A present object is expected
            // to carry a "setnull" array.
            JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
            if (null != jsonObject) {
                JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
                // Null entries are skipped, and the remaining entries are turned into field names
                // with toString.
                for (Object noupdateField : noupdateFields) {
                    if (noupdateField == null) {
                        continue;
                    }
                    String field = noupdateField.toString();
                    // Names the layout does not contain return a negative index here and are
                    // ignored.
                    if (rowMeta.getFieldIndex(field, Boolean.FALSE) >= 0) {
                        rowX.set(rowMeta.getFieldIndex(field), getDefaultVal(rowX,field));
                    }
                }
            }
            // Every row is collected, whether or not any field was reset.
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return  rowMeta;
    }

    /**
     * Maps the column type to a default: BigDecimal zero, a single space for strings, 0 for long
     * and integer, and false for booleans. Any other type keeps the row's current value.
     */
    private Object getDefaultVal(RowX row,String fieldAlias){
        int index = rowMeta.getFieldIndex(fieldAlias);
        Object value = row.get(index);

        if (this.rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
            value = BigDecimal.ZERO;
        }
        if (this.rowMeta.getDataType(index).equals(DataType.StringType)) {
            value = " ";
        }
        if (this.rowMeta.getDataType(index).equals(DataType.LongType)) {
            value = 0L;
        }
        if (this.rowMeta.getDataType(index).equals(DataType.IntegerType)) {
            value = 0;
        }
        if (this.rowMeta.getDataType(index).equals(DataType.BooleanType)) {
            value = Boolean.FALSE;
        }
        return value ;
    }

}
