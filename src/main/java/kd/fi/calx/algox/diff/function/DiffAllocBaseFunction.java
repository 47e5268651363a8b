/*
 * Builds the output row layout shared by difference-allocation group-reduce steps, and gives
 * subclasses two helpers on top of it: one reads BigDecimal columns by name with null read as
 * zero, the other turns a group's RowX rows back into a DataSet. The layout is four blocks joined
 * in order: fixed leading columns, caller-supplied dynamic columns, fixed trailing columns, and
 * extra columns chosen by name. getResultRowMeta and every name lookup rebuild that layout from
 * the current fields. So setDynamicFields, setExFields and setExFieldStrs must all be called
 * first.
 */
package kd.fi.calx.algox.diff.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public abstract class DiffAllocBaseFunction extends GroupReduceFunction{
	private static final long serialVersionUID = 7175264136340869836L;

	private static final String algoKey = DiffAllocBaseFunction.class.getName();

	/**
	 * Columns inserted between the 15 leading and the 51 trailing fixed columns, so their count
	 * shifts the position of every trailing and extra column.
	 */
	protected Field[] dynamicFields;
	protected Field[] adjExFields;
	/**
	 * Candidate extra columns; only those named in exFieldStrs reach the layout, and each supplies
	 * the data type for its name.
	 */
	protected Field[] exFields;
	/**
	 * Comma-separated extra column names; their order, not the order of exFields, decides the
	 * order of the extra block.
	 */
	protected String exFieldStrs;
	
	public Field[] getAdjExFields() {
		return adjExFields;
	}

	public void setAdjExFields(Field[] adjExFields) {
		this.adjExFields = adjExFields;
	}
	public void setDynamicFields(Field[] dynamicFields) {
		this.dynamicFields = dynamicFields;
	}
	public void setExFields(Field[] exFields) {
		this.exFields = exFields;
	}
	public void setExFieldStrs(String exFieldStrs) {
		this.exFieldStrs = exFieldStrs;
	}

	/**
	 * Feeds the group's rows to Algo as Object arrays through RowXIterator, paired with the given
	 * meta, so each RowX's values must line up with rowMeta's columns.
	 */
	protected final DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta){
		Algo algo = Algo.create(algoKey);
		Iterator<RowX> rowIt = iterable.iterator();
		return algo.createDataSet(new RowXIterator(rowIt), rowMeta);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return getPulicRowMeta();
	}
	/**
	 * Rebuilt from scratch on every call, including each getFieldIndex lookup, so it always
	 * reflects the latest setter values.
	 */
	protected RowMeta getPulicRowMeta(){
		Field[] beginFields = new Field[] {new Field("difftype", DataType.StringType),
				new Field("costaccount", DataType.LongType), new Field("calsystemid", DataType.LongType),
				new Field("calpolicyid", DataType.LongType), new Field("amtprecision", DataType.IntegerType),
				new Field("costaccounttypeid", DataType.LongType), new Field("dividebasis", DataType.StringType),
				new Field("material", DataType.LongType), new Field("periodid", DataType.LongType),
				new Field("enddate", DataType.DateType),
				new Field("storageorgunitname", DataType.StringType),new Field("warehousename", DataType.StringType),
				new Field("locationname", DataType.StringType),new Field("calorgname", DataType.StringType),
				new Field("ownername", DataType.StringType)
		};
        
        Field[] endFields = new Field[] {new Field("begindiffamt", DataType.BigDecimalType), 
        		new Field("beginqty", DataType.BigDecimalType),
        		new Field("periodinqty", DataType.BigDecimalType),new Field("beginamt", DataType.BigDecimalType),
        		new Field("periodinstandardcost", DataType.BigDecimalType),
        		new Field("periodendqty", DataType.BigDecimalType),
        		new Field("accounttype", DataType.StringType),
        		new Field("groupno", DataType.IntegerType),new Field("groupseq", DataType.IntegerType),
        		new Field("currencyid", DataType.LongType),new Field("baseunitid", DataType.LongType),
        		new Field("precision", DataType.IntegerType),new Field("invtypeid", DataType.LongType),
        		new Field("invstatusid", DataType.LongType),new Field("ownertypeid", DataType.StringType),
        		new Field("elementid", DataType.LongType),new Field("subelementid", DataType.LongType),
        		new Field("sourDiffId", DataType.LongType),new Field("diffamt", DataType.BigDecimalType),
        		new Field("allocedAmt", DataType.BigDecimalType),new Field("diffRate", DataType.BigDecimalType),
        		new Field("dividebasisval", DataType.StringType), new Field("caldimensionval", DataType.StringType),
        		new Field("warehouse", DataType.LongType), new Field("calrangeid", DataType.LongType),
        		new Field("caldimensionid", DataType.LongType), new Field("caldimension", DataType.StringType),
        		new Field("costrecordid", DataType.LongType), new Field("costrecordbillno", DataType.StringType),
        		new Field("costrecordentryid", DataType.LongType), new Field("costrecordseq", DataType.LongType),
        		new Field("outbillno", DataType.StringType), new Field("outbillid", DataType.LongType),
        		new Field("outbillentryid", DataType.LongType), new Field("outbillseq", DataType.LongType),
        		new Field("outbilltypeid", DataType.LongType), new Field("outbilltypename", DataType.StringType),
        		new Field("bizentityobject", DataType.StringType), new Field("baseqty", DataType.BigDecimalType),
        		new Field("standardcost", DataType.BigDecimalType), new Field("bizgrouprecordid", DataType.StringType),
        		new Field("adminorg", DataType.LongType), new Field("biztype", DataType.LongType),
        		new Field("transtype", DataType.StringType), new Field("supplier", DataType.LongType),
        		new Field("customer", DataType.LongType), new Field("bizdate", DataType.DateType),
        		new Field("auditdate", DataType.DateType), new Field("queuetype", DataType.StringType),
        		new Field("signnum", DataType.IntegerType), new Field("ecostcenter", DataType.LongType)
        		};
     		
		// Extra columns are matched by exact name: with exFieldStrs "b,a" and exFields [a Long, b
		// String], the block becomes [b String, a Long]. A listed name absent from exFields is
		// dropped, and a name listed twice, or matched by two candidates, is added more than once.
		String[] exFieldArray = exFieldStrs.split(",");
		List<Field> exNewFields = new ArrayList<>(16);
		String[] exFieldNames = exFieldArray;
		int exFieldCount = exFieldArray.length;

		for(int i = 0; i < exFieldCount; ++i) {
			String exField = exFieldNames[i];
			Field[] candidateFields = exFields;
			int candidateCount = candidateFields.length;

			for(int j = 0; j < candidateCount; ++j) {
				Field field = candidateFields[j];
				if (exField.equals(field.getName())) {
					exNewFields.add(new Field(exField, field.getDataType()));
				}
			}
		}

		Field[] exNewField = (Field[])exNewFields.toArray(new Field[0]);
		// Joins the blocks in order; with 3 dynamic fields they take array positions 15 to 17, the
		// trailing block starts at 18 and the extra block at 69.
		RowMeta rowMeta = new RowMeta((Field[])this.concat(this.concat(this.concat(beginFields, this.dynamicFields), endFields), exNewField));
		return rowMeta;
	}
	
	/**
	 * Resolves the name against the layout rebuilt by getPulicRowMeta, so each lookup pays for a
	 * full rebuild.
	 */
	protected int getFieldIndex(String fieldName){
		return getPulicRowMeta().getFieldIndex(fieldName);
	}

	/**
	 * Reads the column twice through getFieldIndex, so the layout is built twice per call; a null
	 * cell comes back as BigDecimal.ZERO, never null.
	 */
	protected BigDecimal getBigDecimal(RowX rowX, String fieldName){
		return rowX.getBigDecimal(getFieldIndex(fieldName)) == null ? BigDecimal.ZERO : rowX.getBigDecimal(getFieldIndex(fieldName));
	}
	
	/**
	 * Same null-to-zero rule for a plain Row, indexed by this class's layout rather than the row's
	 * own meta.
	 */
	protected BigDecimal getBigDecimal(Row row, String fieldName){
		return row.getBigDecimal(getFieldIndex(fieldName)) == null ? BigDecimal.ZERO : row.getBigDecimal(getFieldIndex(fieldName));
	}

	/**
	 * Copies first into an array of first's runtime type with room for second, then appends second
	 * after it; both arrays must be non-null, so dynamicFields must be set before the layout is
	 * built.
	 */
	private <T> T[] concat(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
	
	/**
	 * Adapts a RowX iterator to the Object[] iterator that Algo.createDataSet takes, passing
	 * hasNext through and returning values() of each row.
	 */
	private static class RowXIterator implements Iterator<Object[]>, Serializable{
		private static final long serialVersionUID = -1972218512429234177L;
		private Iterator<RowX> iterable;
		RowXIterator(Iterator<RowX> iterable) {
			this.iterable = iterable;
		}
		@Override
		public boolean hasNext() {
			return iterable.hasNext();
		}

		@Override
		public Object[] next() {
			return iterable.next().values();
		}

	}
}
