/*
 * Computes weighted-average costs for one cost account and writes each step as a formula entry in
 * the report holder. Rows arrive grouped by queue type: inbound rows (queue type 0) add their cost
 * to the running totals, and at the switch to outbound rows calAvgActualCost divides total cost by
 * total quantity, fetching a price when the average is zero or negative. Outbound rows take that
 * unit cost and subtract it from the totals. Rows that must wait, such as non-participating rows
 * or target bills without a group cost, collect in tempInGroupRow and are settled in
 * beforeEndCalculated, which also clears any leftover balance. Flags gathered along the way drive
 * the warnings written after calculation.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;
import kd.fi.calx.algox.report.RptStatus;

/**
 * 加权计算：QueueType 为 0 的行按入库处理，其余按出库处理。
 */
public class WeightedAvgAT extends AbstractAccountType {

	// 上一行的序列类型
	private String beforeQueueType = "0";

	// 出库实际单价
	private BigDecimal outUnitActualCost = BigDecimal.ZERO;

	// 出库实际单价按成本项目明细
	private Map<Long, BigDecimal> elementUnitCost = new HashMap<Long, BigDecimal>();

	// 最后一笔非分组出库单
	private LocalRow lastOutNotGroupedRow = null;
	/**
	 * Last row joined by calculateOut or by the period-end loop; createDiffAdjustBill builds its
	 * cost adjustment from this row, and the diffadjust branch skips that step while it is still
	 * null.
	 */
	private LocalRow lastRow = null;

	/**
	 * Set when an outbound row, or an in-group inbound row, is joined with a unit actual cost of
	 * zero or less, and forced true at report time when no outbound or group row exists; every
	 * opening-price warning needs it.
	 */
	private boolean isMinusPrice = false; // 期初负单价

	/**
	 * Set as soon as calculateOut sees a queue type 0 row, whether or not that row later joins the
	 * totals.
	 */
	private boolean isExistInQueue = false; // 是否存在入库数据

	// 分组行次的单位实际成本为0时，该值为true
	private boolean isGroupUnitCost = false;

	// 是否存在参与计算的目标单据
	private boolean isDestBillOutCalRpt = false;

	// 是否入库单价全为0
	private boolean isInBillUnitCost = true;

	// 存在入库目标单据且其业务类型不使用“0”成本时，该值为true
	private boolean isAllNotInZeroInOutBizType = false;

	// 是否存在目标分组单位成本为0
	private boolean isDestBillUnitCost = false;

	// 是否存在出库单据或分组单据
	private boolean isExistOutAndGroupBill = false;

	// 是否是赠品
	private boolean isPresent = false;

	// 入库单金额是否都为0
	private boolean inBillAllAmtZero = true;

	// 入库单数量是否都为0
	private boolean inBillAllQtyZero = true;

	// 出库单单价是否都为0
	private boolean outBillAllUnitAmtZero = true;

	// 零成本标记
	private int zeroCostMark = 2;

	// 赠品标记
	private int presentMark = 1;

	private static final long serialVersionUID = -4921967014055433092L;
	
	/**
	 * Kept to read run options while rows are costed: overriding designated outbound costs,
	 * zero-price fetching and negative-average fetching.
	 */
	private AccountTypeContext ctx;
	
	/**
	 * Set only in calAvgActualCost, after a successful zero-price fetch that the triggering row
	 * may use; from then on every non-target outbound row that takes the average is marked as
	 * fetched and gets priceResultNo as its source bill number.
	 */
	private boolean priceResultSuccess = false;
	
	/**
	 * Price source name followed by the source bill number, or the triggering row's own source
	 * bill number when calAvgActualCost filled it in.
	 */
	private String priceResultNo;

	/**
	 * The zero-in-out business type set must be in the parameter cache before rows are processed,
	 * because calculateOut calls contains on it for every target inbound row.
	 */
	public WeightedAvgAT(final AccountTypeContext ctx, final DataSet dataSet, final int runningMode,
			final Map<Long, CostAccount> costAccountMap) {
		super(ctx, dataSet, runningMode, costAccountMap);
		this.ctx = ctx;
		this.zeroInOutBizTypeIds = (Set<Long>) ctx.getParamCache().getParamValue("zeroInOutBizTypeIds");
	}

	/**
	 * Starts true and is cleared by joinInCalculate once any queue type 0 row joins with a nonzero
	 * actual cost; while it stays true, outbound rows that allow inbound zero cost are zeroed, and
	 * it also gates the zero-price warnings.
	 */
	public boolean isInBillAllAmtZero() {
		return inBillAllAmtZero;
	}

	public void setInBillAllAmtZero(boolean inBillAllAmtZero) {
		this.inBillAllAmtZero = inBillAllAmtZero;
	}

	/**
	 * Starts true and is cleared only by addQtyAmtMark, when a settled inbound row other than row
	 * type 2 has a nonzero base quantity.
	 */
	public boolean isInBillAllQtyZero() {
		return inBillAllQtyZero;
	}

	public void setInBillAllQtyZero(boolean inBillAllQtyZero) {
		this.inBillAllQtyZero = inBillAllQtyZero;
	}

	/**
	 * Queue type leads the ordering so that rows of one queue type are handled together;
	 * calculateOut computes the average once, at the step from a type 0 row to a type 1 row, and
	 * depends on that grouping.
	 */
	@Override
	protected String[] getOrderByField() {
		return new String[] { "queuetype", "bizdate", "auditdate" };
	}

	/**
	 * Dispatches one row at a time. The previous row's queue type decides when to compute the
	 * average: for the sequence 0, 0, 1, 1, calAvgActualCost runs once, just before the third row
	 * is costed. Because beforeQueueType starts at 0, a run that begins with a type 1 row also
	 * computes the average, from whatever totals exist at that point. Every queue type other than
	 * 0 goes down the outbound path.
	 */
	@Override
	protected void calculateOut(final LocalRow row) {
		String currentRowType = row.getQueuetype();
		if ("0".equals(currentRowType)) {
			this.isExistInQueue = true;
		} else if ("1".equals(currentRowType) || row.isInGroup()) {
			this.isExistOutAndGroupBill = true;
		}

		Long bizTypeId = row.getBizTypeId();
		// Marks a target inbound row whose business type is outside the configured zero-cost set;
		// together with isGroupUnitCost it feeds the cross-scope group zero-cost warning.
		if ((row.isDestBill() && "0".equals(currentRowType) && !this.zeroInOutBizTypeIds.contains(bizTypeId))) {
			this.isAllNotInZeroInOutBizType = true;
		}
		if ("0".equals(this.beforeQueueType) && "1".equals(currentRowType)) {
			calAvgActualCost(row);
		}
		// Recorded before dispatch so the next row compares against this one even when the
		// handlers below return early.
		this.beforeQueueType = currentRowType;
		if ("0".equals(currentRowType)) {
			calInQueueCost(row);
		} else {
			calOutQueueCost(row);
		}

		this.lastRow = row;
	}

	/**
	 * Warnings are added after the base class finishes, so the flags gathered during the row loop
	 * and the period-end step are final.
	 */
	@Override
	protected void afterCalculated() {
		super.afterCalculated();
		insertCalRptLog();
	}
	
	/**
	 * Turns the flags collected during calculation into report warnings; a getBeginPrice result of
	 * 0 selects the zero-opening checks and -1 selects the negative-opening check.
	 */
	private void insertCalRptLog() {
		int beginPrice = getBeginPrice();

		// With no outbound or group row, nothing could have set isMinusPrice, so it is forced on
		// here to let the opening-price warnings fire.
		if (!this.isExistOutAndGroupBill) {
			this.isMinusPrice = true;
		}

		if (beginPrice == 0) {
			// 入库金额全为0 且 有入库数量 且 出库单价全为0，则无需提示
			if (this.inBillAllAmtZero && !isInBillAllQtyZero() && this.outBillAllUnitAmtZero) {
				// Returning here also skips the cross-scope group warning at the end of the
				// method, not just the zero-opening messages.
				return;
			}
			// This check and the chain below are independent, so a run with no inbound rows and a
			// zero-cost target row can log both messages.
			if (!this.isExistInQueue && this.isMinusPrice) {
				this.holder.setCalStatus(RptStatus.WARNING);
				this.holder.setLog(ResManager.loadKDString("期初零单价且无入库。", "WeightedAvgAT_9",
						"fi-calx-algox", new Object[0]) + "\n");
			}

			// First case: inbound rows exist, every joined inbound row has zero unit cost, and no
			// target row was joined outside the deferred list.
			if (this.isExistInQueue && this.isInBillUnitCost && !this.isDestBillOutCalRpt && this.isMinusPrice) {
				this.holder.setCalStatus(RptStatus.WARNING);
				this.holder.setLog(ResManager.loadKDString("期初零单价且入库全为0成本。", "WeightedAvgAT_10",
						"fi-calx-algox", new Object[0]) + "\n");
			} else if (!this.isExistInQueue && this.isDestBillUnitCost && this.isMinusPrice) {
				// Second case: no inbound rows, but a target row was joined with zero unit actual
				// cost.
				this.holder.setCalStatus(RptStatus.WARNING);
				this.holder.setLog(ResManager.loadKDString("期初零单价且入库全为0成本。", "WeightedAvgAT_10",
						"fi-calx-algox", new Object[0]) + "\n");
			} else if (this.isInBillUnitCost && this.isDestBillUnitCost && this.isMinusPrice) {
				// Third case: every joined inbound row has zero unit cost and some joined target
				// row also has zero unit cost.
				this.holder.setCalStatus(RptStatus.WARNING);
				this.holder.setLog(ResManager.loadKDString("期初零单价且入库全为0成本。", "WeightedAvgAT_10",
						"fi-calx-algox", new Object[0]) + "\n");
			}
		}

		// The negative opening price is reported whenever isMinusPrice holds, whether or not
		// inbound rows exist.
		if (beginPrice == -1 && this.isMinusPrice) {
			this.holder.setCalStatus(RptStatus.WARNING);
			this.holder.setLog(
					ResManager.loadKDString("期初负单价", "WeightedAvgAT_11", "fi-calx-algox", new Object[0]) + "\n");
		}

		// Needs a joined in-group row with zero unit cost, a target inbound row outside the
		// zero-cost business types, and a target row joined outside the deferred list.
		if (this.isGroupUnitCost && this.isAllNotInZeroInOutBizType && this.isDestBillOutCalRpt) {
			this.holder.setCalStatus(RptStatus.WARNING);
			this.holder.setLog(ResManager.loadKDString("跨核算范围成组入库单0成本", "WeightedAvgAT_12",
					"fi-calx-algox", new Object[0]) + "\n");
		}
	}

	/**
	 * Handles one inbound row. Non-participating rows are only deferred. Row type 2 rows are
	 * joined directly, with no cost update or quantity mark. Fixed-cost rows are joined, and
	 * target bills among them are either adjusted to the group cost or deferred. Other target
	 * bills wait for the group cost unless it is already known. Every remaining row that is not
	 * deferred ends with a cost update and a quantity mark.
	 */
	protected void calInQueueCost(final LocalRow row) {
		boolean enableJoinCalute = row.isEnableJoinCalute();
		if (!enableJoinCalute) {
			// The source type is cleared so a non-participating row carries no cost source; the
			// one exception is a disassembly or adjustment target row with a known group cost,
			// which may be relabelled as group cost.
			row.setCostpriceSourceType(null);
			if (row.isDestBill() && row.isGroupCostCalculated()) {
				setDissAdjustCostPriceSourceDesign(row);
			}
			// 不参与成本计算的单据，不参与加权计算，不影响结存金额
			this.tempInGroupRow.add(row);
			return;
		}
		// Row type 2 rows are joined at once and return before the cost update and quantity mark
		// below.
		if ("2".equals(row.getRowtype())) {
			joinCalculate(row, null);
			return;
		}

		// 成本已经确定
		if (row.isCostDetermined()) {
			

			// In running mode 2 the source type is taken from the last part of the stored cost
			// price source rather than set by the steps below.
			if (2 == this.getRunningMode())
			{
				row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
			}
			joinCalculate(row, null);

			if (row.isDestBill()) {
				// 目标单据，需要成本调整
				if (row.isGroupCostCalculated()) {
					// A fixed-cost target row with a known group cost gets an adjustment entry
					// when addGroupBillCostAdjustInfo returns one, and that entry is joined right
					// after the row itself.
					CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
					if (costAdjustInfo != null) {
						joinCalculate(costAdjustInfo);
					}
				} else {
					this.tempInGroupRow.add(row);
				}
			}
		} else {
			// Cost not yet fixed: target rows depend on the group cost, while ordinary rows join
			// with the cost they already carry.
			if (row.isDestBill()) {
				// 分组成本已计算时按分组成本参与计算
				if (row.isGroupCostCalculated()) {
					CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
					joinCalculate(row, null);
				} else {
					// A priced target row is joined now and also deferred; the period-end loop
					// does not join it again, because it checks isPriced first. Joining before
					// adding to tempInGroupRow also lets joinCalculate count it as a joined target
					// row.
					if (row.isPriced()) {
						// 取价成功时标记成本来源于取价
						CostPriceResultInfo priceResult = row.getPriceResult();
						if (priceResult != null && priceResult.isSuccess()) {
							row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
						}
						joinCalculate(row, null);
					}
					this.tempInGroupRow.add(row);
				}
			} else {
				joinCalculate(row, null);
			}
		}

		// Rows costed by group cost or by a successful price fetch always get a cost update; other
		// rows get one only when not deferred, and those are also marked calculated. isPriced is
		// tested first, so getPriceResult is read only for priced rows.
		if ((row.isDestBill() && row.isGroupCostCalculated()) || (row.isPriced() && row.getPriceResult().isSuccess())) {
			addCostUpdateInfo(row);
		} else {
			if (!this.tempInGroupRow.contains(row)) {
				row.setIscalculated(true);
				addCostUpdateInfo(row);
			}
		}

		// Deferred rows are left out of the quantity mark, so isInBillAllQtyZero reflects only
		// rows settled now.
		if (!this.tempInGroupRow.contains(row)) {
			// 记录入库数量是否为零
			addQtyAmtMark(row);
		}

	}

	/**
	 * Handles one outbound row. Non-target rows whose cost is not fixed take the weighted unit
	 * cost from calAvgActualCost; a negative average instead leaves them uncosted with an error
	 * status. Target rows take the group cost when it is known and are deferred otherwise.
	 * Fixed-cost target rows are joined now and deferred so the period-end loop can add their
	 * adjustment.
	 */
	private void calOutQueueCost(final LocalRow row) {

		boolean enableJoinCalute = row.isEnableJoinCalute();
		if (!enableJoinCalute) {
			// 不参与成本计算的单据，不参与加权计算，不影响结存金额
			row.setCostpriceSourceType(null);
			if (row.isDestBill() && row.isGroupCostCalculated()) {
				setDissAdjustCostPriceSourceDesign(row);
			}
			this.tempInGroupRow.add(row);
			return;
		}
		if ("2".equals(row.getRowtype())) {
			joinCalculate(row, null);
			return;
		}

		if (row.isCostDetermined()) {
			// Same running-mode-2 rule as for inbound rows.
			if (2 == this.getRunningMode()) {
				row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
			}
			joinCalculate(row, null);

			if (row.isDestBill()) {
				// 目标单据在期末处理
				this.tempInGroupRow.add(row);
			}
		} else {
			if (row.isDestBill()) {
				// With the group cost known, the row is joined with it and saved, and any
				// adjustment entry follows right after it in the report.
				if (row.isGroupCostCalculated()) {
					CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
					joinCalculate(row, null);
					addCostUpdateInfo(row);

					CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
					if (costAdjustInfo != null) {
						joinCalculate(costAdjustInfo);
					}
				} else {
					this.tempInGroupRow.add(row);
				}
			} else {
				// Designated-cost rows keep their own cost unless the run option to override
				// designated outbound costs is on.
				boolean designatedcost = row.isDesignatedcost();
				boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
				// Zero counts as usable here; only a negative average leaves the row uncosted.
				if (this.outUnitActualCost.compareTo(BigDecimal.ZERO) >= 0) {
					//不是指定成本 或者 (是指定成本 且 覆盖指定成本)
					if (!designatedcost || (designatedcost && coverdesigoutcost)) {
						row.setCostpriceSourceType(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
						// Each element's unit cost is copied, and its amount is unit cost times
						// base quantity rounded half-up to the row's amount precision; for
						// example, 2.5 times 3 at precision 2 gives 7.50.
						for (Map.Entry<Long, BigDecimal> entry : this.elementUnitCost.entrySet()) {
							row.setDirectUnitCost(entry.getKey(), entry.getValue());
							row.setDirectCost(entry.getKey(), entry.getValue().multiply(row.getBaseqty())
									.setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
						}
						row.setDirectUnitActualCost(this.outUnitActualCost);
						row.refreshDirectActualCostByElement();
						
						// A successful zero-price fetch in calAvgActualCost overrides the source
						// type set just above and fills in the source bill number.
						if(this.priceResultSuccess) {
							row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
							row.setSrcbillno(this.priceResultNo);
						}
					}

					// The zeroing below runs even when a designated cost was kept above. Row type
					// 0 present rows are cleared with mark 1. Rows of other row types are cleared
					// with mark 2 when they are inventory zero-cost rows, or when they allow
					// inbound zero cost while every inbound amount is zero.
					if ("0".equals(row.getRowtype())) {
						//赠品
						if (row.isPresent()) {
							Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
							for (Long element : elementCostMap.keySet()) {
								elementCostMap.put(element, BigDecimal.ZERO);
								row.setDirectCost(element, BigDecimal.ZERO);
								row.setDirectUnitCost(element, BigDecimal.ZERO);
							}
							row.setDirectUnitActualCost(BigDecimal.ZERO);
							row.setActualCost(BigDecimal.ZERO, true);
							row.refreshDirectActualCostByElement();
							row.setMarkZero(presentMark);
							row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
						}
					} else if (row.isInvTxZeroCost()
							|| (row.isEnableInBillZeroCost() && isInBillAllAmtZero())) {
						Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
						for (Long element : elementCostMap.keySet()) {
							elementCostMap.put(element, BigDecimal.ZERO);
							row.setDirectCost(element, BigDecimal.ZERO);
							row.setDirectUnitCost(element, BigDecimal.ZERO);
						}
						row.setDirectUnitActualCost(BigDecimal.ZERO);
						row.setActualCost(BigDecimal.ZERO, true);
						row.refreshDirectActualCostByElement();
						row.setMarkZero(zeroCostMark);
						row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
					}
					// The cost update is saved only on the non-negative path; a negative average
					// leaves the row's stored cost untouched.
					addCostUpdateInfo(row);
				} else {
					this.holder.setCalStatus(RptStatus.ERROR);
				}
				// Set on both the costed path and the error path.
				row.setGroupCostCalculated(true);

				// 最后一笔非分组出库单
				this.lastOutNotGroupedRow = null;
				// A row qualifies when it is not in a group and not an inventory zero-cost row,
				// and either designated costs may be overridden or the row has no designated cost.
				if (!row.isInGroup() && !row.isInvTxZeroCost()) {
					if (coverdesigoutcost) {
						this.lastOutNotGroupedRow = row;
					} else {
						if (!designatedcost) {
							this.lastOutNotGroupedRow = row;
						}
					}
				}

				// Joined after its cost is set, so the report subtracts the new cost from the
				// running totals.
				joinCalculate(row, null);
			}
		}
	}

	/**
	 * The middle term is reached only when isInvalidCalBal() is false, so the result equals
	 * isInvalidCalBal() or isInBillAllAmtZero() or isPresent.
	 */
	private boolean invalidCalBalOrPriceValid() {
		return this.isInvalidCalBal() || (!this.isInvalidCalBal() && this.isInBillAllAmtZero()) || this.isPresent;
	}

	// 判断入库数量是否都为0
	protected void addQtyAmtMark(final LocalRow row) {

		// Only inbound rows other than row type 2 count; a null base quantity is taken as zero, so
		// it never clears the flag.
		if ("0".equals(row.getQueuetype()) && !"2".equals(row.getRowtype())) {

			BigDecimal qty = row.getBaseqty() == null ? BigDecimal.ZERO : row.getBaseqty();

			if (BigDecimal.ZERO.compareTo(qty) != 0) {
				setInBillAllQtyZero(false);
			}
		}
	}

	/**
	 * Settles the deferred rows once every row is processed, then clears any leftover balance.
	 * Deferred rows are sorted by business date, then audit time, then descending queue type. On
	 * equal date and time a type 1 row therefore comes before a type 0 row: comparing 0 to 1 gives
	 * a negative result, and negating it puts 0 second.
	 */
	@Override
	protected void beforeEndCalculated() {
		this.tempInGroupRow.sort(new Comparator<LocalRow>() {
			@Override
			public int compare(LocalRow o1, LocalRow o2) {
				// 业务日期
				if (o1.getBizDate().equals(o2.getBizDate())) {
					// 审核时间
					if (o1.getAuditTime().equals(o2.getAuditTime())) {
						// 序列类型倒序
						if(o1.getQueuetype() == null || o2.getQueuetype() == null) {
							// The bill number reported comes from whichever compared row lacks a
							// queue type, checking the first row first; the exception stops the
							// whole calculation.
							String billno = o1.getQueuetype() == null ? o1.getBillnumber():o2.getBillnumber();
                            String msg = String.format(ResManager.loadKDString("核算成本记录“%1$s”中，存在序列类型为空的分录，计算终止。","WeightedAvgAT_6", "fi-calx-algox", new Object[0]),billno);
							throw new KDBizException(msg);
						}
						return 0 - o1.getQueuetype().compareTo(o2.getQueuetype());
					}
					return o1.getAuditTime().compareTo(o2.getAuditTime());
				} else {
					return o1.getBizDate().compareTo(o2.getBizDate());
				}
			}
		});

		// Each deferred row is replaced by its grouped row, looked up by entry id, before
		// afterCalcGroupCost runs over the list.
		List<LocalRow> rows = new ArrayList<>(16);
		for (LocalRow tmpRow : this.tempInGroupRow) {
			tmpRow = this.getGroupedRow(tmpRow.getEntryId());
			rows.add(tmpRow);
		}
		afterCalcGroupCost(rows);

		List<LocalRow> costNotDeterminedRows = new ArrayList<>(16);
		// Participating rows are re-read through getGroupedRow after afterCalcGroupCost, so the
		// checks below see the grouped row rather than the object stored in tempInGroupRow.
		for (LocalRow tmpRow : this.tempInGroupRow) {
			boolean enableJoinCalute = tmpRow.isEnableJoinCalute();
			if (!enableJoinCalute) {
				// Non-participating rows are listed with a suffix and get no cost update or
				// adjustment.
				joinCalculate(tmpRow, ResManager.loadKDString("(不参与加权计算)", "WeightedAvgAT_0",
						"fi-calx-algox", new Object[0]));
				continue;
			}

			tmpRow = this.getGroupedRow(tmpRow.getEntryId());
			// Group cost found but cost not fixed: inbound rows are saved, and joined unless
			// calInQueueCost already joined them as priced rows; outbound rows are saved and
			// joined. lastRow follows each row joined here.
			boolean bool = tmpRow.isGroupCostCalculated() && !tmpRow.isCostDetermined();
			if (bool) {
				CostPriceSourceTypeHelper.setCostpriceSourceByGroup(tmpRow, ctx.enableCoverdesigoutcost());
				if ("0".equals(tmpRow.getQueuetype())) {
					addCostUpdateInfo(tmpRow);
					if (!tmpRow.isPriced()) {
						joinCalculate(tmpRow, ResManager.loadKDString("(不参与加权计算)", "WeightedAvgAT_0",
								"fi-calx-algox", new Object[0]));
						this.lastRow = tmpRow;
					}
				} else {
					addCostUpdateInfo(tmpRow);
					joinCalculate(tmpRow, null);
					this.lastRow = tmpRow;
				}
			} else if (!tmpRow.isCostDetermined()) {
				if (!tmpRow.isPriced()) {
					// 未取价的单据记为成本未确定
					costNotDeterminedRows.add(tmpRow);
				}
			}

			// Every participating deferred row, fixed-cost ones included, may still produce an
			// adjustment entry.
			CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(tmpRow);
			if (costAdjustInfo != null) {
				joinCalculate(costAdjustInfo);
			}
		}

		if (!costNotDeterminedRows.isEmpty()) {
			this.holder.setCalStatus(RptStatus.WARNING);
		}
		for (LocalRow costNotDeterminedRow : costNotDeterminedRows) {
			joinCalculate(costNotDeterminedRow, ResManager.loadKDString("(成本未确定)", "WeightedAvgAT_13",
					"fi-calx-algox", new Object[0]));
		}

		// No leftover handling when the bill type option is no, or when getAdjustDiff finds
		// nothing to clear. diffbalance only folds the leftover into the last qualifying outbound
		// row. diffadjust does the same when the signs allow it, and otherwise raises a cost
		// adjustment from lastRow.
		String creatediffbilltype = getCreateDiffBillType();
		if ("no".equals(creatediffbilltype)) {
			return;
		}

		Map<Long, BigDecimal> diffMap = getAdjustDiff();
		if ((diffMap == null) || (diffMap.isEmpty())) {
			return;
		}
		if ("diffbalance".equals(creatediffbilltype)) {
			if (isAdjustLastOutNotGrouedRow(diffMap)) {
				adjustExceptionAmt();
			}
		} else if ("diffadjust".equals(creatediffbilltype)) {
			if (isAdjustLastOutNotGrouedRow(diffMap)) {
				adjustExceptionAmt();
			} else if (this.lastRow != null) {
				createDiffAdjustBill();
			}
		}
	}

	/**
	 * Checks that folding the leftover into the last qualifying outbound row keeps each element
	 * cost either zero or of the same sign as the row's base quantity. Example: quantity 10,
	 * element cost 50 and leftover -60 give -10, whose sign differs from the quantity, so the
	 * result is false. A null row returns false; an empty map returns true.
	 */
	private boolean isAdjustLastOutNotGrouedRow(Map<Long, BigDecimal> diffMap) {
		if (this.lastOutNotGroupedRow == null) {
			return false;
		}
		BigDecimal qty = this.lastOutNotGroupedRow.getBaseqty();
		for (Map.Entry<Long, BigDecimal> diffEntry : diffMap.entrySet()) {
			Long elementId = (Long) diffEntry.getKey();
			BigDecimal cost = (BigDecimal) diffEntry.getValue();
			BigDecimal billCost = this.lastOutNotGroupedRow.getCost(elementId);
			int signum = billCost.add(cost).signum();
			if ((signum != 0) && (signum != qty.signum())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Raises a cost adjustment on lastRow carrying each element's whole remaining balance, then
	 * joins it, so joinCalculate records it and moves the totals according to its call bill type.
	 */
	private void createDiffAdjustBill() {
		DynamicObject costAdjustOutBillType = (DynamicObject) ctx.getParamCache()
				.getParamValue("costAdjustOutBillType");

		CostAdjustInfo adjustInfo = createCostAdjustInfo(this.lastRow, "B", "N", costAdjustOutBillType);
		for (Map.Entry<Long, BigDecimal> entry : getElementTotalCostMap().entrySet()) {
			BigDecimal totalCost = (BigDecimal) entry.getValue();
			Long elementId = (Long) entry.getKey();
			adjustInfo.setAdjustCost((CostSubElement) getElementMap().get(elementId), totalCost);
		}
		joinCalculate(adjustInfo);
	}

	/**
	 * The leftover is considered only when the total quantity is exactly zero; a nonzero quantity
	 * returns null. When a difference range and a total cost are both present, a total cost beyond
	 * the range also returns null: with a range of 0.05, a total of 0.03 proceeds and 0.10 does
	 * not. The map holds only elements with a nonzero balance.
	 */
	private Map<Long, BigDecimal> getAdjustDiff() {
		BigDecimal currentQty = getCurrentTotalQty();
		if (currentQty.compareTo(BigDecimal.ZERO) != 0) {
			return null;
		}

		Map<Long, BigDecimal> diffMap = new HashMap<>(16);
		Map<Long, BigDecimal> elementCostMap = getElementTotalCostMap();

		BigDecimal diffRange = getDiffrange();
		BigDecimal currentTotalCost = getCurrentTotalCost();
		if ((diffRange != null) && (currentTotalCost != null)) {
			if (currentTotalCost.abs().compareTo(diffRange) > 0) {
				return null;
			}
		}
		for (Map.Entry<Long, BigDecimal> balance : elementCostMap.entrySet()) {
			Long elementid = (Long) balance.getKey();
			BigDecimal cost = (BigDecimal) balance.getValue();
			if (cost.compareTo(BigDecimal.ZERO) != 0) {
				diffMap.put(elementid, cost);
			}
		}
		return diffMap;
	}

	/**
	 * Records a cost adjustment in the report and applies it to the totals. Call bill type A is
	 * shown as an inbound amount and added with sumToTotal; any other type is shown as outbound
	 * and subtracted with substractToTotal. Each balance formula is built as old total, sign,
	 * amount and equals before the totals change, and the new total is appended afterwards.
	 */
	private void joinCalculate(CostAdjustInfo adjustInfo) {
		if (adjustInfo == null) {
			return;
		}
		int index = this.holder.createNewEntry(adjustInfo);
		StringBuilder formula = new StringBuilder();

		formula.append(toBigDecimalString(adjustInfo.getAdjustAmt().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

		if ("A".equals(adjustInfo.getCallBillType())) {
			this.holder.setInFormula(index, formula.toString());
		} else {
			this.holder.setOutFormula(index, formula.toString());
		}

		// When the adjustment maps to an inventory bill number, the entry label names that number.
		String invbillnum = CostPriceSourceTypeEnum.getCostAdjuestInvbillNum(adjustInfo);
		if (!StringUtils.isEmpty(invbillnum)) {
			String msg = String.format(
					ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)", "MoveAddAverageCalculate_14",
							"fi-calx-algox", new Object[0]),
					invbillnum);
			this.holder.setBillType(index, msg);
		}

		formula.setLength(0);
		BigDecimal currentTotalCost = getCurrentTotalCost();
		formula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		if ("A".equals(adjustInfo.getCallBillType())) {
			formula.append('+');
		} else {
			formula.append('-');
		}
		formula.append(toBigDecimalString(adjustInfo.getAdjustAmt().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		formula.append('=');
		this.holder.setBalanceFormula(index, formula.toString());

		Map<Long, CostSubElement> elementMap = getElementMap();
		Map<Long, Integer> subIndexMap = new HashMap<>(elementMap.size());
		for (Map.Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
			Long elementId = (Long) entry.getKey();
			BigDecimal elementCost = adjustInfo.getAdjustCost(elementId);
			BigDecimal elementTotalCost = (BigDecimal) getElementTotalCostMap().get(elementId);
			// An element gets a sub-entry when either its adjustment or its running balance is
			// nonzero; subIndexMap records which sub-entries still need the new balance appended.
			if ((elementCost.compareTo(BigDecimal.ZERO) == 0) && (elementTotalCost.compareTo(BigDecimal.ZERO) == 0)) {
				continue;
			}
			int subIndex = this.holder.createNewSubEntry(index, ((CostSubElement) entry.getValue()).getName());
			formula.setLength(0);
			formula.append(toBigDecimalString(adjustInfo.getAdjustCost(elementId)));
			if ("A".equals(adjustInfo.getCallBillType())) {
				this.holder.setInFormula(subIndex, formula.toString());
			} else {
				this.holder.setOutFormula(subIndex, formula.toString());
			}

			formula.setLength(0);

			formula.append(toBigDecimalString(elementTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			if ("A".equals(adjustInfo.getCallBillType())) {
				formula.append('+');
			} else {
				formula.append('-');
			}

			formula.append(toBigDecimalString(elementCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			formula.append('=');
			this.holder.setBalanceFormula(subIndex, formula.toString());
			subIndexMap.put(elementId, Integer.valueOf(subIndex));
		}

		if ("A".equals(adjustInfo.getCallBillType())) {
			sumToTotal(adjustInfo);
		} else {
			substractToTotal(adjustInfo);
		}

		formula.setLength(0);
		currentTotalCost = getCurrentTotalCost();
		formula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		this.holder.appendBalanceFormula(index, formula.toString());

		// Appended after the totals change, so each element line ends with its new balance.
		for (Map.Entry<Long, Integer> entry : subIndexMap.entrySet()) {
			formula.setLength(0);
			BigDecimal elementTotalCost = (BigDecimal) getElementTotalCostMap().get(entry.getKey());
			formula.append(toBigDecimalString(elementTotalCost));
			this.holder.appendBalanceFormula(((Integer) entry.getValue()).intValue(), formula.toString());
		}
	}

	/**
	 * Folds the remaining balance into lastOutNotGroupedRow. On the first nonzero element, one
	 * entry is created showing the row's actual cost plus the total balance, for example
	 * 90+10=100, with a balance line of 10-10=0, and the row's actual cost is raised by that total
	 * once. Each nonzero element then gets a sub-entry; its balance is removed from the totals
	 * through a negated addTotalCostElementCost and added to the row's element cost. Callers reach
	 * this only after isAdjustLastOutNotGrouedRow returned true, which requires the row to be
	 * non-null.
	 */
	private void adjustExceptionAmt() {
		Integer index = null;
		for (Map.Entry<Long, BigDecimal> entry : getElementTotalCostMap().entrySet()) {
			BigDecimal elementCost = (BigDecimal) entry.getValue();
			if (elementCost.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			if (index == null) {
				// The total balance is read before any element is removed from it, so the parent
				// line shows the full leftover.
				BigDecimal currentTotalCost = getCurrentTotalCost();
				index = Integer.valueOf(this.holder.createNewEntry(this.lastOutNotGroupedRow));
				String msg = String.format(
						ResManager.loadKDString("%1$s(处理期末异常余额)", "WeightedAvgAT_1", "fi-calx-algox",
								new Object[0]),
						new Object[] { this.lastOutNotGroupedRow.getBilltype() });
				this.holder.setBillType(index.intValue(), msg);

				StringBuilder formula = new StringBuilder();
				formula.append(toBigDecimalString(this.lastOutNotGroupedRow.getActualCost()));
				formula.append('+');
				formula.append(toBigDecimalString(currentTotalCost));
				formula.append('=');
				formula.append(toBigDecimalString(this.lastOutNotGroupedRow.getActualCost().add(currentTotalCost)));
				this.holder.setOutFormula(index.intValue(), formula.toString());

				formula.setLength(0);
				formula.append(toBigDecimalString(currentTotalCost));
				formula.append('-');
				formula.append(toBigDecimalString(currentTotalCost));
				formula.append('=');
				formula.append(toBigDecimalString(BigDecimal.ZERO));
				this.holder.setBalanceFormula(index.intValue(), formula.toString());

				this.lastOutNotGroupedRow.setActualCost(
						this.lastOutNotGroupedRow.getActualCost().add(currentTotalCost), true);
			}
			Long elementId = (Long) entry.getKey();
			BigDecimal cost = (BigDecimal) entry.getValue();
			int subIndex = this.holder.createNewSubEntry(index.intValue(),
					((CostSubElement) getElementMap().get(elementId)).getName());
			String msg = String.format(
					ResManager.loadKDString("%1$s(处理期末异常余额)", "WeightedAvgAT_1", "fi-calx-algox",
							new Object[0]),
					new Object[] { this.lastOutNotGroupedRow.getBilltype() });
			this.holder.setBillType(index.intValue(), msg);

			StringBuilder formula = new StringBuilder();

			formula.append(toBigDecimalString(this.lastOutNotGroupedRow.getCost(elementId)));
			formula.append('+');
			formula.append(toBigDecimalString(cost));
			formula.append('=');
			formula.append(toBigDecimalString(this.lastOutNotGroupedRow.getCost(elementId).add(cost)));
			this.holder.setOutFormula(subIndex, formula.toString());

			addTotalCostElementCost(elementId, cost.negate());

			formula.setLength(0);
			formula.append(toBigDecimalString(cost));
			formula.append('-');
			formula.append(toBigDecimalString(cost));
			formula.append('=');
			formula.append(toBigDecimalString(BigDecimal.ZERO));
			this.holder.setBalanceFormula(subIndex, formula.toString());

			this.lastOutNotGroupedRow.setCost(elementId,
					this.lastOutNotGroupedRow.getCost(elementId).add(cost));
		}
		// Refreshed and saved even when every element balance was zero and no entry was created.
		this.lastOutNotGroupedRow.refreshDirectActualCostByElement();
		addCostUpdateInfo(this.lastOutNotGroupedRow);
	}

	/**
	 * Computes the weighted unit cost used by outbound rows. With total cost 100 and quantity 3
	 * the unit cost is 33.3333333333, at scale 10 rounded half-up, and each element is divided the
	 * same way. With zero quantity every element unit cost becomes zero and outUnitActualCost
	 * keeps its current value, which is zero on the first call. The result is written as an entry,
	 * followed by optional zero-price and negative-average price fetches that replace it.
	 */
	protected void calAvgActualCost(final LocalRow row) {

		BigDecimal currentTotalQty = getCurrentTotalQty();

		BigDecimal currentTotalCost = getCurrentTotalCost();
		if (BigDecimal.ZERO.compareTo(currentTotalQty) != 0) {

			this.outUnitActualCost = currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
			for (Long elementId : getElementMap().keySet()) {
				BigDecimal unitElementCost = getElementTotalCost(elementId)
						.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
				this.elementUnitCost.put(elementId, unitElementCost);
			}
		} else {
			for (Long elementId : getElementMap().keySet()) {
				this.elementUnitCost.put(elementId, BigDecimal.ZERO);
			}
		}
		// Sub-entries below are added only for elements with a nonzero unit cost; the parent
		// formula shows price = cost / quantity at the report precisions.
		int lastPriceIndex = this.holder.createNewEntry();
		StringBuilder sb = new StringBuilder();

		this.holder.setBillType(lastPriceIndex, ResManager.loadKDString("加权计算结果",
				"WeightedAvgAT_3", "fi-calx-algox", new Object[0]));

		sb.append(
				toBigDecimalString(this.outUnitActualCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
		sb.append('=');

		sb.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

		sb.append('/');

		sb.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
		this.holder.setInFormula(lastPriceIndex, sb.toString());

		for (Map.Entry<Long, BigDecimal> entry : this.elementUnitCost.entrySet()) {
			sb.setLength(0);
			Long elementId = (Long) entry.getKey();
			BigDecimal unitCost = (BigDecimal) entry.getValue();
			if (unitCost.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			int subIndex = this.holder.createNewSubEntry(lastPriceIndex,
					((CostSubElement) getElementMap().get(elementId)).getName());

			sb.append(toBigDecimalString(unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));

			sb.append('=');

			sb.append(toBigDecimalString(getElementTotalCost(elementId).setScale(getAmtPrecision(),
					RoundingMode.HALF_UP)));

			sb.append('/');

			sb.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
			this.holder.setInFormula(subIndex, sb.toString());
		}

		// 加权单价为零提示
		if ((this.outUnitActualCost.compareTo(BigDecimal.ZERO) == 0)
				&& (!isBeginAmtAllZero() || !isInBillAllAmtZero() || isInBillAllQtyZero() || !outBillAllUnitAmtZero)) {
			this.holder.setCalStatus(RptStatus.WARNING);
			this.holder.setLog(
					ResManager.loadKDString("加权单价为零", "WeightedAvgAT_8", "fi-calx-algox", new Object[0])
							+ "\n");
		}

		// When the average is zero and the option is on, a price of type E is fetched, provided
		// opening or inbound amounts are nonzero, or the opening price is 0 with opening quantity,
		// inbound quantity and inbound amount all zero. The average is zero here, so adding up the
		// fetched element prices gives the new unit cost: elements at 1.20 and 0.30 give 1.50.
		if ((this.outUnitActualCost.compareTo(BigDecimal.ZERO) == 0) && ctx.enableZeroPrice()) {
			if ((!isBeginAmtAllZero() || !isInBillAllAmtZero()
					|| ((getBeginPrice() == 0) && isBeginQtyAllZero() && isInBillAllQtyZero() && isInBillAllAmtZero()))
			) {
				lastPriceIndex = this.holder.createNewEntry();
				sb.setLength(0);

				this.holder.setBillType(lastPriceIndex, ResManager.loadKDString("零单价取价结果",
						"WeightedAvgAT_5", "fi-calx-algox", new Object[0]));
				CostPriceResultInfo priceResult = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(),
						"E");
				if (!priceResult.isSuccess()) {
					this.holder.setInFormula(lastPriceIndex, priceResult.getErrMsg());
				} else {
					
					boolean designatedcost = row.isDesignatedcost();
					boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
					// The fetch is recorded for later rows only when the triggering row may take a
					// computed cost; the row's own source bill number is filled in only if it has
					// none, and that value then becomes priceResultNo.
					if (!designatedcost || (designatedcost && coverdesigoutcost)) {
						this.priceResultSuccess = true;
						this.priceResultNo = priceResult.getSrcPriceName() + priceResult.getSrcBillno();
						if(StringUtils.isEmpty(row.getSrcbillno())) {
							row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
							row.setSrcbillno(priceResult.getSrcPriceName() + priceResult.getSrcBillno());
							this.priceResultNo =  row.getSrcbillno();
						}
					}
					
					for (Map.Entry<Long, CostSubElement> priceEntry : getElementMap().entrySet()) {
						Long elementId = (Long) priceEntry.getKey();
						// Elements missing from the price result count as zero.
						BigDecimal unitCost = (BigDecimal) priceResult.getCostSubElementUnitcostMap().get(elementId);
						if (unitCost == null) {
							unitCost = BigDecimal.ZERO;
						}
						this.elementUnitCost.put(elementId, unitCost);
						this.outUnitActualCost = this.outUnitActualCost.add(unitCost);
						if (unitCost.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						int subIndex = this.holder.createNewSubEntry(lastPriceIndex,
								((CostSubElement) priceEntry.getValue()).getName());
						this.holder.setInFormula(subIndex, priceResult.getSrcPriceName() + ":" + toBigDecimalString(
								unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
					}
					sb.append(priceResult.getSrcPriceName());
					sb.append(':');
					sb.append(toBigDecimalString(
							this.outUnitActualCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
					this.holder.setInFormula(lastPriceIndex, sb.toString());
				}
			}
		}

		// With the option on, a negative average is replaced by a fetched price of type L: the
		// unit cost restarts at zero and is rebuilt from the element prices, and a successful
		// fetch still flags the run as a warning.
		if ((this.outUnitActualCost.compareTo(BigDecimal.ZERO) < 0) && ctx.enableAvgNegPrice()) {
			// 加权负单价时取价
			lastPriceIndex = this.holder.createNewEntry();
			sb.setLength(0);

			this.holder.setBillType(lastPriceIndex, ResManager.loadKDString("加权负单价取价结果",
					"WeightedAvgAT_16", "fi-calx-algox", new Object[0]));
			CostPriceResultInfo priceResult = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(),
					"L");
			if (!priceResult.isSuccess()) {
				this.holder.setInFormula(lastPriceIndex, priceResult.getErrMsg());
			} else {
				this.outUnitActualCost = BigDecimal.ZERO;
				for (Map.Entry<Long, CostSubElement> priceEntry : getElementMap().entrySet()) {
					Long elementId = (Long) priceEntry.getKey();
					BigDecimal unitCost = (BigDecimal) priceResult.getCostSubElementUnitcostMap().get(elementId);
					if (unitCost == null) {
						unitCost = BigDecimal.ZERO;
					}
					this.elementUnitCost.put(elementId, unitCost);
					this.outUnitActualCost = this.outUnitActualCost.add(unitCost);
					if (unitCost.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					int subIndex = this.holder.createNewSubEntry(lastPriceIndex,
							((CostSubElement) priceEntry.getValue()).getName());
					this.holder.setInFormula(subIndex, priceResult.getSrcPriceName() + ":" + toBigDecimalString(
							unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
				}
				sb.append(priceResult.getSrcPriceName());
				sb.append(':');
				sb.append(
						toBigDecimalString(this.outUnitActualCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
				this.holder.setInFormula(lastPriceIndex, sb.toString());
				this.holder.setCalStatus(RptStatus.WARNING);
			}
		}

		// If the unit cost is still negative, the run is marked as an error and the message is
		// appended to the last price entry created; calOutQueueCost then leaves non-target
		// outbound rows uncosted.
		if (this.outUnitActualCost.compareTo(BigDecimal.ZERO) < 0) {
			this.holder.appendInFormula(lastPriceIndex, " \n" + ResManager.loadKDString(
					"结转失败，单价 < 0，单据成本未更新，详细情况请查看单据。", "WeightedAvgAT_4", "fi-calx-algox",
					new Object[0]));
			this.holder.setCalStatus(RptStatus.ERROR);
			this.holder
					.setLog(ResManager.loadKDString("加权负单价", "WeightedAvgAT_7", "fi-calx-algox", new Object[0])
							+ "\n");
		}

	}

	/**
	 * Writes a row's report entry and moves the totals: queue type 0 adds, type 1 subtracts, and
	 * any other queue type writes nothing. A target row joined while not in tempInGroupRow counts
	 * as a joined target row, and if its unit actual cost is zero it also sets isDestBillUnitCost.
	 */
	protected void joinCalculate(LocalRow row, String exDescription) {
		String rowType = row.getQueuetype();
		if ("0".equals(rowType)) {
			joinInCalculate(row, exDescription);
		}
		if ("1".equals(rowType)) {
			joinOutCalculate(row, exDescription);
		}

		if (row.isDestBill() && !this.tempInGroupRow.contains(row)) {
			this.isDestBillOutCalRpt = true;

			if (row.getUnitActualCost().compareTo(BigDecimal.ZERO) == 0) {
				this.isDestBillUnitCost = true;
			}
		}
	}

	/**
	 * Writes an inbound row's entry and adds it to the totals. The label starts as the bill type;
	 * row type 1 adds voucher and source bill number notes, and row type 2 adds a create-type
	 * description. Later setBillType calls replace earlier ones, so an exDescription suffix, or a
	 * present or zero-cost note, wins over the price-fetch note.
	 */
	private void joinInCalculate(LocalRow row, String exDescription) {
		int parentIndex = this.holder.createNewEntry(row);
		BigDecimal unitactualcost = row.getUnitActualCost();
		BigDecimal qty = row.getBaseqty();
		BigDecimal actualcost = row.getActualCost();
		String billtypestr = row.getBilltype();
		// 是否已生成凭证
		boolean vouStr = false; 
		String srcBillNo = null;
		//组合成本
		boolean isGroupCost = false;
		
		//描述分录
		if ("1".equals(row.getRowtype())) {
			boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
			if (StringUtils.isEmpty(exDescription)) {
				if (row.isPriced()) {
					// 取价成功时标记成本来源于取价
					CostPriceResultInfo priceInfo = row.getPriceResult();
					if (priceInfo.isSuccess()) {
						row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
					} 
				}
			}
			CostPriceSourceTypeEnum.setDescribeByCostpricesource(row, coverdesigoutcost, holder, parentIndex, exDescription);
			String costpricesource = row.getCostpricesource();
			String costpriceSourceType = row.getCostpriceSourceType();
			boolean designatedcost = row.isDesignatedcost();
			if(row.isVoucher()) {
				vouStr = true;
			}
			// srcBillNo comes from a group-cost source on a target row, or from a fetched price
			// when designated costs do not block it; isGroupCost picks the wording below.
			if(StringUtils.isNotEmpty(costpricesource)) {
				String costPriceSourceStr = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
				if (StringUtils.isNotEmpty(costPriceSourceStr) && CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costPriceSourceStr) && row.isDestBill()) {
					srcBillNo = row.getSrcbillno();
					isGroupCost = true;
				} 
			}
			if(StringUtils.isNotEmpty(costpriceSourceType) && CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)) {
				 if((!designatedcost || (designatedcost && coverdesigoutcost))) {
					 srcBillNo = row.getSrcbillno();
				 }
			}
			// Four cases: voucher with source number, voucher only, source number only, or
			// neither, which leaves the label unchanged.
			if(vouStr && srcBillNo != null) {
				String msg = null;
				if(isGroupCost) {
					msg = String.format(
		                        ResManager.loadKDString("%1$s(已生成凭证,来源单号：%2$s)", "CalculateOutCostPlugin_32",
		                            "fi-calx-algox", new Object[0]),
		                        billtypestr, srcBillNo);
				} else {
					msg = String.format(
		                        ResManager.loadKDString("%1$s(已生成凭证,%2$s)", "CalculateOutCostPlugin_35",
		                            "fi-calx-algox", new Object[0]),
		                        billtypestr, srcBillNo);
				}
				billtypestr = msg;
			}else if (vouStr && srcBillNo == null) {
				String msg = String.format(
	                        ResManager.loadKDString("%1$s(已生成凭证)", "CalculateOutCostPlugin_33", "fi-calx-algox",
	                            new Object[0]),
	                        billtypestr);
				billtypestr = msg;
			} else if (!vouStr && srcBillNo != null) {
				String msg = null;
				if(isGroupCost) {
					msg = String.format(
		                        ResManager.loadKDString("%1$s(来源单号：%2$s)", "CalculateOutCostPlugin_34",
		                            "fi-calx-algox", new Object[0]),
		                        billtypestr, srcBillNo);
				} else {
					 msg = String.format(
		                        ResManager.loadKDString("%1$s(%2$s)", "CalculateOutCostPlugin_36",
		                            "fi-calx-algox", new Object[0]),
		                        billtypestr, srcBillNo);
				}
				billtypestr = msg;
			}
			this.holder.setBillType(parentIndex, billtypestr);
		}

		if ("2".equals(row.getRowtype())) {
			String createtype = row.getCreatetype();
			if (StringUtils.isNotEmpty(createtype)) {
				this.holder.setDescribe(parentIndex, CostAdjustBilCreateTypeEnum.getEnumDesc(createtype));
				if(row.isVoucher()) {
					String msg = String.format(
		                        ResManager.loadKDString("%1$s(已生成凭证)", "CalculateOutCostPlugin_33", "fi-calx-algox",
		                            new Object[0]),
		                        billtypestr);
					this.holder.setBillType(parentIndex, msg);
				}
			}

		}

		// Any non-null exDescription, even an empty one, takes this branch and skips the price,
		// present and zero-cost notes.
		if (exDescription != null) {
			this.holder.setBillType(parentIndex, billtypestr + exDescription);
		} else {
			String curBillType = "";
			if (row.isPriced()) {
				CostPriceResultInfo priceInfo = row.getPriceResult();
				if (priceInfo.isSuccess()) {
					curBillType = String.format(
							ResManager.loadKDString("%1$s(来源于取价)", "WeightedAvgAT_2", "fi-calx-algox",
									new Object[0]),
							new Object[] { billtypestr });

					this.holder.setBillType(parentIndex, curBillType);
				} else {
					this.holder.setBillType(parentIndex, billtypestr + "(" + priceInfo.getErrMsg() + ")");
				}
			}
			// The present and zero-cost notes are built from the label without the price note, so
			// they drop any price-fetch note set just above.
			if (row.isPresent()) {
				curBillType = String.format(
						ResManager.loadKDString("%1$s(赠品)", "WeightedAvgAT_15", "fi-calx-algox",
								new Object[0]),
						new Object[] { billtypestr });
				this.holder.setBillType(parentIndex, curBillType);
			} else if (row.isInvTxZeroCost()) {
				curBillType = String.format(
						ResManager.loadKDString("%1$s(零成本)", "WeightedAvgAT_14", "fi-calx-algox",
								new Object[0]),
						new Object[] { billtypestr });
				this.holder.setBillType(parentIndex, curBillType);
			}
		}

		String rowType = row.getRowtype();

		Set<Map.Entry<Long, CostSubElement>> elementEntrys = getElementMap().entrySet();
		Map<Integer, Long> idxElementMap = new HashMap<>();
		// Row type 2 entries show only amounts; other rows show quantity * unit cost = amount.
		if ("2".equals(rowType)) {
			this.holder.setInFormula(parentIndex,
					toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

			for (Map.Entry<Long, CostSubElement> entry : elementEntrys) {
				if (row.getCost(entry.getKey()).compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				int subEntryIndex = this.holder.createNewSubEntry(parentIndex, entry.getValue().getName());
				idxElementMap.put(Integer.valueOf(subEntryIndex), entry.getKey());
				this.holder.setInFormula(subEntryIndex, toBigDecimalString(
						row.getCost(entry.getKey()).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			}
		} else {
			StringBuilder inFormula = new StringBuilder();
			inFormula.append(toBigDecimalString(qty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
			inFormula.append('*');
			inFormula.append(
					toBigDecimalString(unitactualcost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
			inFormula.append('=');
			inFormula.append(toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

			this.holder.setInFormula(parentIndex, inFormula.toString());
			// In-group rows with a unit cost of zero or less set isMinusPrice, and a unit cost of
			// exactly zero also sets isGroupUnitCost.
			if (row.isInGroup()) {
				if (unitactualcost.compareTo(BigDecimal.ZERO) <= 0) {
					this.isMinusPrice = true;
				}
			}
			if (row.isInGroup()) {
				if (unitactualcost.compareTo(BigDecimal.ZERO) == 0) {
					this.isGroupUnitCost = true;
				}
			}
			// Any joined inbound row other than row type 2 with a nonzero unit cost clears
			// isInBillUnitCost.
			if (unitactualcost.compareTo(BigDecimal.ZERO) != 0) {
				this.isInBillUnitCost = false;
			}

			if ("0".equals(row.getQueuetype()) && !(BigDecimal.ZERO.compareTo(actualcost) == 0)) {
				this.setWeightInBillAmtAllZero(false);
				this.inBillAllAmtZero = false;
			}

			for (Map.Entry<Long, CostSubElement> entry : elementEntrys) {
				if (row.getCost(entry.getKey()).compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				inFormula.setLength(0);
				Long elementId = (Long) entry.getKey();
				int subEntryIndex = this.holder.createNewSubEntry(parentIndex, entry.getValue().getName());
				idxElementMap.put(Integer.valueOf(subEntryIndex), elementId);
				inFormula.append(toBigDecimalString(
						row.getCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

				this.holder.setInFormula(subEntryIndex, inFormula.toString());
			}
		}

		// The left side of each balance formula is captured before sumToTotal so the line reads
		// old total + amount = new total, for example 200.00+50.00=250.00.
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		sb.append(toBigDecimalString(getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		sb.append('+');
		sb.append(toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		sb.append('=');

		Map<Integer, StringBuilder> balanceSbMap = new HashMap<>(idxElementMap.size());
		for (Map.Entry<Integer, Long> entry : idxElementMap.entrySet()) {
			StringBuilder balanceFormula = new StringBuilder();
			Long elementId = (Long) entry.getValue();
			balanceFormula
					.append(toBigDecimalString(getElementTotalCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			balanceFormula.append('+');
			balanceFormula.append(toBigDecimalString(
					row.getCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			balanceFormula.append('=');
			balanceSbMap.put(entry.getKey(), balanceFormula);
		}

		sumToTotal(row);

		sb.append(toBigDecimalString(
				getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

		this.holder.setBalanceFormula(parentIndex, sb.toString());

		for (Map.Entry<Integer, Long> entry : idxElementMap.entrySet()) {
			Long elementId = (Long) entry.getValue();
			Integer subIndex = (Integer) entry.getKey();
			StringBuilder balanceFormula = (StringBuilder) balanceSbMap.get(subIndex);

			balanceFormula
					.append(toBigDecimalString(getElementTotalCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			this.holder.setBalanceFormula(subIndex.intValue(), balanceFormula.toString());
		}
	}

	/**
	 * Mirrors joinInCalculate for outbound rows: amounts go to the out formula, balances are
	 * reduced with substractToTotal, and there is no present-row note.
	 */
	private void joinOutCalculate(LocalRow row, String exDescription) {
		int parentIndex = this.holder.createNewEntry(row);
		BigDecimal unitactualcost = row.getUnitActualCost();
		BigDecimal qty = row.getBaseqty();
		BigDecimal actualcost = row.getActualCost();
		String billtypestr = row.getBilltype();
		// 是否已生成凭证
		boolean vouStr = false; 
		String srcBillNo = null;
		//组合成本
		boolean isGroupCost = false;
		
		//描述分录
		if ("1".equals(row.getRowtype())) {
			boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
			if (StringUtils.isEmpty(exDescription)) {
				if (row.isPriced()) {
					// 取价成功时标记成本来源于取价
					CostPriceResultInfo priceInfo = row.getPriceResult();
					if (priceInfo.isSuccess()) {
						row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
					} 
				}
			}
			CostPriceSourceTypeEnum.setDescribeByCostpricesource(row, coverdesigoutcost, holder, parentIndex, exDescription);
			String costpricesource = row.getCostpricesource();
			String costpriceSourceType = row.getCostpriceSourceType();
			boolean designatedcost = row.isDesignatedcost();
			if(row.isVoucher()) {
				vouStr = true;
			}
			if(StringUtils.isNotEmpty(costpricesource)) {
				String costPriceSourceStr = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
				if (StringUtils.isNotEmpty(costPriceSourceStr) && CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costPriceSourceStr) && row.isDestBill()) {
					srcBillNo = row.getSrcbillno();
					isGroupCost = true;
				} 
			}
			if(StringUtils.isNotEmpty(costpriceSourceType) && CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)) {
				 if((!designatedcost || (designatedcost && coverdesigoutcost))) {
					 srcBillNo = row.getSrcbillno();
				 }
			}
			if(vouStr && srcBillNo != null) {
				String msg = null;
				if(isGroupCost) {
					msg = String.format(
		                        ResManager.loadKDString("%1$s(已生成凭证,来源单号：%2$s)", "CalculateOutCostPlugin_32",
		                            "fi-calx-algox", new Object[0]),
		                        billtypestr, srcBillNo);
				} else {
					msg = String.format(
		                        ResManager.loadKDString("%1$s(已生成凭证,%2$s)", "CalculateOutCostPlugin_35",
		                            "fi-calx-algox", new Object[0]),
		                        billtypestr, srcBillNo);
				}
				billtypestr = msg;
			}else if (vouStr && srcBillNo == null) {
				String msg = String.format(
	                        ResManager.loadKDString("%1$s(已生成凭证)", "CalculateOutCostPlugin_33", "fi-calx-algox",
	                            new Object[0]),
	                        billtypestr);
				billtypestr = msg;
			} else if (!vouStr && srcBillNo != null) {
				String msg = null;
				if(isGroupCost) {
					msg = String.format(
		                        ResManager.loadKDString("%1$s(来源单号：%2$s)", "CalculateOutCostPlugin_34",
		                            "fi-calx-algox", new Object[0]),
		                        billtypestr, srcBillNo);
				} else {
					 msg = String.format(
		                        ResManager.loadKDString("%1$s(%2$s)", "CalculateOutCostPlugin_36",
		                            "fi-calx-algox", new Object[0]),
		                        billtypestr, srcBillNo);
				}
				billtypestr = msg;
			}
			this.holder.setBillType(parentIndex, billtypestr);
		}

		if ("2".equals(row.getRowtype())) {
			String createtype = row.getCreatetype();
			if (StringUtils.isNotEmpty(createtype)) {
				this.holder.setDescribe(parentIndex, CostAdjustBilCreateTypeEnum.getEnumDesc(createtype));
				if(row.isVoucher()) {
					String msg = String.format(
		                        ResManager.loadKDString("%1$s(已生成凭证)", "CalculateOutCostPlugin_33", "fi-calx-algox",
		                            new Object[0]),
		                        billtypestr);
					this.holder.setBillType(parentIndex, msg);
				}
			}
		}

		if (exDescription != null) {
			this.holder.setBillType(parentIndex, billtypestr + exDescription);
		} else {
			String curBillType = "";
			if (row.isPriced()) {
				CostPriceResultInfo priceInfo = row.getPriceResult();
				if (priceInfo.isSuccess()) {
					curBillType = String.format(
							ResManager.loadKDString("%1$s(来源于取价)", "WeightedAvgAT_2", "fi-calx-algox",
									new Object[0]),
							new Object[] { billtypestr });

					this.holder.setBillType(parentIndex, curBillType);
				} else {
					this.holder.setBillType(parentIndex, billtypestr + "(" + priceInfo.getErrMsg() + ")");
				}
			}
			if (row.isInvTxZeroCost()) {
				curBillType = String.format(
						ResManager.loadKDString("%1$s(零成本)", "WeightedAvgAT_14", "fi-calx-algox",
								new Object[0]),
						new Object[] { billtypestr });
				this.holder.setBillType(parentIndex, curBillType);
			}
		}

		String rowType = row.getRowtype();

		Set<Map.Entry<Long, CostSubElement>> elementEntrys = getElementMap().entrySet();
		Map<Integer, Long> idxElementMap = new HashMap<>();
		if ("2".equals(rowType)) {
			this.holder.setOutFormula(parentIndex,
					toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

			for (Map.Entry<Long, CostSubElement> entry : elementEntrys) {
				if (row.getCost(entry.getKey()).compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				int subEntryIndex = this.holder.createNewSubEntry(parentIndex, entry.getValue().getName());
				idxElementMap.put(Integer.valueOf(subEntryIndex), entry.getKey());
				this.holder.setOutFormula(subEntryIndex, toBigDecimalString(
						row.getCost(entry.getKey()).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			}
		} else {
			StringBuilder inFormula = new StringBuilder();
			inFormula.append(toBigDecimalString(qty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
			inFormula.append('*');
			inFormula.append(
					toBigDecimalString(unitactualcost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
			inFormula.append('=');
			inFormula.append(toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

			this.holder.setOutFormula(parentIndex, inFormula.toString());

			// Unlike the inbound side, any outbound row with a unit cost of zero or less sets
			// isMinusPrice, whether or not it is in a group.
			if (unitactualcost.compareTo(BigDecimal.ZERO) <= 0) {
				this.isMinusPrice = true;
			}

			// A nonzero outbound unit cost clears outBillAllUnitAmtZero, which calAvgActualCost
			// and insertCalRptLog both read.
			if ("1".equals(row.getQueuetype()) && !(BigDecimal.ZERO.compareTo(unitactualcost) == 0)) {
				this.setWeightOutBillUnitAmtAllZero(false);
				this.outBillAllUnitAmtZero = false;
			}

			for (Map.Entry<Long, CostSubElement> entry : elementEntrys) {
				if (row.getCost(entry.getKey()).compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				inFormula.setLength(0);
				Long elementId = (Long) entry.getKey();
				int subEntryIndex = this.holder.createNewSubEntry(parentIndex, entry.getValue().getName());
				idxElementMap.put(Integer.valueOf(subEntryIndex), elementId);
				inFormula.append(
						toBigDecimalString(row.getCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

				this.holder.setOutFormula(subEntryIndex, inFormula.toString());
			}
		}

		// As on the inbound side, the left side is captured before substractToTotal and the new
		// balance is appended after it.
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		sb.append(toBigDecimalString(getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		sb.append('-');
		sb.append(toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		sb.append('=');

		Map<Integer, StringBuilder> balanceSbMap = new HashMap<>(idxElementMap.size());
		for (Map.Entry<Integer, Long> entry : idxElementMap.entrySet()) {
			StringBuilder balanceFormula = new StringBuilder();
			Long elementId = (Long) entry.getValue();
			balanceFormula
					.append(toBigDecimalString(getElementTotalCost(elementId)
							.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			balanceFormula.append('-');
			balanceFormula.append(toBigDecimalString(
					row.getCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			balanceFormula.append('=');
			balanceSbMap.put(entry.getKey(), balanceFormula);
		}

		substractToTotal(row);

		sb.append(toBigDecimalString(
				getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

		this.holder.setBalanceFormula(parentIndex, sb.toString());

		for (Map.Entry<Integer, Long> entry : idxElementMap.entrySet()) {
			Long elementId = (Long) entry.getValue();
			Integer subIndex = (Integer) entry.getKey();
			StringBuilder balanceFormula = (StringBuilder) balanceSbMap.get(subIndex);

			balanceFormula
					.append(toBigDecimalString(getElementTotalCost(elementId)
							.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			this.holder.setBalanceFormula(subIndex.intValue(), balanceFormula.toString());
		}
	}

	/**
	 * With an end date, rows dated after it are dropped and only row types 1 and 2 are kept;
	 * without one, the data passes through unchanged.
	 */
	@Override
	protected DataSet filterEndDate(DataSet data, Date costatenddate) {
		if (costatenddate != null) {
			Map<String, Object> map = new HashMap<>();
			map.put("costatenddate", costatenddate);
			data = data.filter("bizdate <= costatenddate", map).filter("rowtype in ('1','2')");
		}
		return data;
	}

	/**
	 * Returns true for every row, so target bills always have their account type updated.
	 */
	@Override
	protected boolean isUpdateDestBillAccountType() {
		return true;
	}

	/**
	 * Relabels a target row as group cost only when designated outbound costs may be overridden,
	 * its last cost price source is DOCUMENT_SPECIFICATION, CALCULATE_IN_SPECIFICATION or
	 * EXP_BILL_SPECIFICATION, and its entity is im_disassemblebill or im_adjustbill; otherwise the
	 * source type the callers cleared stays null.
	 */
	private void setDissAdjustCostPriceSourceDesign(final LocalRow row) {

		String costpricesource = row.getCostpricesource();
		String bizEntityObject = row.getBizEntityObject();
		costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
		boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
		if (coverdesigoutcost && 
				(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue().equals(costpricesource)
				|| CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getValue().equals(costpricesource) 
				|| CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getValue().equals(costpricesource))
				&& ("im_disassemblebill".equals(bizEntityObject) || "im_adjustbill".equals(bizEntityObject))) {
			row.setCostpriceSourceType(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
		}
	}
}
