/*
 * Adds a cost-domain key column to each row. For the row's cost account it picks the calculation
 * range whose id equals the row's calrangeid, falling back to the account's empty range. It then
 * hashes a key built from the row's dimension values. flatMap drives the flow: collectNewRow
 * copies the source columns and resolves the calculation-dimension field list, getCostDomainID
 * gathers the key parts, and getCostDomainDimsionKey joins them in costDomainList order before
 * SHA-256 and Base64 encoding. The output layout is the input layout plus one trailing string
 * field; it is built once in the constructor and shared by every row.
 */
package kd.fi.calx.algox.function;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;

/**
 * 匹配成本域，获取最近成本的Function
 *
 */
public class MatchRecentCostCostDomainFunction extends FlatMapFunction {

	private static final long serialVersionUID = -2125941122376567922L;
	private static Log log = LogFactory.getLog(MatchRecentCostCostDomainFunction.class);
	private RowMeta rowMeta;
	private RowMeta resultRowMeta;
	/**
	 * Keyed by cost account id; flatMap looks accounts up by the row's costaccount value.
	 */
	private Map<Long, CostAccount> costAccountMap;
	private static final char CONNECTOR = '_';
	/**
	 * Fixed order of key parts. The joined string, and so the hash, depends on this order, so
	 * reordering or adding entries changes every cost-domain id produced.
	 */
	private List<String> costDomainList = Arrays.asList("calDimensionValue", "calrange", "costaccount",
			"divideBasisValue", "material");

	public MatchRecentCostCostDomainFunction(RowMeta rowMeta, Map<Long, CostAccount> costAccountMap) {
		this.rowMeta = rowMeta;
		// Built once from the source layout so collectNewRow can size every output row from it.
		this.resultRowMeta = createResultMeta(rowMeta);
		this.costAccountMap = costAccountMap;
	}

	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	public void flatMap(RowX row, Collector collector) {
		try {
			Long costaccountid = (Long) getRowValue(row, "costaccount", false);
			Long calrangeid = (Long) getRowValue(row, "calrangeid", false);
			CostAccount costAccount = costAccountMap.get(costaccountid);
			// Non-empty ranges are checked first, and the first whose id equals the row's
			// calrangeid wins, so at most one row is emitted per input row.
			for (CalRange calRange : costAccount.getNotEmptyCalRange()) {
				if (calRange.getRangeId().equals(calrangeid)) {
					collectNewRow(row, costAccount, calRange, collector);
					return;
				}
			}
			// No non-empty range matched: the row goes to the account's empty range, or is dropped
			// without output when the account has none.
			CalRange emptyRange = costAccount.getEmptyCalRange();
			if (emptyRange == null)
				return;
			collectNewRow(row, costAccount, emptyRange, collector);
		} catch (Exception e) {
			log.error("MatchRecentCostCostDomainFunction出现异常", e);
			// Rethrown after logging so the failure still reaches the caller.
			throw e;
		}
	}

	private RowMeta createResultMeta(RowMeta rowMeta) {
		Field[] sourceFields = rowMeta.getFields();
		int sourceArrLength = sourceFields.length;
		Field costdomianid = new Field("costdomainid", DataType.StringType);
		// One slot longer than the source, with the new field last; with 10 source fields,
		// costdomainid lands at index 10 of an 11-field layout.
		Field[] resultFields = new Field[sourceArrLength + 1];
		System.arraycopy(sourceFields, 0, resultFields, 0, sourceArrLength);
		resultFields[sourceArrLength] = costdomianid;
		return new RowMeta(resultFields);
	}

	private void collectNewRow(RowX row, CostAccount costAccount, CalRange range, Collector collector) {
		Long materialId = (Long) getRowValue(row, "material", false);
		int sourceCount = rowMeta.getFieldCount();
		RowX resultRow = new RowX(resultRowMeta.getFieldCount());
		// Columns are copied by position, so input rows must follow the rowMeta layout.
		for (int i = 0; i < sourceCount; i++) {
			resultRow.set(i, row.get(i));
		}
		// A zero range id is handled like a missing range: the output calrangeid column is
		// overwritten with the empty range's id (or 0 when the account has none), and the empty
		// range is used from here on.
		if (range == null || range.getRangeId() == 0) {
			Long emptyRangeId = costAccount.getEmptyCalRange() == null ? (Long) 0L
					: costAccount.getEmptyCalRange().getRangeId();
			resultRow.set(rowMeta.getFieldIndex("calrangeid"), emptyRangeId);
			range = costAccount.getEmptyCalRange();
		}
		String mGroupNo = (String) getRowValue(row, "materialGroupNo", false);
		String spCaldimension = null;
		Long rangeId = range.getRangeId();
		// A special dimension setting is looked up by range, material and material group number.
		// When present it is an "@"-separated string whose second part is the comma-separated
		// dimension field list; otherwise the range's own caldimension list applies.
		spCaldimension = costAccount.getSpCaldimension(rangeId.toString(), materialId.toString(), mGroupNo);
		String calDimesionStr = "";
		if (spCaldimension == null) {
			calDimesionStr = range.getCaldimension();
		} else {
			String[] spArr = spCaldimension.split("@");
			calDimesionStr = spArr[1];
		}
		// The hash goes into the trailing column added by createResultMeta.
		resultRow.set(sourceCount, getCostDomainID(row, costAccount, range, calDimesionStr));
		collector.collect(resultRow);
	}

	/**
	 * Reads by name through the source layout. When the flag is set, null or empty values become
	 * "#", so an empty dimension still occupies its slot in the key.
	 */
	private Object getRowValue(RowX row, String field, boolean isDivideOrCaldimension) {
		int index = rowMeta.getFieldIndex(field);
		Object value = row.get(index);
		if (isDivideOrCaldimension && (value == null || value.equals(""))) {
			value = "#";
		}
		return value;
	}

	private String getCostDomainID(RowX row, CostAccount costAccount, CalRange range, String calDimesionStr) {
		CalRange emptyCalRange = costAccount.getEmptyCalRange();
		StringBuilder divideVal = new StringBuilder();
		// Divide-basis values are included only when the chosen range is the account's empty
		// range; for other ranges this part stays empty and becomes "#" in the key.
		if (emptyCalRange == null || emptyCalRange.getRangeId().compareTo(range.getRangeId()) != 0) {
			divideVal.append("");
		} else {
			for (String basis : costAccount.getDivideBasis()) {
				divideVal.append(getRowValue(row, basis, true));
				divideVal.append(CONNECTOR);
			}
		}
		StringBuilder calDimesionVal = new StringBuilder();
		if (!StringUtils.isEmpty(calDimesionStr)) {
			// Each listed field's value is followed by '_'; fields "a,b" with values 5 and empty
			// give "5_#_".
			for (String dimension : calDimesionStr.split(",")) {
				calDimesionVal.append(getRowValue(row, dimension, true));
				calDimesionVal.append(CONNECTOR);
			}
		}
		Long materialId = (Long) getRowValue(row, "material", false);
		Long periodId = costAccount.getCurrentPeriod();
		Map<String, Object> map = new HashMap<String, Object>(16);

		map.put("calDimensionValue", calDimesionVal.toString());
		map.put("calrange", range.getRangeId());
		map.put("costaccount", costAccount.getId());
		map.put("divideBasisValue", divideVal.toString());
		map.put("material", materialId);
		map.put("period", periodId);

		return getCostDomainDimsionKey(map);
	}

	/**
	 * Each costDomainList value is appended with a trailing '_', and null or empty values become
	 * "#". For example, dimensions "5_#_", range 7, account 3, empty divide part and material 9
	 * give "5_#__7_3_#_9_".
	 */
	private String getCostDomainDimsionKey(Map<String, Object> map) {
		StringBuilder dimensionStr = new StringBuilder();
		for (String field : costDomainList) {
			Object value = map.get(field);
			if (value == null || "".equals(value)) {
				value = "#";
			}
			dimensionStr.append(value);
			dimensionStr.append("_");
		}
		String domainId = getSHA256Base64Str(dimensionStr.toString());
		return domainId;
	}

	/**
	 * Hashes the UTF-8 bytes, so equal key strings always give equal ids; the 32-byte digest
	 * encodes to a 44-character Base64 string.
	 */
	private static String getSHA256Base64Str(String message) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(message.getBytes(StandardCharsets.UTF_8));
			byte[] computation = digest.digest();
			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException e) {
			throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), message));
		}
	}

}
