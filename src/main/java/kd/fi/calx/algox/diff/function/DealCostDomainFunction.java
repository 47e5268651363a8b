/*
 * Computes cost domains and per-type variance amounts for each row of a group, and emits the group
 * only if some amount is non-zero. For each row that differs from its own group record, reduce
 * keeps or derives costDomain and derives gcostDomain. It then looks up each type's rate as
 * "type@costDomain" in rateMap and stores baseqty × rate as diffType_. Business-group rows also
 * get gdiffType_, with the quantity converted by weight when the materials differ. getDomainStr
 * builds the domain hash and puts type defaults in place of the dimensions listed under "setnull".
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

public class DealCostDomainFunction extends DealBaseFunction {


	private static final long serialVersionUID = -7662066085678547490L;
	private static final Log logger = LogFactory.getLog(DealCostDomainFunction.class);

	public DealCostDomainFunction(RowMeta rowMeta, DiffAllocParamter allocParam, Map<String, BigDecimal> rateMap) {
		super(rowMeta, allocParam, rateMap);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> it = rows.iterator();
		// Cleared by any non-zero diff or gdiff. If it stays true, no row of the group is emitted.
		Boolean isAllZero = true;
		Set<RowX> allRows = new HashSet<>(20);
		
		while (it.hasNext()) {
			RowX row = it.next();
			// Rows whose cost record entry equals the group's own entry are dropped, not emitted.
			if (getRowValue(row, "costrecordentryid").equals(getRowValue(row, "gcostrecordentryid"))) {
				continue;
			}
			final String costDomainStr = getRowValue(row, "costDomain").toString();
			// 前面已经计算有出库单据的成本域,这里是计算没有出库单据的单据类型成本域
			final String outBillCostDomain = StringUtils.isEmpty(costDomainStr.trim()) ? getDomainStr(row, "") : costDomainStr;
			final String groupBillCostDomain = getDomainStr(row, "g");
			row.set(rowMeta.getFieldIndex("costDomain"), outBillCostDomain);
			row.set(rowMeta.getFieldIndex("gcostDomain"), groupBillCostDomain);

			for (String difftype : diffTypes.split(",")) {
				String outCostDomainStr = getRowValue(row, "costDomain").toString();
				StringBuilder equationSetDimsVal = new StringBuilder();

				for (String dim : allocParam.getEquationSetDims().split(",")) {
					equationSetDimsVal.append(getRowValue(row, dim).toString()).append("@");
				}
				
				BigDecimal outDiffRate = rateMap.get(difftype + "@" + outCostDomainStr);
				// A missing rate counts as zero, so that type's amount is 0.00 and does not clear
				// isAllZero.
				outDiffRate = outDiffRate == null ? BigDecimal.ZERO : outDiffRate;
				BigDecimal baseQty = (BigDecimal) getRowValue(row, "baseqty");
				// Example: baseqty 10 and rate 1.235 give 12.35.
				BigDecimal diff = baseQty.multiply(outDiffRate).setScale(2, BigDecimal.ROUND_HALF_UP);
				if(BigDecimal.ZERO.compareTo(diff)!=0)
				{
					isAllZero = false;
				}
				
				row.set(rowMeta.getFieldIndex("diffType_" + difftype), diff);
				
				/**
				 * 业务组的差异按照口径计算
				 */
				if (!"0".equals((String) getRowValue(Boolean.FALSE, row, "bizgrouprecordid"))) {
					String outMaterialId = getRowValue(row, "material").toString();
					String gmaterialid = getRowValue(row, "gmaterial").toString();
					BigDecimal gbaseQty = (BigDecimal) getRowValue(row, "gbaseQty");
					BigDecimal weight = (BigDecimal) getRowValue(row, "weight");
					BigDecimal totalWeight = (BigDecimal) getRowValue(row, "totalweight");
					// A zero total weight is logged and replaced by 1, so the scaling below
					// multiplies by weight alone.
					if (BigDecimal.ZERO.compareTo(totalWeight) == 0) {
						logger.error("totalWeight_is_zero");
						totalWeight = BigDecimal.ONE;
					}
					BigDecimal gdiff = gbaseQty.multiply(outDiffRate).setScale(2, BigDecimal.ROUND_HALF_UP);

					// A material of "0", or one equal to the group's material, keeps the amount
					// based on gbaseQty.
					if (!"0".equals(outMaterialId) && !gmaterialid.equals(outMaterialId)) {
						// 物料不同时，按权重折算数量后计算差异
						baseQty = baseQty.multiply(weight).divide(totalWeight, 10, RoundingMode.HALF_UP);
						// Example: baseqty 10, weight 2 and totalweight 5 give 4.0000000000. With
						// rate 1.5, gdiff is 6.00, which replaces the value based on gbaseQty.
						gdiff = baseQty.multiply(outDiffRate).setScale(2, BigDecimal.ROUND_HALF_UP);
					}
					
					if(BigDecimal.ZERO.compareTo(gdiff)!=0)
					{
						isAllZero = false;
					}
					row.set(rowMeta.getFieldIndex("gdiffType_" + difftype), gdiff);
				}

			}
			
			// Rows are held in a HashSet, so the order in which they are emitted is not tied to
			// their input order.
			allRows.add(row);
		}
		
		if(!isAllZero) {
			for (RowX allRow : allRows) {
				collector.collect(allRow);
			}
		}
		
	}

	private String getDomainStr(RowX row, String preStr) {
		final String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
				allocParam.getEquationSetDims());
		StringBuilder costDomainStr = new StringBuilder();
		
		// preStr selects which side's noupdatecalfields applies: "" for the out row, "g" for the
		// group row.
		String noUpdateCalFields = row.getString(rowMeta.getFieldIndex(preStr+"noupdatecalfields"));
		JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
		JSONArray noupdateFields = null;
		if(jsonObject!=null)
		{
			noupdateFields = jsonObject.getJSONArray("setnull");
		}
		
		for (String field : diffallocDims.split(",")) {
			// Matching uses the unprefixed dimension name, e.g. "material" in setnull replaces
			// gmaterial with its type default when preStr is "g". Rows that differ only in such
			// dimensions therefore share a domain.
			if(noupdateFields!=null&&noupdateFields.contains(field)) {
				costDomainStr.append(getDefaultVal(row, preStr+field)).append("@");
			}else {
				costDomainStr.append(getRowValue(row, preStr+field)).append("@");
			}
		}
		costDomainStr.append(getRowValue(row, preStr + "elementid")).append("@");
		costDomainStr.append(getRowValue(row, preStr + "subelementid"));

		// The key is the dimensions followed by elementid and subelementid, joined by "@" and
		// hashed to SHA-256 Base64, so equal keys always give equal domains.
		return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
	}
}
