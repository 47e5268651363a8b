/*
 * Sorts one group of cost-record rows into cost-matrix rows: each input row is copied, six result
 * columns are appended, and the row is emitted either as a not-calculated row or after filling its
 * in/out quantity and fixed in/out columns. While iterating, three flags are accumulated across
 * the group and the out cost record with the earliest business date is tracked. These feed the
 * extra columns written onto the group's last row only, so the last-row step has to run after that
 * row's own flags are folded in. `resultRowMeta` is rebuilt at the start of `reduce`, and every
 * helper that indexes it depends on that.
 */
package kd.fi.calx.algox.matrix;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;
import kd.fi.calx.algox.util.ArrayUtils;

public class DealDomainBalXFunction extends GroupReduceFunction {
	/**
	 * Layout of the incoming rows. Each output row starts with the input values in the same order,
	 * so indexes from this meta also address those columns in the output array.
	 */
	private final RowMeta srcRowMeta;

	private final CommonInfo commonInfo;

	/**
	 * Set at the top of each `reduce` call; the private helpers read it, so they only work once
	 * `reduce` has started.
	 */
	private RowMeta resultRowMeta;

	public DealDomainBalXFunction(RowMeta rowMeta, CommonInfo commonInfo) {
		srcRowMeta = rowMeta;
		this.commonInfo = commonInfo;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		Iterator<RowX> it = iter.iterator();
		resultRowMeta = getResultRowMeta();
		// These flags are sticky for the whole group: once a row turns one true it stays true, and
		// they are only consumed on the group's final row.
		boolean hasNoGroupInAmtNotZero = false;
		boolean hasGroupInBillTotal = false;
		boolean hasNoGroupInTotal = false;
		// Earliest-bizdate out cost record seen so far. It is updated before the last-row check,
		// so the final row itself can be the one chosen.
		RowX minBookDateOutRow = null;
		while (it.hasNext()) {
			RowX row = it.next();
			minBookDateOutRow = dealPriceMaxBillIdAndEntryId(row, minBookDateOutRow);

			// Appends six defaults that line up with the six fields `getResultRowMeta` adds. The
			// four string columns (matrixtype, adjinfo, costpricesourcetype, calremark) start as
			// "" and the two boolean columns (divprice, isdesignout) start as FALSE.
			Object[] newRow = ArrayUtils.concatAll(Arrays.asList(row.values()).toArray(),
					new Object[][] { { "", "", "", "", Boolean.FALSE, Boolean.FALSE } });

			boolean notCalEntryId = new MatrixDesignCostHelper().isNotCalEntryId(srcRowMeta, row, commonInfo);
			if (notCalEntryId) {
				// 不计算的分录
				setLastRowIsNeedZeroPriceTotal(it, hasNoGroupInAmtNotZero, hasGroupInBillTotal, newRow, hasNoGroupInTotal, minBookDateOutRow);
				dealNotCalRow(collector, newRow);
				continue;
			}
			// 仅单据分录为未组成单的行
			boolean hasNoGroupIn = new MatrixDesignCostHelper().hasNoGroupInBill(row, srcRowMeta, commonInfo);
			hasNoGroupInTotal = getTotalFlag(hasNoGroupInTotal, hasNoGroupIn);

			// 组成单行，并且单据分录有未组成单，并且金额不为0 的记录
			boolean hasNoGroupInQtyNotZeroAmtNotZero = new MatrixDesignCostHelper().hasNoGroupInQtyNotZeroAmtNotZero(row, srcRowMeta, commonInfo);
			hasNoGroupInAmtNotZero = getTotalFlag(hasNoGroupInAmtNotZero, hasNoGroupInQtyNotZeroAmtNotZero);

			// 组成单行，并且同单据分录有组成单等于成本记录
			boolean hasGroupInBill = new MatrixDesignCostHelper().hasGroupInBill(row, srcRowMeta, commonInfo);
			hasGroupInBillTotal = getTotalFlag(hasGroupInBillTotal, hasGroupInBill);

			// 该标识位于最后一行
			setLastRowIsNeedZeroPriceTotal(it, hasNoGroupInAmtNotZero, hasGroupInBillTotal, newRow, hasNoGroupInTotal, minBookDateOutRow);

			// 指定成本（需要拿出未组成单的行先处理）
			new MatrixDesignCostHelper().dealDesignatedCostNotGroup(row, newRow, srcRowMeta, resultRowMeta,
					commonInfo);

			Integer signNum = row.getInteger(srcRowMeta.getFieldIndex("signnum"));
			BigDecimal signBigDec = new BigDecimal(signNum);

			// 汇总单据
			dealSumQtyAndCost(row, signBigDec, newRow);
			// 固定成本单据
			dealFixedQtyAndCost(row, signBigDec, newRow);

			RowX newRowX = new RowX(newRow);
			collector.collect(newRowX);
		}
	}

	/**
	 * 当前标识为真时累计标识置为真
	 */
	private boolean getTotalFlag(boolean totalFlag, boolean curFlag) {
		totalFlag = curFlag ? true : totalFlag;
		return totalFlag;
	}

	/**
	 * Does nothing until the iterator is exhausted, i.e. on the group's last row. It then writes
	 * needzeroprice and copies the earliest out record's id and entryid into
	 * maxrowbillid/maxrowentryid. If the group has no out record, those two columns keep the last
	 * row's input values.
	 */
	private void setLastRowIsNeedZeroPriceTotal(Iterator<RowX> it, boolean hasNoGroupInAmtNotZero, boolean hasGroupInBillTotal, Object[] newRow, boolean hasNoGroupInTotal, RowX minBookDateOutRow) {
		if (!it.hasNext()) {
			int needZeroPriceTotalInt = new MatrixDesignCostHelper().getNeedZeroPriceTotalInt(hasNoGroupInAmtNotZero, hasGroupInBillTotal, hasNoGroupInTotal);

			newRow[resultRowMeta.getFieldIndex("needzeroprice")] = needZeroPriceTotalInt;

			if (minBookDateOutRow != null) {
				Long billId = minBookDateOutRow.getLong(srcRowMeta.getFieldIndex("id"));
				Long entryId = minBookDateOutRow.getLong(srcRowMeta.getFieldIndex("entryid"));


				newRow[srcRowMeta.getFieldIndex("maxrowbillid")] = billId;
				newRow[srcRowMeta.getFieldIndex("maxrowentryid")] = entryId;

			}
		}
	}

	public RowMeta getResultRowMeta() {
		// Appended after the source fields; their order must match the six default values built in
		// `reduce`.
		Field[] newFields = ArrayUtils.concatAll(srcRowMeta.getFields(),
				new Field[][] { { new Field("matrixtype", DataType.StringType), new Field("adjinfo", DataType.StringType), new Field("costpricesourcetype", DataType.StringType), new Field("calremark", DataType.StringType), new Field("divprice", DataType.BooleanType), new Field("isdesignout",
						DataType.BooleanType) } }
		);
		RowMeta rowMeta = new RowMeta(newFields);
		return rowMeta;
	}

	// 汇总逻辑
	private void dealSumQtyAndCost(RowX row, BigDecimal signBigDec,
								   Object[] newRow) {
		int sumInQtyIndex = resultRowMeta.getFieldIndex("inqty", false);
		int sumOutQtyIndex = resultRowMeta.getFieldIndex("outqty", false);
		// A queuetype of "0" copies baseqty into inqty and "1" copies it into outqty; any other
		// value leaves both columns as they came in.
		String queueType = row.getString(resultRowMeta.getFieldIndex("queuetype"));

		boolean isInQueueType = "0".equals(queueType);
		if (isInQueueType) {
			newRow[sumInQtyIndex] = row.getBigDecimal(resultRowMeta.getFieldIndex("baseqty"));
		}

		boolean isOutQueueType = "1".equals(queueType);
		if (isOutQueueType) {
			newRow[sumOutQtyIndex] = row.getBigDecimal(resultRowMeta.getFieldIndex("baseqty"));
		}



	}

	// 固定成本汇总逻辑
	private void dealFixedQtyAndCost(RowX row, BigDecimal signBigDec, Object[] newRow) {
		// Example: an out row (queuetype "1") with isvoucher true and no group entry id gets
		// fixedoutqty = baseqty, fixedoutcost = cost, matrixtype "3" (FIXEDOUT) and the
		// has-voucher remark.
		Boolean isVoucher = row.getBoolean(resultRowMeta.getFieldIndex("isvoucher"));
		String queueType = row.getString(resultRowMeta.getFieldIndex("queuetype"));
		Boolean isReWork = row.getBoolean(resultRowMeta.getFieldIndex("isrework"));
		Long gBillId = row.getLong(resultRowMeta.getFieldIndex("groupcostrecordentryid"));

		boolean isInQueue = "0".equals(queueType);
		boolean isOutQueue = "1".equals(queueType);

		// 出库且有凭证的
		boolean isOutVou = isOutQueue && isVoucher;
		// 非组成单行
		boolean isNotGroup = gBillId == null || gBillId.equals(0L);
		String billTypeNum = row.getString(resultRowMeta.getFieldIndex("billtypenum"));

		boolean designAsFixedOut = new MatrixDesignCostHelper().getDesignAsFixedOutNotGroup(row, srcRowMeta, commonInfo);
		boolean zeroFixedOut = new MatrixDesignCostHelper().getZeroFixedOutNotGroup(row, srcRowMeta, commonInfo);

		// 条件满足，同时非组成单
		boolean isUpdateFixed = (isInQueue || isOutVou || isReWork || designAsFixedOut || zeroFixedOut) && isNotGroup;

		// 成本调整单都要更新固定成本
		if ("cal_costadjustbill".equals(billTypeNum)) {
			// This forces the update even for group rows, but values are still only written when
			// queuetype is "0" or "1".
			isUpdateFixed = true;
		}

		int inQtyIndex = resultRowMeta.getFieldIndex("fixedinqty", false);
		int inCostIndex = resultRowMeta.getFieldIndex("fixedincost", false);
		int outQtyIndex = resultRowMeta.getFieldIndex("fixedoutqty", false);
		int outCostIndex = resultRowMeta.getFieldIndex("fixedoutcost", false);
		int matrixTypeIndex = resultRowMeta.getFieldIndex("matrixtype", false);
		int calRemarkIndex = resultRowMeta.getFieldIndex("calremark", false);

		// 固定入、固定出先填0再赋值
		if (isInQueue) {
			newRow[inQtyIndex] = BigDecimal.ZERO;
			newRow[inCostIndex] = BigDecimal.ZERO;
		}
		if (isOutQueue) {
			newRow[outQtyIndex] = BigDecimal.ZERO;
			newRow[outCostIndex] = BigDecimal.ZERO;
		}
		if (isUpdateFixed) {
			if (isInQueue) {
				// 固定入赋值
				newRow[inQtyIndex] = row.getBigDecimal(resultRowMeta.getFieldIndex("baseqty"));
				newRow[inCostIndex] = row.getBigDecimal(resultRowMeta.getFieldIndex("cost"));
				newRow[matrixTypeIndex] = MatrixTypeEnum.FIXEDIN.getValue();
			}
			if (isOutQueue) {
				// 固定出赋值
				newRow[outQtyIndex] = row.getBigDecimal(resultRowMeta.getFieldIndex("baseqty"));
				newRow[outCostIndex] = row.getBigDecimal(resultRowMeta.getFieldIndex("cost"));
				newRow[matrixTypeIndex] = MatrixTypeEnum.FIXEDOUT.getValue();

				// 若指定固定出
				if (designAsFixedOut) {
					newRow[calRemarkIndex] = MatrixRemarkUtil.getDesignOut();
				}
				// 有凭证
				if (isOutVou) {
					newRow[calRemarkIndex] = MatrixRemarkUtil.getHasVou();
				}
				// 重工单
				if (isReWork) {
					newRow[calRemarkIndex] = MatrixRemarkUtil.getReWork();
				}
				// 零成本固定出
				if (zeroFixedOut) {
					newRow[calRemarkIndex] = MatrixRemarkUtil.getZeroFixedOut();
				}

			}
		}
	}

	private void dealNotCalRow(Collector collector, Object[] newRow) {
		// Any queuetype other than "0", including null, is tagged NOTCALOUT.
		String queueType = (String) newRow[resultRowMeta.getFieldIndex("queuetype")];
		boolean isInQueue = "0".equals(queueType);
		String matrixType = isInQueue ? MatrixTypeEnum.NOTCALIN.getValue() : MatrixTypeEnum.NOTCALOUT.getValue();
		newRow[resultRowMeta.getFieldIndex("matrixtype")] = matrixType;

		collector.collect(new RowX(newRow));
	}

	/**
	 * 取业务日期最早的出库成本记录行
	 */
	private RowX dealPriceMaxBillIdAndEntryId(RowX row, RowX minBookDateOutRow) {
		// Only rows with rowtype "1" and calbilltype "OUT" are considered. A row replaces the
		// current one only if its bizdate is strictly earlier, so ties keep the first row seen.
		// Example: bizdates 5th, 3rd, 3rd leave the second row selected.
		String rowType = row.getString(srcRowMeta.getFieldIndex("rowtype"));
		String calBillType = row.getString(srcRowMeta.getFieldIndex("calbilltype"));
		boolean isOutBill = "OUT".equals(calBillType);
		boolean isOutCostRec = "1".equals(rowType) && isOutBill;
		if(!isOutCostRec){
			return minBookDateOutRow;
		}
		if(minBookDateOutRow == null){
			minBookDateOutRow = row;
		}
		Date minBookDate = minBookDateOutRow.getDate(srcRowMeta.getFieldIndex("bizdate"));
		Date curBookDate = row.getDate(srcRowMeta.getFieldIndex("bizdate"));
		if(minBookDate.after(curBookDate)){
			minBookDateOutRow = row;
		}
		return minBookDateOutRow;
	}

}
