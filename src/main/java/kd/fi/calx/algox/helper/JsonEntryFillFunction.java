/*
 * Expands a JSON column that holds a sub-entry table into one output row per JSON data row, as a
 * group-reduce step. Each input row's non-JSON columns are copied into every row it produces, and
 * each sub-entry field is filled from the JSON cell found through the column-name list under
 * index. A row whose JSON is blank, lacks data or index, or has no data rows still yields a single
 * row whose sub-entry fields carry type defaults. Values are converted to the types declared in
 * the result row meta supplied by the caller.
 */
package kd.fi.calx.algox.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/**
 * 
 * Description: json分录转transcation
 * <pre>
 * json分录数据格式范例
 * {"index":["STARTTIME","ENDTIME","ENTERORPOSIID","STATIONID","POSID","ITEMID","ENTERPRISEID"],
 * "data":[["2018-12-08","2018-12-09",1,1,1,21,1],
 *          ["2019-12-08","2019-12-09",2,2,2,22,2]   ]
 *  }
 * </pre>
 */
public class JsonEntryFillFunction extends GroupReduceFunction {


    /**
     * Result-meta field names of the sub-entry columns, in the form prefix.name, where the prefix
     * is jsonSubEntry.
     */
    private List<String> subEntryFields;

    private String jsonSubEntry;

    private String jsonFieldName;

    /**
     * Layout of the produced rows: the source columns minus the JSON column, followed by
     * subEntryFields.
     */
    private RowMeta destRowMeta;

    private RowMeta srcRowMeta;

    private static final long serialVersionUID = 1L;

    /**
     * SimpleDateFormat instances are not thread-safe, so each shared instance is used only inside
     * a synchronized block on itself.
     */
    private static final SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat dateTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public JsonEntryFillFunction(String jsonSubEntry, RowMeta resultRowMeta, List<String> subEntryFields,
        String jsonFieldName) {
        this.jsonSubEntry = jsonSubEntry;
        this.destRowMeta = resultRowMeta;
        this.subEntryFields = subEntryFields;
        this.jsonFieldName = jsonFieldName;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return destRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Must be set before buildNewRowX runs, because that method reads srcRowMeta.
        srcRowMeta = this.getSourceRowMeta();
        for (RowX rowX : iterable) {
            String json = rowX.getString(srcRowMeta.getFieldIndex(jsonFieldName));
            boolean isEmpty = false;
            JSONArray data = null, index = null;
            if (StringUtils.isEmpty(json)) {
                isEmpty = true;
            } else {
                JSONObject jsonObject = JSON.parseObject(json);
                data = jsonObject.getJSONArray("data");
                index = jsonObject.getJSONArray("index");
                if (data == null || index == null) {
                    isEmpty = true;
                } else if (data.size() == 0) {
                    isEmpty = true;
                }
            }

            if (isEmpty) {
                RowX newRowX = buildNewRowX(rowX);
                for (String key : subEntryFields) {
                    setRowValue(newRowX, key, null);
                }
                collector.collect(newRowX);
                continue;
            }
            // 保存json map key到JsonArray中的index map
            Map<String, Integer> keyMap = new HashMap<>(16);
            if (index != null) {
                for (int i = 0; i < index.size(); i++) {
                    // Column names are upper-cased here, so the lookups below only match
                    // upper-case names.
                    keyMap.put(index.getString(i).toUpperCase(), i);
                }
            }
            String subEntryTypePre = jsonSubEntry + ".";

            if (data != null) {
                // 获取实体字段，生成result。
                for (int i = 0; i < data.size(); i++) {
                    RowX newSubRowX = buildNewRowX(rowX);
                    JSONArray dataRow = data.getJSONArray(i);
                    for (String key : subEntryFields) {
                        // Strips the jsonSubEntry prefix, and for a name containing .id keeps only
                        // the part before the first dot; with prefix P, the key P.material.id
                        // becomes material.
                        String newKey = key.replace(subEntryTypePre, "");
                        if (newKey.indexOf(".id") > -1) {
                            newKey = newKey.substring(0, newKey.indexOf("."));
                        }
                        // The two cost element fields are looked up under names ending in _ID.
                        if ("COSTELEMENT".equals(newKey)) {
                            newKey = "COSTELEMENT_ID";
                        }
                        if ("COSTSUBELEMENT".equals(newKey)) {
                            newKey = "COSTSUBELEMENT_ID";
                        }
                        // Every mapped name must appear in index; otherwise the null position
                        // fails on unboxing.
                        Object value = dataRow.get(keyMap.get(newKey));
                        setRowValue(newSubRowX, key, value);
                    }
                    collector.collect(newSubRowX);
                }
            }

        }
    }

    /**
     * Converts the value by parsing its string form into the destination type, and substitutes the
     * type default when the value is null. Types outside this list leave the cell unset, and
     * number parse errors propagate to the caller.
     */
    private void setRowValue(RowX newRowX, String key, Object object) {
        if (object == null) {
            setNullValue(newRowX, key);
            return;
        }
        String str = object.toString();
        int index = destRowMeta.getFieldIndex(key);
        DataType dt = destRowMeta.getField(index).getDataType();
        if (dt.equals(DataType.BigDecimalType)) {
            newRowX.set(index, new BigDecimal(str));
        } else if (dt.equals(DataType.BooleanType)) {
            newRowX.set(index, Boolean.parseBoolean(str));
        } else if (dt.equals(DataType.DoubleType)) {
            newRowX.set(index, Double.parseDouble(str));
        } else if (dt.equals(DataType.IntegerType)) {
            newRowX.set(index, Integer.parseInt(str));
        } else if (dt.equals(DataType.LongType)) {
            newRowX.set(index, Long.parseLong(str));
        } else if (dt.equals(DataType.StringType)) {
            newRowX.set(index, str);
        } else if (dt.equals(DataType.TimestampType)) {
            Date returnDate = null;
            try {
                // A trimmed length of 10 means a date only, such as 2018-12-08; any other length
                // must match date plus time.
                if (str.trim().length() == 10) {
                    synchronized (dateSdf) {
                        returnDate = dateSdf.parse(str);
                    }
                } else {
                    synchronized (dateTimeSdf) {
                        returnDate = dateTimeSdf.parse(str);
                    }
                }
            } catch (Exception e) {
                // Wraps the ParseException so the failure aborts the job instead of storing a null
                // date.
                throw new RuntimeException(e.getMessage(), e);
            }
            newRowX.set(index, returnDate);
        }

    }

    /**
     * Fills the type default: zero for numbers, false for booleans, a single space for strings and
     * null for timestamps.
     */
    private void setNullValue(RowX newRowX, String key) {
        int index = destRowMeta.getFieldIndex(key);
        DataType dt = destRowMeta.getField(index).getDataType();
        if (dt.equals(DataType.BigDecimalType)) {
            newRowX.set(index, BigDecimal.ZERO);
        } else if (dt.equals(DataType.BooleanType)) {
            newRowX.set(index, Boolean.FALSE);
        } else if (dt.equals(DataType.DoubleType)) {
            newRowX.set(index, 0.0D);
        } else if (dt.equals(DataType.IntegerType)) {
            newRowX.set(index, 0);
        } else if (dt.equals(DataType.LongType)) {
            newRowX.set(index, 0L);
        } else if (dt.equals(DataType.StringType)) {
            newRowX.set(index, " ");
        } else if (dt.equals(DataType.TimestampType)) {
            newRowX.set(index, null);
        }
    }

    /**
     * Places each source value by field name, so source and destination column orders may differ;
     * the JSON column is skipped because it has no place in the result.
     */
    private RowX buildNewRowX(RowX rowX) {
        RowX newRowX = new RowX(destRowMeta.getFields().length);
        for (String key : srcRowMeta.getFieldNames()) {
            if (jsonFieldName.equals(key)) {
                continue;
            }
            newRowX.set(destRowMeta.getFieldIndex(key), rowX.get(srcRowMeta.getFieldIndex(key)));
        }
        return newRowX;
    }
}
