/*
 * Appends a string domain key column, placed last in the row, to each row of a data set. The
 * constructor swaps in caller-given field names only when they are non-empty. map copies the
 * source values by name into the wider layout from getResultRowMeta. It builds the key by
 * concatenating material id, calculation range id, and the divide-basis and calculation-dimension
 * fields named by comma lists held in the row itself.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.calx.algox.util.ArrayUtils;

public class AddDomainKeyFunction extends MapFunction {

    private static final long serialVersionUID = 4663308139807869938L;
    /**
     * Range ids checked in map; only rows whose range is in this set keep their real divide-basis
     * values in the key.
     */
    private Set<Long> emptyEntryRangeIds;

    private String divStrKey = "dividebasisstr";
    private String calDimensionStrKey = "caldimensionstr";
    private String calRangeKey = "calrange";
    private String domainKeyField = "domainkeyfield";
    private String materialKey = "material";


    public AddDomainKeyFunction(Set<Long> emptyEntryRangeIds, RowMeta sourceRowMeta, String materialKey, String calRangeKey, String divStr, String calDimStr, String domainKeyField) {
        this.emptyEntryRangeIds = emptyEntryRangeIds;
        if (!StringUtils.isEmpty(divStr)){
            divStrKey = divStr;
        }
        if (!StringUtils.isEmpty(calDimStr)){
            calDimensionStrKey = calDimStr;
        }
        if (!StringUtils.isEmpty(calRangeKey)){
            this.calRangeKey = calRangeKey;
        }
        if (!StringUtils.isEmpty(domainKeyField)){
            this.domainKeyField = domainKeyField;
        }
        if (!StringUtils.isEmpty(materialKey)){
            this.materialKey = materialKey;
        }
        this.sourceRowMeta = sourceRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // getResultRowMeta builds a fresh meta on each call, always placing the key field at index
        // fieldCount minus one.
        RowMeta resultRowMeta = getResultRowMeta();

        // 行数据初始化、复制源行数据
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        for (String fieldName : sourceRowMeta.getFieldNames()) {
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }

        // 核算范围id
        Long calRangeId = row.getLong(calRangeKey);

        Long materialId = row.getLong(materialKey);
        // 业务域 // 成本影响字段
        StringBuilder domainKey = new StringBuilder();
        // Values are appended with no separator, and a null id appears as the text null; e.g.
        // material 10, range 20 and divide value A give 1020A.
        domainKey.append(materialId);
        domainKey.append(calRangeId);
        // Every row must carry the divide-basis list. Each named field must exist in the result
        // meta and is read by its index there, which matches the source index because the key
        // column comes after all source fields.
        String[] divFields = row.getString(divStrKey).split(",");
        for (int i = 0; i < divFields.length; i++) {
            String div = divFields[i];
            int fieldIndex = resultRowMeta.getFieldIndex(div);
            Object defaultValue = row.get(fieldIndex);
            // 如果核算范围是空的处理，需要把成本影响字段置缺省值
            if (!emptyEntryRangeIds.contains(calRangeId)) {
                defaultValue = getDeFaultValue(resultRowMeta, div);
            }
            domainKey.append(defaultValue);
        }

        // 核算维度
        String calDimensionStr = row.getString(calDimensionStrKey);
        // An empty or missing dimension list adds nothing. Unlike the divide fields, dimension
        // values always enter the key exactly as read.
        if (!StringUtils.isEmpty(calDimensionStr)) {
            String[] calDimFields = calDimensionStr.split(",");
            for (int i = 0; i < calDimFields.length; i++) {
                String calDimField = calDimFields[i];
                int fieldIndex = resultRowMeta.getFieldIndex(calDimField);
                Object defaultValue = row.get(fieldIndex);
                domainKey.append(defaultValue);
            }
        }
        // 计算域配置
        int fieldIndex = resultRowMeta.getFieldCount() - 1;
        newRow[fieldIndex] = domainKey.toString();
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = this.sourceRowMeta;
        Field domainKeyField = new Field(this.domainKeyField, DataType.StringType);
        sourceRowMeta = new RowMeta(ArrayUtils.concatAll(sourceRowMeta.getFields(), new Field[][] {{domainKeyField}}));
        return sourceRowMeta;
    }

    /**
     * Maps the field's type to a neutral value: 0L, empty string, 0, zero BigDecimal or TRUE. Any
     * other type yields null, which is appended to the key as the text null.
     */
    private Object getDeFaultValue(RowMeta resultRowMeta, String field){
        DataType dataType = resultRowMeta.getField(field).getDataType();
        Object defaultValue = null;
        if (dataType instanceof LongType) {
            defaultValue = 0L;
        } else if (dataType instanceof StringType) {
            defaultValue = "";
        } else if (dataType instanceof IntegerType) {
            defaultValue = 0;
        } else if (dataType instanceof BigDecimalType) {
            defaultValue = BigDecimal.ZERO;
        } else if (dataType instanceof BooleanType) {
            defaultValue = Boolean.TRUE;
        }
        return defaultValue;
    }
}
