/*
 * Reconciles, per group of rows, the cost of completed source rows against the cost of the target
 * rows they feed, and writes the difference into target rows. The reduce loop sorts rows by their
 * type value: rows that are not completed or have no type pass straight through, type "0" rows are
 * emitted and summed as the source side, and all other typed rows are summed, held by entry id and
 * emitted only after any difference has been written into their cost columns. Every emit goes
 * through collectRow, which drops rows outside their cost account's current period, and adjDiff
 * applies the same period test before changing a row.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

public class DealDiffFunctoin extends GroupReduceFunction {

	private static final long serialVersionUID = -6969203160968958349L;

	/**
	 * Supplies the parameter cache that gives each cost account's current period, read per row by
	 * reduce, collectRow and adjDiff.
	 */
	private final CommonInfo commonInfo;

	/**
	 * Layout of the incoming rows; every lookup here, including the columns adjDiff writes,
	 * resolves against it, so rows are changed in place in their input shape.
	 */
	private RowMeta rowMeta;

	/**
	 * Only returned by getResultRowMeta; the emitted rows are the input rows themselves.
	 */
	private RowMeta resultMeta;

	public DealDiffFunctoin(CommonInfo commonInfo,RowMeta rowMeta, RowMeta resultMeta) {
		this.rowMeta = rowMeta;
		this.resultMeta = resultMeta;
		this.commonInfo = commonInfo;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultMeta;
	}

	/**
	 * Runs in two stages: the loop classifies and sums rows, then, if the group qualifies, the
	 * amount difference is spread over target rows before they are emitted.
	 */
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {

		// 总金额
		BigDecimal srcTotalAmt = BigDecimal.ZERO;
		BigDecimal targTotalAmt = BigDecimal.ZERO;
		BigDecimal maxTargQty = null;
		// Target rows keyed by entry id; a repeated entry id replaces the earlier row in the map,
		// though its cost was already added to targTotalAmt.
		Map<Long, RowX> targBillRows = new HashMap<>(16);
		Long maxQtyEntryId = 0L;

		boolean hasSrcBill = false;
		boolean hasTgtBill = false;
		// Distinct signums (-1, 0, 1) of target quantities, checked later so the difference is
		// spread only when target quantities do not mix positive and negative.
		Set<Integer> tgtQtySigns = new HashSet<>(15);

		BigDecimal sumSrcQty = BigDecimal.ZERO;
		BigDecimal sumTgtQty = BigDecimal.ZERO;

		int periodIdIndex = rowMeta.getFieldIndex("periodid");

		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		boolean hasLastPeriodTgtBill = false;
		boolean hasNotCalEntryId = false;

		// 遍历求和
		Iterator<RowX> it = rows.iterator();
		while (it.hasNext()) {
			RowX row = it.next();
			Boolean iscompleted = row.getBoolean(rowMeta.getFieldIndex("iscompleted"));
			String type = row.getString(rowMeta.getFieldIndex("type"));
			BigDecimal currAmt = row.getBigDecimal(rowMeta.getFieldIndex("cost"));
			BigDecimal currQty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
			Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
			Long costAcctId = row.getLong(costaccountIndex);
			Long curPeriodId = commonInfo.getParamCache().getCurrentPeriod(costAcctId);
			// The check runs before the completed test, so a flagged typed row is never counted on
			// either side.
			boolean notCalEntryId = new MatrixDesignCostHelper().isNotCalEntryId(rowMeta, row, commonInfo);
			boolean isGroup = StringUtils.isNotEmpty(type);
			if (notCalEntryId && isGroup) {
				hasNotCalEntryId = true;
				continue;
			}
			// Rows not completed, or with an empty type, take no part in the reconciliation and
			// are emitted as they are, subject to the current-period filter.
			if (iscompleted == null || !iscompleted || !isGroup) {// 非完工
				collectRow(collector, row);
				continue;
			}

			// Type "0" marks the source side: it is emitted right away and only contributes to the
			// totals.
			if ("0".equals(type)) {
				collectRow(collector, row);
				srcTotalAmt = srcTotalAmt.add(currAmt);
				hasSrcBill = true;
				sumSrcQty = sumSrcQty.add(currQty);

			} else {
				targTotalAmt = targTotalAmt.add(currAmt);
				// Strict greater-than keeps the first row reached when several share the largest
				// quantity; that row receives the difference first.
				if (maxTargQty == null || currQty.compareTo(maxTargQty) > 0) {
					maxTargQty = currQty;
					maxQtyEntryId = entryid;
				}
				targBillRows.put(entryid, row);
				hasTgtBill = true;
				tgtQtySigns.add(currQty.signum());

				sumTgtQty = sumTgtQty.add(currQty);
				// A target row whose period lies after its account's current period blocks the
				// adjustment for the whole group.
				if (row.getLong(periodIdIndex) > curPeriodId) {
					hasLastPeriodTgtBill = true;
				}
			}

		}
		// Returning here emits no target rows for the group; source and pass-through rows
		// collected above stay emitted.
		if (hasNotCalEntryId) {
			return;
		}

		boolean isTgtSameSign = getIsTgtQtySameSign(tgtQtySigns);
		boolean isSrcTgtDiff = srcTotalAmt.compareTo(targTotalAmt) != 0;
		boolean isMaxTgtQtyNotNull = maxTargQty != null;
		// The difference is handled only when both sides exist, target quantities share one sign
		// and no target row is in a later period.
		boolean isDealDiff = hasSrcBill && hasTgtBill && isTgtSameSign && !hasLastPeriodTgtBill;
		if (isDealDiff && isSrcTgtDiff && isMaxTgtQtyNotNull) {
			// The source total takes the sign of the summed target quantity. Example: source 100,
			// target 97, positive target quantity gives 100 - 97 = 3; with a negative summed
			// quantity and target -97 it gives -100 + 97 = -3.
			BigDecimal diff = srcTotalAmt.abs().multiply(new BigDecimal(sumTgtQty.signum())).subtract(targTotalAmt);
			// Source amount and quantity with opposite signs mean a negative unit price; the diff
			// is then zero, which makes adjDiff return without changing the row.
			boolean isSrcNegPrice = srcTotalAmt.signum() * sumSrcQty.signum() < 0;
			diff = isSrcNegPrice ? BigDecimal.ZERO : diff;
			// 先调整最大完工产出数量的单据
			RowX maxEntryRow = targBillRows.get(maxQtyEntryId);
			diff = adjDiff(diff, maxEntryRow);
			Long maxRowEntryId = maxEntryRow.getLong(rowMeta.getFieldIndex("entryid"));
			// The rest goes to the other target rows in the map's iteration order, which is not
			// ordered by entry id, until it reaches zero; anything left after the last row is not
			// assigned.
			if (BigDecimal.ZERO.compareTo(diff) != 0) {
				for (Entry<Long, RowX> targBillRow : targBillRows.entrySet()) {
					if (targBillRow.getKey().equals(maxRowEntryId)) {
						continue;
					}
					RowX curTgtRow = targBillRow.getValue();
					diff = adjDiff(diff, curTgtRow);
					if (BigDecimal.ZERO.compareTo(diff) == 0) {
						break;
					}
				}

			}

		}
		// All target rows, adjusted or not, are emitted last, again only when in the current
		// period.
		for (Entry<Long, RowX> targBillRow : targBillRows.entrySet()) {
			collectRow(collector, targBillRow.getValue());
		}
	}

	/**
	 * Zero signs never break agreement: the first non-zero sign met becomes the reference and any
	 * later different non-zero sign yields false. An empty set, or one holding only 0, yields
	 * true.
	 */
	private boolean getIsTgtQtySameSign(Set<Integer> tgtSigns) {
		boolean isTgtSameSign = true;
		int tgtSign = 0;
		for (Integer curTgtSign : tgtSigns) {
			int curTgtSignIntValue = curTgtSign.intValue();
			if (tgtSign == 0) {
				tgtSign = curTgtSignIntValue;
			} else {
				if (curTgtSignIntValue != 0 && tgtSign != curTgtSignIntValue) {
					isTgtSameSign = false;
				}
			}
		}
		return isTgtSameSign;
	}

	/**
	 * A row is emitted only when its periodid equals the current period of its own cost account;
	 * otherwise it is dropped without notice.
	 */
	private void collectRow(Collector collector, RowX row) {
		int periodIdIndex = rowMeta.getFieldIndex("periodid");
		int costAccontIdIndex = rowMeta.getFieldIndex("costaccount");
		Long costAcctId = row.getLong(costAccontIdIndex);
		Long curPeriodId = commonInfo.getParamCache().getCurrentPeriod(costAcctId);
		if (curPeriodId.compareTo(row.getLong(periodIdIndex)) != 0) {
			return;
		}
		collector.collect(row);
	}

	/**
	 * Applies as much of totalDiff as this row can take and returns what is left. Fixed rows and
	 * rows outside the current period keep their values and pass the full amount on; a non-zero
	 * add-price value turns the remaining amount to zero.
	 */
	private BigDecimal adjDiff(BigDecimal totalDiff, RowX maxEntryRow) {
		int periodIdIndex = rowMeta.getFieldIndex("periodid");
		int costAccontIdIndex = rowMeta.getFieldIndex("costaccount");
		int isfixedIndex = rowMeta.getFieldIndex("isfixed");
		Long costAcctId = maxEntryRow.getLong(costAccontIdIndex);
		Long curPeriodId = commonInfo.getParamCache().getCurrentPeriod(costAcctId);
		Boolean isfixed = maxEntryRow.getBoolean(isfixedIndex);
		if (isfixed != null && isfixed.booleanValue()) {
			return totalDiff;
		}
		if (curPeriodId.compareTo(maxEntryRow.getLong(periodIdIndex)) != 0) {
			return totalDiff;
		}

		totalDiff = getAddPriceZeroDiff(totalDiff, maxEntryRow);
		if (totalDiff.compareTo(BigDecimal.ZERO) == 0) {
			return totalDiff;
		}
		BigDecimal maxAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("cost"));
		String elementType = maxEntryRow.getString(rowMeta.getFieldIndex("elementtype"));
		BigDecimal newCost = maxAmt.add(totalDiff);
		BigDecimal maxTargQty = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
		// The row takes the whole amount only if its new cost keeps its quantity's sign or becomes
		// zero; otherwise its cost is driven to zero and the rest carried on. Example: cost 5,
		// quantity 2, diff -8 gives -3, so the row takes -5, ends at 0, and -3 is returned.
		boolean isAdj = newCost.signum() == maxTargQty.signum() || newCost.signum() == 0;
		BigDecimal curDiff = BigDecimal.ZERO;
		if (isAdj) {
			curDiff = totalDiff;
			totalDiff = BigDecimal.ZERO;

		} else {
			curDiff = maxAmt.negate();
			totalDiff = totalDiff.subtract(curDiff);
		}
		// Recomputed from the part actually taken, so cost, actualcost and the transfer column
		// below hold the same value.
		newCost = maxAmt.add(curDiff);
		maxEntryRow.set(rowMeta.getFieldIndex("cost"), newCost);
		maxEntryRow.set(rowMeta.getFieldIndex("actualcost"), newCost);

		// Only the element column matching elementtype gets the same delta; any other element code
		// leaves the element columns untouched.
		if ("001".equals(elementType)) {
			BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("materialcost"));
			maxEntryRow.set(rowMeta.getFieldIndex("materialcost"), currTypeAmt.add(curDiff));
		} else if ("002".equals(elementType)) {
			BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("fee"));
			maxEntryRow.set(rowMeta.getFieldIndex("fee"), currTypeAmt.add(curDiff));
		} else if ("003".equals(elementType)) {
			BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("manufacturecost"));
			maxEntryRow.set(rowMeta.getFieldIndex("manufacturecost"), currTypeAmt.add(curDiff));
		} else if ("004".equals(elementType)) {
			BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("resource"));
			maxEntryRow.set(rowMeta.getFieldIndex("resource"), currTypeAmt.add(curDiff));
		} else if ("005".equals(elementType)) {
			BigDecimal currTypeAmt = maxEntryRow.getBigDecimal(rowMeta.getFieldIndex("processcost"));
			maxEntryRow.set(rowMeta.getFieldIndex("processcost"), currTypeAmt.add(curDiff));
		}
		String queueType = maxEntryRow.getString(rowMeta.getFieldIndex("queuetype"));
		// Queue type "1" sets the transfer-out cost; any other value, including null, sets the
		// transfer-in cost.
		if ("1".equals(queueType)) {
			maxEntryRow.set(rowMeta.getFieldIndex("tranoutcost"), newCost);
		} else {
			maxEntryRow.set(rowMeta.getFieldIndex("tranincost"), newCost);
		}
		return totalDiff;
	}

	/**
	 * The add-price column is optional: when absent the difference is returned unchanged, and when
	 * the row holds a non-null, non-zero value the difference becomes zero.
	 */
	private BigDecimal getAddPriceZeroDiff(BigDecimal diff, RowX maxEntryRow) {
		int addPriceFieldIndex = rowMeta.getFieldIndex("addpricefield", false);
		if (addPriceFieldIndex >= 0) {
			BigDecimal addPricePercent = maxEntryRow.getBigDecimal(addPriceFieldIndex);
			if (addPricePercent != null && BigDecimal.ZERO.compareTo(addPricePercent) != 0) {
				diff = BigDecimal.ZERO;
			}
		}
		return diff;
	}
}
