/*
 * Computes FIFO ending balances for a cost account's current period and derives cross-period cost
 * adjustment bills for outbound records. The constructor resolves the current, start and previous
 * periods, the balance dimension fields and the key field list that the public methods read.
 * calculate loads open balances and audited bill history, walks each balance's bills newest first
 * until their quantity covers it, and replaces the stored FIFO balance rows.
 * handlePreCostAdjustBills deletes earlier generated adjustment bills, then spreads each inbound
 * cross-period adjustment over the outbound entries linked to its inbound entry. calFIFOPeriodBal
 * deletes zero-opening period balance rows and relation data dated from the period start.
 */
package kd.fi.calx.algox.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.CostAdjustDetailParams;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * Each instance is bound to one cost account, one optional calculation range and one material set,
 * and every query and deletion below is scoped by them. The constructor does all period and
 * metadata lookups, so the public methods assume those fields are already filled.
 */
public class FIFOPeriodDataCalculate {

	private long costAccountId;
	private long curPeriodId;
	/**
	 * Set only when the current period is not the start period; otherwise it stays 0 and
	 * getBillDataSet never reads it, because it takes the start-period branch.
	 */
	private long prePeriodId;
	/**
	 * Year times 100 plus period number, compared against the integer period and endperiod columns
	 * of the balance tables in getBalDataSet.
	 */
	private int periodNum;
	/**
	 * Comma-separated balance dimension field names without costelement and costsubelement; built
	 * by initBalanceDimFields and used as the leading columns of the balance and bill queries.
	 */
	private String dimFields;
	/**
	 * An empty set means no material filter; every query and delete adds "material in" only when
	 * it has elements.
	 */
	private Set<Long> materialSet;
	/**
	 * Null or 0 means no calculation range filter; any other value restricts queries and deletions
	 * to that range.
	 */
	private Long calRangeId;
	/**
	 * Balance rows built by insertBalSet and saved in one batch by insertFIFOBalance; this class
	 * only adds to it and never clears it.
	 */
	private Set<DynamicObject> insertBalSet = new HashSet<>();
	/**
	 * Divide-basis columns followed by calculation-dimension columns; getCostRecordSelects and
	 * getInitSelects select these fields so insertBalSet can copy them onto balance rows.
	 */
	private String totalKey;
	private boolean isStartPeriod;
	private long calOrgId;
	/**
	 * Chooses the target entity: true writes cal_balance_fifo without a period, false writes
	 * cal_balance_fifo_period with the current period; calculate sets it to true.
	 */
	private boolean isRealTimeBal;
	/**
	 * Start date of the current period; getInAllAdjustSet picks adjustments whose linked entries
	 * are dated before it, and delCurPeriodRelation deletes relations dated on or after it.
	 */
	private Date beginDate;
	/**
	 * Source-type codes of audited adjustment bills that getInAllAdjustSet treats as inbound
	 * adjustments to spread over outbound entries.
	 */
	private static final String[] PREVCOST_ADJUSTBILL_CREATETYPE = { "B", "U", "I", "J", "D", "B-A1" };
	/**
	 * Ids of enabled, audited calculation ranges of this account that have no entries; handed to
	 * AddDomainKeyFunction when building the grouping key.
	 */
	private Set<Long> emptyRangeIds;
	
	/**
	 * Throws KDBizException when the account has no current period; the start period is read
	 * without a null check, so the account must have one.
	 */
	public FIFOPeriodDataCalculate(long costAccountId, Long calRangeId, Set<Long> materialSet) {
		this.costAccountId = costAccountId;
		this.materialSet = materialSet;
		this.calRangeId = calRangeId;
		// Runs first so dimFields is ready before any select list is built from it.
		initBalanceDimFields();
		// 动态计算余额维度的拼接key值
		DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting", "dividebasiscols,caldimensioncols", new QFilter("id", "=", 683799445774680063L).toArray());
		String divideStr = calSetInfo.getString("dividebasiscols");
		String caldimensionStr = calSetInfo.getString("caldimensioncols");
		// For example, trimmed divide-basis columns "material,warehouse" and calculation-dimension
		// columns "lot" give "material,warehouse,lot", which the cost-record and init-bill selects
		// split on commas.
		totalKey = CommonUtils.trimComma(divideStr) + "," + CommonUtils.trimComma(caldimensionStr);
		// 获取当前期间
		DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if (curPeriod == null) {
			throw new KDBizException(ResManager.loadKDString("该成本账簿没有设置当前期间，可能还未启用", "CostRecordBuilder_4",
					"fi-cal-business", new Object[0]));
		}
		// 获取启用期间
		DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
		curPeriodId = curPeriod.getLong("id");
		// Comparing ids decides whether history comes from the current period's init bills alone
		// or from everything up to the previous period.
		isStartPeriod = curPeriodId == startPeriod.getLong("id");
		// Multiplying the year by 100 keeps periods ordered as integers: period 12 of a year gives
		// a smaller number than period 1 of the next year.
		periodNum = curPeriod.getInt("periodyear") * 100 + curPeriod.getInt("periodnumber");
		if(!isStartPeriod) {
			DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(curPeriodId);
			prePeriodId = prePeriod.getLong("id");
		}
		// The calculation organization of the account, written onto every balance row built by
		// insertBalSet.
		calOrgId = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter("id", "=", costAccountId).toArray()).getLong("calorg");
		beginDate = curPeriod.getDate("begindate");
		// Computed once here because calculate passes the same set to both AddDomainKeyFunction
		// mappers.
		emptyRangeIds = getEmptyEntryRangeIds();
	}

	/**
	 * Loads the account's enabled, audited calculation ranges from cache and keeps the ids of
	 * those whose entry collection is empty.
	 */
	private Set<Long> getEmptyEntryRangeIds() {
		QFilter filter = new QFilter("costaccount", QCP.equals, costAccountId);
		filter.and("enable", QCP.equals, "1");
		filter.and("status", QCP.equals, "C");
		Set<Long> emptyEntryRangeIds = new HashSet<>(16);
		Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",
				filter.toArray());
		for (DynamicObject rangDyc : calRangeMap.values()) {
			DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
			if (entryDycs.isEmpty()) {
				emptyEntryRangeIds.add(rangDyc.getLong("id"));
			}
		}
		// Adding -1 when nothing matched means callers always receive at least one element.
		if (emptyEntryRangeIds.isEmpty()) {
			emptyEntryRangeIds.add(-1L);
		}
		return emptyEntryRangeIds;
	}

	/**
	 * Builds FIFO balances: opening balances are grouped per key and cost element, joined with
	 * inbound or outbound bill details, and each balance takes the most recent bills that cover
	 * its quantity. The chosen quantities and costs go into costMap by detail id, then
	 * insertFIFOBalance reloads those details with their dimensions and replaces the stored rows.
	 */
	public void calculate() {
		// Set before any writing so insertFIFOBalance and insertBalSet target cal_balance_fifo
		// rather than the period table.
		isRealTimeBal = true;
		try(DataSet balDataSet = getBalDataSet()) {
			try(DataSet billDataSet = getBillDataSet()) {
				// Both sides get the same domainkeyfield column from AddDomainKeyFunction so they
				// can be joined on it.
				DataSet newBalDataSet = balDataSet.map(new AddDomainKeyFunction(emptyRangeIds, balDataSet.getRowMeta(), null, null, null, null, "domainkeyfield"));
				// Several balance rows of one key and cost element collapse to one row with summed
				// quantity and cost, so each joined bill row carries the full balance.
				newBalDataSet = newBalDataSet.groupBy(new String[]{"domainkeyfield", "costelement", "costsubelement"}).sum("balqty").sum("balcost").finish();
				DataSet newbillDataSet = billDataSet.map(new AddDomainKeyFunction(emptyRangeIds, billDataSet.getRowMeta(), null, null, null, null, "domainkeyfield"));
				// Matching on key, cost element and cost sub-element means a bill detail is only
				// compared with the balance of its own element.
				JoinDataSet joinDataSet = newBalDataSet.join(newbillDataSet);
				joinDataSet = joinDataSet.on("domainkeyfield", "domainkeyfield");
				joinDataSet = joinDataSet.on("costelement", "costelement");
				joinDataSet = joinDataSet.on("costsubelement", "costsubelement");
				// Descending business date, audit date, bill number and entry sequence put the
				// newest bill first within each balance, which is the order the FIFO walk below
				// consumes.
				DataSet finalDataSet = joinDataSet.select(new String[]{"domainkeyfield", "balqty", "balcost"}, new String[]{"id as billid", "detailid", "entityobject", "calbilltype", "bizdate", "billno", "auditdate", "entryseq", "costelement", "costsubelement", "entryid", "billqty", "billcost", "billunitcost", "priceprecision", "amtprecision", "qtyprecision"}).finish().orderBy(new String[]{"domainkeyfield", "costelement", "costsubelement", "bizdate desc", "auditdate desc", "billno desc", "entryseq desc"});
				Map<BalInfo, List<BillInfo>> map = new HashMap<>(512);
				for (Row row : finalDataSet) {
					BalInfo balInfo = new BalInfo();
					// The balance identity is the domain key with the element and sub-element ids
					// appended; BalInfo equality uses only this string.
					String key = row.getString("domainkeyfield") + row.getLong("costelement") + row.getLong("costsubelement");
					balInfo.setBalId(key);
					balInfo.setQty(row.getBigDecimal("balqty"));
					balInfo.setCost(row.getBigDecimal("balcost"));
					BigDecimal balQty = row.getBigDecimal("balqty");
					// A new BalInfo finds an existing list when its key string matches, so all
					// joined rows of one balance share a list and the map keeps the first row's
					// quantity and cost, which equal every other row's after the groupBy.
					List<BillInfo> list = map.get(balInfo);
					if (list == null) {
						list = new ArrayList<>(64);
						map.put(balInfo, list);
					}
					String entityObject = row.getString("entityobject");
					String calbillType = row.getString("calbilltype");
					BigDecimal billQty = row.getBigDecimal("billqty");
					String billType = "";
					// Init-bill rows count as inbound, and so do positive inbound or negative
					// outbound records; a zero quantity on a non-init row leaves billType empty,
					// so that row is never added.
					if ("calinitbill".equals(entityObject) || "IN".equals(calbillType) && billQty.signum() > 0 || "OUT".equals(calbillType) && billQty.signum() < 0) {
						billType = "IN";
					}
					// Runs after the inbound test, so an init row with a negative quantity of type
					// IN ends up classed as outbound.
					if ("OUT".equals(calbillType) && billQty.signum() > 0 || "IN".equals(calbillType) && billQty.signum() < 0) {
						billType = "OUT";
					}
					// 正结存只取入库方向的单据，负结存只取出库方向的单据
					if (balQty.signum() >= 0 && "IN".equals(billType) || balQty.signum() < 0 && "OUT".equals(billType)) {
						// A zero balance counts as positive and collects inbound bills; the list
						// still exists for balances with no matching bill and stays empty.
						BillInfo billInfo = new BillInfo();
						list.add(billInfo);
						billInfo.setDetailId(row.getLong("detailid"));
						billInfo.setBillId(row.getLong("billid"));
						billInfo.setQty(billQty);
						billInfo.setCost(row.getBigDecimal("billcost"));
						billInfo.setPrice(row.getBigDecimal("billunitcost"));
						billInfo.setAmtPrecision(row.getInteger("amtprecision"));
						billInfo.setPricePrecision(row.getInteger("priceprecision"));
						billInfo.setQtyPrecision(row.getInteger("qtyprecision"));
					}
				}
				// Every detail visited by the walk, including ones taken whole, is recorded so
				// getUnionDataSet reloads exactly those rows.
				Set<Long> detailIdSet = new HashSet<>(map.size());
				Set<Long> billIdSet = new HashSet<>(map.size());
				Map<Long, BigDecimal[]> costMap = new HashMap<>(map.size());
				// 从最近的单据往前累计，直到覆盖结存数量，最后一张单据取剩余的数量和成本
				for (Map.Entry<BalInfo, List<BillInfo>> entry : map.entrySet()) {
					BalInfo balInfo = entry.getKey();
					List<BillInfo> list = entry.getValue();
					if (list != null && !list.isEmpty()) {
						// The walk compares absolute quantities; the sign of the balance is put
						// back on each stored quantity and cost, so negative balances yield
						// negative rows.
						BigDecimal balQty = balInfo.getQty().abs();
						BigDecimal balCost = balInfo.getCost();
						BigDecimal sumQty = BigDecimal.ZERO;
						BigDecimal sumCost = BigDecimal.ZERO;
						for (BillInfo billInfo : list) {
							detailIdSet.add(billInfo.getDetailId());
							billIdSet.add(billInfo.getBillId());
							// Stores the whole bill first with quantity and cost signed like the
							// balance; it is replaced below if this bill is the one that reaches
							// the balance.
							costMap.put(billInfo.getDetailId(), new BigDecimal[]{billInfo.getQty().abs().multiply(new BigDecimal(balInfo.getQty().signum())), billInfo.getCost().abs().multiply(new BigDecimal(balInfo.getQty().signum())), billInfo.getPrice()});
							BigDecimal billQty = billInfo.getQty().abs();
							BigDecimal billCost = billInfo.getCost().abs().multiply(new BigDecimal(balInfo.getQty().signum()));
							int pricePrecision = billInfo.getPricePrecision();
							sumQty = sumQty.add(billQty);
							// Example: balance 10 at cost 100, newest bill 4 at 44, next bill 8 at
							// 72. The first adds 4, stays whole and adds 44 to sumCost; the second
							// brings sumQty to 12, so it keeps 10 minus 4 equals 6 with cost 100
							// minus 44 equals 56. If all bills total less than the balance, every
							// bill stays whole.
							if (sumQty.compareTo(balQty) >= 0) {
								BigDecimal newBillQty = balQty.subtract(sumQty.subtract(billQty)).multiply(new BigDecimal(balInfo.getQty().signum()));
								BigDecimal newBillCost = balCost.subtract(sumCost);
								// Rounding mode 4 is ROUND_HALF_UP; 56 over 6 at precision 10
								// gives 9.3333333333. A zero balance hits this branch on its first
								// bill with quantity 0, so price is 0 and the cost is the whole
								// balance cost.
								BigDecimal newBillPrice = newBillQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : newBillCost.divide(newBillQty, pricePrecision, 4);
								costMap.put(billInfo.getDetailId(), new BigDecimal[]{newBillQty, newBillCost, newBillPrice});
								break;
							}

							// Only bills fully consumed add to sumCost, so the crossing bill
							// absorbs whatever cost is left, keeping the total equal to the
							// balance cost.
							sumCost = sumCost.add(billCost);
						}
					}
				}
				// The reloaded rows carry the totalKey dimensions, element fields and detail ids
				// that insertBalSet needs, and are matched against costMap by detail id.
				try (DataSet costRecordDataSet = this.getUnionDataSet(detailIdSet.toArray(new Long[0]), billIdSet, null)) {
					this.insertFIFOBalance(costRecordDataSet, costMap);
				}
			}
		}
	}

	/**
	 * Deletes the current period's FIFO period rows whose opening quantity and cost are both zero
	 * within the account, material and range scope, then removes in/out relation data dated from
	 * the period start.
	 */
	public void calFIFOPeriodBal() {
		// 清除上月期间表
		QFilter q = new QFilter("costaccount", QCP.equals, costAccountId);
		q.and("period", QCP.equals, curPeriodId);
		// Rows with non-zero opening values are kept; only zero-opening rows are removed.
		q.and("beginqty", QCP.equals, BigDecimal.ZERO);
		q.and("begincost", QCP.equals, BigDecimal.ZERO);
		if(!materialSet.isEmpty()) {
			q.and("material", QCP.in, materialSet);
		}
		if(calRangeId != null && calRangeId != 0L) {
			q.and("calrange", QCP.equals, calRangeId);
		}
		DeleteServiceHelper.delete("cal_balance_fifo_period", q.toArray());
		// Relations are cleared by account and material only; the range filter does not apply
		// there.
		delCurPeriodRelation();
	}
	
	/**
	 * Regenerates cross-period adjustment bills for outbound entries. Earlier generated bills are
	 * removed first, so reruns do not stack. Each inbound adjustment entry is traced through split
	 * cost records to its ancestor inbound entry, whose in/out relation lists the outbound
	 * entries; each outbound entry gets its own bill with a quantity-weighted share of the amount.
	 * New bills are saved, reloaded and audited with per-element detail parameters, and any audit
	 * failure raises KDBizException.
	 */
	public void handlePreCostAdjustBills() {
		// 1.清空上个月成本调整单，当前期间和当前成本范围
		delPreCostAdjustBills();
		// 2.获取入库的全领用成本调整单
		DataSet inAdjustBills = getInAllAdjustSet();
		Set<Long> childRecordEntryIds = new HashSet<>(16);
		Set<Long> inCostAdjustIds = new HashSet<>(16);
		// Iterating a copy leaves inAdjustBills available for the loop in step five.
		for (Row row : inAdjustBills.copy()) {
			childRecordEntryIds.add(row.getLong("invbillentryid"));
			inCostAdjustIds.add(row.getLong("id"));
		}
		// 3.拿到入库调整单关联分录对应的成本记录单原始的成本记录单分录
		Set<Long> motherRecordEntryIds = new HashSet<>(childRecordEntryIds.size());
		Map<Long, Long> childMotherRecordMap = new HashMap<>(childRecordEntryIds.size());
		// Inbound adjustments point at child cost record entries; the relation table is keyed by
		// the ancestor entry, so each child id is mapped to its ancestor here.
		DataSet childRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"entry.id,entry.ancestorentryid", new QFilter("entry.id", QCP.in, childRecordEntryIds).toArray(), null);
		for (Row row : childRecordDataSet) {
			motherRecordEntryIds.add(row.getLong("entry.ancestorentryid"));
			childMotherRecordMap.put(row.getLong("entry.id"), row.getLong("entry.ancestorentryid"));
		}
		// Full bills are needed in step five to copy header values and locate the matching
		// adjustment entry.
		Map<Object, DynamicObject> inCostAdjustMap = BusinessDataServiceHelper.loadFromCache(inCostAdjustIds.toArray(),
				"cal_costadjust_subentity");
		// 4.查询入库分录对应的采购关联出库数据
		QFilter q = new QFilter("inbillentryid", QCP.in, motherRecordEntryIds);
		DataSet relationDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_inoutrelation",
				"inbillid,inbillentryid,inbillnunber,inqty,sumoutqty,"
						+ "entry.outbillid as outbillid,entry.outbillentryid as outbillentryid,entry.outqty as outqty,entry.outbillnumber as outbillnumber",
				q.toArray(), null);
		Map<Long, RelationInfo> relationMap = new HashMap<>(16);
		// One RelationInfo per inbound entry; each result row repeats the inbound data and carries
		// one outbound entry.
		for (Row row : relationDataSet) {
			Long inEntryId = row.getLong("inbillentryid");
			RelationInfo relationInfo = relationMap.get(inEntryId);
			if (relationInfo == null) {
				relationInfo = new RelationInfo();
				String inBillNum = row.getString("inbillnunber");
				Long inBillId = row.getLong("inbillid");
				// The inbound quantity is read from the first row seen for the entry; it is the
				// denominator when prorating each outbound share.
				relationInfo.allQty = row.getBigDecimal("inqty");
				relationMap.put(inEntryId, relationInfo);
			}
			// Rows without an outbound entry still register the inbound entry, so it appears with
			// an empty list and is skipped in step five.
			if (row.getLong("outbillentryid") == null || row.getLong("outbillentryid") == 0L) {
				continue;
			}
			RelationEntry relationEntry = new RelationEntry();
			relationEntry.billNumber = row.getString("outbillnumber");
			relationEntry.billId = row.getLong("outbillid");
			relationEntry.billEntryId = row.getLong("outbillentryid");
			relationEntry.qty = row.getBigDecimal("outqty");
			relationInfo.addEntry(relationEntry);
		}
		// 5.添加成本调整单
		Set<DynamicObject> preCostAdjustBills = new HashSet<>(16);
		for (Row inAdjustBill : inAdjustBills) {
			Long inChildEntryId = inAdjustBill.getLong("invbillentryid");
			Long inEntryId = childMotherRecordMap.get(inChildEntryId);
			RelationInfo relationInfo = relationMap.get(inEntryId);
			// Adjustments whose inbound entry has no relation or no outbound entries produce no
			// bills.
			if(relationInfo == null || relationInfo.entrys.isEmpty()) {
				continue;
			}
			Long costAdjustId = inAdjustBill.getLong("id");
			DynamicObject inCostAdjustInfo = inCostAdjustMap.get(costAdjustId);
			// The currency's amount precision sets the scale of each prorated amount.
			int amtPrecision = inAdjustBill.getInteger("amtprecision");
			DynamicObjectCollection costAdjustEntrys = inCostAdjustInfo.getDynamicObjectCollection("entryentity");
			DynamicObject inCostAdjustEntry = null;
			// An adjustment bill can have several entries; only the one linked to this child cost
			// record entry is prorated.
			for (DynamicObject entry : costAdjustEntrys) {
				if (inChildEntryId.compareTo(entry.getLong("invbillentryid")) != 0) {
					continue;
				}
				inCostAdjustEntry = entry;
				break;
			}
			if (inCostAdjustEntry != null) {
				BigDecimal sumCost = BigDecimal.ZERO;
				BigDecimal inAdjustCost = inCostAdjustEntry.getBigDecimal("adjustamt");
				// 生成成本调整单
				int entryIndex = 0;
				// Each outbound entry gets its own bill head, so n outbound entries yield up to n
				// new bills for one inbound adjustment.
				for (RelationEntry relationEntry : relationInfo.entrys) {
					// 生成成本调整单头
					DynamicObject preCostAdjustInfo = createCostAdjustHead(inCostAdjustInfo);
					// 生成调整单单据体--调整单单据体的流水
					DynamicObject preCostAdjustEntry = addCostAdjustBillEntry(relationInfo, relationEntry, amtPrecision,
							inCostAdjustInfo, inCostAdjustEntry, preCostAdjustInfo);
					sumCost = sumCost.add(preCostAdjustEntry.getBigDecimal("adjustamt"));
					// Only when every inbound unit has gone out does the last entry absorb
					// rounding. Example: 100 over outbound quantities 1, 1, 1 of 3 gives 33.33
					// each, summing 99.99, so the last becomes 33.34.
					if (entryIndex == relationInfo.entrys.size() - 1 && relationInfo.isAllOut()) {
						BigDecimal diffCost = inAdjustCost.subtract(sumCost);
						if (diffCost.compareTo(BigDecimal.ZERO) != 0) {
							preCostAdjustEntry.set("adjustamt",
									preCostAdjustEntry.getBigDecimal("adjustamt").add(diffCost));
						}
					}
					// A bill whose amount is zero after rounding and any correction is dropped,
					// though it was already created in memory.
					if (preCostAdjustEntry.getBigDecimal("adjustamt").compareTo(BigDecimal.ZERO) != 0) {
						preCostAdjustBills.add(preCostAdjustInfo);
					}
					entryIndex++;
				}
			}
		}
		// 保存入库成本调整单
		if (!preCostAdjustBills.isEmpty()) {
			// Saving first gives the bills ids; they are then reloaded so the audit operation runs
			// on the persisted objects.
			SaveServiceHelper.save(preCostAdjustBills.toArray(new DynamicObject[] {}));
			// 审核
			Set<Long> outAdjustIdset = new HashSet<>(preCostAdjustBills.size());
			for (DynamicObject info : preCostAdjustBills) {
				outAdjustIdset.add(info.getLong("id"));
			}
			// 保存数据，写入出库跨月调整单
			DynamicObject[] outCostAdjusts = BusinessDataServiceHelper.load(outAdjustIdset.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
			Map<Long, DynamicObject> inAdjEntryInfoMap = getInAdjEntryInfoMap(inCostAdjustMap.values().toArray(new DynamicObject[0]));
			//构建出库单流水分录
			List<CostAdjustDetailParams> paramsList = buildCostAdjustDetail(outCostAdjusts, inAdjEntryInfoMap);
			OperateOption option = OperateOption.create();
			String params = SerializationUtils.toJsonString(paramsList);
			// 传递序列化参数
			option.setVariableValue("CostAdjustDetailParms", params);
			option.setVariableValue("ishasright", "true");
			option.setVariableValue("ignoreValidation", "true");
			// 成本调整单 审核操作 参数组装
			OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", outCostAdjusts, option);
			// 保存结果
			if (!result.isSuccess()) {
				StringBuilder msg = new StringBuilder();
				msg.append(ResManager.loadKDString("成本调整单审核失败：", "GPAPrevCostAdjustHelper_1", "fi-calx-algox", new Object[0]));
				String errorMsg = result.getMessage();
				if (!StringUtils.isBlank(errorMsg)) {
					msg.append(errorMsg).append('\n');
				}

				// Each error or validation message is appended on its own line to the exception
				// text.
				List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
				for (IOperateInfo error : errors) {
					OperateInfo operror = (OperateInfo) error;
					msg.append(operror.getMessage()).append('\n');
				}
				throw new KDBizException(msg.toString());
			}
		}
	}

	/**
	 * Indexes every entry of the inbound adjustment bills by entry id, the value that new bills
	 * store in srcbillentryid.
	 */
	private Map<Long, DynamicObject> getInAdjEntryInfoMap(DynamicObject[] inCostAdjusts) {
		Map<Long, DynamicObject> entryInfosMap = new HashMap<>(16);
		for (DynamicObject inCostAdjust : inCostAdjusts) {
			DynamicObjectCollection entrys = inCostAdjust.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				entryInfosMap.put(entry.getLong("id"), entry);
			}
		}
		return entryInfosMap;
	}

	//构建出库单差异流水字段
	private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] outCostAdjusts,
													Map<Long, DynamicObject> inAdjEntryInfoMap) {
		// Produces at most one parameter per outbound entry: the first sub-entry of its source
		// inbound entry with a non-zero amount supplies the element and sub-element, while the
		// amount is the outbound entry's full adjustamt. Entries whose source is not in the map
		// add nothing.
		List<CostAdjustDetailParams> paramsList = new ArrayList<>();
		for (DynamicObject outDynamic : outCostAdjusts) {
			DynamicObjectCollection outcostadjustEntry = outDynamic.getDynamicObjectCollection("entryentity");//分录
			for(DynamicObject outentry : outcostadjustEntry){
				long entryId = outentry.getLong("id");
				Long srcBillEntryId = outentry.getLong("srcbillentryid");
				if(inAdjEntryInfoMap.containsKey(srcBillEntryId)){
					DynamicObjectCollection inEntryDetails = inAdjEntryInfoMap.get(srcBillEntryId).getDynamicObjectCollection("subentryentity");
					for(DynamicObject detail : inEntryDetails) {
						BigDecimal subAdjustamt = detail.getBigDecimal("sub_adjustamt");
						if (subAdjustamt != null && subAdjustamt.compareTo(BigDecimal.ZERO) != 0) {
							CostAdjustDetailParams param = new CostAdjustDetailParams();
							param.setAdjustAmt(outentry.getBigDecimal("adjustamt"));
							param.setEntryid(entryId);
							param.setCostElementId(detail.getLong("costelement.id"));
							param.setCostSubElementId(detail.getLong("costsubelement.id"));
							paramsList.add(param);
							break;
						}
					}
				}
			}
		}
		return paramsList;
	}

	/**
	 * Adds one entry to the new bill, copying stock dimensions from the inbound adjustment entry,
	 * linking the inventory fields to the outbound relation entry and the source fields to the
	 * inbound adjustment.
	 */
	private DynamicObject addCostAdjustBillEntry(RelationInfo relationInfo, RelationEntry relationEntry, int amtPrecision, DynamicObject inCostAdjustInfo, DynamicObject inCostAdjustEntry, DynamicObject preCostAdjustBillInfo) {
		DynamicObject entry = preCostAdjustBillInfo.getDynamicObjectCollection("entryentity").addNew();
		entry.set("storageorgunit", inCostAdjustEntry.get("storageorgunit"));
		entry.set("material", inCostAdjustEntry.get("material"));
		entry.set("mversion", inCostAdjustEntry.get("mversion"));
		entry.set("assist", inCostAdjustEntry.get("assist"));
		entry.set("lot", inCostAdjustEntry.get("lot"));
		entry.set("baseunit", inCostAdjustEntry.get("baseunit"));
		BigDecimal inAdjustAmt = inCostAdjustEntry.getBigDecimal("adjustamt");
		BigDecimal allQty = relationInfo.allQty;
		BigDecimal outQty = relationEntry.qty;
		// Share equals inbound amount times outbound quantity over inbound quantity, rounded half
		// up. Example: 100 times 2 over 3 at precision 2 gives 66.67. An inbound quantity of zero
		// makes divide throw ArithmeticException.
		BigDecimal outAdjustAmt = inAdjustAmt.multiply(outQty).divide(allQty, amtPrecision, BigDecimal.ROUND_HALF_UP);
		entry.set("adjustamt", outAdjustAmt);
		entry.set("warehouse", inCostAdjustEntry.get("warehouse"));
		entry.set("location", inCostAdjustEntry.get("location"));
		entry.set("ownertype", "bos_org");
		entry.set("owner", inCostAdjustEntry.get("owner"));
		entry.set("ecostcenter", inCostAdjustEntry.get("ecostcenter"));
		entry.set("project", inCostAdjustEntry.get("project"));
		// Sets the business type on the bill head, not on the entry.
		preCostAdjustBillInfo.set("biztype", "B");
		entry.set("invbizdate", inCostAdjustEntry.get("invbizdate"));
		entry.set("invauditdate", inCostAdjustEntry.get("invauditdate"));
		entry.set("invbizentityobject", "cal_costrecord");
		// The adjustment lands on the outbound cost record entry taken from the relation.
		entry.set("invbillid", relationEntry.billId);
		entry.set("invbillentryid", relationEntry.billEntryId);
		entry.set("invbillnum", relationEntry.billNumber);
		entry.set("srcbilltype", 986031578352241664L);
		entry.set("srcbizentityobject", "cal_costadjust_subentity");
		entry.set("srcbillnum", inCostAdjustInfo.get("billno"));
		entry.set("srcentryseq", inCostAdjustEntry.get("seq"));
		entry.set("srcbillid", inCostAdjustInfo.get("id"));
		// buildCostAdjustDetail looks this id up in the inbound entry map to find the cost
		// element.
		entry.set("srcbillentryid", inCostAdjustEntry.get("id"));
		entry.set("invtype", inCostAdjustEntry.get("invtype"));
		entry.set("invstatus", inCostAdjustEntry.get("invstatus"));
		entry.set("calrange", inCostAdjustEntry.get("calrange"));
		entry.set("caldimension", inCostAdjustEntry.get("caldimension"));
		entry.set("accounttype", inCostAdjustEntry.get("accounttype"));
		//赋值扩展维度
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
		CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costAdjustEntityType, entry, inCostAdjustEntry);

		return entry;
	}

	/**
	 * Builds an unsaved adjustment bill head copying organization, account, bill type, currency,
	 * period, admin org and dates from the inbound bill, numbered by the code rule for its
	 * calculation organization.
	 */
	private DynamicObject createCostAdjustHead(DynamicObject costAdjustInfo) {
		// 1.生成单据对象
		DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
		// 2.赋值单据头
		costAdjustBill.set("calorg", costAdjustInfo.getDynamicObject("calorg"));
		// 赋值成本账簿
		costAdjustBill.set("costaccount", costAdjustInfo.getDynamicObject("costaccount"));
		// The calculation organization's primary key, as a string, selects the numbering rule
		// scope.
		String number = createBillNo(costAdjustBill, String.valueOf(costAdjustInfo.getDynamicObject("calorg").getPkValue()));/*确定编码规则*/
		costAdjustBill.set("billno", number);
		// 赋值单据状态
		costAdjustBill.set("billstatus", "B");
		// 赋值类型
		costAdjustBill.set("biztype", "B");
		// 赋值单据类型
		costAdjustBill.set("billtype", costAdjustInfo.getDynamicObject("billtype"));
		// 赋值币别
		costAdjustBill.set("currency", costAdjustInfo.get("currency"));
		// 赋值期间
		costAdjustBill.set("period", costAdjustInfo.get("period"));
		// 赋值单据来源
		costAdjustBill.set("createtype", "V");
		// Together with createtype V, this marks bills that delPreCostAdjustBills later finds and
		// removes before regenerating.
		costAdjustBill.set("difftype", "B");
		// 赋值管理组织
		costAdjustBill.set("adminorg", costAdjustInfo.getDynamicObject("adminorg"));
		// 赋值业务日期
		costAdjustBill.set("bizdate", costAdjustInfo.getDate("bizdate"));
		// 赋值记账日期
		costAdjustBill.set("bookdate", costAdjustInfo.getDate("bookdate"));
		// The current user and one timestamp fill creator, modifier and auditor fields alike.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Date date = TimeServiceHelper.now();
		// 赋值创建人
		costAdjustBill.set("creator", userId);
		// 赋值创建日期
		costAdjustBill.set("createtime", date);
		// 赋值修改人
		costAdjustBill.set("modifier", userId);
		// 赋值修改日期
		costAdjustBill.set("modifytime", date);
		// 赋值审核人
		costAdjustBill.set("auditor", userId);
		// 赋值审核日期
		costAdjustBill.set("auditdate", date);
		// 赋值客户来源
		costAdjustBill.set("cstype", "bd_customer");
		return costAdjustBill;
	}

	/**
	 * Asks the code rule service for a number; a null, empty or blank result falls back to the
	 * current time in milliseconds as a string.
	 */
	private String createBillNo(DynamicObject bill, String orgId) {
		String billNo = CodeRuleServiceHelper.getNumber(null, bill, orgId);
		if (StringUtils.isEmpty(billNo) ||"".equals(billNo.trim())) {
			billNo = String.valueOf(System.currentTimeMillis());
		}
		return billNo;
	}

	/**
	 * Selects audited adjustment bills of the current period with the listed source types whose
	 * cross-period entries link to records dated before the period start, within range and
	 * material scope.
	 */
	private DataSet getInAllAdjustSet() {
		QFilter filter = new QFilter("createtype", QCP.in, PREVCOST_ADJUSTBILL_CREATETYPE);// 成本调整单单据来源类型
		filter.and("billstatus", QCP.equals, "C");// 单据状态已审核
		filter.and("costaccount", QCP.equals, costAccountId);// 成本账簿
		filter.and("entryentity.invbizdate", QCP.less_than, beginDate);//关联分录的业务日期早于当前期间开始日期
		filter.and("period", QCP.equals, curPeriodId);// 当前月的期间
		filter.and("entryentity.accounttype", QCP.equals, AccountTypeEnum.FIN_FOUT_PERIOD.getValue());// 跨期间调整
		if (calRangeId != null && calRangeId != 0L) {
			filter.and("entryentity.calrange", QCP.equals, calRangeId);
		}
		if (!materialSet.isEmpty()) {
			filter.and("entryentity.material", QCP.in, materialSet);
		}
		// One row per adjustment entry: bill id, currency amount precision, entry id and the
		// linked cost record entry id.
		DataSet inAllAdjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
				"id,currency.amtprecision as amtprecision,entryentity.id as entryid,entryentity.invbillentryid as invbillentryid",
				filter.toArray(), null);
		return inAllAdjustSet;
	}

	/**
	 * Finds the audited type V cross-period bills of the current period in scope, unaudits them
	 * with write-offs undone, and deletes them only if the unaudit succeeds; a failure throws
	 * KDBizException with the collected messages and nothing is deleted.
	 */
	private void delPreCostAdjustBills() {
		QFilter filter = new QFilter("createtype", QCP.equals, "V");// 从调整单跨月带过来的来源类型：跨月调整
		filter.and("billstatus", QCP.equals, "C");// 单据状态已审核
		filter.and("costaccount", QCP.equals, costAccountId);// 成本账簿
		filter.and("period", QCP.equals, curPeriodId);
		filter.and("entryentity.accounttype", QCP.equals, AccountTypeEnum.FIN_FOUT_PERIOD.getValue());// 核算方式：跨期间调整
		if (calRangeId != null && calRangeId != 0L) {
			filter.and("entryentity.calrange", QCP.equals, calRangeId);
		}
		if (!materialSet.isEmpty()) {
			filter.and("entryentity.material", QCP.in, materialSet);
		}
		Set<Long> outAdjustIds = new HashSet<>(16);
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity","id", filter.toArray(), null)){
			for (Row row : dataSet) {
				outAdjustIds.add(row.getLong("id"));
			}
		}

		// With no generated bills there is nothing to unaudit.
		if(outAdjustIds.isEmpty()) {
			return;
		}
		OperateOption op = OperateOption.create();
		op.setVariableValue("unwriteoff", "true");
		op.setVariableValue("ishasright", "true");
		op.setVariableValue("ignoreValidation", "true");
		OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", outAdjustIds.toArray(), op);
		if (!result.isSuccess()) {
			List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
			StringBuilder msg = new StringBuilder();
			msg.append(ResManager.loadKDString("成本调整单反审核失败：", "GPAPrevCostAdjustHelper_0", "fi-calx-algox", new Object[0]));
			String errorMsg = result.getMessage();
			if (!StringUtils.isBlank(errorMsg)) {
				msg.append(errorMsg).append('\n');
			}

			if (!errors.isEmpty()) {
				for (IOperateInfo error : errors) {
					OperateInfo operror = (OperateInfo)error;
					msg.append(operror.getMessage()).append('\n');
				}
			}
			throw new KDBizException(msg.toString());
		} else {
			// Deletion runs after the unaudit, so only bills no longer audited are removed.
			DeleteServiceHelper.delete("cal_costadjust_subentity", new QFilter[]{new QFilter("id", QCP.in, outAdjustIds)});
		}
	}

	/**
	 * Deletes relation headers whose inbound date is on or after the period start, then relation
	 * entries whose outbound date is on or after it, limited to the account and materials.
	 */
	private void delCurPeriodRelation() {
		QFilter q = new QFilter("costaccount", QCP.equals, costAccountId);
		if(!materialSet.isEmpty()) {
			q.and("material", QCP.in, materialSet);
		}
		QFilter q1 = new QFilter("inbilldate", QCP.large_equals, beginDate);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_inoutrelation", "id", new QFilter[] { q, q1 }, null);
		try(dataSet){
			Set<Long> relationIds = new HashSet<>(16);
			for (Row row : dataSet) {
				relationIds.add(row.getLong("id"));
			}
			if(!relationIds.isEmpty()) {
				// Ids are deleted in batches of 1000 so no single delete carries an unbounded id
				// list.
				Lists.partition(new ArrayList<Long>(relationIds), 1000).forEach(list ->{
					DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_inoutrelation"), list.toArray());
				});
			}
		}
		// Separate query because outbound dates live on the entries: entries can go while their
		// header stays.
		QFilter q2 = new QFilter("entry.outbilldate", QCP.large_equals, beginDate);
		DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_inoutrelation", "entry.id", new QFilter[] { q, q2 }, null);
		try(dataSet1) {
			Set<Long> relationEntryIds = new HashSet<>(16);
			for (Row row : dataSet1) {
				relationEntryIds.add(row.getLong("entry.id"));
			}
			if(!relationEntryIds.isEmpty()) {
				Lists.partition(new ArrayList<Long>(relationEntryIds), 1000).forEach(list ->{
					// Entries are removed with direct SQL on the entry table, 1000 ids per
					// statement, on the calculation database route.
					String delEntrySql = "delete from t_cal_inoutrelationentry where fentryid in (" + StringUtils.join(list.toArray(), ',') + ")";
					DB.execute(CommonUtils.getCalDBRouteKey(), delEntrySql);
				});
			}
		}
	}
	
	/**
	 * Splits the reloaded bill details by whether their calculation range has entries, builds
	 * balance rows with the matching key fields, then deletes the scoped rows of the target entity
	 * and saves the new ones in one batch.
	 */
	private void insertFIFOBalance(DataSet billDataSet, Map<Long, BigDecimal[]> costMap) {
		Set<Long> calRangeSet = new HashSet<>(16);
		for(Row row : billDataSet.copy()) {
			// Rows without a range (id 0) are left out of the lookup.
			long calRangeId = row.getLong("calRange");
			if(calRangeId != 0) {
				calRangeSet.add(calRangeId);
			}
		}
		DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange", "id,entry.id", new QFilter("id", QCP.in, calRangeSet).toArray(), null);
		try(calRangeDataSet) {
			calRangeSet.clear();
			for(Row row1 : calRangeDataSet) {
				// After clearing, the set holds only ranges that returned an entry row, so ranges
				// with no entries fall to the divide-basis branch.
				if(row1.getLong("entry.id") != 0) {
					calRangeSet.add(row1.getLong("id"));
				}
			}
		}
		// Without any range that has entries, every row is keyed by divide basis.
		if(!calRangeSet.isEmpty()) {
			DataSet calRangeDataSet1 = billDataSet.copy().filter(new QFilter("calrange", QCP.in, calRangeSet).toString());
			if(!calRangeDataSet1.isEmpty()) {
				handleCalRangeDataSet(calRangeDataSet1, costMap);
			}
			DataSet divideDataSet = billDataSet.copy().filter(new QFilter("calrange", QCP.not_in, calRangeSet).toString());
			if(!divideDataSet.isEmpty()) {
				handleDivideDataSet(divideDataSet, costMap);
			}
		}else {
			handleDivideDataSet(billDataSet.copy(), costMap);
		}
		// 删除计算失败或以前计算生成的数据
		QFilter q = new QFilter("costaccount", QCP.equals, costAccountId);
		if(!materialSet.isEmpty()) {
			q.and("material", QCP.in, materialSet);
		}
		if(calRangeId != null && calRangeId != 0) {
			q.and("calrange", QCP.equals, calRangeId);
		}
		String entityName = "cal_balance_fifo_period";
		if(isRealTimeBal) {
			entityName = "cal_balance_fifo";
		}
		// Old rows are deleted after the new ones are built and just before saving, scoped by
		// account, material and range.
		DeleteServiceHelper.delete(entityName, q.toArray());
		if(!insertBalSet.isEmpty()) {
			SaveServiceHelper.save(insertBalSet.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Keys each row by calculation range plus its calculation-dimension fields. Example: a
	 * non-zero caldimension whose trimmed string is "lot" gives fields calrange, lot, costelement,
	 * costsubelement; a zero caldimension gives calrange, costelement, costsubelement.
	 */
	private void handleCalRangeDataSet(DataSet finalDataSet, Map<Long, BigDecimal[]> costMap) {
		for(Row row : finalDataSet) {
			long caldimensionid = row.getLong("caldimension");
			String caldimension = row.getString("caldimensionstr");
			String calKey = "";
			if (caldimensionid != 0) {
				calKey = "calrange" + "," + CommonUtils.trimComma(caldimension);
			}else {
				calKey = "calrange";
			}
			calKey = calKey + "," + "costelement,costsubelement";
			String[] onFields = calKey.split(",");// 从余额到成本记录字段关联
			insertBalSet(onFields, row, costMap);
		}
	}

	/**
	 * Keys each row by the account's divide-basis fields, adding calculation-dimension fields when
	 * the row has one. Example: divide basis "material,warehouse" and dimension "lot" give
	 * material, warehouse, lot, costelement, costsubelement.
	 */
	private void handleDivideDataSet(DataSet finalDataSet, Map<Long, BigDecimal[]> costMap) {
		for(Row row : finalDataSet) {
			long caldimensionid = row.getLong("caldimension");
			String dividebasis = row.getString("dividebasisstr");
			String caldimension = row.getString("caldimensionstr");
			String calKey = "";
			if (caldimensionid != 0) {
				calKey = CommonUtils.trimComma(dividebasis)+ "," + CommonUtils.trimComma(caldimension);
			}else {
				calKey = CommonUtils.trimComma(dividebasis);
			}
			calKey = calKey + "," + "costelement,costsubelement";
			String[] onFields = calKey.split(",");// 从余额到成本记录字段关联
			insertBalSet(onFields, row, costMap);
		}
	}

	/**
	 * Returns one row per balance and cost element with its ending quantity and cost, from the new
	 * cal_bal model or from the older header and detail tables.
	 */
	private DataSet getBalDataSet() {
		QFilter q = new QFilter("costaccount", QCP.equals, costAccountId);
		q.and("period", QCP.less_than, periodNum);// 小于当前月
		// With period below and endperiod at or above the current number, only rows open across
		// the current period are returned.
		q.and("endperiod", QCP.large_equals, periodNum);// 大于等于当前月
		if(!materialSet.isEmpty()) {
			q.and("material", QCP.in, materialSet);
		}
		if(calRangeId != null && calRangeId != 0) {
			q.and("calrange", QCP.equals, calRangeId);
		}
		// The new model keeps element fields on the balance row itself, so no detail join is
		// needed.
		if(CalBalanceModelHelper.isNewBalance()) {
			String selectFileds = getBalSelects(false) + ",id as detailbalid,costelement,costsubelement,baseqty_bal as balqty,actualcost_bal as balcost";
			Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
			// When balance compression is on, the rows come from a service returning a cache id,
			// which is turned into a DataSet and reduced to the same columns as the direct query.
			if(balCompress) {
				Set<String> otherDims = new HashSet<>(16);
				otherDims.add("id");
				otherDims.add("costelement");
				otherDims.add("costsubelement");
				otherDims.add("caldimension.caldimension");
				otherDims.add("costaccount.dividebasis.dividebasis");
				String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalUncompressService",
						"getBalancDataSetDetail", new Object[] { false , false, otherDims, Collections.singletonList(q)});
				DataSet data = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(getClass().getName()), true);
				data = data.select(selectFileds);
				return data;
			}else {
				return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", selectFileds, q.toArray(), null);
			}
		}else {
			// The older model stores quantities on detail rows, so header ids are gathered first
			// and details fetched by balid.
			DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", getBalSelects(false), q.toArray(), null);
			Set<Long> balIdSet = new HashSet<>();
			for(Row row : balDataSet.copy()) {
				balIdSet.add(row.getLong("id"));
			}
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail", "id,balid,costelement,costsubelement,periodendqty as balqty,periodendactualcost as balcost", new QFilter("balid", QCP.in, balIdSet).toArray(), null);
			// The left join keeps headers without details; their element, quantity and cost
			// columns are then null. getBalSelects(true) is used because the header columns
			// already carry their aliases.
			return balDataSet.join(detailDataSet, JoinType.LEFT).on("id", "balid").select(getBalSelects(true).split(","), new String[] {"id as detailbalid", "costelement", "costsubelement", "balqty", "balcost"}).finish();
		}
	}

	/**
	 * Builds one unsaved balance row for a reloaded bill detail. The ending quantity, cost and
	 * unit cost come from costMap when it has the detail id, otherwise from the row's own bill
	 * values; the onFields key fields are copied by name.
	 */
	private void insertBalSet(String[] onFields, Row row, Map<Long, BigDecimal[]> costMap) {
		String entityName = "cal_balance_fifo_period";
		if(isRealTimeBal) {
			entityName = "cal_balance_fifo";
		}
		DynamicObject balInfo = BusinessDataServiceHelper.newDynamicObject(entityName);
		long detailId = row.getLong("detailid");
		balInfo.set("costaccount", costAccountId);
		balInfo.set("calorg", calOrgId);
		balInfo.set("currency", row.get("currency"));
		balInfo.set("baseunit", row.get("baseunit"));
		balInfo.set("material", row.get("material"));
		
		// 余额单据相关字段
		balInfo.set("auditdate", row.get("auditdate"));
		balInfo.set("billno", row.get("billno"));
		balInfo.set("billentryid", row.get("eid"));
		balInfo.set("bizdate", row.get("bizdate"));
		balInfo.set("calrange", row.get("calrange"));
		// 余额字段初始化
		if(!isRealTimeBal) {
			// Only the period table gets a period; the real-time table does not.
			balInfo.set("period", curPeriodId);
		}
		BigDecimal[] costs = (costMap == null) ? null : costMap.get(detailId);
		if(costs != null) {
			balInfo.set("endqty", costs[0]);
			balInfo.set("endcost", costs[1]);
			balInfo.set("endunitcost", costs[2]);
		}else {
			balInfo.set("endqty", row.get("billqty"));
			balInfo.set("endcost", row.get("billcost"));
			balInfo.set("endunitcost", row.get("unitactualcost"));
		}
		// 经济要素相关字段
		balInfo.set("entryseq", row.get("entryseq"));
		// Each key field name is both the column of the row and the property of the balance row.
		for(String field : onFields) {
			balInfo.set(field, row.get(field));
		}
		insertBalSet.add(balInfo);
	}
	
	/**
	 * With isAlias false the dimension strings are reached through references and aliased; with
	 * true the already-aliased names are used, as needed after a join.
	 */
	private String getBalSelects(boolean isAlias) {
		if(isAlias) {
			return dimFields + "," + "id,calorg,calrange,caldimensionstr,dividebasisstr";
		}else {
			return dimFields + "," + "id,calorg,calrange,caldimension.caldimension as caldimensionstr," +
					"costaccount.dividebasis.dividebasis as dividebasisstr";
		}
	}

	/**
	 * Returns the audited FIFO bill history: in the start period only that period's init bills,
	 * otherwise init bills and non-split cost records up to the previous period, with cost
	 * records' costs raised by their adjustments.
	 */
	private DataSet getBillDataSet() {
		DataSet dataSet = null;
			if(isStartPeriod) {// 使用初始化核算单做每月期初数
				QFilter q = new QFilter("costaccount", QCP.equals, costAccountId);
				q.and("period", QCP.equals, curPeriodId);
				if(!materialSet.isEmpty()) {
					q.and("entryentity.material", QCP.in, materialSet);
				}
				if(calRangeId != null && calRangeId != 0) {
					q.and("entryentity.calrange", QCP.equals, calRangeId);
				}
				q.and("entryentity.accounttype", QCP.equals, AccountTypeEnum.FIFO.getValue());
				q.and("billstatus", QCP.equals, "C");
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", getInitBillSelects(), q.toArray(), null);
			}else {
				// 前面所有期间的所有核算结果
				QFilter q = new QFilter("costaccount", QCP.equals, costAccountId);
				// The period bound compares period ids with the previous period's id.
				q.and("period", QCP.less_equals, prePeriodId);
				if(!materialSet.isEmpty()) {
					q.and("entryentity.material", QCP.in, materialSet);
				}
				if(calRangeId != null && calRangeId != 0) {
					q.and("entryentity.calrange", QCP.equals, calRangeId);
				}
				q.and("entryentity.accounttype", QCP.equals, AccountTypeEnum.FIFO.getValue());
				q.and("billstatus", QCP.equals, "C");
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", getInitBillSelects(), q.toArray(), null);
				// 业务单据初始过来的流水
				q = new QFilter("costaccount", QCP.equals, costAccountId);
				q.and("period", QCP.less_equals, prePeriodId);
				// When the previous period's dates are found, cost records are also capped by its
				// end date.
				Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(prePeriodId);
				if(periodDates != null && periodDates.length > 1) {
					q.and("bookdate", QCP.less_equals, periodDates[1]);
				}
				if(!materialSet.isEmpty()) {
					q.and("entry.material", QCP.in, materialSet);
				}
				if(calRangeId != null && calRangeId != 0) {
					q.and("entry.calrange", QCP.equals, calRangeId);
				}
				q.and("entry.accounttype", QCP.equals, AccountTypeEnum.FIFO.getValue());
				// Split records are excluded here; their adjustments are rolled onto the ancestor
				// entry below.
				q.and("isinitbill", QCP.equals, Boolean.FALSE);
				q.and("issplitcreate", QCP.equals, Boolean.FALSE);
				q.and("billstatus", QCP.equals, "C");
				DataSet costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", getBillSelects(), q.toArray(), null);
				Set<Long> bizBillIds = new HashSet<>(16);
				Set<Long> ancestorEntryids = new HashSet<>(16);
				// A copy is iterated so costRecordDS can still be mapped and unioned later.
				for(Row row : costRecordDS.copy() ) {
					ancestorEntryids.add(row.getLong("entryid"));
					bizBillIds.add(row.getLong("bizbillid"));
				}
				//查询拆分单据的流水
				q = new QFilter("costaccount", QCP.equals, costAccountId);
				q.and("period", QCP.less_equals, prePeriodId);
				if(periodDates != null && periodDates.length > 1) {
					q.and("bookdate", QCP.less_equals, periodDates[1]);
				}
				// Split children of the loaded entries and bills are found only to map each child
				// entry to its ancestor.
				q.and("issplitcreate", QCP.equals, Boolean.TRUE);
				q.and("entry.ancestorentryid", QCP.in, ancestorEntryids);
				q.and("bizbillid", QCP.in, bizBillIds);
				DataSet childCostRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.ancestorentryid,entry.id", q.toArray(), null);
				Map<Long, Long> childMotherRecordMap = new HashMap<>(16);
				for (Row row : childCostRecordDS) {
					childMotherRecordMap.put(row.getLong("entry.id"), row.getLong("entry.ancestorentryid"));
				}

				// 获取成本调整单金额
				q = new QFilter("costaccount", QCP.equals, costAccountId);
				q.and("period", QCP.less_equals, prePeriodId);
				if (periodDates != null && periodDates.length > 1) {
					q.and("bookdate", QCP.less_equals, periodDates[1]);
				}
				Set<Long> allIdSet = new HashSet<>(16);
				allIdSet.addAll(childMotherRecordMap.keySet());
				allIdSet.addAll(ancestorEntryids);
				// Adjustments are loaded for both child and ancestor entries, so each amount can
				// be credited to its ancestor.
				q.and("entryentity.invbillentryid", QCP.in, allIdSet);
				Map<Long, Map<Long, BigDecimal>> adjustAmtMap = new HashMap<>(16);
				// 关联入库成本调整单信息
				DataSet costAdjustDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
						"entryentity.invbillentryid,entryentity.subentryentity.costsubelement,entryentity.subentryentity.sub_adjustamt", q.toArray(), null);
				// Amounts are summed per linked entry and cost sub-element.
				for (Row row : costAdjustDS) {
					Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap
							.get(row.getLong("entryentity.invbillentryid"));
					if (subelementAmtMap == null) {
						subelementAmtMap = new HashMap<>(16);
						adjustAmtMap.put(row.getLong("entryentity.invbillentryid"), subelementAmtMap);
					}
					Long subElementKey = row.getLong("entryentity.subentryentity.costsubelement");
					BigDecimal subAdjustAmt = row.getBigDecimal("entryentity.subentryentity.sub_adjustamt");
					BigDecimal oldSubAdjustAmt = subelementAmtMap.get(subElementKey);
					subelementAmtMap.put(subElementKey, oldSubAdjustAmt == null ? subAdjustAmt : oldSubAdjustAmt.add(subAdjustAmt));
				}
				//汇总计算按照母分录计算成本调整单分摊差异的调整
				Map<String, BigDecimal> motherRecord_adjustAmtMap = new HashMap<>(16);
				// Example: children c1 and c2 of ancestor m carry 5 and 3 for sub-element s; key
				// "m|s" holds 8.
				for (Map.Entry<Long, Long> childEntry : childMotherRecordMap.entrySet()) {
					long childEntryId = childEntry.getKey().longValue();
					long ancestorEntryId = childEntry.getValue().longValue();
					Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap.get(childEntryId);
					if (subelementAmtMap != null) {
						for (Map.Entry<Long, BigDecimal> subEntry : subelementAmtMap.entrySet()) {
							long subElementId = subEntry.getKey().longValue();
							BigDecimal adjustAmt = subEntry.getValue();
							BigDecimal totalAmt = motherRecord_adjustAmtMap.get(ancestorEntryId + "|" + subElementId);
							if (totalAmt == null) {
								totalAmt = BigDecimal.ZERO;
							}
							totalAmt = totalAmt.add(adjustAmt);
							motherRecord_adjustAmtMap.put(ancestorEntryId + "|" + subElementId, totalAmt);
						}
					}
				}
				// The ancestor's own adjustments join the same key; with 2 on m itself, "m|s"
				// reaches 10.
				for (Long entryid : ancestorEntryids) {
					Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap.get(entryid);
					if (subelementAmtMap != null) {
						for (Map.Entry<Long, BigDecimal> subEntry : subelementAmtMap.entrySet()) {
							long subElementId = subEntry.getKey().longValue();
							BigDecimal adjustAmt = subEntry.getValue();
							BigDecimal totalAmt = motherRecord_adjustAmtMap.get(entryid + "|" + subElementId);
							if (totalAmt == null) {
								totalAmt = BigDecimal.ZERO;
							}
							totalAmt = totalAmt.add(adjustAmt);
							motherRecord_adjustAmtMap.put(entryid + "|" + subElementId, totalAmt);
						}
					}
				}
				// Adds each key's total to billcost on the record row whose entryid and
				// costsubelement match, leaving other rows unchanged.
				costRecordDS = costRecordDS.map(new AddAdjustAmtFunction(costRecordDS.getRowMeta(),
						motherRecord_adjustAmtMap));
				// Union relies on getInitBillSelects and getBillSelects producing the same columns
				// in the same order.
				dataSet = dataSet.union(costRecordDS);
			}
			return dataSet;
	}
	
	/**
	 * Builds the cost record select list: dimension fields first, then element, quantity, cost,
	 * precision, ordering and range columns, in the order getInitBillSelects repeats for the
	 * union.
	 */
	private String getBillSelects() {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
		String entryName = "entry";
		// 1.经济要素维度赋值
		String[] fields = dimFields.split(",");
		for(String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			// Fields defined on an entry need the entry prefix; header fields are selected
			// directly, and both are aliased to the plain field name.
			if(p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			}else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		// 2.查询其它字段
		selects.append("id,bizbillid,entry.subentrycostelement.costelement as costelement,entry.subentrycostelement.costsubelement as costsubelement,calbilltype,");
		selects.append("entry.baseqty as billqty,entry.subentrycostelement.sub_actualcost as billcost,entry.subentrycostelement.sub_unitactualcost as billunitcost,entry.subentrycostelement.id as detailid,entry.id as entryid,");
		// Price precision is the constant 10 for every row, used for the crossing bill's unit
		// price in calculate.
		selects.append("10 as priceprecision,localcurrency.amtprecision as amtprecision,entry.baseunit.precision as qtyprecision,");
		selects.append("bizdate,billno,auditdate,entry.seq as entryseq,'costrecord' as entityobject");
		selects.append(",calorg,entry.calrange as calrange,entry.caldimension.caldimension as caldimensionstr," +
				"costaccount.dividebasis.dividebasis as dividebasisstr");
		return selects.toString();
	}

	// 查询初始化核算单的维度数据
	private String getInitBillSelects() {
		// Mirrors getBillSelects for cal_initbill, filling bizbillid with 0 and calbilltype with
		// IN so both sets union with one schema.
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
		String entryName = "entryentity";
		// 1.核算维度赋值
		String[] fields = dimFields.split(",");
		for(String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if(p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			}else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		// 2.查询其它字段
		selects.append("id,0L as bizbillid,entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,'IN' as calbilltype,");
		selects.append("entryentity.baseqty as billqty,entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.sub_price as billunitcost,entryentity.subentryentity.id as detailid,entryentity.id as entryid,");
		selects.append("10 as priceprecision,localcurrency.amtprecision as amtprecision,entryentity.baseunit.precision as qtyprecision,");
		selects.append("bizdate,billno,auditdate,entryentity.seq as entryseq,'calinitbill' as entityobject");
		selects.append(",calorg,entryentity.calrange as calrange,entryentity.caldimension.caldimension as caldimensionstr," +
				"costaccount.dividebasis.dividebasis as dividebasisstr");
		return selects.toString();
	}
	
	// 定义余额表的经济要素维度
	private void initBalanceDimFields() {
		// Collects the balance entity's main and dimension fields, falling back to a fixed list
		// when the metadata returns none.
		Set<BizDataType> bizDataTypeSet = new HashSet<>(16);
		bizDataTypeSet.add(BizDataType.MAIN);
		bizDataTypeSet.add(BizDataType.DIM);
		List<String> dimFieldList = new ArrayList<>(32);
		// The source entity follows the same balance-model switch as getBalDataSet, so the fields
		// match the queried table.
		String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balancemodel";
		Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData(balanceEntity, bizDataTypeSet);
		if(fieldMap.get(BizDataType.MAIN) != null) {
			dimFieldList.addAll(fieldMap.get(BizDataType.MAIN));
		}
		if(fieldMap.get(BizDataType.DIM) != null) {
			dimFieldList.addAll(fieldMap.get(BizDataType.DIM));
		}
		// 取默认值
		if(dimFieldList.isEmpty()) {
			dimFieldList.add("costaccount");
			dimFieldList.add("storageorgunit");
			dimFieldList.add("ownertype");
			dimFieldList.add("owner");
			dimFieldList.add("material");
			dimFieldList.add("assist");
			dimFieldList.add("lot");
			dimFieldList.add("warehouse"); // 仓库
			dimFieldList.add("location"); // 仓位
			dimFieldList.add("invtype"); // 库存类型
			dimFieldList.add("invstatus"); // 库存状态
			dimFieldList.add("project");
			dimFieldList.add("mversion");
		}
		StringBuilder sb = new StringBuilder();
		for(String field : dimFieldList) {
			// Element fields are excluded because every query selects them separately under fixed
			// aliases.
			if("costelement".equals(field) || "costsubelement".equals(field)) {
				continue;
			}
			sb.append(field).append(",");
		}
		// Drops the trailing comma left by the loop.
		dimFields = sb.substring(0, sb.length() - 1);
	}
	
	// 出入库信息
	private static class BillInfo{
		// 单据信息
		private long billId;
		private long billEntryId;
		/**
		 * Cost element sub-entry id; calculate keys costMap by it and later matches the reloaded
		 * rows on it.
		 */
		private long detailId;
		private Date bizDate;
		private Date auditDate;
		private String billNo;
		private int entrySeq;
		// 数量、成本、价格
		private BigDecimal qty = BigDecimal.ZERO;
		private BigDecimal cost = BigDecimal.ZERO;
		private BigDecimal price = BigDecimal.ZERO;
		/**
		 * calculate fills only ids, quantity, cost, price and the three precisions of this class.
		 */
		private String type;
		private int qtyPrecision;
		private int amtPrecision;
		private int pricePrecision;
		
		private long currencyId;
		private long baseUnitId;
		private long materialId;
		
		public long getBillId() {
			return billId;
		}
		public void setBillId(long billId) {
			this.billId = billId;
		}
		public long getBillEntryId() {
			return billEntryId;
		}
		public void setBillEntryId(long billEntryId) {
			this.billEntryId = billEntryId;
		}
		public Date getBizDate() {
			return bizDate;
		}
		public void setBizDate(Date bizDate) {
			this.bizDate = bizDate;
		}
		public Date getAuditDate() {
			return auditDate;
		}
		public void setAuditDate(Date auditDate) {
			this.auditDate = auditDate;
		}
		public String getBillNo() {
			return billNo;
		}
		public void setBillNo(String billNo) {
			this.billNo = billNo;
		}
		public int getEntrySeq() {
			return entrySeq;
		}
		public void setEntrySeq(int entrySeq) {
			this.entrySeq = entrySeq;
		}
		public BigDecimal getQty() {
			return qty;
		}
		public void setQty(BigDecimal qty) {
			this.qty = qty;
		}
		public BigDecimal getCost() {
			return cost;
		}
		public void setCost(BigDecimal cost) {
			this.cost = cost;
		}
		public BigDecimal getPrice() {
			return price;
		}
		public void setPrice(BigDecimal price) {
			this.price = price;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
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
		public int getPricePrecision() {
			return pricePrecision;
		}
		public void setPricePrecision(int pricePrecision) {
			this.pricePrecision = pricePrecision;
		}
		public long getCurrencyId() {
			return currencyId;
		}
		public void setCurrencyId(long currencyId) {
			this.currencyId = currencyId;
		}
		public long getBaseUnitId() {
			return baseUnitId;
		}
		public void setBaseUnitId(long baseUnitId) {
			this.baseUnitId = baseUnitId;
		}
		public long getMaterialId() {
			return materialId;
		}
		public void setMaterialId(long materialId) {
			this.materialId = materialId;
		}
		public long getDetailId() {
			return detailId;
		}
		public void setDetailId(long detailId) {
			this.detailId = detailId;
		}
	}
	
	// 期初结余
	private static class BalInfo{
		/**
		 * Domain key plus element ids; the only value compared by equals and hashCode.
		 */
		private String balId;
		private BigDecimal qty;
		private BigDecimal cost;

		public String getBalId() {
			return balId;
		}

		public void setBalId(String balId) {
			this.balId = balId;
		}

		public BigDecimal getQty() {
			return qty;
		}

		public void setQty(BigDecimal qty) {
			this.qty = qty;
		}

		public BigDecimal getCost() {
			return cost;
		}

		public void setCost(BigDecimal cost) {
			this.cost = cost;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality ignores quantity and cost, so the object works as a map key grouping all
			// bill rows of one balance.
			if(!(obj instanceof FIFOPeriodDataCalculate.BalInfo)) {
				return false;
			}
			return balId.equals(((FIFOPeriodDataCalculate.BalInfo)obj).getBalId());
		}

		@Override
		public int hashCode() {
			return balId.hashCode();
		}
	}
	
	// 合并业务单据和初始化核算单
	private DataSet getUnionDataSet(Long[] billDetailIds, Set<Long> billIds, String entityName) {
		// A row is returned only if its detail id and its bill id are both among those collected
		// by the walk; cost records must also be audited.
		QFilter q = new QFilter("entry.subentrycostelement.id", QCP.in, billDetailIds);
		q.and("id", QCP.in, billIds);
		QFilter billStatusf = new QFilter("billstatus", QCP.equals, "C");
		q.and(billStatusf);
		DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
				getCostRecordSelects(), q.toArray(), null);
		
		// 初始核算单
		q = new QFilter("entryentity.subentryentity.id", QCP.in, billDetailIds);
		q.and("id", QCP.in, billIds);
		// Init bills are matched by sub-entry and bill id without a status filter, then placed
		// first in the union.
		DataSet initDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", getInitSelects(), q.toArray(), null);
		
		// 合并数据集
		return initDataSet.union(costRecordDataSet);
	}

	// 查询业务单据的维度数据
	private String getCostRecordSelects() {
		// Selects the totalKey fields plus bill, dimension, quantity, cost and element columns for
		// cost records, in the order getInitSelects repeats.
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		String entryName = "entry";
		// 1.核算维度赋值
		String[] fields = totalKey.split(",");
		for(String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if(p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			}else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		selects.append("id as billid,billno as billno,bizdate,billtype.number as billtypenumber,billtype.name as billtypename,costaccount,costaccount.dividebasis as dividebasis,"
				+ "costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append("entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,");
		// createtype is the constant string 0 on both sides of the union.
		selects.append("auditdate,'0' as createtype,");
		selects.append("entry.baseqty as billqty,entry.material as material,entry.material.name as materialname,entry.material.number as materialnum,localcurrency as currency,10 as priceprecision,"
				+ "localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,entry.signnum as signnum,");
		selects.append("entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,entry.calrange as calrange,"
				+ "entry.calentryid as calentryid,entry.queuetype as queuetype,bizentityobject.number as bizentityobject,period as period,entry.seq as entryseq");
		// 成本要素和成本子要素
		selects.append(",entry.subentrycostelement.costelement as costelement,entry.subentrycostelement.costsubelement as costsubelement,"
				+ "entry.subentrycostelement.sub_actualcost billcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost,entry.subentrycostelement.id as detailid,entry.id as eid");
		return selects.toString();
	}

	// 查询初始化核算单的维度数据
	private String getInitSelects() {
		// Builds the init-bill counterpart of getCostRecordSelects, supplying constant values for
		// columns init bills lack.
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
		// 初始化核算单
		String entryName = "entryentity";
		// 1.核算维度赋值
		String[] fields = totalKey.split(",");
		for(String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if(p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			}else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		// The localized bill type name is inserted into the select as a quoted literal.
		String s = ResManager.loadKDString("初始核算单", "FIFOCalculate_6", "fi-cal-business", new Object[0]);
		selects.append("id as billid,billno as billno,bizdate,'cal_initbill' as billtypenumber,'").append(s).append("' as billtypename,costaccount,"
				+ "costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,");
		selects.append("auditdate,'0' as createtype,");
		// Init rows get signnum 1 and, further on, calentryid 0, queuetype 0 and period 0.
		selects.append("entryentity.baseqty as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,"
				+ "localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,1 as signnum,");
		selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,"
		+ "0 as calentryid,'0' as queuetype,'cal_initbill' as bizentityobject,0 as period,entryentity.seq as entryseq");
		// 成本要素和成本子要素
		selects.append(",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,"
			+ "entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.sub_price as unitactualcost,entryentity.subentryentity.id as detailid,entryentity.id as eid");
		return selects.toString();
	}

	//出入库对应的关联关系
	private static class RelationInfo {
		/**
		 * allQty is the inbound quantity; entrys holds the outbound entries that consumed it.
		 */
		private BigDecimal allQty = BigDecimal.ZERO;
		private List<FIFOPeriodDataCalculate.RelationEntry> entrys = new ArrayList<>(16);

		private void addEntry(FIFOPeriodDataCalculate.RelationEntry entry) {
			entrys.add(entry);
		}

		/**
		 * Sums outbound quantities and compares with compareTo, so 5 and 5.00 count as equal; only
		 * an exact match lets the last entry absorb rounding.
		 */
		private boolean isAllOut() {
			BigDecimal sumOutQty = BigDecimal.ZERO;
			// 遍历所有分录的
			for (FIFOPeriodDataCalculate.RelationEntry entry : entrys) {
				sumOutQty = sumOutQty.add(entry.qty);
			}
			return allQty.compareTo(sumOutQty) == 0;
		}

	}

	private static class RelationEntry {
		/**
		 * One outbound relation entry: bill number, bill id, entry id and the quantity taken from
		 * the inbound entry.
		 */
		private String billNumber;
		private Long billId;
		private Long billEntryId;
		private BigDecimal qty = BigDecimal.ZERO;

	}

	/**
	 * Row mapper that raises a cost record's billcost by its rolled-up adjustment and recomputes
	 * billunitcost; the row shape is unchanged.
	 */
	private static class AddAdjustAmtFunction extends MapFunction {
		private static final long serialVersionUID = -5124479994753421306L;
		private RowMeta rowMeta;
		private Map<String, BigDecimal> motherRecord_adjustAmtMap;

		public AddAdjustAmtFunction(RowMeta rowMeta, Map<String, BigDecimal> motherRecord_adjustAmtMap) {
			this.rowMeta = rowMeta;
			this.motherRecord_adjustAmtMap = motherRecord_adjustAmtMap;
		}

		/**
		 * Returns the input meta, so mapped rows keep the same columns and still union with the
		 * init bills.
		 */
		public RowMeta getResultRowMeta() {
			return this.rowMeta;
		}

		/**
		 * Copies every field by name into a new array, then overwrites cost and unit cost only
		 * when the key entryid plus costsubelement has an adjustment.
		 */
		public Object[] map(Row row) {
			RowMeta resultRowMeta = this.getResultRowMeta();
			Object[] newRow = new Object[resultRowMeta.getFieldCount()];
			for (String fieldName : resultRowMeta.getFieldNames()) {
				int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
				newRow[fieldIndex] = row.get(fieldName);
			}
			// 更新修改的成本
			long entryId = row.getLong("entryid");
			long subElementId = row.getLong("costsubelement");
			// The key format "entryId|subElementId" must match the one built in getBillDataSet.
			BigDecimal adjustAmt = motherRecord_adjustAmtMap.get(entryId + "|" + subElementId);
			if (adjustAmt != null) {
				int billCostIndex = resultRowMeta.getFieldIndex("billcost");
				int billUnitCostIndex = resultRowMeta.getFieldIndex("billunitcost");
				BigDecimal newBillCost = row.getBigDecimal("billcost").add(adjustAmt);
				newRow[billCostIndex] = newBillCost;
				// The unit cost is recomputed from the adjusted cost at scale 10 with HALF_UP.
				// A zero billqty gives unit cost zero instead of dividing.
				BigDecimal billQty = row.getBigDecimal("billqty");
				newRow[billUnitCostIndex] = billQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : newBillCost.divide(billQty, 10, BigDecimal.ROUND_HALF_UP);
			}
			return newRow;
		}
	}
}
