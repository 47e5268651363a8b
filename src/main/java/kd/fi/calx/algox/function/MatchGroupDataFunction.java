/*
 * Tags each input row with a hashed cost domain id, emitting a copy of the row with one extra
 * groupcostdomainid column. flatMap looks up the row's CostAccount by its costaccount column and
 * takes the first non-empty range whose entry conditions the row satisfies. Failing that it falls
 * back to the empty range, and it drops the row when neither exists. collectNewRow copies the
 * source values and picks the calculation dimension fields. getCostDomainID then joins the key
 * values that getCostDomainDimsionKey hashes with SHA-256 into Base64.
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

public class MatchGroupDataFunction extends FlatMapFunction {
	private static final long serialVersionUID = -2125941122376567922L;
	private static Log log = LogFactory.getLog(MatchGroupDataFunction.class);
	private RowMeta rowMeta;
	private RowMeta resultRowMeta;
	/**
	 * 成本核算汇总id，实体
	 */
	private Map<Long, CostAccount> costAccountMap;
	/**
	 * 计算计算域id连接符。
	 */
	private static final char CONNECTOR = '_';
	/**
	 * 核算域结构
	 */
	private List<String> costDomainList = Arrays.asList("calDimensionValue", "calrange", "costaccount",
			"divideBasisValue", "material");
	
	/**
	 * rowMeta must describe the incoming rows, since values are read by its indices; the result
	 * meta adds one column after them.
	 */
	public MatchGroupDataFunction(RowMeta rowMeta, Map<Long, CostAccount> costAccountMap) {
		this.rowMeta = rowMeta;
		this.resultRowMeta = createResultMeta(rowMeta);
		this.costAccountMap = costAccountMap;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}
	
	@Override
	public void flatMap(RowX row, Collector collector) {
		try {
			//成本核算体系（方案）key
			Long costaccountid = (Long) getRowValue(row, "costaccount", false);
			//根据成本核算体系key，获取成本核算体系
			CostAccount costAccount = costAccountMap.get(costaccountid);
			//遍历，非空核算范围
			for (CalRange calRange : costAccount.getNotEmptyCalRange()) {
				//获取符合当前核算范围的，核算范围行（满足核算范围条件配置）
				CalRange.CalRangeEntry rangeEntry = calRange.getValidCalRangeEntry(row, rowMeta);
				// Ranges are tried in getNotEmptyCalRange order, and the first one with a valid
				// entry wins.
				if (rangeEntry != null) {
					//输出行信息
					collectNewRow(row, costAccount, calRange, collector);
					return;
				}
			}
			// 匹配缺省核算范围数据(空核算范围 或者其他核算范围不满足)
			CalRange emptyRange = costAccount.getEmptyCalRange(); // 空核算范围
			// Without a matching range or an empty range, the row produces no output.
			if (emptyRange == null) {
				return;
			}
			//空核算范围行信息
			collectNewRow(row, costAccount, emptyRange, collector);
		} catch (Exception e) {
			log.error("MatchGroupDataFunction出现异常", e);
			throw e;
		}
		
	}
	
	private RowMeta createResultMeta(RowMeta rowMeta) {
		Field[] sourceFields = rowMeta.getFields();
		int sourceArrLength = sourceFields.length;
		Field costdomianid = new Field("groupcostdomainid", DataType.StringType);
		Field[] resultFields = new Field[sourceArrLength + 1];
		System.arraycopy(sourceFields, 0, resultFields, 0, sourceArrLength);
		resultFields[sourceArrLength] = costdomianid;
		return new RowMeta(resultFields);
	}
	
	private void collectNewRow(RowX row, CostAccount costAccount, CalRange range, Collector collector) {
		Long materialId = (Long) getRowValue(row, "material", false);
		int sourceCount = rowMeta.getFieldCount();
		RowX resultRow = new RowX(resultRowMeta.getFieldCount());
		for (int i = 0; i < sourceCount; i++) {
			resultRow.set(i, row.get(i));
		}
		//核算范围为空或id为零时，改用成本核算体系的空核算范围
		if (range == null || range.getRangeId().longValue() == 0L) {
			// flatMap never passes a null range, so from there only a range with id 0 takes this
			// path. The copied calrangeid column is then set to the empty range's id, or to 0 when
			// there is none.
			Long emptyRangeId = costAccount.getEmptyCalRange() == null ? Long.valueOf(0L) : costAccount.getEmptyCalRange().getRangeId();
			resultRow.set(rowMeta.getFieldIndex("calrangeid"), emptyRangeId);
			range = costAccount.getEmptyCalRange();
		}
		//计算维度
		//物料分组编码
		String mGroupNo = (String) getRowValue(row, "materialGroupNo", false);
		//物料分组单据行、物料、核算范围 -》 计算维度名称
		String spCaldimension = null;
		Long rangeId = range.getRangeId();
		spCaldimension = costAccount.getSpCaldimension(rangeId.toString(), materialId.toString(), mGroupNo);
		String calDimesionStr = "";
		if (spCaldimension == null) {
			//计算维度名称
			calDimesionStr = range.getCaldimension();
		} else {
			// The special setting has the form id@fields, and only the field list after "@" is
			// used here, e.g. "12@lot,warehouse" gives "lot,warehouse".
			String[] spArr = spCaldimension.split("@");
			//计算维度名称
			calDimesionStr = spArr[1];
		}
		//计算核算域id
		resultRow.set(sourceCount, getCostDomainID(row, costAccount, range, calDimesionStr));
		collector.collect(resultRow);
	}
	
	/**
	 * @param isDivideOrCaldimension 是否是分摊基准和计算维度。分摊基准和计算维度需要处理空值
	 */
	private Object getRowValue(RowX row, String field, boolean isDivideOrCaldimension) {
		int index = rowMeta.getFieldIndex(field);
		Object value = row.get(index);
		if (isDivideOrCaldimension && (value == null || value.equals(""))) {
			value = "#";
		}
		return value;
	}
	
	/**
	 * 核算域id
	 *
	 * @param row           行信息
	 * @param costAccount   成本核算体系
	 * @param range         核算范围
	 * @param calDimesionStr 计算维度名称
	 * @return 核算域id
	 */
	private String getCostDomainID(RowX row, CostAccount costAccount, CalRange range, String calDimesionStr) {
		//分摊基准字段值，仅空核算范围记录分摊基准值。
		CalRange emptyCalRange = costAccount.getEmptyCalRange();
		StringBuilder divideVal = new StringBuilder();
		// Divide basis values, each followed by "_", enter the key only when the range has the
		// empty range's id; one empty basis field adds "#_".
		if (emptyCalRange != null && emptyCalRange.getRangeId().compareTo(range.getRangeId()) == 0) {
			for (String basis : costAccount.getDivideBasis()) {
				//空值以#代替后拼接
				divideVal.append(getRowValue(row, basis, true)).append(CONNECTOR);
			}
		} else {
			//非空核算范围，核算域不记录分摊基准值。
			divideVal.append("");
		}
		//计算维度字段值
		StringBuilder calDimesionVal = new StringBuilder();
		if (!StringUtils.isEmpty(calDimesionStr)) {
			//得到计算维度字段名称数组
			String[] ivArr = calDimesionStr.split(",");
			// Each comma-separated dimension field adds its value and "_", so "lot,warehouse" with
			// lot L1 and warehouse empty gives "L1_#_".
			for (String dimension : ivArr) {
				//空值以#代替后拼接
				calDimesionVal.append(getRowValue(row, dimension, true)).append(CONNECTOR);
			}
		}
		Long materialId = (Long) getRowValue(row, "material", false);
		// The period is the cost account's current period. It is stored under "period", which
		// costDomainList does not include, so it does not change the id.
		Long periodId = costAccount.getCurrentPeriod();
		//核算域key、value
		Map<String, Object> map = new HashMap<>(16);
		map.put("calDimensionValue", calDimesionVal.toString());
		map.put("calrange", range.getRangeId());
		map.put("costaccount", costAccount.getId());
		map.put("divideBasisValue", divideVal.toString());
		map.put("material", materialId);
		map.put("period", periodId);
		//拼接计算域维度，并返回SHA256Base64得到核算域id
		return getCostDomainDimsionKey(map);
	}
	
	/**
	 * 根据计算域维度值拼装计算域ID
	 *
	 * @return 计算域ID
	 */
	private String getCostDomainDimsionKey(Map<String, Object> map) {
		StringBuilder dimensionStr = new StringBuilder();
		// Values are joined in costDomainList order with "_" after each and "#" for null or "".
		// Dimension "L1_#_", range 5, account 7, no divide value and material 1001 give
		// "L1_#__5_7_#_1001_".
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
	 * 对字符进行摘要计算
	 *
	 * @param domainId 字符
	 * @return 摘要字符串
	 */
	private static String getSHA256Base64Str(String domainId) {
		try {
			// 创建一个提供信息摘要算法的对象，初始化为SHA-256算法的对象
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			
			// 添加计算的内容
			md.update(domainId.getBytes(StandardCharsets.UTF_8));
			
			// 调用方法计算摘要，获取byte类型的结果
			byte[] computation = md.digest();
			
			// 将byte类型转换为String类型
			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is a required algorithm on Java platforms, so this only wraps the checked
			// exception. The digest is 32 bytes, giving a 44-character Base64 id.
			throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), domainId));
		}
	}
}
