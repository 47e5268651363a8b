/*
 * Holds the running state of one cost domain while outbound costs are worked out, and collects the
 * rows and adjustments to write back afterwards. The row constructor reads the domain's ids,
 * precisions and dimension strings from one dataset row. It seeds a zero cost total for each cost
 * element and fills a report holder whose account type is always MOVEDAVG_INTIME. Callers then
 * read and replace the accumulators, flags and current row through the accessors. Collection
 * getters hand back the field itself, so changes made through them act directly on this object's
 * state.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.report.CalOutRptHolder;

public class CostDomainDataInfo {
	/**
	 * Created and filled only by the row constructor; the no-arg constructor leaves it null until
	 * setHolder is called.
	 */
	private CalOutRptHolder holder; // 日志记录
	private Long recentCostId; // 最近核算成本id
	// 当前汇总数据
	private Map<Long, BigDecimal> currentTotalElementCostMap = new HashMap<Long, BigDecimal>(16); // 当前成本域累计发出分要素
	private BigDecimal currentTotalQty = BigDecimal.ZERO; // 当前成本域累计发出数量
	private BigDecimal currentTotalCost = BigDecimal.ZERO; // 当前成本域累计发出金额
	private boolean isEmptyRange; // 是否无核算范围
	// 精度信息
	private int pricePrecision = 10; // 取价精度
	private Long currency = Long.valueOf(0); // 本位币id
	private int calPricePrecision = 10; // 核算单价精度
	private int qtyPrecision = 2; // 数量精度
	private int amtPrecision = 2; // 金额精度
	// 当前出库成本信息
	private BigDecimal currentUnitCost = BigDecimal.ZERO; // 正常出库当前单位成本
	private Map<Long, BigDecimal> currentElementUnitCost = new HashMap<Long, BigDecimal>(); // 正常出库当前分要素单位
	private boolean hasPriceFailed = false; // 核算域是否取价失败
	private boolean hasPriceFailedBill = false; // 核算域出库单取价失败
	// 当前处理的数据
	private Long rowId = null; // 日志行序号
	private LocalRow row = null; // 当前汇总项
	private List<LocalRow> exceptionRow = new ArrayList<LocalRow>(); // 异动项
	// 返回更新数据
	private Map<Long, Object[]> toUpdatedRowMap = new HashMap<Long, Object[]>(); // 待更新行
	private Map<Long, Object[]> toUpdatedGroupRowMap = new HashMap<Long, Object[]>(16); // 待更新组合出库单行
	private Map<Long, CostAdjustInfo> adjustInfoMap = new HashMap<Long, CostAdjustInfo>(); // 成本调整单信息

	// 处理过程中间函数
	private List<LocalRow> tempInGroupRow = new ArrayList<LocalRow>(); // 预估过程中所取的组合前分录行

	/**
	 * Leaves holder, recentCostId and every domain key unset, and does not call initRptHolder.
	 */
	public CostDomainDataInfo() {
	}

	/**
	 * In this class these domain keys are set only by the row constructor and read only by
	 * initRptHolder; none has an accessor.
	 */
	private long divideBasis;
	private String divideBasisStr;
	private long calDimension;
	private String calDimensionStr;
	private String calDimensionValue;
	private long calRangeId;
	private long calOrgId;
	private long costAccountId;
	private long materialId;
	private Long periodId;
	/**
	 * Columns read into primitive long fields, and the three precision columns, must be non-null,
	 * since unboxing a null Long or Integer throws NullPointerException.
	 */
	public CostDomainDataInfo(Map<Long, CostSubElement> elementMap,Row row) {
		this.holder = new CalOutRptHolder();
		this.recentCostId = row.getLong("recentcostid");
		for (Long elementId : elementMap.keySet()) {
			// Goes through the getter, so the zeros land in the map that is current when the
			// constructor runs.
			getCurrentTotalElementCostMap().put(elementId, BigDecimal.ZERO);
		}
		this.calOrgId=row.getLong("calorg");
		this.costAccountId=row.getLong("costaccount");
		this.materialId=row.getLong("material");
		this.amtPrecision=row.getInteger("amtprecision");
		this.pricePrecision=row.getInteger("priceprecision");
		this.qtyPrecision=row.getInteger("qtyprecision");
		this.currency=row.getLong("localcurrency");
		this.periodId=row.getLong("periodid");
		this.calDimension =row.getLong("calDimension");
		this.calDimensionStr=row.getString("calDimensionStr");
		// Drops one trailing comma only, for example "a,b," becomes "a,b", while "a,b,," becomes
		// "a,b,".
		if(!StringUtils.isEmpty(this.calDimensionStr) && calDimensionStr.endsWith(",")){
			this.calDimensionStr=this.calDimensionStr.substring(0,this.calDimensionStr.length() - 1);
		}
		this.calDimensionValue=row.getString("calDimensionValue");
		this.divideBasis=row.getLong("divideBasis");
		this.divideBasisStr=row.getString("divideBasisStr");
		// Unlike calDimensionStr this string is not checked for emptiness first, so the
		// divideBasisStr column must not be null.
		if(this.divideBasisStr.endsWith(",")){
			this.divideBasisStr=this.divideBasisStr.substring(0,this.divideBasisStr.length()-1);
		}
		this.calRangeId=row.getLong("calRange");
		this.isEmptyRange = row.getBoolean("isEmptyRange");
		// Must run last, because the holder copies the field values as they are at this moment;
		// later changes to the fields do not reach it.
		initRptHolder();
	}
	private void initRptHolder() {
		holder.setCalDimensionID(calDimension);
		holder.setDivideBasisID(divideBasis);
		holder.setCalDimensionValue(calDimensionValue);
		// Fixed to the moving-average in-time type whatever the source row holds.
		holder.setAccountType(AccountTypeEnum.MOVEDAVG_INTIME.getValue());
		holder.setCalOrgID(calOrgId);
		holder.setCostAccountID(costAccountId);
		holder.setMaterialID(materialId);
		holder.setPeriodID(periodId);
		holder.setCalRangeID(calRangeId);
	}

	/**
	 * Returns the live map, so a caller's put changes this domain's running totals.
	 */
	public Map<Long, BigDecimal> getCurrentTotalElementCostMap() {
		return currentTotalElementCostMap;
	}

	public void setCurrentTotalElementCostMap(Map<Long, BigDecimal> currentTotalElementCostMap) {
		this.currentTotalElementCostMap = currentTotalElementCostMap;
	}

	public CalOutRptHolder getHolder() {
		return holder;
	}

	public void setHolder(CalOutRptHolder holder) {
		this.holder = holder;
	}

	public BigDecimal getCurrentTotalQty() {
		return currentTotalQty;
	}

	public void setCurrentTotalQty(BigDecimal currentTotalQty) {
		this.currentTotalQty = currentTotalQty;
	}

	public BigDecimal getCurrentTotalCost() {
		return currentTotalCost;
	}

	public void setCurrentTotalCost(BigDecimal currentTotalCost) {
		this.currentTotalCost = currentTotalCost;
	}

	public boolean isEmptyRange() {
		return isEmptyRange;
	}

	public void setEmptyRange(boolean isEmptyRange) {
		this.isEmptyRange = isEmptyRange;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	public int getCalPricePrecision() {
		return calPricePrecision;
	}

	public void setCalPricePrecision(int calPricePrecision) {
		this.calPricePrecision = calPricePrecision;
	}

	public int getQtyPrecision() {
		return qtyPrecision;
	}

	public void setQtyPrecision(int qtyPrecision) {
		this.qtyPrecision = qtyPrecision;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	public BigDecimal getCurrentUnitCost() {
		return currentUnitCost;
	}

	public void setCurrentUnitCost(BigDecimal currentUnitCost) {
		this.currentUnitCost = currentUnitCost;
	}

	public Map<Long, BigDecimal> getCurrentElementUnitCost() {
		return currentElementUnitCost;
	}

	public void setCurrentElementUnitCost(Map<Long, BigDecimal> currentElementUnitCost) {
		this.currentElementUnitCost = currentElementUnitCost;
	}

	public boolean isHasPriceFailed() {
		return hasPriceFailed;
	}

	public void setHasPriceFailed(boolean hasPriceFailed) {
		this.hasPriceFailed = hasPriceFailed;
	}

	public Long getRowId() {
		return rowId;
	}

	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}

	/**
	 * The row currently being processed; it is null until setRow is called.
	 */
	public LocalRow getRow() {
		return row;
	}

	public void setRow(LocalRow row) {
		this.row = row;
	}

	public List<LocalRow> getExceptionRow() {
		return exceptionRow;
	}

	public void setExceptionRow(List<LocalRow> exceptionRow) {
		this.exceptionRow = exceptionRow;
	}

	/**
	 * Live map of pending row updates; callers add to it in place.
	 */
	public Map<Long, Object[]> getToUpdatedRowMap() {
		return toUpdatedRowMap;
	}

	public void setToUpdatedRowMap(Map<Long, Object[]> toUpdatedRowMap) {
		this.toUpdatedRowMap = toUpdatedRowMap;
	}

	public Map<Long, Object[]> getToUpdatedGroupRowMap() {
		return toUpdatedGroupRowMap;
	}

	public void setToUpdatedGroupRowMap(Map<Long, Object[]> toUpdatedGroupRowMap) {
		this.toUpdatedGroupRowMap = toUpdatedGroupRowMap;
	}

	public Map<Long, CostAdjustInfo> getAdjustInfoMap() {
		return adjustInfoMap;
	}

	public void setAdjustInfoMap(Map<Long, CostAdjustInfo> adjustInfoMap) {
		this.adjustInfoMap = adjustInfoMap;
	}

	public List<LocalRow> getTempInGroupRow() {
		return tempInGroupRow;
	}

	public void setTempInGroupRow(List<LocalRow> tempInGroupRow) {
		this.tempInGroupRow = tempInGroupRow;
	}

	public boolean isHasPriceFailedBill() {
		return hasPriceFailedBill;
	}

	public void setHasPriceFailedBill(boolean hasPriceFailedBill) {
		this.hasPriceFailedBill = hasPriceFailedBill;
	}

	public Long getRecentCostId() {
		return recentCostId;
	}

	public void setRecentCostId(Long recentCostId) {
		this.recentCostId = recentCostId;
	}

}
