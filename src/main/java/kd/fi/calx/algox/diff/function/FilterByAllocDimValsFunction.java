/*
 * Filters difference rows down to those whose allocation-dimension values match the keys in the
 * parameter entry. Each row's key is built from the merged equation-set and allocation dimensions,
 * sorted by name and limited to the eight dimension names in the fixed set; each value is appended
 * with no separator and the result is hashed. Dimensions listed under setnull in the row's
 * no-update JSON column contribute a type default instead of their value. isGroup switches every
 * dimension and the JSON column to their g-prefixed names.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
public class FilterByAllocDimValsFunction extends FilterQueueDataFunction {
    	/**
    	 * Only these dimension names can contribute to the key; any other merged dimension is
    	 * skipped.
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
    private Boolean isGroup = false;

    public FilterByAllocDimValsFunction(RowMeta srcMeta,DiffAllocParamter allocParam,DiffAllocParamterEntry paramterEntry, Boolean isGroup){
        super(srcMeta);
        this.allocParam = allocParam;
        this.paramterEntry = paramterEntry;
        this.rowMeta = srcMeta;
        this.isGroup = isGroup;
    }

    public boolean test(RowX rowX) {
        // Rows carrying a nonzero fixDiffCostRecordEntryId are rejected before any key is built;
        // this column is read unprefixed even when isGroup is true, and a null Long cell reads as
        // 0 and passes on.
        Object entryId = getRowValue(false, rowX,"fixDiffCostRecordEntryId");
        if (entryId != null && Long.parseLong(entryId.toString()) != 0 ) {
        	return Boolean.FALSE;
        }

        String allocDimValsKeyCol = this.getValuesKeyCol(rowX);
    	// A null or empty key set keeps every remaining row.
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
		// 如果清空列中存在对应的维度，则不取其值
		String noupdatecalfield = isGroup ? "gnoupdatecalfields" : "noupdatecalfields";
		String noUpdateCalFields = rowX.getString(rowMeta.getFieldIndex(noupdatecalfield));
		JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
		JSONArray noupdateFields = null;
		if (jsonObject != null) {
			noupdateFields = jsonObject.getJSONArray("setnull");
		}
		
		String allDims = DiffAllocHelper.mergDiffAllocDims(this.allocParam.getEquationSetDims(), this.allocParam.getAllocDims());
		String[] dims = allDims.split(",");
		List<String> dimsKeys = Arrays.asList(dims);
		// Sorting makes the key independent of the order in which dimensions are configured:
		// material,costaccount,project becomes costaccount, material, project. Values 101 and 202,
		// plus a Long project listed in setnull, give 1012020 before hashing.
		Collections.sort(dimsKeys);
		for (String field : dimsKeys) {
			if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
				if (noupdateFields != null && noupdateFields.contains(field)) {
					costDomainStr.append(getDefaultVal(isGroup, rowX, field));
				} else {
					costDomainStr.append(getRowValue(isGroup, rowX, field));
				}
			} else {
				continue;
			}
		}
		return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
	}
	
    protected Object getRowValue(Boolean isGroup, RowX row, String field){
    	String fieldAlias = isGroup ? "g" + field : field;
		int index = rowMeta.getFieldIndex(fieldAlias);
		Object value = row.get(index);
		// Null cells get a per-type default (zero, a single space or false); null cells of other
		// types stay null and append as "null".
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
		// Replaces the stored value with the type default even when a value is set, so a blanked
		// dimension hashes the same whatever it held; other types keep the stored value.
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
