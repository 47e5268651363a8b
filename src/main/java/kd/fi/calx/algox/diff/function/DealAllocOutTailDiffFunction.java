/*
 * Places the rounding remainder of a group's variance allocation on a single adjustment row.
 * reduce sums baseqty and every diffType_ amount over the group and takes the rates for the first
 * row's costDomain via getDomainOutDiff. It turns a copy of the first row into an adjustment row
 * with adjtype "2" and emits every other row unchanged. After the loop, for each type that has a
 * rate, the gap between rate × total quantity (rounded to two decimals) and the summed amounts is
 * added to the adjustment row, which is emitted last.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;

public class DealAllocOutTailDiffFunction extends DealBaseFunction {

	private static final long serialVersionUID = -2646572368922884533L;

	public DealAllocOutTailDiffFunction(RowMeta rowMeta, DiffAllocParamter allocParam, Map<String, BigDecimal> rateMap) {
		super(rowMeta, allocParam, rateMap);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * 调整选单成本域结果集：正常的选单调整行+1条调整单
	 */
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> it = rows.iterator();
		BigDecimal totalOutQty = BigDecimal.ZERO;
		Map<String, BigDecimal> totalDiffAmts = new HashMap<>(10);
		Map<String, BigDecimal> domainRateMap = new HashMap<>(10);
		// Despite its name, this flag becomes true once the first row has seeded the totals and
		// rates.
		Boolean isFirstRow = false;
		RowX adjRow = null;

		while (it.hasNext()) {
			RowX row = it.next();
			// 计算成本域总量
			totalOutQty = totalOutQty.add((BigDecimal) getRowValue(false, row, "baseqty"));

			if (!isFirstRow) {
				for (String difftype : diffTypes.split(",")) {
					// The first row sets each total and later rows add to it, so the totals
					// include the first row's amounts.
					totalDiffAmts.put(difftype, (BigDecimal) getRowValue(false, row, "diffType_" + difftype));
				}
				domainRateMap = getDomainOutDiff(row);
				isFirstRow = true;
			} else {
				for (String difftype : diffTypes.split(",")) {
					BigDecimal currDiff = totalDiffAmts.get(difftype);
					totalDiffAmts.put(difftype, currDiff.add((BigDecimal) getRowValue(false, row, "diffType_" + difftype)));
				}
			}

			if (adjRow == null) {
				// The first row itself is never collected. Its copy stands in for it and carries
				// that row's own amounts before the remainder is added.
				adjRow = copyRowX(row);
				// 选单调整为分摊调整行
				adjRow.set(rowMeta.getFieldIndex("adjtype"), "2");
				continue;
			}

			collector.collect(row);
		}

		// An empty group emits nothing.
		if (adjRow == null) {
			return;
		}

		for (String difftype : diffTypes.split(",")) {
			BigDecimal diffAmt = totalDiffAmts.get(difftype);
			BigDecimal diffRate = domainRateMap.get(difftype);

			// Types with no rate for the domain are left as summed.
			if (diffRate != null) {
				// Example: rate 1.235 and total quantity 10 give 12.35. If the rows summed to
				// 12.30, then 0.05 is added to the adjustment row's current amount.
				BigDecimal totalDiffAmt = diffRate.multiply(totalOutQty).setScale(2, RoundingMode.HALF_UP);

				// 差额不为0时，计入调整行
				if (totalDiffAmt.compareTo(diffAmt) != 0) {
					BigDecimal diff = totalDiffAmt.subtract(diffAmt);
					BigDecimal curDiff = adjRow.getBigDecimal(rowMeta.getFieldIndex("diffType_" + difftype));
					adjRow.set(rowMeta.getFieldIndex("diffType_" + difftype), diff.add(curDiff));
				}
			}
		}
		
		collector.collect(adjRow);
	}

	private Map<String, BigDecimal> getDomainOutDiff(RowX row) {
		Map<String, BigDecimal> domainRateMap = new HashMap<>(10);
		String outCostDomainStr = getRowValue(false, row, "costDomain").toString();
		for (String difftype : diffTypes.split(",")) {
			// Keys have the form "type@costDomain". A missing key stores null, which makes the
			// tail adjustment skip that type.
			domainRateMap.put(difftype, rateMap.get(difftype + "@" + outCostDomainStr));
		}
		return domainRateMap;
	}

}
