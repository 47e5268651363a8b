/*
 * Builds in memory one new cost adjustment bill of type cal_costadjust_subentity, with exactly one
 * entry copied from a single entry of a source document. The source is either a cost record or an
 * existing cost adjustment bill. The static factories call the private constructor, which
 * allocates fresh ids and then fills the header and entry through the matching refresh pair.
 * Callers then call setAdjustCost once per cost sub-element to build subentries, and read the
 * result through the getters; the class itself never saves the bill. The entryId passed in must
 * match an entry of the source. Otherwise no entry is created, and setAdjustCost, clearRelations
 * and the entry getters throw NullPointerException.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.helper.CommonSettingHelper;

/**
 * 
 * 成本调整单相关信息
 */
public class CostAdjustInfo {

	/**
	 * Direction code that drives the bill. "A" selects a supplier counterparty and queuetype "0".
	 * Any other value, including CALLTYPE_OUT, is treated as outbound: customer and queuetype "1".
	 */
	public static final String CALLTYPE_IN = "A";
	public static final String CALLTYPE_OUT = "B";

	/**
	 * Of these create types, the class itself tests only CREATETYPE_DIFF and CREATETYPE_PREV. DIFF
	 * forces a customer cstype and leaves custsupplier unset. PREV adds source-bill fields to the
	 * entry.
	 */
	public static final String CREATETYPE_GROUPBILL = "F";
	public static final String CREATETYPE_DIFF = "N";
	public static final String CREATETYPE_PREV = "V";
	public static final String CREATETYPE_SALEWF = "B-A2";

	/**
	 * 成本调整单头id
	 */
	private Long costAdjustId;

	/**
	 * 成本调整单分录id
	 */
	private Long costAdjustEntryId;

	/**
	 * 成本调整单头数据包
	 */
	private DynamicObject costAdjustBill;

	/**
	 * 成本调整单分录数据包
	 */
	private DynamicObject costAdjustBillEntry;

	/**
	 * 成本调整单子分录信息
	 */
	private Map<Long, DynamicObject> subEntityMap = new HashMap<Long, DynamicObject>();

	/**
	 * 调整单对应的记录分录id
	 */
	private Long entryId;

	/**
	 * 调整类型
	 */
	private String callBillType;

	/**
	 * 单据标记类型
	 */
	private String createType;

	/**
	 * When non-null, this overrides the source bill type on the new header. On the cost record
	 * path, billTypeToCostAdjust takes precedence over it.
	 */
	private DynamicObject costAdjustOutBillType;
	
	/**
	 * Only stored for callers through isEmptyEntry and setEmptyEntry; nothing in this class reads
	 * it.
	 */
	private boolean emptyEntry = false;
	/**
	 * Set only through the six-argument createCostAdjustByRecord overload, and read only on the
	 * cost record path.
	 */
	private boolean billTypeToCostAdjust = false;

	/**
	 * id is the source document's primary key and entryId is the primary key of the one source
	 * entry to copy. The new bill gets its own ids below, not the source's.
	 */
	private CostAdjustInfo(Long id, Long entryId, String callBillType, String createType,
			DynamicObject costAdjustOutBillType, boolean isFromCostRecord, boolean isBillTypeToCostAdjust) {
		// Every instance allocates a new header id and entry id, so each call to a factory
		// describes a different new bill.
		this.costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];
		this.costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
		this.entryId = entryId;
		this.callBillType = callBillType;

		this.createType = createType;

		this.costAdjustOutBillType = costAdjustOutBillType;

		this.billTypeToCostAdjust = isBillTypeToCostAdjust;

		// The empty bill must exist before either refresh method runs, because both write straight
		// into it. The source itself is loaded with all of its fields.
		this.costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");

		if (isFromCostRecord) {

			DynamicObject costRecordInfo = BusinessDataServiceHelper.loadSingle(id, "cal_costrecord");

			refreshCostAdjustByRecord(costRecordInfo);
		} else {

			DynamicObject costAdjustInfo = BusinessDataServiceHelper.loadSingle(id, "cal_costadjust_subentity");

			refreshCostAdjustByAdjust(costAdjustInfo);
		}
	}

	// 根据成本记录获取信息
	public static CostAdjustInfo createCostAdjustByRecord(Long costRecordId, Long costRecordEntryId,
			String callBillType, String createType, DynamicObject costAdjustOutBillType) {
		// Passes false for billTypeToCostAdjust, so costAdjustOutBillType, when supplied, decides
		// the header bill type.
		CostAdjustInfo info = new CostAdjustInfo(costRecordId, costRecordEntryId, callBillType, createType,
				costAdjustOutBillType, true, false);

		return info;
	}
	
	// 根据成本记录获取信息
	public static CostAdjustInfo createCostAdjustByRecord(Long costRecordId, Long costRecordEntryId,
			String callBillType, String createType, DynamicObject costAdjustOutBillType,
			boolean isBillTypeToCostAdjust) {
		// With isBillTypeToCostAdjust true, the header bill type is always the cost record's, even
		// if costAdjustOutBillType is supplied.
		CostAdjustInfo info = new CostAdjustInfo(costRecordId, costRecordEntryId, callBillType, createType,
				costAdjustOutBillType, true, isBillTypeToCostAdjust);

		return info;
	}

	// 根据成本调整单获取信息
	public static CostAdjustInfo createCostAdjustByAdjust(Long costAdjustid, Long costAdjustEntryId, String callBillType,
			String createType, DynamicObject costAdjustOutBillType) {
		CostAdjustInfo info = new CostAdjustInfo(costAdjustid, costAdjustEntryId, callBillType, createType,
				costAdjustOutBillType, false, false);

		return info;
	}

	/**
	 * 通过成本记录刷新相关信息
	 * 
	 * @param costRecordInfo
	 */
	private void refreshCostAdjustByRecord(DynamicObject costRecordInfo) {
		this.costAdjustBill.set("id", this.costAdjustId);
		this.costAdjustBill.set("currency", costRecordInfo.get("localcurrency"));
		this.costAdjustBill.set("bizdate", costRecordInfo.getDate("bizdate"));
		this.costAdjustBill.set("bookdate", costRecordInfo.getDate("bookdate"));
		this.costAdjustBill.set("biztype", this.callBillType);

		this.costAdjustBill.set("billstatus", "B");
		this.costAdjustBill.set("difftype", "B");
		this.costAdjustBill.set("createtype", this.createType);

		this.costAdjustBill.set("costaccount", costRecordInfo.getDynamicObject("costaccount"));

		// The calculation org is read from the cost account's master record (masterid), loading
		// only the calorg field. It must be set before the code rule call below, which is keyed by
		// calorg_id.
		Object accountID = costRecordInfo.getDynamicObject("costaccount").get("masterid");

		DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount", "calorg");

		this.costAdjustBill.set("calorg", costAccont.get("calorg"));

		// Bill type resolution works as follows. Out type null: use the record's type. Out type
		// given and flag false: use the out type. Flag true: the record's type replaces whatever
		// was just set.
		if (this.costAdjustOutBillType == null)
			this.costAdjustBill.set("billtype", costRecordInfo.get("billtype"));
		else
			this.costAdjustBill.set("billtype", this.costAdjustOutBillType);
		if (this.billTypeToCostAdjust) {
			this.costAdjustBill.set("billtype", costRecordInfo.get("billtype"));
		}

		// One timestamp and the current user fill all three create, modify and audit slots.
		// Together with billstatus "B", the bill is stamped as already audited.
		Date date = TimeServiceHelper.now();

		this.costAdjustBill.set("createtime", date);
		this.costAdjustBill.set("auditdate", date);
		this.costAdjustBill.set("modifytime", date);

		Long userId = Long.valueOf(RequestContext.get().getUserId());

		this.costAdjustBill.set("creator_id", userId);
		this.costAdjustBill.set("modifier_id", userId);
		this.costAdjustBill.set("auditor_id", userId);

		this.costAdjustBill.set("period", costRecordInfo.get("period"));

		// DIFF always uses a customer counterparty, whatever the direction. Otherwise IN uses a
		// supplier and everything else uses a customer.
		if (this.createType.equals(CREATETYPE_DIFF)) {
			this.costAdjustBill.set("cstype", "bd_customer");
		} else if (this.callBillType.equals(CALLTYPE_IN)) {
			this.costAdjustBill.set("cstype", "bd_supplier");
		} else {
			this.costAdjustBill.set("cstype", "bd_customer");
		}

		// Only the entry whose primary key equals entryId is copied, and the loop stops at the
		// first match. With no match, the bill keeps zero entries and custsupplier stays unset.
		for (DynamicObject costRecordEntry : costRecordInfo.getDynamicObjectCollection("entry")) {
			if (!costRecordEntry.getPkValue().equals(entryId)) {
				continue;
			}

			// 插入成本调整单分录
			refreshCostAdjustEntryByRecord(costRecordInfo, costRecordEntry, this.callBillType);

			// The counterparty field follows the cstype chosen above: balancesupplier for inbound,
			// balancecustomer for outbound. It is skipped for DIFF.
			if (!this.createType.equals(CREATETYPE_DIFF)) {
				if (this.callBillType.equals(CALLTYPE_IN)) {
					this.costAdjustBill.set("custsupplier", costRecordEntry.get("balancesupplier"));
				} else {
					this.costAdjustBill.set("custsupplier", costRecordEntry.get("balancecustomer"));
				}
			}

			break;
		}
		
		// The code rule receives the whole header, so this runs after calorg and the entry are
		// filled. If the rule yields null, the current epoch milliseconds become the bill number.
		String adjustBillno = CodeRuleServiceHelper.getNumber("cal_costadjust_subentity", this.costAdjustBill,
				String.valueOf(this.costAdjustBill.getLong("calorg_id")));

		if (adjustBillno == null) {
			adjustBillno = String.valueOf(System.currentTimeMillis());
		}
		this.costAdjustBill.set("billno", adjustBillno);

		this.costAdjustBill.set("adminorg", costRecordInfo.get("adminorg"));

	}

	/**
	 * 通过成本记录刷新成本调整单分录信息
	 * 
	 * @param costRecordInfo
	 * @param costRecordEntry
	 * @param callBillType
	 */
	private void refreshCostAdjustEntryByRecord(DynamicObject costRecordInfo, DynamicObject costRecordEntry,
			String callBillType) {
		// Keeps the new entry in a field, because setAdjustCost, clearRelations and the getters
		// all work on it.
		this.costAdjustBillEntry = this.costAdjustBill.getDynamicObjectCollection("entryentity").addNew();

		this.costAdjustBillEntry.set("id", this.costAdjustEntryId);
		this.costAdjustBillEntry.set("storageorgunit", costRecordInfo.get("storageorgunit"));
		this.costAdjustBillEntry.set("material", costRecordEntry.get("material"));
		this.costAdjustBillEntry.set("lot", costRecordEntry.get("lot"));
		this.costAdjustBillEntry.set("assist", costRecordEntry.get("assist"));
		this.costAdjustBillEntry.set("warehouse", costRecordEntry.get("warehouse"));
		this.costAdjustBillEntry.set("location", costRecordEntry.get("location"));
		this.costAdjustBillEntry.set("ownertype", "bos_org");
		this.costAdjustBillEntry.set("owner", costRecordEntry.getDynamicObject("owner"));
		this.costAdjustBillEntry.set("ecostcenter", costRecordEntry.getDynamicObject("ecostcenter"));
		// Reads the header bookdate, which refreshCostAdjustByRecord sets before calling this
		// method.
		this.costAdjustBillEntry.set("invbizdate", this.costAdjustBill.get("bookdate"));

		// The inv* fields link the new entry back to the source cost record and its entry.
		// clearRelations blanks exactly these six fields.
		this.costAdjustBillEntry.set("invbilltype", costRecordInfo.get("billtype"));
		this.costAdjustBillEntry.set("invbillnum", costRecordInfo.getString("billno"));
		this.costAdjustBillEntry.set("inventryseq", costRecordEntry.get("seq"));

		this.costAdjustBillEntry.set("invbillid", costRecordInfo.get("id"));
		this.costAdjustBillEntry.set("invbizentityobject", "cal_costrecord_subentity");
		this.costAdjustBillEntry.set("invbillentryid", costRecordEntry.get("id"));

		this.costAdjustBillEntry.set("baseunit", costRecordEntry.get("baseunit"));
		this.costAdjustBillEntry.set("project", costRecordEntry.get("project"));
		this.costAdjustBillEntry.set("invtype", costRecordEntry.get("invtype"));
		this.costAdjustBillEntry.set("invstatus", costRecordEntry.get("invstatus"));
		this.costAdjustBillEntry.set("tracknumber", costRecordEntry.get("tracknumber"));

		this.costAdjustBillEntry.set("configuredcode", costRecordEntry.get("configuredcode"));

		// Starts at zero. setAdjustCost then keeps this value equal to the sum of the subentry
		// amounts.
		this.costAdjustBillEntry.set("adjustamt", BigDecimal.ZERO);

		this.costAdjustBillEntry.set("queuetype", "A".equals(callBillType) ? "0" : "1");

		this.costAdjustBillEntry.set("productline", costRecordEntry.get("productline"));
		this.costAdjustBillEntry.set("noupdatecalfields", costRecordEntry.get("noupdatecalfields"));

		this.costAdjustBillEntry.set("stocktype", costRecordEntry.get("stocktype"));
		// 进行扩展核算字段赋值
		MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");

		CommonSettingHelper.setExFieldValue(costAdjustEntityType, costRecordEntityType, this.costAdjustBillEntry,
				costRecordEntry);
	}

	/**
	 * 通过成本调整单刷新相关信息
	 * 
	 * @param costAdjustInfo
	 */
	private void refreshCostAdjustByAdjust(DynamicObject costAdjustInfo) {
		this.costAdjustBill.set("id", this.costAdjustId);
		this.costAdjustBill.set("currency", this.costAdjustBill.get("currency"));
		this.costAdjustBill.set("bizdate", costAdjustInfo.getDate("bizdate"));
		this.costAdjustBill.set("bookdate", costAdjustInfo.getDate("bookdate"));
		this.costAdjustBill.set("biztype", this.callBillType);

		this.costAdjustBill.set("billstatus", "B");
		this.costAdjustBill.set("difftype", "B");
		this.costAdjustBill.set("createtype", this.createType);

		this.costAdjustBill.set("costaccount", costAdjustInfo.getDynamicObject("costaccount"));

		Object accountID = costAdjustInfo.getDynamicObject("costaccount").get("masterid");

		DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount", "calorg");

		this.costAdjustBill.set("calorg", costAccont.get("calorg"));

		if (this.costAdjustOutBillType == null)
			this.costAdjustBill.set("billtype", costAdjustInfo.get("billtype"));
		else {
			this.costAdjustBill.set("billtype", this.costAdjustOutBillType);
		}

		Date date = TimeServiceHelper.now();

		this.costAdjustBill.set("createtime", date);
		this.costAdjustBill.set("auditdate", date);
		this.costAdjustBill.set("modifytime", date);

		Long userId = Long.valueOf(RequestContext.get().getUserId());

		this.costAdjustBill.set("creator_id", userId);
		this.costAdjustBill.set("modifier_id", userId);
		this.costAdjustBill.set("auditor_id", userId);

		this.costAdjustBill.set("period", costAdjustInfo.get("period"));
		// On this path the currency comes from the source adjustment bill. The cost record path
		// uses the record's localcurrency instead.
		this.costAdjustBill.set("currency", costAdjustInfo.get("currency"));

		// Same single-entry selection as the cost record path: only the entry matching entryId,
		// stopping at the first match.
		for (DynamicObject costAdjustEntry : costAdjustInfo.getDynamicObjectCollection("entryentity")) {
			if (!costAdjustEntry.getPkValue().equals(entryId)) {
				continue;
			}

			refreshCostAdjustEntryByAdjust(costAdjustInfo, costAdjustEntry, this.callBillType);

			break;
		}
		String adjustBillno = CodeRuleServiceHelper.getNumber("cal_costadjust_subentity", this.costAdjustBill,
				String.valueOf(this.costAdjustBill.getLong("calorg_id")));

		if (adjustBillno == null) {
			adjustBillno = String.valueOf(System.currentTimeMillis());
		}
		this.costAdjustBill.set("billno", adjustBillno);
		// On this path cstype is always customer, whatever the direction or create type, and
		// custsupplier is never set.
		this.costAdjustBill.set("cstype", "bd_customer");

		this.costAdjustBill.set("adminorg", costAdjustInfo.get("adminorg"));
	}

	/**
	 * 通过成本调整单分录刷新信息
	 * 
	 * @param costAdjustInfo
	 * @param costAdjustEntry
	 * @param callBillType
	 */
	private void refreshCostAdjustEntryByAdjust(DynamicObject costAdjustInfo, DynamicObject costAdjustEntry,
			String callBillType) {
		this.costAdjustBillEntry = this.costAdjustBill.getDynamicObjectCollection("entryentity").addNew();

		this.costAdjustBillEntry.set("id", this.costAdjustEntryId);
		this.costAdjustBillEntry.set("storageorgunit", costAdjustEntry.get("storageorgunit"));
		this.costAdjustBillEntry.set("material", costAdjustEntry.get("material"));
		this.costAdjustBillEntry.set("lot", costAdjustEntry.get("lot"));
		this.costAdjustBillEntry.set("assist", costAdjustEntry.get("assist"));
		this.costAdjustBillEntry.set("warehouse", costAdjustEntry.get("warehouse"));
		this.costAdjustBillEntry.set("location", costAdjustEntry.get("location"));
		this.costAdjustBillEntry.set("ownertype", "bos_org");
		this.costAdjustBillEntry.set("owner", costAdjustEntry.getDynamicObject("owner"));

		// The entry's parent is the source adjustment bill, so these links point at that bill
		// rather than at a cost record.
		this.costAdjustBillEntry.set("invbilltype", ((DynamicObject) costAdjustEntry.getParent()).get("billtype"));
		this.costAdjustBillEntry.set("invbillnum", ((DynamicObject) costAdjustEntry.getParent()).get("billno"));
		this.costAdjustBillEntry.set("inventryseq", costAdjustEntry.get("seq"));

		this.costAdjustBillEntry.set("invbillid", ((DynamicObject) costAdjustEntry.getParent()).get("id"));
		this.costAdjustBillEntry.set("invbizentityobject", "cal_costadjust_subentity");
		this.costAdjustBillEntry.set("invbillentryid", costAdjustEntry.get("id"));

		this.costAdjustBillEntry.set("baseunit", costAdjustEntry.get("baseunit"));
		this.costAdjustBillEntry.set("project", costAdjustEntry.get("project"));
		this.costAdjustBillEntry.set("invtype", costAdjustEntry.get("invtype"));
		this.costAdjustBillEntry.set("invstatus", costAdjustEntry.get("invstatus"));
		this.costAdjustBillEntry.set("tracknumber", costAdjustEntry.get("tracknumber"));

		this.costAdjustBillEntry.set("configuredcode", costAdjustEntry.get("configuredcode"));

		this.costAdjustBillEntry.set("adjustamt", BigDecimal.ZERO);

		this.costAdjustBillEntry.set("queuetype", "A".equals(callBillType) ? "0" : "1");

		this.costAdjustBillEntry.set("productline", costAdjustEntry.get("productline"));
		this.costAdjustBillEntry.set("noupdatecalfields", costAdjustEntry.get("noupdatecalfields"));

		this.costAdjustBillEntry.set("stocktype", costAdjustEntry.get("stocktype"));

		this.costAdjustBillEntry.set("ecostcenter", costAdjustEntry.getDynamicObject("ecostcenter"));

		// 如果是补充类调差单则需要维护源单信息
		if (CREATETYPE_PREV.equals(this.createType)) {
			this.costAdjustBillEntry.set("srcbilltype", 986031578352241664L);

			this.costAdjustBillEntry.set("srcbillnum", costAdjustInfo.get("billno"));
			this.costAdjustBillEntry.set("srcentryseq", costAdjustEntry.getInt("seq"));

			this.costAdjustBillEntry.set("srcbillid", ((DynamicObject) costAdjustEntry.getParent()).get("id"));
			this.costAdjustBillEntry.set("srcbizentityobject", "cal_costadjust_subentity");
			this.costAdjustBillEntry.set("srcbillentryid", costAdjustEntry.get("id"));
		}

		// 进行扩展核算字段赋值
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");

		// The same entity type is passed as both arguments because source and target are both
		// adjustment bills.
		CommonSettingHelper.setExFieldValue(costAdjustEntityType, costAdjustEntityType, this.costAdjustBillEntry,
				costAdjustEntry);
	}

	/**
	 * 设置调整金额
	 * 
	 * @param subElement
	 * @param adjustAmt
	 */
	public void setAdjustCost(CostSubElement subElement, BigDecimal adjustAmt) {
		// The map holds only subentries created by this method, keyed by sub-element id. The first
		// call for an id adds a subentry, and later calls overwrite its amount.
		DynamicObject subEntry = this.subEntityMap.get(subElement.getId());

		BigDecimal beforeCost = BigDecimal.ZERO;

		if (subEntry == null) {
			subEntry = this.costAdjustBillEntry.getDynamicObjectCollection("subentryentity").addNew();

			subEntry.set("costsubelement", subElement.getId());
			subEntry.set("costelement", subElement.getCostElementId());
			subEntry.set("sub_material", this.costAdjustBillEntry.get("material"));
			subEntry.set("sub_currency", this.costAdjustBill.get("currency"));

			this.subEntityMap.put(subElement.getId(), subEntry);
		} else {
			beforeCost = subEntry.getBigDecimal("sub_adjustamt");
		}

		// 扣减要调整的成本
		BigDecimal totalAmt = this.costAdjustBillEntry.getBigDecimal("adjustamt");
		// Replaces the old sub-amount in the entry total instead of adding to it. For example,
		// element X at 100 gives 0+100-0=100. X again at 30 gives 100+30-100=30. Element Y at 50
		// then gives 80.
		totalAmt = totalAmt.add(adjustAmt).subtract(beforeCost);
		this.costAdjustBillEntry.set("adjustamt", totalAmt);

		subEntry.set("sub_adjustamt", adjustAmt);
	}

	public Long getCostAdjustId() {
		return costAdjustId;
	}

	/**
	 * Reads the id from the entry, so it throws if no entry was created, even though the
	 * costAdjustEntryId field is always set.
	 */
	public Long getCostAdjustEntryId() {
		return costAdjustBillEntry.getLong("id");
	}

	public DynamicObject getCostAdjustBill() {
		return costAdjustBill;
	}

	public BigDecimal getAdjustAmt() {
		return costAdjustBillEntry.getBigDecimal("adjustamt");
	}

	public String getBillNo() {
		return this.costAdjustBill.getString("billno");
	}

	/**
	 * Returns zero for a sub-element that setAdjustCost never received, and otherwise the last
	 * amount set for it.
	 */
	public BigDecimal getAdjustCost(Long elementId) {
		DynamicObject subEntry = this.subEntityMap.get(elementId);

		if (subEntry == null) {
			return BigDecimal.ZERO;
		}

		return subEntry.getBigDecimal("sub_adjustamt");
	}

	public String getCallBillType() {
		return callBillType;
	}

	public String getCreateType() {
		return createType;
	}

	public Date getBizDate() {
		return this.costAdjustBill.getDate("bookdate");
	}

	public Date getAuditDate() {
		return this.costAdjustBill.getDate("auditdate");
	}

	/**
	 * 清理关联关系
	 */
	public void clearRelations() {
		this.costAdjustBillEntry.set("invbilltype", null);
		this.costAdjustBillEntry.set("invbillnum", null);
		this.costAdjustBillEntry.set("inventryseq", null);

		this.costAdjustBillEntry.set("invbillid", null);
		this.costAdjustBillEntry.set("invbizentityobject", null);
		this.costAdjustBillEntry.set("invbillentryid", null);
	}

	public boolean isEmptyEntry() {
		return emptyEntry;
	}

	public void setEmptyEntry(boolean emptyEntry) {
		this.emptyEntry = emptyEntry;
	}
}
