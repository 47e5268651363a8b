/*
 * Keeps a row only when the hashed key of its cost-domain values is in the entry's
 * negative-unit-price key set, or keeps every row when that set is null or empty. The key uses the
 * merged equation-set and allocation dimensions, sorted alphabetically and limited to the fixed
 * dimension set. Each value is read from a column with the same unprefixed name. The values are
 * joined and hashed with SHA-256 to Base64.
 */
package kd.fi.calx.algox.diff.function;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * @Description 按负单价分配维度值的关键字过滤数据行
 */
public class NegativeUnPriceDmsValFilter extends FilterFunction {

    private DiffAllocParamter allocParam;

    private DiffAllocParamterEntry paramterEntry;

    private RowMeta rowMeta;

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

    public NegativeUnPriceDmsValFilter(RowMeta rowMeta, DiffAllocParamter allocParam, DiffAllocParamterEntry paramterEntry) {
        this.rowMeta = rowMeta;
        this.allocParam = allocParam;
        this.paramterEntry = paramterEntry;
    }

    @Override
    public boolean test(Row row) {
        String allocDimValsKeyCol = getValuesKeyCol(row);
        //可能存在采集结果为空的场景
        if (paramterEntry.getNegativeAllocDimKeyCols() == null || paramterEntry.getNegativeAllocDimKeyCols().isEmpty()) {
            return Boolean.TRUE;
        }
        boolean anyMatch = paramterEntry.getNegativeAllocDimKeyCols().contains(allocDimValsKeyCol);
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
        // Sorting in place makes the key independent of how the dimension list is ordered.
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
                int index = rowMeta.getFieldIndex(field);
                Object value = row.get(index);
                // Values are appended as they are, so a null adds the text "null", unlike the
                // typed defaults used by FilterDataSetFunctionNew.
                costDomainStr.append(value);
            }
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }

}
