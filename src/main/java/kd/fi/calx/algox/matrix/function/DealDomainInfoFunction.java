/*
 * Widens each input row with cost-allocation and dimension columns and tags it with a domain id,
 * dropping rows whose calculation range is not among the given output ranges. flatMap copies the
 * row into a result row eight fields wider, may reassign the range id on both rows, filters by
 * range, then fills the allocation-basis and dimension columns from the cost account and range
 * settings. Those columns feed setDomain, which hashes five values into a domain id, so rows with
 * equal values share one id. The result layout keeps the source field positions, which lets the
 * code read input rows with resultMeta indexes.
 */
package kd.fi.calx.algox.matrix.function;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.function.CommonInfo;

public class DealDomainInfoFunction extends FlatMapFunction {

	private static final long serialVersionUID = -510111792657224821L;

	/**
	 * Output ranges a row's range id must match to be kept; scanned linearly for every row.
	 */
	private final List<CalOutDataRangeHolder.CalOutRange> calOutRangeList;
	private RowMeta rowMeta;
	private RowMeta resultMeta;
	private CommonInfo commonInfo;
	/**
	 * Gives each row's cost account its candidate ranges, allocation basis fields and special
	 * dimension settings.
	 */
	private Map<Long, CostAccount> costAccountMap;
	/**
	 * Placed after every joined value, so joined strings end with it, e.g. "10_#_".
	 */
	private static final char CONNECTOR = '_';
	public static final String CAL_DIMENSION_VALUE = "calDimensionValue";
	public static final String CALRANGE = "calrangeid";
	public static final String COSTACCOUNT = "costaccount";
	public static final String DIVIDE_BASIS_VALUE = "divideBasisValue";
	public static final String MATERIAL = "material";
	/**
	 * 参与核算域拼接的字段
	 */
	private List<String> costDomainList = Arrays.asList(CAL_DIMENSION_VALUE, CALRANGE, COSTACCOUNT, DIVIDE_BASIS_VALUE, MATERIAL);

	/**
	 * Builds the result layout once and sorts the domain field names so hash input always follows
	 * one order; for these five names the case-sensitive natural order equals the declared order.
	 */
	public DealDomainInfoFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap, List<CalOutDataRangeHolder.CalOutRange>  calOutRangeList) {
		this.rowMeta = rowMeta;
		this.commonInfo = commonInfo;
		this.costAccountMap = costAccountMap;
		this.resultMeta = createResultMeta(rowMeta);
		costDomainList.sort(Comparator.naturalOrder());
		this.calOutRangeList = calOutRangeList;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultMeta;
	}

	/**
	 * setCalRangeId must run before the range filter and the later set methods, since it may
	 * overwrite the calrangeid they read from the input row; setDomain runs last because it reads
	 * the columns the others fill.
	 */
	@Override
	public void flatMap(RowX row, Collector collector) {
		// 处理结果行
		RowX resultRow = createResultRow(row);

		// 辅助数据处理
		// 设置维度、分摊依据、分摊因子、核算要素、核算要素值
		setCalRangeId(row, resultRow);
		if (!isInCalRange(row)) {
			return;
		}
		// Copies the range id now on the input row, which after setCalRangeId is the reassigned
		// value.
		resultRow.set(resultMeta.getFieldIndex("calRange"), getCalRangeId(row));
		setDividebasis(row, resultRow);
		setCalDimension(row, resultRow);
		setDomain(resultRow);

		collector.collect(resultRow);
	}

	/**
	 * True when the row's range id equals that of any output range; an empty list rejects every
	 * row.
	 */
	private boolean isInCalRange(RowX row) {
		Long  calRangeId = getCalRangeId(row);
		for (CalOutDataRangeHolder.CalOutRange range : calOutRangeList) {
			if (calRangeId.equals(range.getCalRangeId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置核算维度id 1
	 */
	private void setCalRangeId(RowX row, RowX resultRow) {
		// Reassignment happens only for inputs carrying a rowtype column; without it the row keeps
		// its range id.
		int rowType = rowMeta.getFieldIndex("rowtype", false);
		if (rowType < 0) {
			return;
		}
		Long costAccountId = (Long) getRowValue(row, COSTACCOUNT, false);
		Long calRangeId = null;
		CostAccount costAccount = costAccountMap.get(costAccountId);
		// The first range with a matching entry wins, so the order the account returns its ranges
		// decides ties; the empty range is the fallback, then the row's own value.
		for (CalRange calRange : costAccount.getNotEmptyCalRange()) {
			// 在核算维度内的计算成本，返回对应的核算维度 id
			CalRange.CalRangeEntry rangeEntry = calRange.getValidCalRangeEntry(row, rowMeta);
			if (rangeEntry != null) {
				calRangeId = rangeEntry.getRangeId();
				break;
			}
		}
		if (calRangeId == null) { // 都不在，采用无核算范围核算维度
			CalRange emptyRange = costAccount.getEmptyCalRange();
			if (emptyRange != null) {
				calRangeId = emptyRange.getRangeId();
			}
		}
		if (calRangeId == null) { // 仍未匹配时取行上原有的核算维度
			calRangeId = (Long) getRowValue(row, CALRANGE, false);
		}
		// Also written to the input row, at the same index because the result layout starts with
		// the source fields, so later reads of calrangeid see the new value.
		row.set(resultMeta.getFieldIndex(CALRANGE), calRangeId);
		resultRow.set(resultMeta.getFieldIndex(CALRANGE), calRangeId);
	}

	private Long getCalRangeId(RowX row) {
		return row.getLong(rowMeta.getFieldIndex(CALRANGE));
	}

	/**
	 * Copies source values by position; the eight appended fields stay unset until the set methods
	 * fill them.
	 */
	private RowX createResultRow(RowX row) {
		int sourceCount = rowMeta.getFieldCount();
		RowX resultRow = new RowX(resultMeta.getFieldCount());
		for (int i = 0; i < sourceCount; i++) {
			resultRow.set(i, row.get(i));
		}
		return resultRow;
	}

	/**
	 * 设置分摊依据 2
	 */
	private void setDividebasis(RowX row, RowX resultRow) {
		// Reads the input row with result indexes, valid since source fields keep their positions.
		// For basis fields a and b holding 10 and null, divideBasisStr becomes "a,b" and the
		// joined value "10_#_".
		Long calRangeId = row.getLong(resultMeta.getFieldIndex(CALRANGE));
		Long costaccountid = row.getLong(resultMeta.getFieldIndex(COSTACCOUNT));
		CalRange calRange = commonInfo.getCalRangeInfoMap().get(calRangeId);
		CostAccount costAccount = costAccountMap.get(costaccountid);
		StringBuilder sb = new StringBuilder();
		StringBuilder valueSb = new StringBuilder();
		for(String basis : costAccount.getDivideBasis() ) {
			valueSb.append(getRowValue(row, basis, true));
			valueSb.append(CONNECTOR);
			sb.append(basis);
			sb.append(',');
		}
		// Strips only the trailing comma; an account with no basis fields gives empty strings for
		// both.
		if( sb.length() != 0 && sb.toString().endsWith(",") ) {
			sb.deleteCharAt(sb.length() - 1);
		}

		// divideBasisStr:分摊因子维度字段 divideBasisValue:固定值分摊因子
		resultRow.set(resultMeta.getFieldIndex("divideBasisStr"), sb.toString());
		resultRow.set(resultMeta.getFieldIndex("divideBasis"), costAccount.getDivideBasisID());
		// A non-empty range stores the fixed marker "#", so basis values do not affect its domain
		// id; only the empty range uses the joined values.
		if (!calRange.isEmpty()) {
			resultRow.set(resultMeta.getFieldIndex(DIVIDE_BASIS_VALUE), "#");
		} else {
			// 取分摊因子的值，拼接
			resultRow.set(resultMeta.getFieldIndex(DIVIDE_BASIS_VALUE), valueSb.toString());
		}
	}

	/**
	 * 设置核算要素 3
	 */
	private void setCalDimension(RowX row, RowX resultRow) {

		Long costaccountid = row.getLong(resultMeta.getFieldIndex(COSTACCOUNT));
		CostAccount costAccount = costAccountMap.get(costaccountid);
		Long calRangeId = row.getLong(resultMeta.getFieldIndex(CALRANGE));
		CalRange calRange = commonInfo.getCalRangeInfoMap().get(calRangeId);
		Long materialId = (Long)getRowValue(row, MATERIAL, false);
		String mGroupNo = (String)getRowValue(row, "materialGroupNo", false);
		String spCaldimension = null;
		// 返回特殊的维度 ID@核算要素字符串
		spCaldimension = costAccount.getSpCaldimension(calRangeId.toString(), materialId.toString(), mGroupNo);
		Long calDimensionID = 0L;
		String calDimesionStr = "";
		// 无特殊核算维度时取核算维度上的设置
		if (spCaldimension == null) {
			calDimensionID = calRange.getCalDimensionID();
			calDimesionStr = calRange.getCaldimension();
		} else {
			String[] spArr = spCaldimension.split("@");
			calDimensionID = Long.valueOf(spArr[0]);
			calDimesionStr = spArr[1];
		}

		resultRow.set(resultMeta.getFieldIndex("calDimension"), calDimensionID);
		StringBuilder valueSb = new StringBuilder();
		// An empty field list leaves the joined value empty, which setDomain then replaces with
		// "#".
		if( !StringUtils.isEmpty(calDimesionStr) ) {
			for(String dimension :calDimesionStr.split(",")) {
				valueSb.append(getRowValue(row, dimension, true));
				valueSb.append(CONNECTOR);
			}
		}

		resultRow.set(resultMeta.getFieldIndex("calDimensionStr"), calDimesionStr);
		resultRow.set(resultMeta.getFieldIndex(CAL_DIMENSION_VALUE), valueSb.toString());
	}

	/**
	 * 设置 domainid
	 * 将 calDimensionValue 、 calrangeid 、 costaccount 、 divideBasisValue 、 material
	 * 拼接后取 SHA-256 的 Base64 值，取值相同的行对应同一个核算域
	 * @param resultRow
	 *            结果行
	 */
	private void setDomain(RowX resultRow ) {
		// Values follow the sorted costDomainList order, each followed by "_"; null or empty
		// values become "#" so they still fill a slot and keep positions aligned.
		StringBuilder dimensionStr = new StringBuilder();
		for (String field : costDomainList) {
			Object value = getResultRowValue(resultRow,field, false);
			if( value == null || "".equals(value) ) {
				value = "#";
			}
			dimensionStr.append(value);
			dimensionStr.append("_");
		}
		// Equal joined strings always yield the same 44-character Base64 id, since SHA-256 gives
		// 32 bytes.
		String domainId = getSHA256Base64Str(dimensionStr.toString());
		resultRow.set(resultMeta.getFieldIndex("domainid"), domainId);
	}

	/**
	 * Reads by input layout; the "#" replacement applies only when the flag is set, so id reads
	 * get the raw value, possibly null.
	 */
	private Object getRowValue(RowX row, String field, boolean isDivideOrCaldimension) {
		int index = rowMeta.getFieldIndex(field);
		Object value = row.get(index);
		if( isDivideOrCaldimension && (value == null || value.equals("") ) ) {
			value = "#";
		}
		return value;
	}

	/**
	 * Same as getRowValue but against the result layout, so it can read the appended columns.
	 */
	private Object getResultRowValue(RowX row, String field, boolean isDivideOrCaldimension) {
		int index = resultMeta.getFieldIndex(field);
		Object value = row.get(index);
		if( isDivideOrCaldimension && (value == null || value.equals("") ) ) {
			value = "#";
		}
		return value;
	}

	/**
	 * Every Java platform must provide SHA-256, so the catch branch is not expected to run; the
	 * message is hashed as UTF-8 bytes.
	 */
	private static String getSHA256Base64Str(String message) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(message.getBytes(StandardCharsets.UTF_8));
			byte[] computation = digest.digest();
			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException e) {
			throw new KDBizException(
					String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), message));
		}
	}

	private RowMeta createResultMeta(RowMeta rowMeta) {
		Field[] sourceFields = rowMeta.getFields();
		int sourceArrLength = sourceFields.length;
		//1.分摊因子 分摊因子字段 分摊因子固定值
		Field divideBasis = new Field("divideBasis", DataType.LongType);
		Field divideBasisStr = new Field("divideBasisStr", DataType.StringType);
		Field divideBasisValue = new Field("divideBasisValue", DataType.StringType);
		//2.核算维度 核算要素 核算要素字段 核算要素字段值
		Field calRange = new Field("calRange", DataType.LongType);
		Field calDimension = new Field("calDimension", DataType.LongType);
		Field calDimensionStr = new Field("calDimensionStr", DataType.StringType);
		Field calDimensionValue = new Field(CAL_DIMENSION_VALUE, DataType.StringType);
		//3.hash
		Field domainid = new Field("domainid", DataType.StringType);

		// Eight matches the appended fields; source fields keep their original indexes, which the
		// rest of the class relies on.
		Field[] resultFields = new Field[sourceArrLength + 8];
		System.arraycopy(sourceFields, 0, resultFields, 0, sourceArrLength);
		resultFields[sourceArrLength] = divideBasis;
		resultFields[sourceArrLength + 1] = divideBasisStr;
		resultFields[sourceArrLength + 2] = divideBasisValue;
		resultFields[sourceArrLength + 3] = calRange;
		resultFields[sourceArrLength + 4] = calDimension;
		resultFields[sourceArrLength + 5] = calDimensionStr;
		resultFields[sourceArrLength + 6] = calDimensionValue;
		resultFields[sourceArrLength + 7] = domainid;
		RowMeta newRowMeta = new RowMeta(resultFields);
		return newRowMeta;
	}

}
