/*
 * Adds a bucket number to each row: the string value of modField is hashed with String.hashCode
 * and reduced with the remainder operator against modSize (8 by default), so equal values always
 * share a bucket. getResultRowMeta appends the matching integer field mod after the input fields.
 */
package kd.fi.calx.algox.matrix.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * 为了在动态算子时分桶处理
 *
 */
public class ModFunction extends FlatMapFunction{
	
	private static final long serialVersionUID = -8053953614178539672L;

	private final RowMeta rowMeta;
	
	private final String modField;

	private int modSize = 8;
	
	public ModFunction(RowMeta rowMeta,String modField) {
		this(rowMeta,modField,8);
	}

	public ModFunction(RowMeta rowMeta,String modField, int modSize) {
		this.rowMeta = rowMeta;
		this.modField = modField;
		this.modSize = modSize;
	}


	@Override
	public void flatMap(RowX rowX, Collector collector) {
		String modFieldValue = rowX.getString(rowMeta.getFieldIndex(modField));
		// For example, a value whose hash is 19 goes to bucket 3 when modSize is 8.
		int modValue = modFieldValue.hashCode() % modSize;
		RowX newRowX = new RowX(ArrayUtils.concatAll(rowX.values(),new Object[][]{{modValue}}));
		collector.collect(newRowX);
	}

	/**
	 *
	 * @return 结果RowMeta
	 */
	@Override
	public RowMeta getResultRowMeta() {
		Field[] fields = ArrayUtils.concatAll(rowMeta.getFields(),new Field[][]{{new Field("mod", DataType.IntegerType)}});
		return new RowMeta(fields);
	}
	

}
