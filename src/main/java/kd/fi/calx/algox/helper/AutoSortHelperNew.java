/*
 * Builds cal_sortresult records from account-level group records. buildSortResult maps each
 * record's source and target cost record entries to accounting domains. It draws source-to-target
 * edges between domains, and between nodes when the two domains sit under different nodes. It
 * takes node groups from nodeGraph.groupSort and the domain order from domainGraph.linearSort2Map,
 * then saves one sort result per node with its domains as entries. rebuildAllSortResult rebuilds
 * from all group records, while refreshSortResult rebuilds only the cost accounts linked to the
 * replaced records. getEntryDomains fills costAccountMap and domainMeta, so it must run before
 * either is read.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.function.MatchCalRangeFunction;
import kd.fi.calx.algox.sortmodel.GraphNodeManager;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * 出库核算排序结果（cal_sortresult），由账簿级成组记录（cal_account_grouprecord）生成：
 * 成组记录中来源分录的核算域先于目标分录的核算域核算。
 * 表头为物料节点（成本账簿+核算范围+物料）：与其他节点有依赖的节点归为一组，groupno 为组号、groupseq 为组内顺序；
 * 只在节点内部的核算域之间有依赖的，groupno 为 -1。
 * 分录为节点下的核算域（分摊基准值+计算维度值，取值同 MatchCalRangeFunction），分录序号即核算域的顺序（ingroupseq）。
 */
public class AutoSortHelperNew {

	private static final String ALGOKEY = AutoSortHelperNew.class.getName();
	private static final String SORTRESULT = "cal_sortresult";
	private static final String GROUPRECORD = "cal_account_grouprecord";
	//基本分类标准
	private static final String MATERIALGROUPSTANDARD = "JBFLBZ";

	private CBFieldsQueryHelper fieldHelper = new CBFieldsQueryHelper();
	/**
	 * Cost accounts met in getEntryDomains, keyed by id. newSortResult reads each account's id,
	 * period and org from here.
	 */
	private Map<Long, CostAccount> costAccountMap = new HashMap<>(16);
	/**
	 * 核算域行的结构：成本记录字段加 MatchCalRangeFunction 追加的核算范围、分摊基准、计算维度、核算域ID
	 */
	private RowMeta domainMeta;

	/**
	 * 重建全部排序结果
	 */
	public void rebuildAllSortResult() {
		// A null filter makes buildSortResult query group records with no restriction.
		DeleteServiceHelper.delete(SORTRESULT, null);
		buildSortResult(null);
	}

	/**
	 * 以新生成的账簿级成组记录替换这些业务成组的原记录并保存，再重建所涉成本账簿的排序结果；
	 * 跨账簿的成组把账簿连在一起，相连的账簿一并重建。
	 */
	public void refreshSortResult(Set<Long> bizRecordIds, List<DynamicObject> records) {
		// Accounts are collected both before the delete and after the save. That way, accounts
		// that lost records and accounts that gained them are both rebuilt.
		QFilter[] bizFilter = new QFilter("bizgrouprecordid", "in", bizRecordIds).toArray();
		Set<Long> costAccountIds = getEntryCostAccounts(bizFilter);
		DeleteServiceHelper.delete(GROUPRECORD, bizFilter);
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		costAccountIds.addAll(getEntryCostAccounts(bizFilter));
		if (costAccountIds.isEmpty()) {
			return;
		}
		QFilter[] recordFilter;
		// Widens the account set until it is closed. Each pass finds every record touching a known
		// account and adds those records' accounts. Example: A links to B through record 1, and B
		// to C through record 2. Starting from {A}, the set grows to {A,B}, then to {A,B,C}, and
		// the third pass adds nothing, so the loop stops.
		do {
			Set<Long> recordIds = new HashSet<>(16);
			for (DynamicObject record : QueryServiceHelper.query(GROUPRECORD, "id",
					new QFilter("entryentity.costaccount", "in", costAccountIds).toArray())) {
				recordIds.add(record.getLong("id"));
			}
			recordFilter = new QFilter("id", "in", recordIds).toArray();
		} while (costAccountIds.addAll(getEntryCostAccounts(recordFilter)));
		// Only sort results of the final account set are deleted. The rebuild reads just the
		// records found in the last pass.
		DeleteServiceHelper.delete(SORTRESULT, new QFilter("costaccount", "in", costAccountIds).toArray());
		buildSortResult(recordFilter);
	}

	private Set<Long> getEntryCostAccounts(QFilter[] filters) {
		Set<Long> costAccountIds = new HashSet<>(16);
		for (DynamicObject entry : QueryServiceHelper.query(GROUPRECORD, "entryentity.costaccount as costaccount", filters)) {
			costAccountIds.add(entry.getLong("costaccount"));
		}
		return costAccountIds;
	}

	/**
	 * Rebuilds sort results for the group records matching groupFilters. When those records have
	 * no entries, nothing is saved.
	 */
	private void buildSortResult(QFilter[] groupFilters) {
		// 成组记录的来源（type 0）、目标（type 1）成本记录分录
		Map<Long, List<Long>> srcEntries = new HashMap<>(16);
		Map<Long, List<Long>> tgtEntries = new HashMap<>(16);
		Set<Long> entryIds = new HashSet<>(16);
		try (DataSet groupRecords = QueryServiceHelper.queryDataSet(ALGOKEY, GROUPRECORD,
				"id,entryentity.type as type,entryentity.costrecordentryid as entryid", groupFilters, null)) {
			for (Row row : groupRecords) {
				// Entries of type "0" are sources and all other types are targets, each grouped by
				// record id.
				Long entryId = row.getLong("entryid");
				("0".equals(row.getString("type")) ? srcEntries : tgtEntries)
						.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(entryId);
				entryIds.add(entryId);
			}
		}
		if (entryIds.isEmpty()) {
			return;
		}
		// Must run before the next line, because it sets domainMeta.
		Map<Long, RowX> entryDomains = getEntryDomains(entryIds);
		int domainIdIndex = domainMeta.getFieldIndex("costdomainid");
		// 核算域、物料节点两级有向图：来源 -> 目标
		GraphNodeManager<String> domainGraph = new GraphNodeManager<>();
		GraphNodeManager<String> nodeGraph = new GraphNodeManager<>();
		Map<String, RowX> domains = new HashMap<>(16);
		// Every source of a record is paired with every target of the same record. A pair adds no
		// edge when either domain is missing or both are the same domain. Only domains that are on
		// some edge get written out.
		for (Map.Entry<Long, List<Long>> record : srcEntries.entrySet()) {
			for (Long srcEntryId : record.getValue()) {
				RowX src = entryDomains.get(srcEntryId);
				for (Long tgtEntryId : tgtEntries.getOrDefault(record.getKey(), Collections.emptyList())) {
					RowX tgt = entryDomains.get(tgtEntryId);
					if (src == null || tgt == null || src.getString(domainIdIndex).equals(tgt.getString(domainIdIndex))) {
						continue;
					}
					domains.putIfAbsent(src.getString(domainIdIndex), src);
					domains.putIfAbsent(tgt.getString(domainIdIndex), tgt);
					domainGraph.addVector(src.getString(domainIdIndex), tgt.getString(domainIdIndex));
					// An edge within one node only orders its domains. An edge across nodes also
					// links the two nodes.
					if (!getNodeKey(src).equals(getNodeKey(tgt))) {
						nodeGraph.addVector(getNodeKey(src), getNodeKey(tgt));
					}
				}
			}
		}
		// 组号接在现有排序结果之后，局部重建时不与其他账簿的组重号
		DynamicObject maxGroup = QueryServiceHelper.queryOne(SORTRESULT, "max(groupno) as groupno", null);
		// Example: if the current maximum groupno is 7, group key k becomes 7 + k. With no result
		// or a negative maximum, the base is 0.
		long groupNoBase = maxGroup == null ? 0L : Math.max(maxGroup.getLong("groupno"), 0L);
		Map<String, long[]> nodeGroups = new HashMap<>(16);
		for (Map.Entry<Integer, List<String>> group : nodeGraph.groupSort().entrySet()) {
			List<String> nodeKeys = group.getValue();
			for (int i = 0; i < nodeKeys.size(); i++) {
				// Each node stores its group number and its 1-based position within the group.
				nodeGroups.put(nodeKeys.get(i), new long[]{groupNoBase + group.getKey(), i + 1});
			}
		}
		// Domains are sorted by their sequence in the domain graph, so the entries below are added
		// in that order.
		Map<String, Integer> domainSeq = domainGraph.linearSort2Map();
		List<String> domainIds = new ArrayList<>(domains.keySet());
		domainIds.sort(Comparator.comparing(domainSeq::get));
		Map<String, DynamicObject> sortResults = new LinkedHashMap<>(16);
		for (String domainId : domainIds) {
			RowX domain = domains.get(domainId);
			// A sort result is created the first time its node is met in domain order, and the
			// LinkedHashMap keeps that order for saving. A node with only internal edges has no
			// group and gets null.
			DynamicObject sortResult = sortResults.computeIfAbsent(getNodeKey(domain), k -> newSortResult(domain, k, nodeGroups.get(k)));
			DynamicObjectCollection entries = sortResult.getDynamicObjectCollection("entryentity");
			DynamicObject entry = entries.addNew();
			// seq is the entry's position within its node, which makes it the domain's order
			// inside that node.
			entry.set("seq", entries.size());
			entry.set("dividebasis", getValue(domain, "divideBasisStr"));
			entry.set("dividebasisvalue", getValue(domain, "divideBasisValue"));
			entry.set("caldimension", getValue(domain, "calDimensionStr"));
			entry.set("caldimensionvalue", getValue(domain, "calDimensionValue"));
			// Dimension and allocation-basis fields are copied only where the entry type defines
			// them.
			for (String field : fieldHelper.getCaldimensionAndDivideBasisFields()) {
				if (entry.containsProperty(field)) {
					entry.set(field, getValue(domain, field));
				}
			}
		}
		SaveServiceHelper.save(sortResults.values().toArray(new DynamicObject[0]));
	}

	private DynamicObject newSortResult(RowX domain, String nodeKey, long[] group) {
		// The account must already be in costAccountMap, which getEntryDomains fills.
		CostAccount costAccount = costAccountMap.get((Long) getValue(domain, "costaccount"));
		DynamicObject sortResult = BusinessDataServiceHelper.newDynamicObject(SORTRESULT);
		sortResult.set("costaccount", costAccount.getId());
		sortResult.set("calrange", getValue(domain, "calRange"));
		sortResult.set("material", getValue(domain, "material"));
		sortResult.set("period", costAccount.getCurrentPeriod());
		sortResult.set("headcalorg", costAccount.getCalOrgId());
		// A node with no group gets groupno -1, groupseq 1 and its own node key as sortlistid.
		// Grouped nodes share their group number as sortlistid.
		sortResult.set("groupno", group == null ? -1L : group[0]);
		sortResult.set("groupseq", group == null ? 1 : (int) group[1]);
		sortResult.set("sortlistid", group == null ? nodeKey : String.valueOf(group[0]));
		return sortResult;
	}

	/**
	 * 成本记录分录ID -> 核算域行，核算范围与核算域的取法同出库核算（DataInputFactory + MatchCalRangeFunction）
	 */
	private Map<Long, RowX> getEntryDomains(Set<Long> entryIds) {
		// Cost record rows are extended with the three columns MatchCalRangeFunction reads:
		// rowtype fixed to "1", calrangeid 0, and a material group number filled in below.
		DataSet costRecords = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord",
				"entry.id as entryid,costaccount,entry.material as material,period as periodid,"
						+ fieldHelper.getAllCalFields("cal_costrecord"),
				new QFilter("entry.id", "in", entryIds).toArray(), null);
		RowMeta srcMeta = costRecords.getRowMeta();
		int srcCount = srcMeta.getFieldCount();
		RowMeta rowMeta = new RowMeta(ArrayUtils.concatAll(srcMeta.getFields(), new Field[]{new Field("rowtype", DataType.StringType),
				new Field("calrangeid", DataType.LongType), new Field("materialGroupNo", DataType.StringType)}));
		List<RowX> rows = new ArrayList<>(entryIds.size());
		Set<Long> materialIds = new HashSet<>(16);
		try {
			for (Row row : costRecords) {
				Object[] values = new Object[srcCount + 3];
				for (int i = 0; i < srcCount; i++) {
					values[i] = row.get(i);
				}
				values[srcCount] = "1";
				values[srcCount + 1] = 0L;
				rows.add(new RowX(values));
				materialIds.add(row.getLong("material"));
				// Each cost account is loaded once and then shared by the match function and
				// newSortResult.
				costAccountMap.computeIfAbsent(row.getLong("costaccount"), CostAccount::new);
			}
		} finally {
			costRecords.close();
		}
		// Group numbers come from the material group standard named by MATERIALGROUPSTANDARD. A
		// material without such a group gets null.
		QFilter groupFilter = new QFilter("standard.number", "=", MATERIALGROUPSTANDARD);
		groupFilter.and("material.id", "in", materialIds);
		Map<Long, String> materialGroupNos = new HashMap<>(16);
		try (DataSet materialGroups = QueryServiceHelper.queryDataSet(ALGOKEY, "bd_materialgroupdetail", "material,group.longnumber as materialGroupNo",
				groupFilter.toArray(), null)) {
			for (Row row : materialGroups) {
				materialGroupNos.put(row.getLong("material"), row.getString("materialGroupNo"));
			}
		}
		MatchCalRangeFunction matchFunction = new MatchCalRangeFunction(rowMeta, costAccountMap);
		domainMeta = matchFunction.getResultRowMeta();
		int entryIdIndex = rowMeta.getFieldIndex("entryid");
		int materialIndex = rowMeta.getFieldIndex("material");
		Map<Long, RowX> entryDomains = new HashMap<>(rows.size());
		for (RowX row : rows) {
			row.set(srcCount + 2, materialGroupNos.get(row.getLong(materialIndex)));
			// The callback keeps the domain row produced for each entry. If several are produced,
			// the last one wins. An entry with none has no domain and is skipped in
			// buildSortResult.
			matchFunction.flatMap(row, domain -> entryDomains.put(row.getLong(entryIdIndex), domain));
		}
		return entryDomains;
	}

	private String getNodeKey(RowX domain) {
		// Example: costaccount 1, calRange 2 and material 3 give "1#2#3". This key identifies one
		// sort result header.
		return getValue(domain, "costaccount") + "#" + getValue(domain, "calRange") + "#" + getValue(domain, "material");
	}

	private Object getValue(RowX domain, String field) {
		return domain.get(domainMeta.getFieldIndex(field));
	}
}
