/*
 * Shared base for the variance group-reduce functions. It holds the input layout, an optional
 * result layout, a rate map keyed by type and cost domain, the allocation parameters and a rate
 * service, and gives subclasses typed field access and row copying. Subclasses override reduce,
 * which emits nothing here, and often getResultRowMeta, which returns the input layout here.
 * getRowValue fills only nulls with per-type defaults, so arithmetic and keys built from rows do
 * not see null. getDefaultVal replaces the value outright.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffRateCalcService;

public class DealBaseFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 7175264136340869836L;
	/**
	 * Comma-separated variance type codes. Subclasses split them on "," and use each code as the
	 * suffix of the diffType_ and gdiffType_ columns and as the prefix of rate map keys.
	 */
	protected static final String diffTypes = "G,H,K,P,Q,R,M,S,T,C,X,W,Y";
	protected RowMeta rowMeta;
	/**
	 * Set only by the constructor that takes it; otherwise it stays null.
	 */
	protected RowMeta resultRowMeta;
	protected Map<String, BigDecimal> rateMap;
	protected DiffAllocParamter allocParam;
	/**
	 * Set only by the constructor that takes a DiffRateCalcService; null otherwise.
	 */
	protected DiffRateCalcService rateService;
	
	public DealBaseFunction(RowMeta rowMeta, DiffAllocParamter allocParam,Map<String, BigDecimal> rateMap,RowMeta resultRowMeta) {
		this.rowMeta = rowMeta;
		this.rateMap = rateMap;
		this.allocParam = allocParam;
		this.resultRowMeta = resultRowMeta;
	}
	
	public DealBaseFunction(RowMeta rowMeta, DiffAllocParamter allocParam,Map<String, BigDecimal> rateMap) {
		this.rowMeta = rowMeta;
		this.rateMap = rateMap;
		this.allocParam = allocParam;
	}
	
	public DealBaseFunction(RowMeta rowMeta, DiffAllocParamter allocParam,Map<String, BigDecimal> rateMap,DiffRateCalcService rateService) {
		this.rowMeta = rowMeta;
		this.rateMap = rateMap;
		this.allocParam = allocParam;
		this.rateService = rateService;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		
	}
	
	protected Object getRowValue(RowX row, String field) {
		return getRowValue(false, row, field);
	}

	protected Object getRowValue(Boolean isGroup, RowX row, String field) {
		// isGroup selects the group-side column by prefixing "g", e.g. field costDomain reads
		// gcostDomain.
		String fieldAlias = isGroup ? "g" + field : field;
		int index = rowMeta.getFieldIndex(fieldAlias);
		Object value = row.get(index);
		// Only nulls are replaced: BigDecimal with zero, String with a single space, Long with 0L,
		// Integer with 0 and Boolean with false. Nulls of any other type stay null.
		if (value == null && rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
			value = BigDecimal.ZERO;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.StringType)) {
			value = " ";
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.LongType)) {
			value = 0L;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.IntegerType)) {
			value = 0;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.BooleanType)) {
			value = false;
		}
		return value;
	}

	protected RowX copyRowX(RowX row) {
		// Builds a new value array in rowMeta's field-name order. The elements are the same object
		// references as in the source row.
		Object[] rowValues = new Object[rowMeta.getFieldCount()];
		int index = 0;
		for (String field : rowMeta.getFieldNames()) {
			rowValues[index++] = row.get(rowMeta.getFieldIndex(field));
		}
		return new RowX(rowValues);
	}
	
	/**
	 * Returns the type default whatever the current value is, so a non-null value is overwritten
	 * too. Types outside the five listed keep the row's value.
	 */
	protected Object getDefaultVal(RowX row, String fieldAlias) {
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
