/*
 * Computes outgoing cost for one costing range of a material: calculateOut reads the range's
 * opening-balance rows into running quantity, cost and per-element totals, then walks record rows
 * ('1') and adjustment rows ('2') sorted by the subclass's fields plus entry id. Each finished
 * entry, or the grouped row that stands for it, goes to the subclass's calculateOut(LocalRow). The
 * subclass feeds results back through sumToTotal/substractToTotal, addCostUpdateInfo and the
 * adjustment builders, which share the running totals and the pending update and adjustment maps.
 * afterAllCalculate must follow calculateOut: it writes the closing line with warnings or errors,
 * hands update rows to the context, saves and audits generated cost adjustment bills, refreshes
 * balances, and writes the report. With runningMode 0 both entry points return at once.
 */
package kd.fi.calx.algox.accounttype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.helper.CalServiceHelper;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.algox.report.RptStatus;

/**
 * 核算方案的抽象类, 所有核算方案的基类. 其中定义了不同核算方案的执行接口。
 *
 */
public abstract class AbstractAccountType implements IAccountType, Serializable {
	/**
	 * Shared logger; afterCalcGroupCost writes the group-chain cost and timing lines through it.
	 */
	protected static Log logger = LogFactory.getLog(AbstractAccountType.class);

	private static final long serialVersionUID = -7439548560172786861L;
	/**
	 * 核算方案输出报告的holder
	 */
	protected CalOutRptHolder holder = new CalOutRptHolder();
	// 金额精度
	private int amtPrecision = 2;

	// 单价精度
	private int pricePrecision = 10;
	/**
	 * Local currency of the range, copied from the first row in initCalRangeInfo; stays 0 until
	 * then.
	 */
	private Long currency = 0L;

	private int calPricePrecision = 10;

	private int qtyPrecision = 2;
	/**
	 * Sign of the opening unit cost, set in addRptBeginData for weighted average, SPPRICE and
	 * moving average only: -1 when negative, 0 when zero, otherwise left at 1.
	 */
	private int BeginPrice = 1;
	// 累计数量由负数变为正数的标志
	protected boolean neg2pos = false;
	// 期初成本余额与数量均为0的标志
	private boolean invalidCalBal = false;
	// 期初数量是否全为0的标志
	private boolean beginQtyAllZero = true;
	// 期初金额是否全为0的标志
	private boolean beginAmtAllZero = true;
	/**
	 * Cleared only in initCalRangeInfo, which looks at the first row alone, when that row is a
	 * non-adjustment IN row with a nonzero quantity.
	 */
	private boolean inBillQtyAllZero = true;
	/**
	 * Set by subclasses through setWeightInBillAmtAllZero; writeEndRpt and getEndWarnMsg read it
	 * to decide whether a zero closing price deserves a warning.
	 */
	private boolean weightInBillAmtAllZero = true;
	// 加权平均出库单据的单位取数是否全为0的标志
	private boolean weightOutBillUnitAmtAllZero = true;

	/**
	 * True once addRptBeginData has found opening cost and quantity both equal to zero.
	 */
	public boolean isInvalidCalBal() {
		return invalidCalBal;
	}

	public void setInvalidCalBal(boolean invalidCalBal) {
		this.invalidCalBal = invalidCalBal;
	}

	public boolean isBeginAmtAllZero() {
		return beginAmtAllZero;
	}

	/**
	 * 当期累计数量
	 */
	private BigDecimal currentTotalQty = BigDecimal.ZERO;
	/**
	 * 当期累计成本总额
	 */
	private BigDecimal currentTotalCost = BigDecimal.ZERO;
	/**
	 * 当期各要素的成本总额
	 */
	private Map<Long, BigDecimal> currentTotalElementCost;

	/**
	 * <记录行分录id,更新信息数组>
	 */
	private Map<Long, Object[]> toUpdatedRowMap = new HashMap<>();
	/**
	 * 目标表行 更新信息
	 */
	private Map<Long, Object[]> toUpdatedGroupRowMap = new HashMap<>(16);
	/**
	 * 成组入库行缓存
	 */
	protected List<LocalRow> tempInGroupRow = new ArrayList<>();

	/**
	 * 单位成本为负数的行，无法确定单价
	 */
	private List<LocalRow> exceptionRow = new ArrayList<>();

	/**
	 * 运行模式<br>
	 * 0: 不计算<br>
	 * 2: 已核算的行视为成本已确定
	 */
	private int runningMode;

	/**
	 * Full input for the range; every phase works on copy() so later filters can still read all
	 * rows.
	 */
	protected DataSet dataSet;

	/**
	 * 允许入库零成本的业务类型id
	 */
	protected Set<Long> zeroInOutBizTypeIds;

	/**
	 * Loads the business types that allow zero-cost receipts; createCurrentRow calls contains on
	 * this set for every row, so the parameter has to be present.
	 */
	public AbstractAccountType(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
		super();
		this.ctx = ctx;
		this.dataSet = dataSet;
		this.runningMode = runningMode;
		zeroInOutBizTypeIds = (Set<Long>) ctx.getParamCache().getParamValue("zeroInOutBizTypeIds");
	}

	/**
	 * The cost account map given here lets isLastPeriodData compare each account's current period
	 * with the range's period before the report is written.
	 */
	public AbstractAccountType(AccountTypeContext ctx, DataSet dataSet, int runningMode,
			Map<Long, CostAccount> costAccountMap) {
		super();
		this.ctx = ctx;
		this.dataSet = dataSet;
		this.runningMode = runningMode;
		this.costAccountMap = costAccountMap;
	}

	/**
	 * Context shared with the rest of the calculation: parameters, element map, price helper,
	 * group bill holder and the collectors for update rows and balances.
	 */
	protected AccountTypeContext ctx;

	@Override
	public void calculateOut() {
		// Mode 0 means nothing is calculated; afterAllCalculate returns on the same check.
		if (runningMode == 0) {
			return;
		}

		// Opening-balance rows are picked by getBalanceRowType, which is "0" unless a subclass
		// overrides it.
		String balanceType = getBalanceRowType();
		DataSet balanceData = this.dataSet.copy().filter("rowtype = '" + balanceType + "'");
		// Only record and adjustment rows are costed; filterEndDate is a hook that returns the
		// data unchanged unless overridden.
		DataSet data = this.dataSet.copy().filter("rowtype in ('1','2')");
		data = filterEndDate(data, ctx.getCostatenddate());

		// A separate copy is read here to peek at the first row. initCalRangeInfo must run before
		// dealBalanceData, because it loads the parameters and creates the zeroed per-element
		// totals that the balance loop adds into.
		DataSet copyData = this.dataSet.copy();
		// 用第一行初始化核算范围信息
		if (copyData.hasNext()) {
			Row row = copyData.next();
			initCalRangeInfo(row);
		}

		// 先将期初余额考虑进去
		dealBalanceData(balanceData.copy());
		// 输出期初余额
		addRptBeginData(balanceData);

		// 按排序字段排序
		data = data.orderBy(buildOrderByField());

		// Hook for subclasses, called after the opening balance is in the totals and before any
		// entry is costed.
		beforeCalculated();
		while (data.hasNext()) {
			Row row = data.next();

			// For an empty range, every row's divide-basis value is passed to the report holder.
			if (isEmptyRange) {
				holder.addDivideBasisValue(row.getString("divideBasisValue"));
			}

			// Entries are costed one step late. For rows with entry ids 5, 5, 7: the first call to
			// doCalculate does nothing because beforeRowId is null; the call at 7 costs entry 5
			// from its second row; the call after the loop costs 7.
			Long currentId = row.getLong("entryid");
			if (!currentId.equals(beforeRowId)) {
				// 分录变化时计算上一分录
				doCalculate(ctx);
			}
			// 同一分录的多行以最后一行为准
			beforeRow = createCurrentRow(row);
			beforeRowId = currentId;
		}
		// Set before the final doCalculate so that subclasses can tell the last entry apart.
		isLastRow = true;
		doCalculate(ctx);
		afterCalculated();
	}

	/**
	 * 获取期初余额行的行类型
	 */
	protected String getBalanceRowType() {
		return "0";
	}

	/**
	 * 如果实现类，需要在处理完所有单据后，做一些事情可以覆盖该方法
	 */
	protected void afterCalculated() {

	}

	/**
	 * 如果实现类，需要在处理单据前，做一些事情可以覆盖该方法
	 */
	protected void beforeCalculated() {

	}

	/**
	 * 如果实现类，需要在生成期末汇总前，做一些事情可以覆盖该方法
	 */
	protected void beforeEndCalculated() {

	}

	/**
	 * 如果实现类，需要在生成期末汇总后，做一些事情可以覆盖该方法
	 */
	protected void afterEndCalculated() {

	}

	/**
	 * 成本核算
	 */
	protected abstract void calculateOut(LocalRow currentRow);

	/**
	 * 根据当前行更新期间累计数,为期末余额的汇总数
	 */
	protected void sumToTotal(LocalRow row) {
		// True only when the running quantity was negative and this row makes it strictly
		// positive: -3 + 5 = 2 gives true, -3 + 3 = 0 gives false. Each call overwrites the flag.
		neg2pos = currentTotalQty.compareTo(BigDecimal.ZERO) < 0
				&& currentTotalQty.add(row.getBaseqty()).compareTo(BigDecimal.ZERO) > 0;
		currentTotalQty = currentTotalQty.add(row.getBaseqty()).stripTrailingZeros();
		// Cost is rounded HALF_UP to the row's amount precision, while quantity is only stripped
		// of trailing zeros.
		currentTotalCost = currentTotalCost.add(row.getActualCost()).setScale(row.getAmtprecision(),
				RoundingMode.HALF_UP);
		// Each element key must already be in currentTotalElementCost, which initCalRangeInfo
		// seeds with zeros; a missing key would make get return null.
		for (Long elementId : getElementMap().keySet()) {
			BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
			BigDecimal rowElementCost = row.getCost(elementId);
			elementTotalCost = elementTotalCost.add(rowElementCost);
			currentTotalElementCost.put(elementId, elementTotalCost.stripTrailingZeros());
		}
	}

	/**
	 * 根据调整信息更新期间累计成本
	 */
	protected void sumToTotal(CostAdjustInfo adjustInfo) {
		// Adjustments move cost only: quantity and neg2pos are left alone, and no rounding is
		// applied.
		currentTotalCost = currentTotalCost.add(adjustInfo.getAdjustAmt());
		for (Long elementId : getElementMap().keySet()) {
			BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
			BigDecimal rowElementCost = adjustInfo.getAdjustCost(elementId);
			elementTotalCost = elementTotalCost.add(rowElementCost);
			currentTotalElementCost.put(elementId, elementTotalCost.stripTrailingZeros());
		}
	}

	/**
	 * 根据当前行扣减期间累计数，为期末余额的汇总数
	 */
	protected void substractToTotal(LocalRow row) {
		// Row quantities already carry their sign, so subtracting a row of -5 from a total of -2
		// gives 3, and neg2pos becomes true.
		neg2pos = currentTotalQty.compareTo(BigDecimal.ZERO) < 0
				&& currentTotalQty.subtract(row.getBaseqty()).compareTo(BigDecimal.ZERO) > 0;
		currentTotalQty = currentTotalQty.subtract(row.getBaseqty()).stripTrailingZeros();
		currentTotalCost = currentTotalCost.subtract(row.getActualCost()).setScale(row.getAmtprecision(),
				RoundingMode.HALF_UP);
		for (Long elementId : getElementMap().keySet()) {
			BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
			BigDecimal rowElementCost = row.getCost(elementId);
			elementTotalCost = elementTotalCost.subtract(rowElementCost);
			currentTotalElementCost.put(elementId, elementTotalCost.stripTrailingZeros());
		}
	}

	/**
	 * 根据调整信息扣减期间累计成本
	 */
	protected void substractToTotal(CostAdjustInfo adjustInfo) {
		currentTotalCost = currentTotalCost.subtract(adjustInfo.getAdjustAmt());
		for (Long elementId : getElementMap().keySet()) {
			BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
			BigDecimal rowElementCost = adjustInfo.getAdjustCost(elementId);
			elementTotalCost = elementTotalCost.subtract(rowElementCost);
			currentTotalElementCost.put(elementId, elementTotalCost.stripTrailingZeros());
		}
	}

	/**
	 * 添加期末汇总的要素金额及总金额
	 */
	protected final void addTotalCostElementCost(Long elementId, BigDecimal amt) {
		// Keeps the element total and the overall total in step by the same amount, without the
		// rounding or trimming done in sumToTotal.
		BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
		elementTotalCost = elementTotalCost.add(amt);
		currentTotalElementCost.put(elementId, elementTotalCost);
		currentTotalCost = currentTotalCost.add(amt);
	}

	/**
	 * A missing element is stored as zero on first read, so later adds find a value.
	 */
	protected BigDecimal getElementTotalCost(Long elementId) {
		BigDecimal totalCost = currentTotalElementCost.get(elementId);
		if (totalCost == null) {
			totalCost = BigDecimal.ZERO;
			currentTotalElementCost.put(elementId, totalCost);
		}
		return totalCost;
	}

	/**
	 * 返回各要素的累计成本
	 */
	protected Map<Long, BigDecimal> getElementTotalCostMap() {
		// Returns the live map, so a caller that changes it changes the closing totals.
		return currentTotalElementCost;
	}

	/**
	 * 返回当前累计数量
	 */
	protected BigDecimal getCurrentTotalQty() {
		return currentTotalQty;
	}

	/**
	 * 返回当前累计成本总额
	 */
	protected BigDecimal getCurrentTotalCost() {
		return currentTotalCost;
	}

	/**
	 * A non-null result means the entry belongs to a grouped bill and is costed through the
	 * grouped row instead of its own row; doCalculate chooses its path on this.
	 */
	protected LocalRow getGroupedRow(Long rowId) {
		return ctx.getGroupBillHolder().getGroupedLocalRow(rowId, calbycostelement);
	}

	/**
	 * 上一分录的id及行数据
	 */
	private Long beforeRowId = null;
	private LocalRow beforeRow = null;

	/**
	 * Builds a LocalRow from a data-set row. Quantity and every cost column are multiplied by
	 * signnum, so stored values carry the row's direction.
	 */
	private LocalRow createCurrentRow(Row row) {
		LocalRow localRow = new LocalRow(calbycostelement, getElementMap());
		localRow.setHeadid(row.getLong("id"));
		localRow.setEntyrId(row.getLong("entryid"));
		localRow.setCostaccountid(row.getLong("costaccount"));
		localRow.setLocalcurrencyid(row.getLong("localcurrency"));
		// Price precision is fixed at 10 per row; it does not use the range's priceprecision.
		localRow.setPriceprecision(10);
		localRow.setAmtprecision(row.getInteger("amtprecision"));
		localRow.setQtyPrecision(row.getInteger("qtyprecision"));
		localRow.setRowtype(row.getString("rowtype"));
		BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum"));
		localRow.setSignnum(signnum);
		localRow.setBaseqty(row.getBigDecimal("baseqty").multiply(signnum));
		// 调整行按成本方向，记录行按数量方向
		if ("2".equals(localRow.getRowtype())) {
			// Adjustment rows take their sign from the cost, record rows from the signed quantity.
			// For example, actualcost -50 with signnum 1 gives -1, and baseqty 4 with signnum -1
			// gives -4, so the sign is -1.
			localRow.setSign(BigDecimal.valueOf(row.getBigDecimal("actualcost").signum()).multiply(signnum));
		} else if ("1".equals(localRow.getRowtype())) {
			localRow.setSign(BigDecimal.valueOf(localRow.getBaseqty().signum()));
		}

		localRow.setQueuetype(row.getString("queuetype"));
		localRow.setCalbilltype(row.getString("calbilltype"));
		localRow.setBizbillid(row.getLong("bizbillid"));
		localRow.setBizbillentryid(row.getLong("bizbillentryid"));
		localRow.setBizTypeId(row.getLong("biztypeid"));
		localRow.setBilltypenum(row.getString("billtypenum"));
		String createtype = row.getString("createtype");
		localRow.setCreatetype(createtype);
		String invbillnum = row.getString("invbillnum");

		// 调整行有对应库存单据号时，在单据类型后显示该单据号
		if ("2".equals(localRow.getRowtype()) && StringUtils.isNotEmpty(invbillnum)) {
			// The localized suffix holds the inventory bill number and is appended to the bill
			// type name.
			String msg = String.format(
					ResManager.loadKDString("(对应库存单据号：%1$s)", "CalculateOutCostPlugin_31", "fi-calx-algox", new Object[0]),
					invbillnum);
			localRow.setBilltype(row.getString("billtypename") + msg);
		} else {
			localRow.setBilltype(row.getString("billtypename"));
		}

		localRow.setBillnumber(row.getString("billnumber"));
		localRow.setBizDate(row.getDate("bizdate"));
		localRow.setAuditTime(row.getDate("auditdate"));
		localRow.setPeriodid(row.getLong("periodid"));
		localRow.setBaseUnitId(row.getLong("baseunit"));
		localRow.setBizEntityObject(row.getString("bizentityobject"));
		localRow.setInCostAdjustEntryId(row.getLong("incostadjustentryid"));
		localRow.setSubbillInvoiceverify(row.getBoolean("issubbillinvoiceverify"));

		// 只有先进先出、期间先进先出才需要这个ID
		if ((AccountTypeEnum.FIFO.getValue().equals(accountType)
				|| AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accountType)) && 0 != runningMode
				&& row.get("ancestorentryid") != null) {
			localRow.setCostRecordEntryid(row.getLong("ancestorentryid"));
		}
		// These three columns are multiplied without a null check, unlike manufacturing cost and
		// resource below.
		localRow.setMaterialcost(row.getBigDecimal("materialcost").multiply(signnum));
		localRow.setProcesscost(row.getBigDecimal("processcost").multiply(signnum));
		localRow.setFee(row.getBigDecimal("fee").multiply(signnum));

		// 制造费用、资源为空时按0处理
		BigDecimal manufacturecost = BigDecimal.ZERO;
		BigDecimal resource = BigDecimal.ZERO;
		if (row.getBigDecimal("manufacturecost") != null) {
			manufacturecost = row.getBigDecimal("manufacturecost");
		}
		if (row.getBigDecimal("resource") != null) {
			resource = row.getBigDecimal("resource");
		}
		localRow.setManufacturecost(manufacturecost.multiply(signnum));
		localRow.setResource(resource.multiply(signnum));

		localRow.setEntrySeq(row.getInteger("entryseq"));

		// Cost counts as fixed when a voucher exists, when the row is already calculated in mode
		// 2, or when it is a rework row and rework is enabled.
		boolean isVoucher = row.getBoolean("isvoucher");
		boolean isCalculated = row.getBoolean("iscalculated");
		boolean isrework = row.getBoolean("isrework");
		// 已生成凭证、运行模式2下已核算、或启用返工时的返工行，成本视为已确定
		localRow.setCostDetermined(
				isVoucher || (isCalculated && 2 == runningMode) || (isrework && ctx.enableRework()) ? true : false);
		localRow.setVoucher(isVoucher);
		localRow.setInvTxZeroCost(row.getBoolean("invzerocost"));
		// 赠品标识
		localRow.setPresent(row.getBoolean("ispresent"));
		// 当前业务类型是否允许入库零成本
		localRow.setEnableInBillZeroCost(zeroInOutBizTypeIds.contains(row.getLong("biztypeid")));
		// 放入各要素的成本
		for (Long elementId : getElementMap().keySet()) {
			BigDecimal elementCost = row.getBigDecimal(elementId.toString());
			if (elementCost == null) {
				elementCost = BigDecimal.ZERO;
			}
			localRow.setCost(elementId, elementCost.multiply(signnum));
		}
		// 初始化实际成本
		localRow.refreshActualCost();
		localRow.setCostpricesource(row.getString("costpricesource"));
		localRow.setDesignatedcost(row.getBoolean("designatedcost"));
		localRow.setCostpriceSourceType(row.getString("costpricesourcetype"));
		localRow.setEnableJoinCalute(row.getBoolean("enablejoincalute"));
		return localRow;
	}

	/**
	 * 根据是否按要素核算初始化成本要素
	 */
	private Map<Long, CostSubElement> elementMap;

	/**
	 * The first call fixes the map for the object's lifetime. It must come after loadParameters
	 * has set calbycostelement, which initCalRangeInfo ensures by calling loadParameters first.
	 */
	protected final Map<Long, CostSubElement> getElementMap() {
		if (elementMap != null) {
			return elementMap;
		}

		if (calbycostelement) {
			elementMap = this.ctx.getElementMap();
		} else {
			// 不按要素核算时只使用单一要素
			elementMap = new HashMap<>();
			// Without costing by element, only the context's entry under this one fixed id is
			// used, and all costs are totalled against it.
			elementMap.put(773175233367685120L, this.ctx.getElementMap().get(773175233367685120L));
		}
		return elementMap;
	}

	@Override
	public void afterAllCalculate() {
		// Same no-op guard as calculateOut.
		if (runningMode == 0) {
			return;
		}

		beforeEndCalculated();

		// The closing report can set ERROR status, and flushUpdateRow and flushCostAdjust read
		// that status, so the closing report must be written first.
		writeEndRpt();

		afterEndCalculated();

		flushUpdateRow();

		flushCostAdjust();

		// Runs last so that the report holds every status, log and formula set above.
		insertCalRpt();// 插入输出表
	}

	/**
	 * 刷新更新信息
	 */
	private void flushUpdateRow() {
		// 出错时只回写成组目标行
		if (RptStatus.ERROR.getValue().equals(holder.getCalStatusValue())) {
			// On error only the destination rows of grouped bills are written back;
			// addCostUpdateInfo places them in this map when isUpdateDestBillAccountType is true.
			for (Object[] updateRowInfo : toUpdatedGroupRowMap.values()) {
				ctx.collectCostUpdateInfo(updateRowInfo);
			}
			return;
		}

		for (Object[] updateRowInfo : toUpdatedRowMap.values()) {
			ctx.collectCostUpdateInfo(updateRowInfo);
		}
	}

	private void flushCostAdjust() {
		// 出错时不生成调整单
		if (RptStatus.ERROR.getValue().equals(holder.getCalStatusValue())) {
			return;
		}
		// Nothing to save when no adjustment info was created during costing.
		if (adjustInfoMap.isEmpty()) {
			return;
		}

		// 先保存成本调整单
		Set<DynamicObject> adjustDyInfos = new HashSet<DynamicObject>(adjustInfoMap.size());

		// <期间，调整单分录ID>
		Map<Object, List<Long>> periodAdjustInfoMap = new HashMap<>(16);
		// Adjustments with no entries are skipped; the others are collected, and their entry ids
		// are grouped by the bill's period value for the balance update.
		for (CostAdjustInfo adjustInfo : adjustInfoMap.values()) {
			if (adjustInfo.isEmptyEntry()) {
				continue;
			}
			adjustDyInfos.add(adjustInfo.getCostAdjustBill());
			Object period = adjustInfo.getCostAdjustBill().get("period");
			periodAdjustInfoMap.putIfAbsent(period, new ArrayList<>());
			List<Long> adjustInfoList = periodAdjustInfoMap.get(period);
			adjustInfoList.add(adjustInfo.getCostAdjustEntryId());
		}
		if (adjustDyInfos.isEmpty()) {
			return;
		}
		// All adjustment bills are saved in one call before they are audited.
		SaveServiceHelper.save(adjustDyInfos.toArray(new DynamicObject[0]));

		// 调整单据自动审核
		Set<Long> adjustIdSet = new HashSet(16);
		for (DynamicObject info : adjustDyInfos) {
			adjustIdSet.add(info.getLong("id"));
		}
		DynamicObject[] auditAdjustDyInfos = BusinessDataServiceHelper.load(adjustIdSet.toArray(),
				EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
		OperateOption option = OperateOption.create();
		option.setVariableValue("ignoreop", "true");
		// 设置有权限
		option.setVariableValue("ishasright", "true");
		// 忽略校验
		option.setVariableValue("ignoreValidation", "true");
		OperationResult opResult = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity",
				auditAdjustDyInfos, option);
		// A failed audit throws with both the validation and the operation messages, so the
		// balance update below does not run.
		if (!opResult.isSuccess()) {
			throw new KDBizException(opResult.getAllErrorOrValidateInfo() + "\r\n" + opResult.getMessage());
		}

		// 按期间更新余额
		for (List<Long> entryIdList : periodAdjustInfoMap.values()) {
			ctx.getBalanceCalculator().updateBalance4CostAdjust(entryIdList.toArray());
		}

	}

	/**
	 * 计算上一分录；若其为成组单据，则按成组行计算
	 */
	protected void doCalculate(AccountTypeContext ctx) throws KDBizException {
		// Null only on the first call, before any entry has been read.
		if (beforeRowId == null) {
			return;
		}
		LocalRow groupedRow = getGroupedRow(beforeRowId);
		if (groupedRow == null) {
			// With no-source outbound returns enabled, an OUT row with queuetype "0" is priced
			// with object "I" before costing; a failed price sets hasPriceFailedBill.
			if ("OUT".equals(beforeRow.getCalbilltype()) && "0".equals(beforeRow.getQueuetype())
					&& this.ctx.enableNoSrcOutReturn()) {
				this.getCostPrice4CostRecord(beforeRow, "I");
			}
			calculateOut(beforeRow);
		} else {
			// A destination grouped row whose group cost is calculated but not yet fixed first
			// gets the markup and the group-cost chain through afterCalcGroupCost.
			if (!groupedRow.isCostDetermined() && groupedRow.isGroupCostCalculated() && groupedRow.isDestBill()) {
				List<LocalRow> localRows = new ArrayList<>(1);
				localRows.add(groupedRow);
				this.afterCalcGroupCost(localRows);
			}
			// Only these three schemes price looped inbound grouped rows before costing.
			if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
					|| AccountTypeEnum.SPPRICE.getValue().equals(accountType)
					|| AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accountType)) {
				loopInBillGetPrice(groupedRow);
			}
			// 用当前行的单据信息覆盖成组行
			groupedRow.setBizbillid(beforeRow.getBizbillid());
			groupedRow.setBizbillentryid(beforeRow.getBizbillentryid());
			groupedRow.setBilltypenum(beforeRow.getBilltypenum());
			groupedRow.setBilltype(beforeRow.getBilltype());
			groupedRow.setBillnumber(beforeRow.getBillnumber());
			groupedRow.setBizTypeId(beforeRow.getBizTypeId());

			groupedRow.setCalbilltype(beforeRow.getCalbilltype());
			groupedRow.setBizDate(beforeRow.getBizDate());
			groupedRow.setAuditTime(beforeRow.getAuditTime());
			groupedRow.setEntrySeq(beforeRow.getEntrySeq());
			groupedRow.setBaseUnitId(beforeRow.getBaseUnitId());
			groupedRow.setQtyPrecision(beforeRow.getQtyPrecision());
			groupedRow.setInvTxZeroCost(beforeRow.isInvTxZeroCost());

			groupedRow.setPresent(beforeRow.isPresent());
			this.calculateOut(groupedRow);
		}
	}

	/**
	 * 启用循环入库单计算成本时，对未确定成本的目标入库行取价
	 */
	protected void loopInBillGetPrice(LocalRow groupedRow) {
		// Prices with object "D" only a destination grouped row in queue "0" whose cost is neither
		// fixed nor group-calculated, and only when both the org's looped-bill setting and the
		// context's setting are on.
		if (!groupedRow.isCostDetermined() && !groupedRow.isGroupCostCalculated() && isPriced
				&& "0".equals(groupedRow.getQueuetype()) && groupedRow.isDestBill() && ctx.enableLoopInBill()) {
			this.getCostPrice4CostRecord(groupedRow, "D");
		}
	}

	/**
	 * 差异单据生成类型
	 */
	private String createDiffBillType = "diffadjust";

	/**
	 * 误差范围，参数设置中定义
	 */
	private BigDecimal diffrange;

	protected String getCreateDiffBillType() {
		return createDiffBillType;
	}

	protected BigDecimal getDiffrange() {
		return diffrange;
	}

	/**
	 * 成本核算单位-启用循环入库单计算成本
	 */
	private boolean isPriced = false;
	// 是否需要分要素核算成本
	private boolean calbycostelement = false;

	/**
	 * 加载需要使用到的参数
	 */
	private void loadParameters() {
		// Reads org-level parameters by calOrgId and element costing by costAccountId, so both
		// must be set first, as initCalRangeInfo does.
		ParamCache param = ctx.getParamCache();
		// 成本核算单位-启用循环入库单计算成本
		Object iscyclebillcal = param.getParamValue(getCalOrgId(), "iscyclebillcal");
		String creatediffbilltype = (String) param.getParamValue(getCalOrgId(), "creatediffbilltype");
		if (StringUtils.isEmpty(creatediffbilltype)) {
			creatediffbilltype = "diffadjust"; // 如果没获取到维护的配置，则默认用成本调整单
		}
		this.createDiffBillType = creatediffbilltype;
		// 误差范围
		Object diffrangeOj = param.getParamValue(getCalOrgId(), "diffrange");
		// The parameter must hold a number: a missing value becomes the text "null", which the
		// BigDecimal constructor rejects.
		BigDecimal diffrangeqty = new BigDecimal(String.valueOf(diffrangeOj));
		this.diffrange = diffrangeqty;
		// A missing setting counts as off.
		this.isPriced = iscyclebillcal == null ? false : (boolean) iscyclebillcal;
		calbycostelement = param.isCalByElement(getCostAccountId());
	}

	/**
	 * 获取排序字段
	 */
	protected abstract String[] getOrderByField();

	/**
	 * 组装排序属性的数组
	 */
	protected String[] buildOrderByField() {
		// Entry id is appended as the final sort key. For example, subclass fields bizdate and
		// auditdate give bizdate, auditdate, entryid.
		List<String> fields = new ArrayList<String>();

		fields.addAll(Arrays.asList(getOrderByField()));
		fields.add("entryid");

		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * 生成并输出期末汇总表，包括期间汇总的所有行
	 */
	protected void writeEndRpt() {
		// Builds "qty*unit=cost" with negatives in parentheses. With quantity precision 2, amount
		// precision 2 and price precision 10, a quantity of 10 and a cost of 25 give
		// 10.00*2.5000000000=25.00.
		StringBuilder endFormula = new StringBuilder();
		// 1.生成期末汇总的父行
		int endindex = holder.createNewEntry();
		holder.setBillType(endindex,
				ResManager.loadKDString("期末余额", "AbstractAccountType_1", "fi-calx-algox", new Object[0]));
		endFormula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
		endFormula.append('*');
		// A zero quantity gives a zero unit cost, which avoids dividing by zero.
		BigDecimal unitActualCost = (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO.setScale(pricePrecision)
				: currentTotalCost.divide(currentTotalQty, pricePrecision, RoundingMode.HALF_UP);
		endFormula.append(toBigDecimalString(unitActualCost));
		endFormula.append('=');
		endFormula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		holder.setBalanceFormula(endindex, endFormula.toString());

		// These checks apply only to weighted average and SPPRICE, and they only set WARNING and a
		// log line.
		if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
				|| AccountTypeEnum.SPPRICE.getValue().equals(accountType)) {
			// 期末负库存检查
			if (this.currentTotalQty.compareTo(BigDecimal.ZERO) < 0) {
				this.holder.setCalStatus(RptStatus.WARNING);
				holder.setLog(ResManager.loadKDString("期末负库存", "AbstractAccountType_14", "fi-calx-algox", new Object[0])
						+ "\n");
			}
			// 数量与成本一个为0、另一个不为0
			if ((this.currentTotalQty.compareTo(BigDecimal.ZERO) == 0
					&& this.currentTotalCost.compareTo(BigDecimal.ZERO) != 0)
					|| (this.currentTotalQty.compareTo(BigDecimal.ZERO) != 0
							&& this.currentTotalCost.compareTo(BigDecimal.ZERO) == 0)) {
				// When only one of quantity and cost is zero, the warning is skipped only when the
				// opening amounts, inbound amounts and outbound unit amounts are all zero and some
				// inbound quantity is nonzero.
				if (!this.beginAmtAllZero || !this.weightInBillAmtAllZero || this.inBillQtyAllZero
						|| !this.weightOutBillUnitAmtAllZero) {
					this.holder.setCalStatus(RptStatus.WARNING);
					holder.setLog(
							ResManager.loadKDString("期末零单价", "AbstractAccountType_16", "fi-calx-algox", new Object[0])
									+ "\n");
				}
			} else if (unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
				this.holder.setCalStatus(RptStatus.WARNING);
				holder.setLog(ResManager.loadKDString("期末负单价", "AbstractAccountType_15", "fi-calx-algox", new Object[0])
						+ "\n");
			}
		}

		// Null means there is no error; getEndErrorMsg reports a price failure or rows with a
		// negative unit cost.
		String errorInfo = getEndErrorMsg();

		if (StringUtils.isEmpty(errorInfo)) {
			// 无错误时追加警告信息
			String warnInfo = getEndWarnMsg();

			if (StringUtils.isNotEmpty(warnInfo)) {
				holder.appendBalanceFormula(endindex, warnInfo);
				holder.setCalStatus(RptStatus.WARNING);
			}
		} else {
			if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
					|| AccountTypeEnum.SPPRICE.getValue().equals(accountType)) {
				// For these two schemes, status becomes ERROR only when the error text contains
				// the resource string under AbstractAccountType_18; any other error gives WARNING.
				if (errorInfo.contains(ResManager.loadKDString("存在成组入库或出库单位材料成本小于0的单据。",
						"AbstractAccountType_18", "fi-calx-algox", new Object[0]))) {
					holder.setCalStatus(RptStatus.ERROR);
					// 去掉需更新成本单价行描述中的最后一项
					for (int i = 0; i < holder.getEntrys().size(); i++) {
						if (holder.getUpdateCostPriceMap().get(i) != null) {
							boolean updateCostPrice = holder.getUpdateCostPriceMap().get(i);
							if (updateCostPrice == true) {
								Object describe = holder.getEntrys().get(i)[14];
								String describeStr = String.valueOf(describe);
								if (StringUtils.isNotEmpty(describeStr)) {
									String[] describeStrs = describeStr.split(",");
									StringBuilder describeSb = new StringBuilder();
									for (int j = 0; j < describeStrs.length - 1; j++) {
										describeSb.append(describeStrs[j]);
										describeSb.append(",");
									}
									if (describeSb.length() > 0) {
										describeStr = describeSb.substring(0, describeSb.length() - 1);
										holder.setDescribe(i, describeStr);
									}
								}
							}
						}
					}
					this.holder.setLog(
							ResManager.loadKDString("成组单据或者出库单据负单价。", "AbstractAccountType_17", "fi-calx-algox", new Object[0])
									+ "\n");
				} else {
					this.holder.setCalStatus(RptStatus.WARNING);
				}
			} else {
				// For the other schemes, any error sets ERROR, and the same description trimming
				// follows.
				holder.setCalStatus(RptStatus.ERROR);
				// 去掉需更新成本单价行描述中的最后一项
				for (int i = 0; i < holder.getEntrys().size(); i++) {
					if (holder.getUpdateCostPriceMap().get(i) != null) {
						boolean updateCostPrice = holder.getUpdateCostPriceMap().get(i);
						if (updateCostPrice == true) {
							Object describe = holder.getEntrys().get(i)[14];
							String describeStr = String.valueOf(describe);
							if (StringUtils.isNotEmpty(describeStr)) {
								String[] describeStrs = describeStr.split(",");
								StringBuilder describeSb = new StringBuilder();
								for (int j = 0; j < describeStrs.length - 1; j++) {
									describeSb.append(describeStrs[j]);
									describeSb.append(",");
								}
								if (describeSb.length() > 0) {
									describeStr = describeSb.substring(0, describeSb.length() - 1);
									holder.setDescribe(i, describeStr);
								}
							}
						}
					}
				}
			}
			// The error text is appended to the closing formula in every error case.
			holder.appendBalanceFormula(endindex, errorInfo);
		}

		// 期末要素 汇总
		Map<Long, CostSubElement> id2NameMap = getElementMap();
		// One sub-line per element with a nonzero closing total, in the same "qty*unit=cost" form
		// as the parent line.
		for (Map.Entry<Long, BigDecimal> entry : currentTotalElementCost.entrySet()) {
			endFormula.setLength(0);
			Long elementId = entry.getKey();
			BigDecimal elementTotalCost = entry.getValue();
			if (elementTotalCost.compareTo(BigDecimal.ZERO) != 0) {
				int subIndex = holder.createNewSubEntry(endindex, id2NameMap.get(elementId).getName());
				endFormula.append(
						toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
				endFormula.append('*');
				BigDecimal elementUnitActualCost = (currentTotalQty.compareTo(BigDecimal.ZERO) == 0)
						? BigDecimal.ZERO.setScale(pricePrecision)
						: elementTotalCost.divide(currentTotalQty, pricePrecision, RoundingMode.HALF_UP);
				endFormula.append(toBigDecimalString(elementUnitActualCost));
				endFormula.append('=');
				endFormula
						.append(toBigDecimalString(elementTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
				holder.setBalanceFormula(subIndex, endFormula.toString());
			}
		}
	}

	/**
	 * 是否发生取价异常
	 */
	private boolean hasPriceFailedBill = false;

	/**
	 * A price failure takes precedence over rows with a negative unit cost, and only one of the
	 * two messages is produced.
	 */
	protected String getEndErrorMsg() {
		StringBuilder endFormula = new StringBuilder();
		if (hasPriceFailedBill) {
			endFormula.append("\r\n");
			endFormula.append(ResManager.loadKDString("成本域内存在取价失败的单据，结转失败。", "AbstractAccountType_12", "fi-calx-algox",
					new Object[0]));
		} else if (exceptionRow.size() > 0) {
			endFormula.append("\r\n");
			StringBuilder newEndFormula = new StringBuilder();
			// More than three rows lists the first four bill numbers followed by "...": five rows
			// give B1,B2,B3,B4...; three rows give B1,B2,B3.
			if (exceptionRow.size() > 3) {
				for (int i = 0; i <= 3; i++) { // 数量较多时只列出前4个单据号
					LocalRow row = exceptionRow.get(i);
					newEndFormula.append(row.getBillnumber());
					newEndFormula.append(',');
				}
				newEndFormula.deleteCharAt(newEndFormula.length() - 1);
				newEndFormula.append("...");
			} else {
				for (LocalRow row : exceptionRow) {
					newEndFormula.append(row.getBillnumber());
					newEndFormula.append(',');
				}
				newEndFormula.deleteCharAt(newEndFormula.length() - 1);
			}
			String msg = String.format(
					ResManager.loadKDString("存在成组入库或出库单位材料成本小于0的单据“%1$s”，结转失败。",
							"AbstractAccountType_6", "fi-calx-algox", new Object[0]),
					newEndFormula.toString());
			endFormula.append(msg);
		} else {
			return null;
		}
		return endFormula.toString();
	}

	/**
	 * The unit cost is computed at scale 10, and the branches are tested in order, so at most one
	 * warning is produced.
	 */
	protected String getEndWarnMsg() {
		StringBuilder endFormula = new StringBuilder();
		BigDecimal unitActualCost = (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
				: currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);

		if (currentTotalQty.compareTo(BigDecimal.ZERO) != 0
				&& unitActualCost.compareTo(BigDecimal.ZERO) == 0) {
			// 加权平均等方案下期初及出入库取数全为0时，单价为0不告警
			if ((AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
					|| AccountTypeEnum.SPPRICE.getValue().equals(accountType)) && this.beginAmtAllZero
					&& this.weightInBillAmtAllZero && !this.inBillQtyAllZero && this.weightOutBillUnitAmtAllZero) {
				return null;
			}

			endFormula.append("\r\n");
			endFormula.append(ResManager.loadKDString("警告：期末数量不为0，但期末单价=0。", "AbstractAccountType_13", "fi-calx-algox",
					new Object[0]));
		} else if (currentTotalQty.compareTo(BigDecimal.ZERO) != 0
				&& unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
			endFormula.append("\r\n");
			endFormula.append(ResManager.loadKDString("警告：期末数量不为0，但期末单价<0。", "AbstractAccountType_2", "fi-calx-algox",
					new Object[0]));
		} else if (currentTotalQty.compareTo(BigDecimal.ZERO) < 0) {
			endFormula.append("\r\n");
			endFormula.append(ResManager.loadKDString("警告：期末数量<0，请确认。", "AbstractAccountType_3", "fi-calx-algox",
					new Object[0]));
		} else if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0
				&& currentTotalCost.compareTo(BigDecimal.ZERO) != 0) {
			endFormula.append("\r\n");
			endFormula.append(ResManager.loadKDString("警告：期末数量为0但期末成本不为0，请确认。", "AbstractAccountType_5",
					"fi-calx-algox", new Object[0]));
		} else {
			return null;
		}

		return endFormula.toString();
	}

	/**
	 * Rows with a negative unit cost go to exceptionRow, which getEndErrorMsg reports; they get no
	 * update array.
	 */
	protected void addCostUpdateInfo(LocalRow row) {
		// 单位成本为负数的行不写入更新行，记入异常行
		if (row.getUnitActualCost().compareTo(BigDecimal.ZERO) < 0) {
			exceptionRow.add(row);
			return;
		}

		// One update array per entry id is reused across repeated calls; ctx.setUpdateCost writes
		// into it.
		Object[] updateInfo = toUpdatedRowMap.get(row.getEntryId());
		if (updateInfo == null) {
			updateInfo = ctx.createUpdateInfo(row);
			toUpdatedRowMap.put(row.getEntryId(), updateInfo);
		}
		// 判断批量回写条件
		if (row.isDestBill() && isUpdateDestBillAccountType()) {
			toUpdatedGroupRowMap.put(row.getEntryId(), updateInfo);
		}
		ctx.setUpdateCost(row, updateInfo);
	}

	/**
	 * 是否更新目标单据，子类可重写
	 */
	protected boolean isUpdateDestBillAccountType() {
		return false;
	}

	/**
	 * 当前成本调整单信息
	 */
	private Map<Long, CostAdjustInfo> adjustInfoMap = new HashMap<>();

	/**
	 * 处理成组单据生成调整单
	 */
	protected final CostAdjustInfo addGroupBillCostAdjustInfo(LocalRow row) {
		// Only rows flagged for a group adjustment bill are handled; addPriceByPercent clears this
		// flag when it marks up a row.
		if (!row.isGenGroupAdjBill()) {
			return null;
		}
		String callbilltype = null;
		// Queue type "0" maps to call bill type "A", any other value to "B".
		if (row.getQueuetype().equals("0")) {
			callbilltype = "A";
		} else {
			callbilltype = "B";
		}
		CostAdjustInfo adjustInfo = null;
		BigDecimal totalAdjustAmt = BigDecimal.ZERO;

		Set<Object> purSet = (Set<Object>) ctx.getParamCache().getParamValue("purBizEntityObjectSet");
		Set<Object> ominSet = (Set<Object>) ctx.getParamCache().getParamValue("ominBizEntityObjectSet");
		// Each group cost is compared with the row's current cost, so a group cost of 120 against
		// a row cost of 100 gives an adjustment of 20. Material on invoice-verified purchase bills
		// and processing on invoice-verified outsourcing bills are skipped.
		for (Map.Entry<Object, BigDecimal> entry : row.getGroupCostAmtMap().entrySet()) {
			BigDecimal adjustCost = BigDecimal.ZERO;
			if (row.isCalbycostelement()) {
				// 按要素核算；已核销发票的采购单据跳过材料要素，委外单据跳过加工要素
				Long subElementId = (Long) entry.getKey();
				if (purSet.contains(row.getBizEntityObject()) && row.isSubbillInvoiceverify() && "001".equals(elementMap.get(subElementId).getType())
						|| ominSet.contains(row.getBizEntityObject())&& row.isSubbillInvoiceverify() && "005".equals(elementMap.get(subElementId).getType())) {
					continue;
				}
				adjustCost = entry.getValue().subtract(row.getCost((Long) entry.getKey()));
			} else {
				// 不按要素核算
				String entryField = (String) entry.getKey();
				if  (purSet.contains(row.getBizEntityObject()) && row.isSubbillInvoiceverify() && "materialcost".equals(entryField)
						|| ominSet.contains(row.getBizEntityObject())&& row.isSubbillInvoiceverify() && "processcost".equals(entryField)) {
					continue;
				}
				adjustCost = entry.getValue().subtract(row.getCost((String) entry.getKey()));
			}
			if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// Created at the first nonzero difference, so when every difference is zero the method
			// returns null and stores nothing.
			if (adjustInfo == null) {
				adjustInfo = CostAdjustInfo.createCostAdjustByRecord(row.getHeadid(), row.getEntryId(), callbilltype,
						"F", null);
			}
			totalAdjustAmt = totalAdjustAmt.add(adjustCost);
			// 设置要素调整金额
			if (row.isCalbycostelement()) {
				adjustInfo.setAdjustCost(getElementMap().get((Long) entry.getKey()), adjustCost);
			}
		}
		if (adjustInfo != null) {
			// Without costing by element, the summed difference is put on the single element:
			// material +20 and fee -5 give 15.
			if (!row.isCalbycostelement()) {
				adjustInfo.setAdjustCost(getElementMap().get(773175233367685120L), totalAdjustAmt);
			}
			adjustInfoMap.put(adjustInfo.getCostAdjustEntryId(), adjustInfo);
		}
		return adjustInfo;
	}

	/**
	 * 写成本输出表
	 */
	protected final void insertCalRpt() {
		// Runs in its own transaction, so a failed report write is rolled back and rethrown. The
		// write is skipped when the account's current period differs from this period, when
		// writing is off, or when only error reports are written and the status is success.
		try (TXHandle h = TX.requiresNew();) {
			try {
				if (isLastPeriodData()||!ctx.isWriteRpt()
						|| (ctx.isOnlyWriteErrRpt() && holder.getCalStatusValue().equals(RptStatus.SUCESS.getValue()))) {
					return;
				}
				holder.flushRptInfo(new DBRoute("cal"));
			} catch (Exception e) {
				// 写输出表失败时回滚
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * A negative value keeps its minus sign inside parentheses: -3.50 becomes "(-3.50)".
	 */
	protected String toBigDecimalString(BigDecimal bigdecimal) {
		String bgStr = bigdecimal.toPlainString();
		if (bigdecimal.signum() < 0) {
			bgStr = "(" + bgStr + ")";
		}
		return bgStr;
	}

	/**
	 * 由核算行记录生成成本调整单记录
	 */
	protected CostAdjustInfo createCostAdjustInfo(LocalRow row, String callBillType, String createType,
			DynamicObject costAdjustOutBillType) {
		// Record rows and adjustment rows use different factory methods; any other row type
		// returns null and stores nothing.
		CostAdjustInfo info = null;
		if ("1".equals(row.getRowtype())) {
			// 标记非源头、非目标的出库单据
			boolean isBillTypeToCostAdjust = "OUT".equals(row.getCalbilltype()) && !row.isDestBill()
					&& !row.isSrcBill() && "N".equals(createType);
			info = CostAdjustInfo.createCostAdjustByRecord(row.getHeadid(), row.getEntryId(), callBillType, createType,
					costAdjustOutBillType, isBillTypeToCostAdjust);
		} else if ("2".equals(row.getRowtype())) {
			info = CostAdjustInfo.createCostAdjustByAdjust(row.getHeadid(), row.getEntryId(), callBillType, createType,
					costAdjustOutBillType);
		}

		if (info != null) {
			adjustInfoMap.put(info.getCostAdjustEntryId(), info);
		}
		return info;
	}

	// ===================处理期初成本汇总数====================================

	/**
	 * 合并处理期初数据
	 */
	private void dealBalanceData(DataSet balanceData) {
		// A balance id can appear on more than one row; only its first row is counted. Element
		// columns are read without a null check here.
		Set<Long> balanceIdSet = new HashSet<Long>(16);
		while (balanceData.hasNext()) {
			Row row = balanceData.next();
			Long balanceId = row.getLong("id");
			if (balanceIdSet.contains(balanceId)) {
				continue;
			} else {
				balanceIdSet.add(balanceId);
			}
			if (isEmptyRange) {
				holder.addDivideBasisValue(row.getString("divideBasisValue"));
			}
			BigDecimal actualcost = row.getBigDecimal("actualcost");
			BigDecimal qty = row.getBigDecimal("baseqty");

			for (Long elementId : getElementMap().keySet()) {
				BigDecimal elementBalance = currentTotalElementCost.get(elementId);
				currentTotalElementCost.put(elementId, elementBalance.add(row.getBigDecimal(elementId.toString())));
			}
			currentTotalCost = currentTotalCost.add(actualcost);
			currentTotalQty = currentTotalQty.add(qty);
		}
	}

	/**
	 * 输出期初余额部分
	 */
	protected void addRptBeginData(DataSet balanceData) {
		// Uses the totals already filled by dealBalanceData, so it must run after that method.
		int index = holder.createNewEntry();
		holder.setBillType(index,
				ResManager.loadKDString("期初余额", "AbstractAccountType_4", "fi-calx-algox", new Object[0]));
		StringBuilder formula = new StringBuilder();
		formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
		formula.append('*');
		BigDecimal unitActualCost = (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO.setScale(pricePrecision)
				: currentTotalCost.divide(currentTotalQty, pricePrecision, RoundingMode.HALF_UP);
		formula.append(toBigDecimalString(unitActualCost));
		formula.append('=');
		formula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
		holder.setBalanceFormula(index, formula.toString());

		// These flags feed the zero-price checks in writeEndRpt and getEndWarnMsg.
		if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
				|| AccountTypeEnum.SPPRICE.getValue().equals(accountType)
				|| AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accountType)) {
			// 记录期初单价的正负及期初数量、金额是否为0
			if (unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
				this.BeginPrice = -1;
				this.beginAmtAllZero = false;
			} else if (unitActualCost.compareTo(BigDecimal.ZERO) == 0) {
				this.BeginPrice = 0;
			} else {
				// 期初单价为正数
				this.beginAmtAllZero = false;
			}
			if (BigDecimal.ZERO.compareTo(this.currentTotalQty) != 0) {
				this.beginQtyAllZero = false;
			}
			// Marks the opening balance invalid when both cost and quantity are zero.
			if (this.currentTotalCost == null && this.currentTotalQty == null
					|| this.currentTotalCost != null && this.currentTotalQty != null
							&& BigDecimal.ZERO.compareTo(this.currentTotalCost) == 0
							&& BigDecimal.ZERO.compareTo(this.currentTotalQty) == 0) {
				setInvalidCalBal(true);
			}
		}

		// Elements with a zero opening total get no sub-line.
		for_end: for (Map.Entry<Long, BigDecimal> entry : currentTotalElementCost.entrySet()) {
			Long elementId = entry.getKey();
			BigDecimal elementBalance = entry.getValue();
			if (elementBalance.compareTo(BigDecimal.ZERO) == 0) {
				continue for_end;
			}
			int subIndex = holder.createNewSubEntry(index, getElementMap().get(elementId).getName());
			formula.setLength(0);
			formula.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
			formula.append('*');
			formula.append(toBigDecimalString(
					(currentTotalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO.setScale(pricePrecision)
							: elementBalance.divide(currentTotalQty, pricePrecision, RoundingMode.HALF_UP)));
			formula.append('=');
			formula.append(toBigDecimalString(elementBalance.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
			holder.setBalanceFormula(subIndex, formula.toString());
		}
	}

	protected Long getPeriodId() {
		return periodId;
	}

	/**
	 * Hook for subclasses that cut rows at the cost end date; calculateOut passes the context's
	 * date.
	 */
	protected DataSet filterEndDate(DataSet data, Date costatenddate) {
		return data;
	}

	protected void setWeightOutBillUnitAmtAllZero(boolean value) {
		weightOutBillUnitAmtAllZero = value;
	}

	protected void setWeightInBillAmtAllZero(boolean value) {
		weightInBillAmtAllZero = value;
	}

	/**
	 * 核算范围表记录行id
	 */
	private long calRangeId;

	/**
	 * Org id used by loadParameters to look up the org-level settings.
	 */
	private long calOrgId;
	/**
	 * 当前成本账簿id
	 */
	private long costAccountId;
	/**
	 * 材料id
	 */
	private long materialId;
	/**
	 * 期间id
	 */
	private Long periodId;
	/**
	 * 核算维度id
	 */
	private long calDimension;
	/**
	 * 核算维度(字段id，以逗号拼接)
	 */
	private String calDimensionStr;
	/**
	 * 核算维度字段
	 */
	private Map<String, String> calDimensionMap = null;

	private Long assistId = 0L;
	private Long configuredcodeId = 0L;
	private Long projectId = 0L;
	private Long tracknumberId = 0L;
	/**
	 * 核算维度字段值(以下划线拼接)
	 */
	private String calDimensionValue;
	/**
	 * 分摊依据id
	 */
	private long divideBasis;
	/**
	 * 分摊依据(字段id，以逗号拼接)
	 */
	private String divideBasisStr;
	/**
	 * 分摊依据字段值(以下划线拼接)
	 */
	private String divideBasisValue;
	/**
	 * 分摊依据字段
	 */
	private Map<String, String> divideBasisValueMap = null;
	private boolean isEmptyRange;
	/**
	 * 核算方案类型
	 */
	private String accountType;

	/**
	 * 是否已处理到最后一行
	 */
	protected boolean isLastRow = false;

	public String getDivideBasisStr() {
		return divideBasisStr;
	}

	public String getDivideBasisValue() {
		return divideBasisValue;
	}

	public String getCalDimensionStr() {
		return calDimensionStr;
	}

	public String getCalDimensionValue() {
		return calDimensionValue;
	}

	/**
	 * Pairs the comma-separated names with the underscore-separated values by position, leaving
	 * out "#": names "a,b" with values "12_#" give {a=12}. The result is cached after the first
	 * call.
	 */
	public Map<String, String> getDivideBasisValueMap() {
		if (divideBasisValueMap == null) {
			String[] names = divideBasisStr.split(",");
			String[] values = divideBasisValue.split("_");
			divideBasisValueMap = new HashMap<>(names.length);
			for (int i = 0; i < names.length; i++) {
				String value = values[i];
				if (!value.equals("#")) {
					divideBasisValueMap.put(names[i], value);
				}
			}
		}
		return divideBasisValueMap;
	}

	/**
	 * Cached after the first call; empty names are skipped, and values are matched by position as
	 * in getDivideBasisValueMap.
	 */
	public Map<String, String> getCalDimensionMap() {
		if (calDimensionMap == null) {
			String[] names = calDimensionStr.split(",");
			String[] values = calDimensionValue.split("_");
			calDimensionMap = new HashMap<>(names.length);
			for (int i = 0; i < names.length; i++) {
				if (!StringUtils.isEmpty(names[i])) {

					String value = values[i];
					// Besides building the map, this fills the four dimension ids. Their non-empty
					// values other than "#" must parse as long.
					if ("assist".equals(names[i])) {
						if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
							assistId = Long.parseLong(value);
						}
					} else if ("configuredcode".equals(names[i])) {
						if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
							configuredcodeId = Long.parseLong(value);
						}
					} else if ("project".equals(names[i])) {
						if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
							projectId = Long.parseLong(value);
						}
					} else if ("tracknumber".equals(names[i])) {
						if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
							tracknumberId = Long.parseLong(value);
						}
					}

					if (!value.equals("#")) {
						calDimensionMap.put(names[i], value);
					}
				}
			}
		}
		return calDimensionMap;
	}

	public boolean isEmptyRange() {
		return isEmptyRange;
	}

	public long getCalRangeId() {
		return calRangeId;
	}

	public long getCostAccountId() {
		return costAccountId;
	}

	public long getMaterialId() {
		return materialId;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public int getBeginPrice() {
		return BeginPrice;
	}

	public String getAccountType() {
		return accountType;
	}

	public boolean isBeginQtyAllZero() {
		return beginQtyAllZero;
	}

	/**
	 * Fills the range state from the first row. Then, in this order, it fills the report holder,
	 * loads the parameters (which need calOrgId and costAccountId), builds the element map and
	 * zeroes the per-element totals.
	 */
	private void initCalRangeInfo(Row row) {
		this.setCalOrgId(row.getLong("calorg"));
		costAccountId = row.getLong("costaccount");
		materialId = row.getLong("material");
		amtPrecision = row.getInteger("amtprecision");
		pricePrecision = row.getInteger("priceprecision");
		qtyPrecision = row.getInteger("qtyprecision");
		currency = row.getLong("localcurrency");
		periodId = row.getLong("periodid");
		accountType = row.getString("accountType");
		calDimension = row.getLong("calDimension");
		this.calDimensionStr = row.getString("calDimensionStr");
		// A trailing comma is removed: "assist,project," becomes "assist,project".
		if (!StringUtils.isEmpty(calDimensionStr) && calDimensionStr.endsWith(",")) {
			this.calDimensionStr = calDimensionStr.substring(0, calDimensionStr.length() - 1);
		}
		if (!StringUtils.isEmpty(calDimensionStr)) {
			String[] calDimensions = calDimensionStr.split(",");
			if (calDimensions != null && calDimensions.length > 0) {
				for (String calDimension : calDimensions) {
					if(!StringUtils.isEmpty(calDimension)) {
						if ("assist".equals(calDimension)) {
							// Each named dimension's id is read from the column of the same name,
							// and null becomes 0.
							assistId = row.getLong(calDimension);
							if (assistId == null) {
								assistId = 0L;
							}
						} else if ("configuredcode".equals(calDimension)) {
							configuredcodeId = row.getLong(calDimension);
							if (configuredcodeId == null) {
								configuredcodeId = 0L;
							}
						} else if ("project".equals(calDimension)) {
							projectId = row.getLong(calDimension);
							if (projectId == null) {
								projectId = 0L;
							}
						} else if ("tracknumber".equals(calDimension)) {
							tracknumberId = row.getLong(calDimension);
							if (tracknumberId == null) {
								tracknumberId = 0L;
							}
						}	
					}
				} 
			}
		}
		this.calDimensionValue = row.getString("calDimensionValue");
		this.divideBasis = row.getLong("divideBasis");
		this.divideBasisStr = row.getString("divideBasisStr");
		// Unlike the dimension string, there is no empty check here, so divideBasisStr must be
		// non-null.
		if (divideBasisStr.endsWith(",")) {
			this.divideBasisStr = divideBasisStr.substring(0, divideBasisStr.length() - 1);
		}
		this.divideBasisValue = row.getString("divideBasisValue");
		calRangeId = row.getLong("calRange");
		isEmptyRange = row.getBoolean("isEmptyRange");

		initRptHolder();

		loadParameters();

		// 初始要素汇总
		Map<Long, CostSubElement> elementNameMap = getElementMap();
		this.currentTotalElementCost = new HashMap<Long, BigDecimal>(elementNameMap.size());

		for (Long elementId : elementNameMap.keySet()) {
			this.currentTotalElementCost.put(elementId, BigDecimal.ZERO);
		}
		// 调整行不做判断
		if (!"2".equals(row.getString("rowtype"))) {
			// 判断是否存在数量不为0的入库单据
			if ("IN".equals(row.getString("calbilltype"))) {
				BigDecimal qty = row.getBigDecimal("baseqty") == null ? BigDecimal.ZERO
						: row.getBigDecimal("baseqty");
				if (BigDecimal.ZERO.compareTo(qty) != 0) {
					this.inBillQtyAllZero = false;
				}
			}
		}

	}

	/**
	 * Copies the range identity to the report holder; the cost end date is set only when that
	 * option is enabled.
	 */
	private void initRptHolder() {
		holder.setCalDimensionID(calDimension);
		holder.setDivideBasisID(divideBasis);
		holder.setCalDimensionValue(calDimensionValue);
		holder.setAccountType(accountType);
		holder.setCalOrgID(getCalOrgId());
		holder.setCostAccountID(costAccountId);
		holder.setMaterialID(materialId);
		holder.setPeriodID(periodId);
		holder.setCalRangeID(calRangeId);
		holder.setAssistId(assistId);
		holder.setConfiguredcodeId(configuredcodeId);
		holder.setProjectId(projectId);
		holder.setTracknumberId(tracknumberId);

		boolean matrix = ctx.enableMatrix();
		holder.setMatrix(matrix);

		// 期末成本截止日期
		boolean costatenddateenable = ctx.enableCostatenddateenable();
		holder.setCostatenddateenable(costatenddateenable);
		if (costatenddateenable) {
			Date costatenddate = ctx.getCostatenddate();
			holder.setCostatenddate(costatenddate);
		}

	}

	/**
	 * Only record rows are priced. A null or failed result sets hasPriceFailedBill, which makes
	 * getEndErrorMsg report a failure.
	 */
	protected final void getCostPrice4CostRecord(LocalRow row, String priceObject) {
		// 只对成本记录行取价
		if (!"1".equals(row.getRowtype())) {
			return;
		}
		CostPriceResultInfo priceResult = this.getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(),
				priceObject);
		row.setPriceResult(priceResult);
		if (priceResult == null || !priceResult.isSuccess()) {
			this.hasPriceFailedBill = true;
		}
	}

	/**
	 * The entity is chosen by row type: cost records for "1", cost adjustments for "2"; any other
	 * type returns null.
	 */
	protected final CostPriceResultInfo getCostPrice(Long rowHeadId, Long rowEntryId, String rowType,String priceConstant) {
		CostPriceResultInfo result = null;
		if ("1".equals(rowType)) {
			result = this.ctx.getPriceHelper().getPriceFromEntryId("cal_costrecord_subentity", rowHeadId, rowEntryId,priceConstant);
		} else if ("2".equals(rowType)) {
			result = this.ctx.getPriceHelper().getPriceFromEntryId("cal_costadjust_subentity", rowHeadId, rowEntryId,priceConstant);
		}
		return result;
	}

	public int getCalPricePrecision() {
		return calPricePrecision;
	}

	public void setCalPricePrecision(int calPricePrecision) {
		this.calPricePrecision = calPricePrecision;
	}

	public long getCalOrgId() {
		return calOrgId;
	}

	public void setCalOrgId(long calOrgId) {
		this.calOrgId = calOrgId;
	}

	public int getQtyPrecision() {
		return qtyPrecision;
	}

	public void setQtyPrecision(int qtyPrecision) {
		this.qtyPrecision = qtyPrecision;
	}

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	public int getRunningMode() {
		return runningMode;
	}

	private Map<Long, CostAccount> costAccountMap = new HashMap<Long, CostAccount>();

	/**
	 * True only when the account is known, its current period is non-null and that period differs
	 * from the range's period; insertCalRpt then writes no report.
	 */
	private Boolean isLastPeriodData() {
		if (costAccountMap.get(costAccountId) == null) {
			return Boolean.FALSE;
		}

		Long costAccountPeriodid = costAccountMap.get(costAccountId).getCurrentPeriod();

		if (costAccountPeriodid != null && costAccountPeriodid.compareTo(periodId) != 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 成组行的成本处理：先按加价比例调整，再执行成组成本处理链
	 */
	protected Map<Long, String> afterCalcGroupCost(List<LocalRow> oldInGroupRows) {
		// Null rows are dropped before the markup and the group-cost chain run.
		List<LocalRow> inGroupRows = new ArrayList<LocalRow>(16);
		for (LocalRow inGroupRow : oldInGroupRows) {
			if (inGroupRow == null) {
				continue;
			}
			inGroupRows.add(inGroupRow);
		}
		// 按加价比例调整成本
		addPriceByPercent(inGroupRows);
		List<String> implClassList = ctx.getCalGroupCostImplClasses();
		// 执行成组成本处理链
		CalServiceHelper calServiceHelper = new CalServiceHelper();
		// The list is never null; when it is empty, the chain is skipped and null is returned.
		if (inGroupRows == null || inGroupRows.size() < 1) {
			return null;
		} else {
			BigDecimal actualCost = inGroupRows.get(0) == null ? BigDecimal.ZERO : inGroupRows.get(0).getActualCost();
			Long entryid = inGroupRows.get(0) == null ? Long.valueOf(0L) : inGroupRows.get(0).getEntryId();
			DiffAllocHelper.writeLog(logger,
					"AbstractAccountType_afterCalcGroupCost_billentryid:" + entryid + "_before_afterCalcGroupCost_actualcost:"
							+ actualCost);
			Long currtime = System.currentTimeMillis();
			// The chain's result map is returned; the first row's actual cost is logged before and
			// after the chain, with the elapsed time.
			Map<Long, String> result = calServiceHelper.doBizChain(implClassList, inGroupRows);
			Long times = System.currentTimeMillis() - currtime;
			DiffAllocHelper.writeLog(logger, "AbstractAccountType_afterCalcGroupCost_time:" + times+"ms");
			actualCost = inGroupRows.get(0) == null ? BigDecimal.ZERO : inGroupRows.get(0).getActualCost();
			DiffAllocHelper.writeLog(logger,
					"AbstractAccountType_afterCalcGroupCost_billentryid:" + entryid + "_after_afterCalcGroupCost_actualcost:"
							+ actualCost);
			return result;
		}
	}

	/**
	 * 加价处理
	 */
	private void addPriceByPercent(List<LocalRow> inGroupRows) {
		// The percent becomes a factor: 5 gives 1.05, so an element cost of 200 at amount
		// precision 2 becomes 210.00.
		for (LocalRow destRow : inGroupRows) {
			if (!destRow.isGroupCostCalculated()) {
				// 只处理已计算成组成本的行
				continue;
			}
			BigDecimal addPricePercent = destRow.getAddPricePercent();
			int destAmtPrecision = destRow.getAmtprecision();
			boolean isPriced = destRow.isPriced();
			if (addPricePercent == null || addPricePercent.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			addPricePercent = BigDecimal.ONE.add(addPricePercent.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP));
			boolean isVoucher = destRow.isCostDetermined();
			ParamCache paramCache = ctx.getParamCache();
			Set<Object> purSet = (Set<Object>) paramCache.getParamValue("purBizEntityObjectSet");
			Set<Object> ominSet = (Set<Object>) paramCache.getParamValue("ominBizEntityObjectSet");
			// 成本已确定或者已经取价的不处理
			if (!isVoucher && !isPriced) {
				for (Map.Entry<Object, BigDecimal> groupCostEntry : destRow.getGroupCostAmtMap().entrySet()) {
					if (destRow.isCalbycostelement()) {
						// 按要素核算
						Long subElementId = (Long) groupCostEntry.getKey();
						if (purSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify()&& "001".equals(elementMap.get(subElementId).getType())
								|| ominSet.contains(destRow.getBizEntityObject())&& destRow.isSubbillInvoiceverify()&& "005".equals(elementMap.get(subElementId).getType())) {
							continue;
						}
						BigDecimal destCost = destRow.getCost(subElementId);
						destCost = destCost == null ? BigDecimal.ZERO : destCost;
						destCost = destCost.multiply(addPricePercent).setScale(destAmtPrecision, RoundingMode.HALF_UP);
						destRow.setCost(subElementId, destCost);
					} else {
						// 不按要素核算
						String entryField = (String) groupCostEntry.getKey();
						if  (purSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "materialcost".equals(entryField)
								|| ominSet.contains(destRow.getBizEntityObject())&& destRow.isSubbillInvoiceverify() && "processcost".equals(entryField)) {
							continue;
						}
						BigDecimal destCost = destRow.getCost(entryField);
						destCost = destCost == null ? BigDecimal.ZERO : destCost;
						destCost = destCost.multiply(addPricePercent).setScale(destAmtPrecision, RoundingMode.HALF_UP);
						destRow.setCost(entryField, destCost);
					}
					// Cleared for each cost that is marked up, so addGroupBillCostAdjustInfo later
					// returns null for this row.
					destRow.setGenGroupAdjBill(false);
				}
				// 刷新实际成本
				destRow.refreshActualCost();
			}
		}
	}
}
