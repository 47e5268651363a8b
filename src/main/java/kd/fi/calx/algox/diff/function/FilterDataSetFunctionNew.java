/*
 * Keeps a row only when the hashed key of its cost-domain values is in the entry's allocation-key
 * set, or keeps every row when that set is null or empty. For each row the dimension list is built
 * by merging the equation-set dimensions with the allocation dimensions and sorting them
 * alphabetically. Only names in the fixed dimension set are kept, and each one is read from the
 * column named prefix plus dimension. Null values get type defaults, and the values are joined in
 * that order and hashed with SHA-256 to Base64.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * @Description 按分配维度值的关键字过滤数据行
 */
public class FilterDataSetFunctionNew extends FilterFunction {

    private DiffAllocParamter allocParam;

    private DiffAllocParamterEntry paramterEntry;

    private RowMeta rowMeta;

    private String prefix = "";

    /**
     * 表形式的成本域
     */
    private static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("configuredcode");
            add("assist");
            add("tracknumber");
            add("project");
            add("lot");
            add("costaccount");
            add("material");
            add("calorg");
        }
    };

    public FilterDataSetFunctionNew(RowMeta rowMeta, DiffAllocParamter allocParam, DiffAllocParamterEntry paramterEntry,
                                    String prefix) {
        this.rowMeta = rowMeta;
        this.allocParam = allocParam;
        this.paramterEntry = paramterEntry;
        this.prefix = prefix;
    }

    @Override
    public boolean test(Row row) {
        String allocDimValsKeyCol = getValuesKeyCol(row);
        // A null or empty key set means there is no restriction, so every row passes; the key
        // computed above is then not used.
        if (paramterEntry.getAllocDimKeyCols() == null || paramterEntry.getAllocDimKeyCols().isEmpty()) {
            return Boolean.TRUE;
        }
        boolean anyMatch = paramterEntry.getAllocDimKeyCols().contains(allocDimValsKeyCol);
        return anyMatch;
    }

    /**
     * 生成一个用来判断单据指定成本域的关键字key
     */
    private String getValuesKeyCol(Row row) {
        StringBuilder costDomainStr = new StringBuilder();


        String allDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getEquationSetDims(), allocParam.getAllocDims());
        String dims[] = allDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        // Arrays.asList wraps the split array, so this sorts it in place; the key does not depend
        // on dimension order, and "material,calorg" and "calorg,material" give the same hash.
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
                // Membership is checked on the bare dimension name, but the column is looked up as
                // prefix plus name, so rowMeta must contain the prefixed column names.
                costDomainStr.append(getRowValue(row, prefix + field));
            }
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }


    /**
     * Replaces null with a typed default, so a null and a real zero, false or blank give the same
     * text in the key; null values of other types stay null and append the text "null".
     */
    protected Object getRowValue(Row row, String field) {
        int index = rowMeta.getFieldIndex(field);
        Object value = row.get(index);
        if (value == null && rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
            value = BigDecimal.ZERO;
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.StringType)) {
            // A null string becomes a single space, not an empty string, so it still adds one
            // character to the key.
            value = " ";
        }

        if (value == null && rowMeta.getDataType(index).equals(DataType.LongType)) {
            value = 0L;
        }

        if (value == null && rowMeta.getDataType(index).equals(DataType.IntegerType)) {
            value = 0;
        }

        if (value == null && rowMeta.getDataType(index).equals(DataType.BooleanType)) {
            value = Boolean.FALSE;
        }
        return value;
    }

}
