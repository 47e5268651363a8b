/*
 * Filters difference rows by matching a hash of their allocation-dimension values against the keys
 * held in the parameter entry. Unlike FilterByAllocDimValsFunction, it neither rejects rows by
 * fixDiffCostRecordEntryId nor blanks dimensions listed in a no-update column, and it reads the
 * unprefixed columns in every case.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.function.FilterQueueDataFunction;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 过滤待分摊的差异数据
 */
public class FilterByAllocDimValsFunctionNew extends FilterQueueDataFunction {
    	/**
    	 * Only these dimension names contribute to the key; other merged dimensions are skipped.
    	 */
    	private static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;

		{
			add("configuredcode");
			add("assist");// 辅助属性
			add("tracknumber");// 跟踪号
			add("project");// 项目
			add("lot");// 批号
			add("costaccount");// 核算科目
			add("material");// 物料
			add("calorg");// 核算组织
		}
	};
    private RowMeta rowMeta;
    private DiffAllocParamter allocParam;
    protected DiffAllocParamterEntry paramterEntry;
    public FilterByAllocDimValsFunctionNew(RowMeta srcMeta,DiffAllocParamter allocParam,DiffAllocParamterEntry paramterEntry){
        super(srcMeta);
        this.allocParam = allocParam;
        this.paramterEntry = paramterEntry;
        this.rowMeta = srcMeta;
    }

    @Override
    public boolean test(RowX rowX) {
        String allocDimValsKeyCol = this.getValuesKeyCol(rowX);
    	// With no key set, or an empty one, every row passes; otherwise the row's key must be in
    	// the set exactly.
    	if (this.paramterEntry.getAllocDimKeyCols() != null && !this.paramterEntry.getAllocDimKeyCols().isEmpty()) {
            return this.paramterEntry.getAllocDimKeyCols().contains(allocDimValsKeyCol);
        }

        return Boolean.TRUE;
    }
    
    /**
     * 通过核算维度取值，获取组合key列
     * @param rowX
     * @return
     */
	private String getValuesKeyCol(RowX rowX) {
		StringBuilder costDomainStr = new StringBuilder();
		
		String allDims = DiffAllocHelper.mergDiffAllocDims(this.allocParam.getEquationSetDims(), this.allocParam.getAllocDims());
		String[] dims = allDims.split(",");
		List<String> dimsKeys = Arrays.asList(dims);
		// Sorted by name so configuration order does not change the key; values are joined with no
		// separator, so costaccount 101 and material 202 add 101202 before hashing.
		Collections.sort(dimsKeys);
		for (String field : dimsKeys) {
			if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
					// The false flag reads each dimension from its plain column name, never the
					// g-prefixed one.
					costDomainStr.append(getRowValue(false, rowX, field));
			} else {
				continue;
			}
		}
		// The stored keys are compared against this hashed string, so changing the dimension set,
		// their order or the joining changes which rows match.
		return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
	}
	
    /**
     * A null cell becomes the default of its column type (zero, a single space or false); a set
     * value is returned as is, and null cells of other types stay null.
     */
    protected Object getRowValue(Boolean isGroup, RowX row, String field){
    	String fieldAlias = isGroup ? "g" + field : field;
		int index = rowMeta.getFieldIndex(fieldAlias);
		Object value = row.get(index);
		if (value == null && rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
			value = BigDecimal.ZERO;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.StringType)) {
			value = " ";
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.LongType)) {
			value = 0l;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.IntegerType)) {
			value = 0;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.BooleanType)) {
			value = false;
		}
		return value;
    }
    
	private Object getDefaultVal(Boolean isGroup, RowX row, String fieldAlias) {
    	fieldAlias = isGroup ? "g" + fieldAlias : fieldAlias;
		int index = rowMeta.getFieldIndex(fieldAlias);
		Object value = row.get(index);
		if (rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
			value = BigDecimal.ZERO;
		}
		if (rowMeta.getDataType(index).equals(DataType.StringType)) {
			value = " ";
		}
		if (rowMeta.getDataType(index).equals(DataType.LongType)) {
			value = 0l;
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
