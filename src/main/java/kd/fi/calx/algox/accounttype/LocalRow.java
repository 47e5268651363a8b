/*
 * Holds one costing row's state and cost amounts for the average method. Amounts are kept in
 * parallel maps: amount and unit cost per cost sub-element id, amount and unit cost per entry
 * field name, and a separate group cost map. setCost derives each unit cost from baseqty. The
 * refresh methods roll the per-element amounts into entry field totals, or collapse the entry
 * totals into one default element, and then recompute actualCost and unitActualCost.
 * setPriceResult fills the element amounts from a successful pricing result and marks the cost as
 * determined. baseqty, amtprecision and priceprecision must be set before any of these
 * calculations, because they are dereferenced or unboxed without null checks.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;

/**
 * 平均法下，状态信息和各个元素金额表
 *
 */
public class LocalRow {
	
	/**
	 * The single element key that refreshDirectActualCost uses when a row that is not calculated
	 * by element collapses its entry totals into one element.
	 */
	public static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;

	private Long headid;

	private Long entryid;// 物料连接物料成本数据（即物料连接分录id）
	
	private Long periodid;
	
	private String rowtype;// 单据类型
	
	private String queuetype;// 单据队列类型

	private String calbilltype;//计算单据类型

	private Long bizbillid;//业务单据id
	
	private Long bizbillentryid;//业务单据分录id

	private String billtypenum;//单据单据类型编号
	
	private String billtype;//单据类型名称
	
	private String billnumber;//单据编号
	
	private boolean calbycostelement;// 是否按成本项计算
	
	private Long costaccountid;// 成本核算体系
	
	private boolean isInitBill;
	
	private long costRecordEntryid;//成本记录分录id
	
	/**
	 * Maps element id to its sub-element. Both refresh methods look up getEntryCostName here for
	 * every key in costAmt, so a costAmt key missing from this map causes a NullPointerException.
	 */
	private Map<Long, CostSubElement> elementMap;// 各个成本项

	private Long bizTypeId;
	
	private Date bizDate;//业务日期

	private Date auditTime;//审核时间

	private int entrySeq;  //分录序号
	
	private BigDecimal baseqty;// 库存主数量
	
	/**
	 * Amounts keyed by element id and rounded to amtprecision. LinkedHashMap keeps insertion
	 * order, so the refresh methods visit elements in the order they were first set.
	 */
	private Map<Long, BigDecimal> costAmt = new LinkedHashMap<Long, BigDecimal>();// 各个成本项金额
	
	/**
	 * Amounts keyed by entry field name, such as "materialcost" or "fee". Depending on the branch,
	 * the refresh methods either rebuild this map from costAmt or read it to build costAmt.
	 */
	private Map<String, BigDecimal> entryCostAmt = new LinkedHashMap<String, BigDecimal>();// 各个分录字段金额
	
	/**
	 * Unit costs keyed by element id. setCost keeps this map in step with costAmt, but
	 * setDirectCost does not.
	 */
	private Map<Long, BigDecimal> unitCostAmt = new LinkedHashMap<Long, BigDecimal>();// 各个成本项的单位成本

	/**
	 * Per-field unit costs. Only refreshDirectActualCostByElement fills this map, and the
	 * getUnitXxx getters read it.
	 */
	private Map<String, BigDecimal> entryUnitCostAmt = new LinkedHashMap<String, BigDecimal>();// 各个分录字段单位成本
	
	private BigDecimal unitActualCost;// 单位实际成本
	
	private BigDecimal actualCost;// 实际成本
	
	private Map<Object, BigDecimal> groupCostAmt = new LinkedHashMap<Object, BigDecimal>();// 集团成本
	
	private Long exratetable;// 汇率表
	
	private String convertMode;// 折算方式
	
	private Long localcurrencyid;// 本位币币别
	
	/**
	 * Integer, so a row whose amount precision was never set throws a NullPointerException when it
	 * is unboxed in setCost, in the refresh methods or in getAmtprecision.
	 */
	private Integer amtprecision;// 金额精度
	
	/**
	 * Scale used for every division that yields a unit cost. It is unboxed the same way as
	 * amtprecision.
	 */
	private Integer priceprecision;// 单价精度
	
	private int qtyPrecision = 4;//数量精度
	
	private long baseUnitId; //主计量单位
	
	/**
	 * Stays null until setPriceResult is called; isPriced tests only for non-null, not for
	 * success.
	 */
	private CostPriceResultInfo priceResult = null;

	private boolean isSrcBill;// 是否集团内部来源单据
	
	private boolean isDestBill;// 是否集团内部目标单据
	
	/**
	 * Set true by setPriceResult after a successful pricing. Later results then no longer
	 * overwrite the amounts.
	 */
	private boolean isCostDetermined = false;// 成本是否已确定
	
	/**
	 * Tri-state flag: null until first set. Once it is TRUE, setGroupCostCalculated ignores
	 * further changes.
	 */
	private Boolean isGroupCostCalculated = null;// 内部交易业务单据是否已计算过（集团成本已计算）
	
	/**
	 * Multiplier that setActualCost applies when the amount passed in is not yet signed.
	 */
	private BigDecimal sign;//正负标识
	
	private BigDecimal signnum;
	
	private String bizEntityObject;//实体对象
	
	private Long inCostAdjustEntryId;//集团内部交易调整类型

	private boolean isGenGroupAdjBill = true;//是否生成集团内部调整单

	private String costDomainId;//成本域


	private boolean subbillInvoiceverify;// 是否需要进行发票核销
	
	private boolean iscalculated;// 是否已计算
	
	private Integer modvalue;//计算顺序

	private BigDecimal addPricePercent;//加价比例

	private boolean designatedcost;// 是否按指定批次

	private String costpricesource;//成本价格来源

	private String srcbillno;//来源单号

	private String createtype;//关联单据类型

	private boolean inventoryTx_ZeroCost;//业务标识允许零成本而生成的零成本记录
	
	private boolean isPresent;//促销单标识
	
	private int markZero;

	private boolean enableInBillZeroCost = false;// 是否允许出库零成本
  
	private String costpriceSourceType;
	
	private boolean enableJoinCalute;//合并计算标准

	private boolean isVoucher;

	/**
	 * elementMap is stored by reference, so the caller's map and this row share entries until
	 * copy() makes its own map.
	 */
	public LocalRow(boolean calbycostelement, Map<Long, CostSubElement> elementMap) {
		this.calbycostelement = calbycostelement;
		this.elementMap = elementMap;
	}
	
	/**
	 * 获取成本金额
	 */
	public BigDecimal getCost(Long key) {
		BigDecimal cost = costAmt.get(key);
		if (cost == null) {
			cost = BigDecimal.ZERO;
		}
		return cost;
	}
	
	/**
	 * Same zero default, read from the entry field map rather than the element map.
	 */
	public BigDecimal getCost(String key) {
		BigDecimal cost = entryCostAmt.get(key);
		if (cost == null) {
			cost = BigDecimal.ZERO;
		}
		return cost;
	}
	
	/**
	 * 获取集团内部成本金额
	 */
	public BigDecimal getGroupCost(Object elementId) {
		return groupCostAmt.get(elementId);
	}
	
	/**
	 * Returns the live map; changes made by the caller change this row.
	 */
	public Map<Object, BigDecimal> getGroupCostAmtMap() {
		return groupCostAmt;
	}
	
	/**
	 * 设置集团内部成本项金额
	 */
	public void setGroupCost(Object key, BigDecimal cost) {
		groupCostAmt.put(key, cost);
	}
	
	/**
	 * The three map getters below also return live maps, so external puts bypass the rounding and
	 * unit-cost logic in setCost.
	 */
	public Map<Long, BigDecimal> getElementCostMap() {
		return costAmt;
	}
	
	public Map<Long, BigDecimal> getElementUnitCostMap() {
		return unitCostAmt;
	}
	
	public Map<String, BigDecimal> getEntryCostMap() {
		return entryCostAmt;
	}
	
	/**
	 * 设置金额与单位成本，单位成本为金额除以主数量
	 */
	public void setCost(Long key, BigDecimal amt) {
		if (amt == null) {
			costAmt.put(key, BigDecimal.ZERO);
			getUnitCostAmt().put(key, BigDecimal.ZERO);
			return;
		}
		costAmt.put(key, amt.setScale(amtprecision, RoundingMode.HALF_UP));
		if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
			getUnitCostAmt().put(key, BigDecimal.ZERO);
		} else {
			getUnitCostAmt().put(key, amt.divide(baseqty, priceprecision, RoundingMode.HALF_UP));
		}
	}
	
	/**
	 * Touches only the entry amount map. No unit cost is derived for entry fields here.
	 */
	public void setCost(String key, BigDecimal amt) {
		if (amt == null) {
			entryCostAmt.put(key, BigDecimal.ZERO);
			return;
		}
		entryCostAmt.put(key, amt.setScale(amtprecision, RoundingMode.HALF_UP));
	}
	
	/**
	 * 直接设置金额
	 */
	public void setDirectCost(Long key, BigDecimal amt) {
		if (amt == null) {
			costAmt.put(key, BigDecimal.ZERO);
			getUnitCostAmt().put(key, BigDecimal.ZERO);
			return;
		}
		costAmt.put(key, amt.setScale(amtprecision, RoundingMode.HALF_UP));
	}
	
	/**
	 * Stored as given, with no rounding and no null replacement.
	 */
	public void setDirectUnitCost(Long key, BigDecimal amt) {
		getUnitCostAmt().put(key, amt);
	}

	/**
	 * Refreshes the totals first, then divides. Example: actualCost 100.00, baseqty 3,
	 * priceprecision 4 gives 33.3333. A zero quantity gives zero.
	 */
	public void refreshActualCost() {
		refreshDirectActualCost();
		if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
			unitActualCost = BigDecimal.ZERO;
		} else {
			unitActualCost = actualCost.divide(baseqty, priceprecision, RoundingMode.HALF_UP);
		}
	}

	/**
	 * Two directions. A row not calculated by element, unless rowtype is "2", sums its entry
	 * amounts into one default element. Otherwise the entry amounts are rebuilt from the element
	 * amounts. Either way actualCost becomes the rounded sum. entryUnitCostAmt is not updated
	 * here.
	 */
	public void refreshDirectActualCost() {
		BigDecimal actualCost = BigDecimal.ZERO;
		if (!calbycostelement && !"2".equals(this.rowtype)) {
			for (BigDecimal cost : entryCostAmt.values()) {
				actualCost = actualCost.add(cost);
			}
			// Clearing first ensures only the default element survives. Example: materialcost 80
			// and fee 20 give costAmt {default: 100}, with a unit cost derived by setCost.
			costAmt.clear();
			unitCostAmt.clear();
			setCost(DEFAULT_MATERIAL_SUBCOSTELEMENT, actualCost);
		} else {
			// Cleared so the totals are rebuilt rather than added to stale values. Elements
			// sharing an entry name accumulate: elements A=30 and B=20 both mapping to "fee" give
			// fee 50.
			entryCostAmt.clear();
			for (Map.Entry<Long, BigDecimal> entry : costAmt.entrySet()) {
				Long elementId = entry.getKey();
				BigDecimal cost = entry.getValue();
				String entryCostName = elementMap.get(elementId).getEntryCostName();
				BigDecimal entryCost = entryCostAmt.get(entryCostName);
				if (entryCost == null) {
					entryCostAmt.put(entryCostName, cost);
				} else {
					entryCostAmt.put(entryCostName, entryCost.add(cost));
				}
				
				actualCost = actualCost.add(cost);
			}
		}
		this.actualCost = actualCost.setScale(amtprecision, RoundingMode.HALF_UP);
	}
	
	/**
	 * Always takes the element-to-entry direction and also rebuilds the per-field unit costs. It
	 * expects unitCostAmt to hold a unit cost for each element in costAmt.
	 */
	public void refreshDirectActualCostByElement() {
		entryCostAmt.clear();
		//entryCostAmt与entryUnitCostAmt为pair
		entryUnitCostAmt.clear();
		BigDecimal actualCost = BigDecimal.ZERO;
		for (Map.Entry<Long, BigDecimal> entry : costAmt.entrySet()) {
			Long elementId = entry.getKey();
			BigDecimal cost = entry.getValue();
			String entryCostName = elementMap.get(elementId).getEntryCostName();
			BigDecimal entryCost = entryCostAmt.get(entryCostName);
			if (entryCost == null) {
				entryCostAmt.put(entryCostName, cost);
			} else {
				entryCostAmt.put(entryCostName, entryCost.add(cost));
			}
			
			actualCost = actualCost.add(cost);
			
			BigDecimal entryUnitCost = entryUnitCostAmt.get(entryCostName);
			BigDecimal unitCost = unitCostAmt.get(elementId);
			if (entryUnitCost == null) {
				entryUnitCostAmt.put(entryCostName, unitCost);
			} else {
				entryUnitCostAmt.put(entryCostName,entryUnitCost.add(unitCost));
			}
		}
		this.actualCost = actualCost.setScale(amtprecision, RoundingMode.HALF_UP);
		
		// unitActualCost here is the rounded sum of all element unit costs, not actualCost divided
		// by baseqty. Example: unit costs 2.5 and 1.25 with priceprecision 4 give 3.7500.
		BigDecimal unitActualCost = BigDecimal.ZERO;
		for (Map.Entry<Long, BigDecimal> entry : unitCostAmt.entrySet()) {
			BigDecimal unitCost = entry.getValue();
			unitActualCost = unitActualCost.add(unitCost);
		}
		this.unitActualCost = unitActualCost.setScale(priceprecision, RoundingMode.HALF_UP);
	}
	
	/**
	 * When hasSign is false, the amount is multiplied by sign first. Example: 50 with sign -1 and
	 * amtprecision 2 gives -50.00; with baseqty 4 and priceprecision 4 the unit cost is -12.5000.
	 * baseqty must be nonzero here, because BigDecimal.divide throws ArithmeticException on zero
	 * and there is no guard.
	 */
	public void setActualCost(BigDecimal actualCost,boolean hasSign) {
		if (!hasSign) {
			actualCost = actualCost.multiply(sign);
		}
		this.actualCost = actualCost.setScale(amtprecision, RoundingMode.HALF_UP);
		this.unitActualCost = this.actualCost.divide(baseqty, priceprecision, RoundingMode.HALF_UP);
	}
	
	/**
	 * Stored without rounding.
	 */
	public void setDirectUnitActualCost(BigDecimal untiActualCost) {
		this.unitActualCost = untiActualCost;
	}

	/**
	 * Returns null for an element without a unit cost.
	 */
	public BigDecimal getUnitCost(Long key) {
		return getUnitCostAmt().get(key);
	}

	public BigDecimal getSign() {
		return sign;
	}

	public BigDecimal getSignnum() {
		return signnum;
	}

	public void setSignnum(BigDecimal signnum) {
		this.signnum = signnum;
	}

	public Long getBizbillid() {
		return bizbillid;
	}
	
	public void setBizbillid(Long bizbillid) {
		this.bizbillid = bizbillid;
	}

	public Long getBizbillentryid() {
		return bizbillentryid;
	}

	public void setBizbillentryid(Long bizbillentryid) {
		this.bizbillentryid = bizbillentryid;
	}

	public String getBilltypenum() {
		return billtypenum;
	}

	public void setBilltypenum(String billtypenum) {
		this.billtypenum = billtypenum;
	}

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

	public String getBillnumber() {
		return billnumber;
	}

	public void setBillnumber(String billnumber) {
		this.billnumber = billnumber;
	}

	public BigDecimal getUnitActualCost() {
		return unitActualCost;
	}

	public int getAmtprecision() {
		return amtprecision;
	}

	public void setAmtprecision(int amtprecision) {
		this.amtprecision = amtprecision;
	}

	public int getPriceprecision() {
		return priceprecision;
	}

	public void setPriceprecision(int priceprecision) {
		this.priceprecision = priceprecision;
	}

	public BigDecimal getBaseqty() {
		return baseqty;
	}

	public void setBaseqty(BigDecimal baseqty) {
		this.baseqty = baseqty;
	}

	public BigDecimal getActualCost() {
		return actualCost;
	}

	public Long getEntryId() {
		return entryid;
	}

	public void setEntyrId(Long entryid) {
		this.entryid = entryid;
	}

	public Long getHeadid() {
		return headid;
	}

	public void setHeadid(Long headid) {
		this.headid = headid;
	}
	
	public Long getPeriodid() {
		return periodid;
	}

	public void setPeriodid(Long periodid) {
		this.periodid = periodid;
	}

	public boolean isPriced() {
		return priceResult != null;
	}

	public boolean isCostDetermined() {
		return isCostDetermined;
	}

	public void setCostDetermined(boolean isCostDetermined) {
		this.isCostDetermined = isCostDetermined;
	}

	public boolean isVoucher() {
		return isVoucher;
	}

	public void setVoucher(boolean isVoucher) {
		this.isVoucher = isVoucher;
	}

	public boolean isSrcBill() {
		return isSrcBill;
	}

	public void setSrcBill(boolean isSrcBill) {
		this.isSrcBill = isSrcBill;
	}

	public boolean isDestBill() {
		return isDestBill;
	}

	public void setDestBill(boolean isDestBill) {
		this.isDestBill = isDestBill;
	}

	/**
	 * Returns a Boolean, so callers must handle null before unboxing.
	 */
	public Boolean isGroupCostCalculated() {
		return isGroupCostCalculated;
	}

	public void setGroupCostCalculated(boolean isGroupCostCalculated) {
		// A TRUE value is final, while a false value may still be overwritten.
		if(Boolean.TRUE.equals(this.isGroupCostCalculated)) {
			return;//已确定，不能再改变
		}
		this.isGroupCostCalculated = isGroupCostCalculated;
	}

	public String getRowtype() {
		return rowtype;
	}

	public void setRowtype(String rowtype) {
		this.rowtype = rowtype;
	}
	
	public String getQueuetype() {
		return queuetype;
	}

	public void setQueuetype(String queuetype) {
		this.queuetype = queuetype;
	}

	public String getCalbilltype() {
		return calbilltype;
	}

	public void setCalbilltype(String calbilltype) {
		this.calbilltype = calbilltype;
	}

	/**
	 * Unboxes the Long field, so reading it before setLocalcurrencyid throws a
	 * NullPointerException.
	 */
	public long getLocalcurrencyid() {
		return localcurrencyid;
	}

	public void setLocalcurrencyid(long localcurrencyid) {
		this.localcurrencyid = localcurrencyid;
	}

	public Long getExratetable() {
		return exratetable;
	}

	public void setExratetable(Long exratetable) {
		this.exratetable = exratetable;
	}

	public String getConvertMode() {
		return convertMode;
	}

	public void setConvertMode(String convertMode) {
		this.convertMode = convertMode;
	}

	/**
	 * True when the row is either the source or the target of a group-internal transaction.
	 */
	public boolean isInGroup() {
		return isSrcBill || isDestBill;
	}
	
	public BigDecimal getMaterialcost() {
		// The named entry field getters default to zero. Their setters store values unrounded, and
		// a later refresh may rebuild or clear them.
		BigDecimal materialcost = entryCostAmt.get("materialcost");
		return materialcost == null ? BigDecimal.ZERO: materialcost;
	}
	
	public void setMaterialcost(BigDecimal materialcost) {
		entryCostAmt.put("materialcost", materialcost);
	}

	public BigDecimal getFee() {
		BigDecimal fee = entryCostAmt.get("fee");
		return fee == null ? BigDecimal.ZERO: fee;
	}
	
	public void setFee(BigDecimal fee) {
		entryCostAmt.put("fee", fee);
	}

	public BigDecimal getProcesscost() {
		BigDecimal processcost = entryCostAmt.get("processcost");
		return processcost == null ? BigDecimal.ZERO: processcost;
	}
	
	public void setProcesscost(BigDecimal processcost) {
		entryCostAmt.put("processcost", processcost);
	}

	public BigDecimal getManufacturecost() {
		BigDecimal manufacturecost = entryCostAmt.get("manufacturecost");
		return manufacturecost == null ? BigDecimal.ZERO: manufacturecost;
	}
	
	public void setManufacturecost(BigDecimal manufacturecost) {
		entryCostAmt.put("manufacturecost", manufacturecost);
	}

	public BigDecimal getResource() {
		BigDecimal resource = entryCostAmt.get("resource");
		return resource == null ? BigDecimal.ZERO: resource;
	}
	
	public void setResource(BigDecimal resource) {
		entryCostAmt.put("resource", resource);
	}

	public BigDecimal getUnitMaterialCost() {
		// The unit field getters return zero until refreshDirectActualCostByElement has filled
		// entryUnitCostAmt.
		BigDecimal unitMaterialCost = entryUnitCostAmt.get("materialcost");
		return unitMaterialCost == null ? BigDecimal.ZERO: unitMaterialCost;
	}
	
	public BigDecimal getUnitFee() {
		BigDecimal unitFee = entryUnitCostAmt.get("fee");
		return unitFee == null ? BigDecimal.ZERO: unitFee;
	}
	
	public BigDecimal getUnitProcessCost() {
		BigDecimal unitProcessCost = entryUnitCostAmt.get("processcost");
		return unitProcessCost == null ? BigDecimal.ZERO: unitProcessCost;
	}
	
	public BigDecimal getUnitManufactureCost() {
		BigDecimal unitManufactureCost = entryUnitCostAmt.get("manufacturecost");
		return unitManufactureCost == null ? BigDecimal.ZERO: unitManufactureCost;
	}
	
	public BigDecimal getUnitResource() {
		BigDecimal unitResource = entryUnitCostAmt.get("resource");
		return unitResource == null ? BigDecimal.ZERO: unitResource;
	}
	
	public void setSign(BigDecimal sign) {
		this.sign = sign;
	}

	public CostPriceResultInfo getPriceResult() {
		return priceResult;
	}

	public boolean isCalbycostelement() {
		return calbycostelement;
	}

	public Date getBizDate() {
		return bizDate;
	}

	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	public Date getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Date auditTime) {
		this.auditTime = auditTime;
	}
	
	public void setBizTypeId(Long bizTypeId) {
		this.bizTypeId = bizTypeId;
	}

	public Long getBizTypeId() {
		return bizTypeId;
	}
	
	public void setPriceResult(CostPriceResultInfo priceResult) {
		this.priceResult = priceResult;
		// priceResult must be non-null, since isSuccess is called on it. The result is stored even
		// when unsuccessful or already determined, but amounts change only on the first successful
		// result.
		if(priceResult.isSuccess() && !isCostDetermined) {// 定价成功后按单价设置各成本项金额，并视为成本已确定
			BigDecimal totalUnitCost = BigDecimal.ZERO;
			for (Map.Entry<Long, BigDecimal> priceEntry : priceResult.getCostSubElementUnitcostMap().entrySet()) {
				Long elementId = priceEntry.getKey();
				BigDecimal unitCost = priceEntry.getValue();
				totalUnitCost = totalUnitCost.add(unitCost);
				this.setDirectUnitCost(elementId, unitCost);
				// Amount equals unit cost times quantity, rounded. Example: unit cost 2.5, baseqty
				// 4, amtprecision 2 gives 10.00. The unit cost is set directly, so it is not
				// re-derived from the rounded amount.
				this.setDirectCost(elementId, unitCost.multiply(getBaseqty()).setScale(getAmtprecision(), RoundingMode.HALF_UP));
			}
			this.setDirectUnitActualCost(totalUnitCost);
			// Recomputes the field maps, actualCost and unitActualCost from every entry in the
			// element maps, including elements not present in this price result.
			this.refreshDirectActualCostByElement();
			isCostDetermined = true;
		}
	}
	
	public int getEntrySeq() {
		return entrySeq;
	}

	public void setEntrySeq(int entrySeq) {
		this.entrySeq = entrySeq;
	}

	public Map<Long, BigDecimal> getUnitCostAmt() {
		return unitCostAmt;
	}

	public int getQtyPrecision() {
		return qtyPrecision;
	}

	public void setQtyPrecision(int qtyPrecision) {
		this.qtyPrecision = qtyPrecision;
	}

	public long getBaseUnitId() {
		return baseUnitId;
	}

	public void setBaseUnitId(long baseUnitId) {
		this.baseUnitId = baseUnitId;
	}

	public long getCostRecordEntryid() {
		return costRecordEntryid;
	}

	public void setCostRecordEntryid(long costRecordEntryid) {
		this.costRecordEntryid = costRecordEntryid;
	}

	public boolean isInitBill() {
		return isInitBill;
	}

	public void setInitBill(boolean isInitBill) {
		this.isInitBill = isInitBill;
	}

	public Long getCostaccountid() {
		return costaccountid;
	}

	public void setCostaccountid(Long costaccountid) {
		this.costaccountid = costaccountid;
	}
	
	public boolean isInvTxZeroCost() {
		return inventoryTx_ZeroCost;
	}

	public void setInvTxZeroCost(boolean zeroCost) {
		this.inventoryTx_ZeroCost = zeroCost;
	}
	
	public boolean isPresent() {
		return isPresent;
	}

	public void setPresent(boolean present) {
		this.isPresent = present;
	}
	
	public int getMarkZero() {
		return markZero;
	}

	public void setMarkZero(int markZero) {
		this.markZero = markZero;
	}

	/**
	 * Scalar fields and map values are shared by reference; the maps themselves are new, so puts
	 * on the copy do not affect this row. modvalue, costpricesource, srcbillno, createtype,
	 * markZero, costpriceSourceType and enableJoinCalute are not copied and keep their defaults.
	 */
	public LocalRow copy() {
		LocalRow copyRow = new LocalRow(calbycostelement, elementMap);
		copyRow.headid = headid;
		copyRow.entryid = entryid;
		copyRow.periodid = periodid;
		copyRow.rowtype = rowtype;
		copyRow.queuetype = queuetype;
		copyRow.calbilltype = calbilltype;
		copyRow.bizbillid = bizbillid;
		copyRow.bizbillentryid = bizbillentryid;
		copyRow.billtypenum = billtypenum;
		copyRow.billtype = billtype;
		copyRow.billnumber = billnumber;
		copyRow.calbycostelement = calbycostelement;
		copyRow.costaccountid = costaccountid;
		copyRow.isInitBill = isInitBill;
		copyRow.costRecordEntryid = costRecordEntryid;
		copyRow.bizTypeId = bizTypeId;
		copyRow.bizDate = bizDate;
		copyRow.auditTime = auditTime;
		copyRow.entrySeq = entrySeq;
		copyRow.baseqty = baseqty;
		copyRow.unitActualCost = unitActualCost;
		copyRow.actualCost = actualCost;
		copyRow.exratetable = exratetable;
		copyRow.convertMode = convertMode;
		copyRow.localcurrencyid = localcurrencyid;
		copyRow.amtprecision = amtprecision;
		copyRow.priceprecision = priceprecision;
		copyRow.qtyPrecision = qtyPrecision;
		copyRow.baseUnitId = baseUnitId;
		copyRow.priceResult = priceResult;
		copyRow.isSrcBill = isSrcBill;
		copyRow.isDestBill = isDestBill;
		copyRow.isCostDetermined = isCostDetermined;
		copyRow.isGroupCostCalculated = isGroupCostCalculated;
		copyRow.sign = sign;
		copyRow.signnum = signnum;
		copyRow.bizEntityObject = bizEntityObject;
		copyRow.inCostAdjustEntryId = inCostAdjustEntryId;
		copyRow.isGenGroupAdjBill = isGenGroupAdjBill;
		copyRow.costDomainId = costDomainId;
		copyRow.subbillInvoiceverify = subbillInvoiceverify;
		copyRow.elementMap = new HashMap<Long, CostSubElement>(elementMap);
		// The copies are HashMaps, so the copy's refresh methods iterate elements in hash order
		// rather than insertion order. The sums themselves are unaffected, because BigDecimal
		// addition is exact.
		copyRow.costAmt = new HashMap<Long, BigDecimal>(costAmt);
		copyRow.entryCostAmt = new HashMap<String, BigDecimal>(entryCostAmt);
		copyRow.unitCostAmt = new HashMap<Long, BigDecimal>(unitCostAmt);
		copyRow.entryUnitCostAmt = new HashMap<String, BigDecimal>(entryUnitCostAmt);
		copyRow.groupCostAmt = new HashMap<Object, BigDecimal>(groupCostAmt);
		copyRow.inventoryTx_ZeroCost = inventoryTx_ZeroCost;
		copyRow.isPresent = isPresent;
		copyRow.enableInBillZeroCost = enableInBillZeroCost;
		copyRow.isVoucher = isVoucher;
		copyRow.iscalculated = iscalculated;
		copyRow.designatedcost = designatedcost;
		copyRow.addPricePercent = addPricePercent;
		return copyRow;
	}
	
	public String getBizEntityObject() {
		return bizEntityObject;
	}

	public void setBizEntityObject(String bizEntityObject) {
		this.bizEntityObject = bizEntityObject;
	}
	
	public Long getInCostAdjustEntryId() {
		return inCostAdjustEntryId;
	}

	public void setInCostAdjustEntryId(Long inCostAdjustEntryId) {
		this.inCostAdjustEntryId = inCostAdjustEntryId;
	}

	public boolean isGenGroupAdjBill() {
		return isGenGroupAdjBill;
	}

	public void setGenGroupAdjBill(boolean isGenGroupAdjBill) {
		this.isGenGroupAdjBill = isGenGroupAdjBill;
	}

	public String getCostDomainId() {
		return costDomainId;
	}

	public void setCostDomainId(String costDomainId) {
		this.costDomainId = costDomainId;
	}


	public boolean isSubbillInvoiceverify() {
		return subbillInvoiceverify;
	}

	public void setSubbillInvoiceverify(boolean subbillInvoiceverify) {
		this.subbillInvoiceverify = subbillInvoiceverify;
	}
	
	public boolean iscalculated() {
		return iscalculated;
	}

	public void setIscalculated(boolean iscalculated) {
		this.iscalculated = iscalculated;
	}

	public Integer getModvalue() {
		return modvalue;
	}

	public void setModvalue(Integer modvalue) {
		this.modvalue = modvalue;
	}

	public boolean isEnableInBillZeroCost() {
		return enableInBillZeroCost;
	}

	public void setEnableInBillZeroCost(boolean enableInBillZeroCost) {
		this.enableInBillZeroCost = enableInBillZeroCost;
	}

	public boolean isDesignatedcost() {
		return designatedcost;
	}

	public void setDesignatedcost(boolean designatedcost) {
		this.designatedcost = designatedcost;
	}

	public String getCostpricesource() {
		return costpricesource;
	}

	public void setCostpricesource(String costpricesource) {
		this.costpricesource = costpricesource;
	}

	public String getSrcbillno() {
		return srcbillno;
	}

	public void setSrcbillno(String srcbillno) {
		this.srcbillno = srcbillno;
	}

	public String getCreatetype() {
		return createtype;
	}

	public void setCreatetype(String createtype) {
		this.createtype = createtype;
	}

	public String getCostpriceSourceType() {
		return costpriceSourceType;
	}

	public void setCostpriceSourceType(String costpriceSourceType) {
		this.costpriceSourceType = costpriceSourceType;
	}

	public boolean isEnableJoinCalute() {
		return enableJoinCalute;
	}

	public void setEnableJoinCalute(boolean enableJoinCalute) {
		this.enableJoinCalute = enableJoinCalute;
	}

	public void setAddPricePercent(BigDecimal addPricePercent) {
		this.addPricePercent = addPricePercent;
	}

	public BigDecimal getAddPricePercent() {
		return addPricePercent;
	}
	
}
