/*
 * Computes first-in-first-out inventory cost and writes a step-by-step calculation report.
 * beforeCalculated indexes entry ids and linked cost adjustments, calculateOut records each row
 * and its place in sortIdList, and afterCalculated reorders for bill groups and those adjustments,
 * then prices every row. balList holds open cost layers: receipts add layers, and issues are
 * priced from the oldest ones by fetchFIFOPrice, then consume them in mergeBalList. Members of a
 * complete bill group leave balList alone; their summed total moves it once. afterEndCalculated
 * saves new layers from insertBalSet and changed ones from updateBalMap unless the report status
 * is ERROR.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.InOutRelationInfo;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.groupbill.BillGroupRecord;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;
import kd.fi.calx.algox.report.RptStatus;

/**
 * Instance fields below carry the state that the hook methods pass to one another during a
 * calculation; holder, ctx, dataSet and tempInGroupRow come from the base class hierarchy.
 */
public class FIFOCalAT extends AbstractAccountType {

    private static final long serialVersionUID = 4901795370639651198L;
    private static Log logger = LogFactory.getLog(FIFOCalAT.class);

    /**
     * Open FIFO cost layers, oldest first, each with a signed quantity and per-sub-element cost
     * and unit cost. addBalList re-sorts the list after every append, the head is consumed first,
     * and merges drop layers whose quantity and total cost are both zero.
     */
    private List<BalInfo> balList = new ArrayList<>(16);
    /**
     * Entry ids of every rowtype 1 or 2 row in the data set, filled in beforeCalculated;
     * calculateOut and isGroupIn rely on it being complete, and a bill group counts as in-period
     * only when ids on both its sides are found here.
     */
    private Set<Long> idSet = new HashSet<>(16);
    // 排序后的id顺序
    private List<Long> sortIdList = new ArrayList<>(16);
    // 目地单据id
    private List<Long> destIdList = new ArrayList<>(16);
    /**
     * Entry id to row for each row passed to calculateOut; afterCalculated and
     * isSameBizBillGroupRecord look rows up here, so every id placed in sortIdList must have been
     * collected first.
     */
    private Map<Long, LocalRow> rowMap = new HashMap<>(16);
    /**
     * Set when a zero-price or negative-balance price fetch fails; getEndErrorMsg then returns an
     * error text, and once writeEndRpt has set ERROR status from it, afterEndCalculated skips all
     * balance writes.
     */
    private boolean hasPriceFailed = false;
    // 更新结存行
    protected Map<String, Object[]> updateBalMap = new HashMap<>(16);
    /**
     * Opening balance row id to the current report id, filled by addRptBeginData and written to
     * fcalrptid in afterEndCalculated. Its sibling updateBalMap is keyed by
     * "billEntryId,subElementId"; a later put for the same key replaces the earlier one, so only
     * each layer's final state is written.
     */
    protected Map<Long, Long> updateBalRptMap = new HashMap<>(16);
    // 插入结存行
    protected Set<DynamicObject> insertBalSet = new HashSet<>(16);

    // 组内合并相关
    private BigDecimal groupBaseQty = BigDecimal.ZERO;
    /**
     * Running signed per-sub-element cost of the group being summed, inbound positive and outbound
     * negative; together with the g* totals below it is filled by sumGroupData, read by
     * calculate4Group and reset by clearGroupData.
     */
    private Map<Long, BigDecimal> groupCostMap = new HashMap<>(16);
    private BigDecimal gmaterialcost = BigDecimal.ZERO;
    private BigDecimal gfee = BigDecimal.ZERO;
    private BigDecimal gprocesscost = BigDecimal.ZERO;
    private BigDecimal gmanufacturecost = BigDecimal.ZERO;
    private BigDecimal gresource = BigDecimal.ZERO;
    /**
     * Copy of the first member of the current group, used as the template for the group total row;
     * null between groups, and calculate4Group runs only while it is set.
     */
    private LocalRow gRow = null;
    // 成组关系id -> 分录id
    private Map<String, List<Long>> groupMap = new HashMap<>(32);
    /**
     * Closing quantity and cost totals captured by writeEndRpt just before it calls getEndWarnMsg,
     * which reads them.
     */
    private BigDecimal endSumQty = BigDecimal.ZERO;
    private BigDecimal endSumCost = BigDecimal.ZERO;
    // 出入库关系信息
    protected Map<Long, List<InOutRelationInfo>> addNewRelationMap = new HashMap<>(32);
    /**
     * IN relation per receipt whose business entity is in the pur or omin set; addNewRelationMap
     * holds the outbound relations drawn from those same entries, starting from an empty list.
     */
    protected Map<Long, InOutRelationInfo> inRelationMap = new HashMap<>(32);
    /**
     * Outbound relations drawn from layers whose entry has no list in addNewRelationMap, created
     * on first use in mergeBalList.
     */
    protected Map<Long, List<InOutRelationInfo>> addEntryRelationMap = new HashMap<>(32);
    /**
     * Outbound entry id to its most recent relation; insertBalSet adds a group destination's
     * negative quantity to it.
     */
    protected Map<Long, InOutRelationInfo> outRelationMap = new HashMap<>(32);
    // 入库单前面的成本调整单
    private Map<Long, List<Long>> inOutCostAdjustMap = new HashMap<>(16);
    /**
     * Cleared by addQtyAmtMark once an inbound non-adjustment row has a nonzero amount; the
     * zero-price test in calculate4Out and the zero-cost test in fetchFIFOPrice read it.
     */
    private boolean inBillAllAmtZero = true;
    /**
     * Cleared by addQtyAmtMark once an inbound non-adjustment row has a nonzero quantity.
     */
    private boolean inBillAllQtyZero = true;
    /**
     * Values passed to setMarkZero: zeroCostMark for rows forced to zero cost, presentMark for
     * gift rows.
     */
    private int zeroCostMark = 2;
    private int presentMark  = 1;
    // 期初余额是否为零
    private boolean allBeginAmtZero = true;
    /**
     * Both opening flags start true and addRptBeginData clears them when an opening layer has
     * nonzero quantity or cost; the zero-price test in calculate4Out reads them.
     */
    private boolean allBeginQtyZero = true;
    // 当前是否是第一个单据
    private boolean isFirstBill = true;
    /**
     * Set by a successful zero-price fetch when the row's cost may be overwritten; from then on
     * fetchFIFOPrice labels each row it overwrites as fetched-price sourced with priceResultNo as
     * its source number.
     */
    private boolean priceResultSuccess = false;
    private String priceResultNo;

    public FIFOCalAT(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
        super(ctx, dataSet, runningMode);
    }

    /**
     * Indexes the data set's rows: idSet gets every rowtype 1 and 2 entry id, and
     * inOutCostAdjustMap maps an inbound entry id to the cost adjustment entries that name it.
     */
    @Override
    protected void beforeCalculated() {
        super.beforeCalculated();
        // Only rowtype 1 and 2 rows are indexed; rowtype 3 is this class's balance row type.
        DataSet data = dataSet.copy().filter("rowtype in ('1','2')");
        // Sorting first makes each adjustment list follow buildOrderByField order, and
        // sort4PreCostAdjust places the adjustments in list order.
        data = data.orderBy(buildOrderByField());
        for (Row row : data) {
            idSet.add(row.getLong("entryid"));
            Long inCostAdjustEntryId = row.getLong("incostadjustentryid");
            // Only cost adjustments (rowtype 2) that name a nonzero inbound entry are linked; a
            // null or zero reference leaves the row in its normal position.
            if ("2".equals(row.getString("rowtype"))
                    && inCostAdjustEntryId != null && inCostAdjustEntryId != 0) {
                List<Long> outList = inOutCostAdjustMap.get(row.getLong("incostadjustentryid"));
                if (outList == null) {
                    outList = new ArrayList<>(16);
                    inOutCostAdjustMap.put(row.getLong("incostadjustentryid"), outList);
                }
                outList.add(row.getLong("entryid"));
            }
        }
    }

    /**
     * Records each row it receives and decides its position in sortIdList, leaving all costing to
     * afterCalculated. Destination rows whose group has a source in this data set are held in
     * destIdList so they can be placed once every row is known; source rows are inserted right
     * after the last already-listed fellow source of their first group record; other rows are
     * appended. A row that is both source and destination is placed by the destination branch
     * only.
     */
    @Override
    protected void calculateOut(LocalRow row) {
        // 收集成组相关信息
        Long id = row.getEntryId();
        rowMap.put(id, row);
        Map<Long, BillGroupRecord> destMap = ctx.getGroupBillHolder().getDestRowRecordMap();
        Map<Long, List<BillGroupRecord>> srcMap = ctx.getGroupBillHolder().getSrcRowRecordMap();
        if (row.isDestBill()) {
            // Every destination row is expected to have a record here; groupIn turns true as soon
            // as one source entry of the record is in idSet.
            BillGroupRecord groupRecord = destMap.get(id);
            Set<Long> srcIds = groupRecord.getSrcEntryIds();
            boolean groupIn = false;
            for (Long srcId : srcIds) {
                if (idSet.contains(srcId)) {
                    groupIn = true;
                    break;
                }
            }
            if (groupIn) {
                destIdList.add(id);
            } else {
                sortIdList.add(id);
            }
        }
        // The contains check keeps a source row from being listed twice.
        if (row.isSrcBill() && !row.isDestBill() && !sortIdList.contains(id)) {
            List<BillGroupRecord> groupRecords = srcMap.get(id);
            if (groupRecords.isEmpty()) {
                sortIdList.add(id);
            } else {
                // 取第一个成组关系
                BillGroupRecord groupRecord = srcMap.get(id).get(0);
                Set<Long> srcIds = groupRecord.getSrcEntryIds();
                // Example: sortIdList [11, 15, 17] and a first record with sources {15, 19} for
                // row 19: the highest index of the other sources is 1, so 19 goes to index 2,
                // giving [11, 15, 19, 17].
                int maxIndex = -1;
                for (Long srcId : srcIds) {
                    if (srcId.longValue() == id.longValue()) {
                        continue;
                    }
                    if (sortIdList.indexOf(srcId) > maxIndex) {
                        maxIndex = sortIdList.indexOf(srcId);
                    }
                }
                if (maxIndex >= 0) {
                    sortIdList.add(maxIndex + 1, id);
                } else {
                    sortIdList.add(id);
                }
            }
        }
        if (!row.isDestBill() && !row.isSrcBill()) {
            sortIdList.add(id);
        }
    }

    /**
     * Trims the group records to those fully inside this data set and to one record per row,
     * places the deferred destination rows, builds the complete groups, moves linked cost
     * adjustments behind their inbound rows, and then calculates every row in sortIdList order.
     */
    @Override
    protected void afterCalculated() {
        super.afterCalculated();
        Map<Long, List<BillGroupRecord>> srcMap = ctx.getGroupBillHolder().getSrcRowRecordMap();
        Map<Long, BillGroupRecord> destMap = ctx.getGroupBillHolder().getDestRowRecordMap();
        // 多条成组关系 只取一个
        // 过滤到目的源头在本期的成组信息
        Map<Long, List<BillGroupRecord>> copySrcMap = new HashMap<>(16);
        // Lists and the destination map are copied so the removals below leave the maps held by
        // the group bill holder unchanged.
        for (Entry<Long, List<BillGroupRecord>> longListEntry : srcMap.entrySet()) {
            copySrcMap.put(longListEntry.getKey(), new ArrayList<>(longListEntry.getValue()));
        }
        Map<Long, BillGroupRecord> finalDestMap = new HashMap<>(destMap);
        // Order matters: out-of-period records are removed first, then each source keeps a single
        // record, then an id found on both sides keeps at most one side.
        removeNoInGroupRecord(copySrcMap, finalDestMap);
        Map<Long, BillGroupRecord> finalSrcMap = filterSrcMap(copySrcMap);
        filterAllMap(finalSrcMap, finalDestMap);
        // 重新按照成组关系组织顺序
        for (Long destId : destIdList) {
            BillGroupRecord groupRecord = finalDestMap.get(destId);
            // A destination whose record was filtered out is calculated as an ordinary row at the
            // end of the list.
            if (groupRecord == null) {
                if (!sortIdList.contains(destId)) {
                    sortIdList.add(destId);
                }
                continue;
            }
            Set<Long> srcIds = groupRecord.getSrcEntryIds();
            Set<Long> destIds = groupRecord.getDestEntryIds();
            int maxIndex = -1;
            for (Long srcId : srcIds) {
                if (sortIdList.indexOf(srcId) > maxIndex) {
                    maxIndex = sortIdList.indexOf(srcId);
                }
            }
            // The destination itself is not listed yet, so its own indexOf is -1 and does not move
            // maxIndex.
            for (Long id : destIds) {
                if (finalDestMap.containsKey(id) && sortIdList.indexOf(id) > maxIndex) {
                    maxIndex = sortIdList.indexOf(id);
                }
            }
            if (maxIndex >= 0) {
                sortIdList.add(maxIndex + 1, destId);
            } else {
                sortIdList.add(destId);
            }
        }
        // 计算成组数据已经排序整合完成，开始计算
        buildGroupMap(finalSrcMap, finalDestMap);
        // Moves each inbound row's linked cost adjustments to the positions right after it before
        // calculation starts.
        sort4PreCostAdjust();
        // Each row is looked up in rowMap, so every listed id must have passed through
        // calculateOut.
        for (int i = 0; i < sortIdList.size(); i++) {
            Long id = sortIdList.get(i);
            LocalRow row = rowMap.get(id);
            String queueType = row.getQueuetype();
            // Cost adjustment rows bypass group handling and go straight into the balance.
            if ("2".equals(row.getRowtype())) {
                joinCalculate(row, null,false,null);
            } else {
                // 记录当前单据在组内的位置
                boolean isGroup = false;
                // A source row is handled as a group member only if its record survived filtering
                // and its group stayed in groupMap, meaning the group has two or more members and
                // ends with a destination.
                if (row.isSrcBill()) {
                    BillGroupRecord groupRecord = finalSrcMap.get(id);
                    if (groupRecord != null) {
                        String groupId = groupRecord.getId();
                        List<Long> groupList = groupMap.get(groupId);
                        if (groupList != null) {
                            isGroup = true;
                            int index = groupList.indexOf(id);
                            // 当前为组序列的第一个
                            if (index == 0) {
                                // buildGroupMap only opens a list for a source, so every kept
                                // group starts with a source and gRow is captured here for each of
                                // them.
                                gRow = row.copy();
                            }
                            // 组内来源单当做普通单据参与计算
                            row.setDestBill(false);
                            // With the destination flag cleared, calculate4In and calculate4Out
                            // price the row as a normal one and the destination branch below is
                            // skipped for it; isGroupBill true keeps its quantity out of balList.
                            if ("0".equals(queueType)) {
                                calculate4In(row,true);
                            } else {
                                calculate4Out(row,true);
                            }
                            // sumGroupData adds the row's signed quantity and costs to the group
                            // totals.
                            sumGroupData(row);
                        }
                    }
                }
                if (row.isDestBill()) {
                    BillGroupRecord groupRecord = finalDestMap.get(id);
                    if (groupRecord != null) {
                        String groupId = groupRecord.getId();
                        List<Long> groupList = groupMap.get(groupId);
                        if (groupList != null) {
                            isGroup = true;
                            int index = groupList.indexOf(id);
                            // Clearing the source flag makes the row follow only the destination
                            // path inside calculate4In or calculate4Out.
                            if ("0".equals(queueType)) {
                                row.setSrcBill(false);
                                calculate4In(row,true);
                            } else {
                                row.setSrcBill(false);
                                calculate4Out(row,true);
                            }
                            // 合并成本
                            sumGroupData(row);
                            // 为组尾
                            if (index == groupList.size() - 1) {
                                // 组首行未记录时不计算
                                if (gRow != null) {
                                    // 计算成组合计
                                    calculate4Group();
                                    // Only at the group's last member: calculate4Group moves the
                                    // balance by the net group totals, then the totals are reset
                                    // for the next group. Kept groups always end with a
                                    // destination, so every complete group is closed here.
                                    clearGroupData();
                                }
                            }
                        }
                    }
                }
                // Rows outside any complete group move the balance themselves, with isGroupBill
                // false.
                if (!isGroup) {
                    if ("0".equals(queueType)) {
                        calculate4In(row,false);
                    } else {
                        calculate4Out(row,false);
                    }
                }
            }
            // After the first listed row, dealSpCondition no longer treats an inbound cost
            // adjustment as the first bill.
            isFirstBill = false;
        }
    }

    /**
     * For each row with linked cost adjustments, bubbles the adjustments forward so they sit right
     * after it in list order, shifting the rows in between back one place. Example: [A, X, Y, C1,
     * C2] with A linked to [C1, C2] becomes [A, C1, X, Y, C2] and then [A, C1, C2, X, Y].
     */
    private void sort4PreCostAdjust() {
        for (int i = 0; i < sortIdList.size(); i++) {
            Long entryId = sortIdList.get(i);
            List<Long> preOutCostAdjustEntryIds = inOutCostAdjustMap.get(entryId);
            if (preOutCostAdjustEntryIds == null || preOutCostAdjustEntryIds.isEmpty()) {
                continue;
            }
            // k counts adjustments already handled for this row, so the next one targets position
            // i + k + 1.
            int k = 0;
            for (Long preOutCostAdjustEntryId : preOutCostAdjustEntryIds) {
                if (preOutCostAdjustEntryId == null || preOutCostAdjustEntryId == 0) {
                    continue;
                }
                int z = i + k;
                int preIndex = sortIdList.indexOf(preOutCostAdjustEntryId);
                // An adjustment not in the list, or already at i + k, is skipped without advancing
                // k; one that sits before that position advances k but is not moved.
                if (preIndex < 0 || preIndex == z) {
                    continue;
                }
                if (preIndex > z) {
                    Long tempId = 0L;
                    for (int j = preIndex; j > z + 1; j--) {
                        tempId = sortIdList.get(j);
                        sortIdList.set(j, sortIdList.get(j - 1));
                        sortIdList.set(j - 1, tempId);
                    }
                }
                k++;
            }
        }
    }

    /**
     * Reduces each source entry's list to one record: a single record is kept as is; with several,
     * the first same-business record wins, else the first record. Entries with an empty list are
     * left out.
     */
    private Map<Long, BillGroupRecord> filterSrcMap(Map<Long, List<BillGroupRecord>> srcMap) {
        Map<Long, BillGroupRecord> resultSrcMap = new HashMap<>(srcMap.size());
        for (Entry<Long, List<BillGroupRecord>> e : srcMap.entrySet()) {
            Long entryId = e.getKey();
            List<BillGroupRecord> recordList = e.getValue();
            if (recordList.size() == 1) {
                resultSrcMap.put(entryId, recordList.get(0));
            } else if (recordList.size() > 1) {
                boolean hasValidGroupRecord = false;
                for (BillGroupRecord groupRecord : recordList) {
                    if (isSameBizBillGroupRecord(groupRecord)) {
                        resultSrcMap.put(entryId, groupRecord);
                        hasValidGroupRecord = true;
                        break;
                    }
                }
                if (!hasValidGroupRecord) {
                    resultSrcMap.put(entryId, recordList.get(0));
                }
            }
        }
        return resultSrcMap;
    }

    /**
     * An entry that is both a source and a destination keeps the side whose record is a
     * same-business record, checking the source side first; when neither is, the entry leaves both
     * maps and is calculated as an ordinary row.
     */
    private void filterAllMap(Map<Long, BillGroupRecord> finalSrcMap, Map<Long, BillGroupRecord> finalDestMap) {
        // 同一个出入库目地来源只算在一个成组关系中
        Set<Long> srcSet = finalSrcMap.keySet();
        Set<Long> destSet = finalDestMap.keySet();
        // retainSet is a separate set, so removing from the maps inside the loop does not disturb
        // the iteration.
        Set<Long> retainSet = new HashSet<>(srcSet);
        retainSet.retainAll(destSet);
        if (retainSet.isEmpty()) {
            return;
        }
        for (Long id : retainSet) {
            BillGroupRecord srcRecord = finalSrcMap.get(id);
            BillGroupRecord destRecord = finalDestMap.get(id);
            if (isSameBizBillGroupRecord(srcRecord)) {
                finalDestMap.remove(id);
            } else if (isSameBizBillGroupRecord(destRecord)) {
                finalSrcMap.remove(id);
            } else {
                finalSrcMap.remove(id);
                finalDestMap.remove(id);
            }
        }
    }

    /**
     * 是否组内关系
     * @param groupRecord
     * @return
     */
    private boolean isGroupIn(BillGroupRecord groupRecord) {
        // True when at least one source id and at least one destination id of the record are rows
        // of this data set; records failing this are dropped by removeNoInGroupRecord.
        Set<Long> srcIds = groupRecord.getSrcEntryIds();
        Set<Long> destIds = groupRecord.getDestEntryIds();
        boolean srcContains = false;
        boolean destContains = false;
        for (Long id : srcIds) {
            if (idSet.contains(id)) {
                srcContains = true;
                break;
            }
        }
        for (Long id : destIds) {
            if (idSet.contains(id)) {
                destContains = true;
                break;
            }
        }
        return srcContains && destContains;
    }

    /**
     * 是否业务关系，成组关系只有一个目的，一个来源，且为组内
     * @param groupRecord
     * @return
     */
    private boolean isSameBizBillGroupRecord(BillGroupRecord groupRecord) {
        // True only for a one-to-one record whose two entries are both in this data set and carry
        // the same business bill entry id; it is called after calculateOut has filled rowMap.
        Set<Long> srcIds = groupRecord.getSrcEntryIds();
        Set<Long> destIds = groupRecord.getDestEntryIds();
        if (srcIds.size() != 1 || destIds.size() != 1) {
            return false;
        }
        Long srcId = srcIds.iterator().next();
        Long destId = destIds.iterator().next();
        if (idSet.contains(srcId) && idSet.contains(destId)) {
            LocalRow srcRow = rowMap.get(srcId);
            LocalRow destRow = rowMap.get(destId);
            if (srcRow.getBizbillentryid().longValue() != destRow.getBizbillentryid().longValue()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 删除非组内关系 来源可以存在多个，如果其中没有组内关系，删除
     * 目地只有一个，删除非组内关系
     * @param copySrcMap
     * @param finalDestMap
     */
    private void removeNoInGroupRecord(Map<Long, List<BillGroupRecord>> copySrcMap, Map<Long, BillGroupRecord> finalDestMap) {
        // 来源筛选
        Set<Long> removeSet = new HashSet<>(8);
        // Drops each source record that is not in-group through the list's iterator, then drops
        // sources left with no record; keys are removed after the loop because removing from a
        // HashMap while iterating its entry set can throw ConcurrentModificationException.
        for (Entry<Long, List<BillGroupRecord>> e : copySrcMap.entrySet()) {
            List<BillGroupRecord> recordList = e.getValue();
            Iterator<BillGroupRecord> it = recordList.iterator();
            while(it.hasNext()) {
                BillGroupRecord record = it.next();
                if (!isGroupIn(record)) {
                    it.remove();
                }
            }
            if (recordList.isEmpty()) {
                removeSet.add(e.getKey());
            }
        }
        for (Long id : removeSet) {
            copySrcMap.remove(id);
        }
        removeSet.clear();
        // 目地筛选
        for (Entry<Long, BillGroupRecord> e : finalDestMap.entrySet()) {
            Long id = e.getKey();
            BillGroupRecord groupRecord = e.getValue();
            // A destination keeps its single record only if it is in-group; the same
            // collect-then-remove pattern applies.
            if (!isGroupIn(groupRecord)) {
                removeSet.add(id);
            }
        }
        for (Long id : removeSet) {
            finalDestMap.remove(id);
        }
    }

    /**
     * Walks sortIdList in calculation order and lists each group's members: a source opens or
     * extends its group's list, a destination joins only a list a source already opened.
     * groupSrcMap ends up holding whether the member added last was a destination, because each
     * put overwrites the flag.
     */
    private void buildGroupMap(Map<Long, BillGroupRecord> finalSrcMap, Map<Long, BillGroupRecord> finalDestMap) {
        // 成组关系id -> 是否有来源和目的
        Map<String, Boolean> groupSrcMap = new HashMap<>(32);
        for (int i = 0; i < sortIdList.size(); i++) {
            Long id = sortIdList.get(i);
            LocalRow row = rowMap.get(id);
            if (row.isSrcBill()) {
                BillGroupRecord groupRecord = finalSrcMap.get(id);
                if (groupRecord != null) {
                    String groupId = groupRecord.getId();
                    List<Long> groupList = groupMap.get(groupId);
                    if (groupList == null) {
                        groupList = new ArrayList<>(16);
                        groupMap.put(groupId, groupList);
                    }
                    groupList.add(id);
                    groupSrcMap.put(groupId, false);
                }
            }
            if (row.isDestBill()) {
                BillGroupRecord groupRecord = finalDestMap.get(id);
                if (groupRecord != null) {
                    String groupId = groupRecord.getId();
                    List<Long> groupList = groupMap.get(groupId);
                    // A destination listed before any source of its group is not added, so every
                    // group list starts with a source.
                    if (groupList != null) {
                        groupList.add(id);
                        groupSrcMap.put(groupId, true);
                    }
                }
            }
        }
        // 移除不完整成组
        for (Iterator<Entry<String, List<Long>>> it = groupMap.entrySet().iterator(); it.hasNext();){
            Entry<String, List<Long>> entry = it.next();
            // Only groups with two or more members whose last member is a destination are kept;
            // calculate4Group is triggered at that last destination.
            if (entry.getValue().size() <= 1 || !groupSrcMap.get(entry.getKey())) {
                it.remove();
            }
        }
    }


    /**
     * Prices an outbound row. A destination row is costed from its group once the group cost is
     * calculated, otherwise it waits in tempInGroupRow; any other row without a determined cost is
     * priced from the oldest layers by fetchFIFOPrice, with a fetched price as fallback under the
     * conditions tested below. The row then goes through joinCalculate, which consumes layers only
     * when isGroupBill is false.
     */
    private void calculate4Out(LocalRow row,boolean isGroupBill) {
        // Unit costs are copied before pricing so a failed zero-price fetch can fall back to them.
        Map<Long, BigDecimal> unitCostAmtMap = new HashMap<>(16);
        BigDecimal baseQty = row.getBaseqty();

        for (Long subElementId : row.getUnitCostAmt().keySet()) {
            BigDecimal unitCost = row.getUnitCostAmt().get(subElementId);
            unitCost = unitCost == null ? BigDecimal.ZERO : unitCost;
            unitCostAmtMap.put(subElementId, unitCost);
        }
        if (row.isDestBill()) {
            // 目地单据
            if (!row.isGroupCostCalculated()) {
                // 合并成本数据
                row = getGroupedRow(row.getEntryId());
            }
            // From here row may be the object returned by getGroupedRow, so the checks below use
            // its flags.
            if (row.isGroupCostCalculated()) {
                Long entryid = row.getEntryId();
                // The row is no longer waiting for its group cost, so it is removed from the
                // pending list by entry id.
                tempInGroupRow = tempInGroupRow.stream().filter(tempRow ->
                        tempRow.getEntryId().compareTo(entryid) != 0
                ).collect(Collectors.toList());
                if (!row.isCostDetermined()) {
                    CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                }
                joinCalculate(row,null,isGroupBill,null);
                if (row.isCostDetermined()) {
                    // 增加成本调整单
                    CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                    // addGroupBillCostAdjustInfo may return null, in which case no adjustment row
                    // is reported.
                    if (costAdjustInfo != null) {
                        LocalRow costAdjustRow = costAdjustToLocalRow(costAdjustInfo, row);
                        // The adjustment is reported as its own rowtype 2 row; with isGroupBill
                        // false it also changes the matching layer.
                        joinCalculate(costAdjustRow,null, isGroupBill, costAdjustInfo);
                        // 成组成本参与成组差异
                        if (isGroupBill) {
                            // Inside a group the adjustment is folded into the row's own costs, so
                            // the later sumGroupData call carries it into the group total.
                            for (Long elementId : getElementMap().keySet()) {
                                row.setCost(elementId,
                                        row.getCost(elementId).add(costAdjustInfo.getAdjustCost(elementId)));
                            }
                            row.refreshDirectActualCostByElement();
                        }
                    }
                } else {
                    addCostUpdateInfo(row);
                }
            } else {
                // 参与成组
                tempInGroupRow.add(row);
            }
        } else {
            if (!row.isCostDetermined()) {
                // 计算先进先出成本
                BigDecimal sumQty = BigDecimal.ZERO;
                // Balance quantity is summed before pricing; only a zero total allows the
                // zero-price fetch below.
                for (BalInfo balInfo : balList) {
                    sumQty = sumQty.add(balInfo.getQty());
                }
                // fetchFIFOPrice reads balList without changing it; the layers are consumed later
                // by joinCalculate.
                fetchFIFOPrice(row);
                row.refreshDirectActualCostByElement();
                // The fetched price is used only when the FIFO unit cost is zero, zero pricing is
                // enabled, the balance totals zero quantity, the row is not an intended zero-cost
                // row, and either the opening or inbound amounts are not all zero or the opening
                // balance is zero in both amount and quantity.
                if (row.getUnitActualCost().signum() == 0
                        && ctx.enableZeroPrice()
                        && sumQty.compareTo(BigDecimal.ZERO) == 0
                        && !row.isInvTxZeroCost()
                        && (!isBeginAmtAllZero() || !isInBillAllAmtZero() || (allBeginAmtZero && allBeginQtyZero))) {
                    // 零单价且结存数量为零时取价

                    // 取价分录
                    int index = holder.createNewEntry();
                    CostPriceResultInfo priceInfo = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "E");
                    holder.setBillType(index, ResManager.loadKDString("零单价取价结果", "WeightedAvgAT_5",
                            "fi-calx-algox", new Object[0]));
                    // A null or unsuccessful result falls back to the pre-pricing unit costs and
                    // marks the run as failed.
                    if (priceInfo != null && priceInfo.isSuccess()) {
                        if (StringUtils.isEmpty(row.getSrcbillno())) {
                            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                            row.setSrcbillno(priceInfo.getSrcPriceName() + priceInfo.getSrcBillno());
                        }
                        // A designated cost only sets priceResultSuccess when recalculating
                        // designated costs is enabled; the element costs below are written either
                        // way.
                        boolean designatedcost = row.isDesignatedcost();//是否指定成本
                        boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();//指定成本是否参与重算
                        // 不是指定成本要更新价格分类，是指定成本必须重算才更新
                        if (!designatedcost || (designatedcost && coverdesigoutcost)){
                            // Once set, later fetchFIFOPrice calls label the rows they overwrite
                            // with this price source.
                            priceResultSuccess = true;
                            priceResultNo = priceInfo.getSrcPriceName() + priceInfo.getSrcBillno();
                            if (StringUtils.isEmpty(row.getSrcbillno())) {
                                row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                                row.setSrcbillno(priceInfo.getSrcPriceName() + priceInfo.getSrcBillno());
                                priceResultNo = row.getSrcbillno();
                            }
                        }
                        String formula;
                        StringBuilder sb = new StringBuilder();
                        BigDecimal priceTotalUnitCost = BigDecimal.ZERO;
                        // One sub entry per element in the price result shows its unit price; the
                        // header line shows their sum.
                        for (Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                            Long priceElementId = priceEntry.getKey();
                            BigDecimal priceUnitCost = priceEntry.getValue();
                            priceTotalUnitCost = priceTotalUnitCost.add(priceUnitCost);
                            int subIndex = holder.createNewSubEntry(index, getElementMap().get(priceElementId).getName());
                            formula = priceInfo.getSrcPriceName() + ":"
                                    + toBigDecimalString(priceUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP));
                            holder.setInFormula(subIndex, formula);
                        }
                        sb.append(priceInfo.getSrcPriceName());
                        sb.append(':');
                        sb.append(toBigDecimalString(priceTotalUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                        holder.setInFormula(index, sb.toString());
                        // Each configured element takes the fetched unit price, or zero when the
                        // result lacks it, and its cost is price times quantity rounded to the
                        // row's amount precision. Example: 2.5 per unit for 3 units gives 7.50 at
                        // two decimals.
                        for (Long subElementId : getElementMap().keySet()) {
                            BigDecimal unitCost = priceInfo.getCostSubElementUnitcostMap().get(subElementId);
                            unitCost = unitCost == null ? BigDecimal.ZERO : unitCost;
                            row.setDirectUnitCost(subElementId, unitCost);
                            row.setDirectCost(subElementId, unitCost.multiply(row.getBaseqty()).setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
                        }
                        row.refreshDirectActualCostByElement();
                    } else {
                        // 按照当前成本计算
                        for (Long subElementId : getElementMap().keySet()) {
                            BigDecimal unitCost = unitCostAmtMap.get(subElementId);
                            unitCost = unitCost == null ? BigDecimal.ZERO : unitCost;
                            row.setDirectUnitCost(subElementId, unitCost);
                            row.setDirectCost(subElementId, unitCost.multiply(baseQty).setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
                        }
                        row.refreshDirectActualCostByElement();
                        // A failed fetch makes getEndErrorMsg report an error for the whole run.
                        hasPriceFailed = true;
                        if (priceInfo != null) {
                            holder.setInFormula(index, priceInfo.getErrMsg());
                        }
                    }
                }
                // Records the priced cost for update; a source row is then marked as having its
                // group cost calculated.
                addCostUpdateInfo(row);
                if (row.isSrcBill()) {
                    row.setGroupCostCalculated(true);
                }
            }
            // In running mode 2 a row with a determined cost outside a group takes the source type
            // that getLastByCostPriceSource derives from its cost price source.
            if (row.isCostDetermined() && 2 == getRunningMode() && !isGroupBill) {
                row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
            }
            // 插入计算单据分录
            joinCalculate(row,null,isGroupBill,null);
        }
    }

    /**
     * Handles an inbound row. A row that is not a destination keeps its own cost and enters the
     * balance through joinCalculate. A destination row whose group cost is not yet calculated
     * first gets its grouped row and price; once the group cost is calculated it is reported like
     * an outbound destination, otherwise, outside a group, a successfully priced row enters the
     * balance now and the row waits in tempInGroupRow for beforeEndCalculated.
     */
    private void calculate4In(LocalRow row,boolean isGroupBill) {
        if (row.isDestBill()) {
            // 目地单据
            if (!row.isGroupCostCalculated()) {
                row = getGroupedRow(row.getEntryId());
                loopInBillGetPrice(row);
            }

            if (row.isGroupCostCalculated()) {
                if (!row.isCostDetermined()) {
                    // 根据分录指定和全单指定来设置成本来源策略
                    CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                }
                Long entryid = row.getEntryId();
                tempInGroupRow = tempInGroupRow.stream().filter(tempRow ->
                        tempRow.getEntryId().compareTo(entryid) != 0
                ).collect(Collectors.toList());
                joinCalculate(row,null,isGroupBill,null);
                if (row.isCostDetermined()) {
                    // 增加成本调整单
                    CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                    if (costAdjustInfo != null) {
                        LocalRow costAdjustRow = costAdjustToLocalRow(costAdjustInfo, row);
                        joinCalculate(costAdjustRow,null, isGroupBill, costAdjustInfo);
                        // 成组成本参与成组差异
                        if (isGroupBill) {
                            // As for outbound rows, the adjustment enters the row's costs so the
                            // group total includes it.
                            for (Long elementId : getElementMap().keySet()) {
                                row.setCost(elementId,
                                        row.getCost(elementId).add(costAdjustInfo.getAdjustCost(elementId)));
                            }
                            row.refreshDirectActualCostByElement();
                        }
                    }
                } else {
                    addCostUpdateInfo(row);
                }
            } else if (!isGroupBill) {
                // 参与成组
                if (row.isPriced()) {
                    // A successfully priced row enters the balance at that price now; it is still
                    // queued, and beforeEndCalculated never passes a successfully priced row
                    // through joinCalculate again.
                    CostPriceResultInfo priceResult = row.getPriceResult();
                    if (priceResult.isSuccess()) {
                        addCostUpdateInfo(row);
                        row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                        joinCalculate(row,null, false,null);
                    }
                }
                tempInGroupRow.add(row);
            }
        } else {
            // 参与先进先出计算
            joinCalculate(row,null,isGroupBill,null);
        }
        //  剩下还没有修改成本的行
        if (!row.isCostDetermined()) {
            // Rows still undetermined here are queued for update when their group cost is
            // calculated or their price succeeded; in FIFOPeriodCalAT a row not waiting in
            // tempInGroupRow is also marked calculated.
            if ((row.isDestBill() && row.isGroupCostCalculated()) || (row.isPriced() && row.getPriceResult().isSuccess())) {
                addCostUpdateInfo(row);
            } else if ((this instanceof FIFOPeriodCalAT) && !tempInGroupRow.contains(row)) {
                row.setIscalculated(true);
                addCostUpdateInfo(row);
            }
        }
    }

    /**
     * Turns the signed group totals into one row based on gRow and moves the balance by it; totals
     * are held inbound-positive, so they are negated when gRow is outbound. Example: source out 10
     * costing 100 and destination in 8 costing 80 sum to -2 and -20; with an outbound gRow that
     * becomes quantity 2, cost 20, which then deducts 2 from the layers.
     */
    private void calculate4Group() {
        BigDecimal firstGroupSign = BigDecimal.ONE;
        if ("1".equals(gRow.getQueuetype())) {
            firstGroupSign = firstGroupSign.negate();
        }
        gRow.setBaseqty(groupBaseQty.multiply(firstGroupSign));
        gRow.setMaterialcost(gmaterialcost.multiply(firstGroupSign));
        gRow.setFee(gfee.multiply(firstGroupSign));
        gRow.setProcesscost(gprocesscost.multiply(firstGroupSign));
        gRow.setManufacturecost(gmanufacturecost.multiply(firstGroupSign));
        gRow.setResource(gresource.multiply(firstGroupSign));
        for (Long elementId : getElementMap().keySet()) {
            gRow.setCost(elementId, groupCostMap.get(elementId).multiply(firstGroupSign));
        }
        gRow.refreshActualCost();
        // A group whose quantity and cost both net to zero leaves the balance untouched; with zero
        // quantity but nonzero cost the sign tests below match neither branch, so the balance is
        // also untouched.
        if (!(gRow.getBaseqty().signum() == 0 && gRow.getActualCost().signum() == 0)) {
            String groupQueueType = gRow.getQueuetype();
            int groupSign = gRow.getBaseqty().signum();
            // 组内结转
            if (("0".equals(groupQueueType) && groupSign > 0)
                    || ("1".equals(groupQueueType) && groupSign < 0)) {
                // Net receipt: a new layer carrying gRow's dates and entry id.
                addBalList(gRow);
            } else if (("0".equals(groupQueueType) && groupSign < 0)
                    || ("1".equals(groupQueueType) && groupSign > 0)) {
                // 组成为负
                if (balList.isEmpty()) {
                    addBalList(gRow);
                } else {
                    // Net issue: deducts from the oldest layers, or opens a negative layer when
                    // none exist.
                    mergeBalList(gRow);
                }
            }
        }
        // Reports the group total as its own entry, quantity times unit cost in the in or out
        // column by gRow's queue type, then up to five layers and the balance total.
        int reportIndex = holder.createNewEntry(gRow);
        String billType = ResManager.loadKDString("成组单据合计", "FIFOCalAT_0", "fi-calx-algox", new Object[0]);
        holder.setBillType(reportIndex, billType);
        StringBuilder formula = new StringBuilder();
        formula.append(toBigDecimalString(gRow.getBaseqty().setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(gRow.getUnitActualCost().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(gRow.getActualCost().stripTrailingZeros().setScale(gRow.getAmtprecision(), RoundingMode.HALF_UP)));
        if ("0".equals(gRow.getQueuetype())) {
            holder.setInFormula(reportIndex, formula.toString());
        } else {
            holder.setOutFormula(reportIndex, formula.toString());
        }
        int maxRow = 5;
        int i = 0;
        formula.setLength(0);
        for (BalInfo balInfo : balList) {
            if (i >= maxRow) {
                formula.append("...");
                formula.append('\n');
                break;
            }
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getAllCost();
            BigDecimal balUnitCost = balInfo.getAllUnitCost();
            formula.append(toBigDecimalString(balQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(balUnitCost.stripTrailingZeros().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(balCost.stripTrailingZeros().setScale(gRow.getAmtprecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
            i++;
        }
        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumCost = BigDecimal.ZERO;
        for (BalInfo balInfo : balList) {
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getAllCost();
            sumQty = sumQty.add(balQty);
            sumCost = sumCost.add(balCost);
        }
        BigDecimal sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(),
                RoundingMode.HALF_UP) : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
        appendEndMsg(formula, sumQty, sumUnitCost, sumCost);
        holder.setBalanceFormula(reportIndex, formula.toString());
        Map<Long, CostSubElement> elementMap = getElementMap();
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = gRow.getCost(elementId);
            // Elements with zero cost and no balance cost are left out of the sub entries.
            if (elementCost.compareTo(BigDecimal.ZERO) == 0 && isBalanceZero(elementId)) {
                continue;
            }
            int subIndex = holder.createNewSubEntry(reportIndex, entry.getValue().getName());
            formula.setLength(0);
            formula.append(toBigDecimalString(elementCost.stripTrailingZeros().setScale(gRow.getAmtprecision(), RoundingMode.HALF_UP)));
            if ("0".equals(gRow.getQueuetype())) {
                holder.setInFormula(subIndex, formula.toString());
            } else {
                holder.setOutFormula(subIndex, formula.toString());
            }
            i = 0;
            formula.setLength(0);
            for (BalInfo balInfo : balList) {
                if (i >= maxRow) {
                    formula.append("...");
                    formula.append('\n');
                    break;
                }
                BigDecimal elementBalCost = balInfo.getCostMap().get(elementId);
                BigDecimal elementBalUnitCost = balInfo.getUnitCostMap().get(elementId);
                formula.append(toBigDecimalString(balInfo.getQty().setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                formula.append(toBigDecimalString(elementBalUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(toBigDecimalString(elementBalCost.stripTrailingZeros().setScale(gRow.getAmtprecision(), RoundingMode.HALF_UP)));
                formula.append('\n');
                i++;
            }
            sumQty = BigDecimal.ZERO;
            sumCost = BigDecimal.ZERO;
            for (BalInfo balInfo : balList) {
                BigDecimal balQty = balInfo.getQty();
                BigDecimal elementBalCost = balInfo.getCostMap().get(elementId);
                sumQty = sumQty.add(balQty);
                sumCost = sumCost.add(elementBalCost);
            }
            sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(),
                    RoundingMode.HALF_UP) : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
            appendEndMsg(formula, sumQty, sumUnitCost, sumCost);
            holder.setBalanceFormula(subIndex, formula.toString());
        }
        // The group total row is checked for a leftover single-layer balance like any single row.
        dealSpCondition(gRow);
    }



    /**
     * Adds one member's quantity and costs to the group totals with inbound positive and outbound
     * negative. Example: an inbound 5 costing 50 and an outbound 3 costing 33 leave groupBaseQty 2
     * and cost 17.
     */
    private void sumGroupData(LocalRow row) {
        // A destination whose group cost is not yet calculated contributes nothing.
        if ((row.isDestBill() && !row.isGroupCostCalculated())) {
            return;
        }
        BigDecimal sign = BigDecimal.ONE;
        if ("1".equals(row.getQueuetype())) {
            sign = new BigDecimal("-1");
        }
        groupBaseQty = groupBaseQty.add(row.getBaseqty().multiply(sign));
        BigDecimal materialcost = row.getMaterialcost().multiply(sign);
        BigDecimal fee = row.getFee().multiply(sign);
        BigDecimal processcost = row.getProcesscost().multiply(sign);
        BigDecimal manufacturecost = row.getManufacturecost().multiply(sign);
        BigDecimal resource = row.getResource().multiply(sign);
        gmaterialcost = gmaterialcost.add(materialcost);
        gfee = gfee.add(fee);
        gprocesscost = gprocesscost.add(processcost);
        gmanufacturecost = gmanufacturecost.add(manufacturecost);
        gresource = gresource.add(resource);
        Map<Long, BigDecimal> costMap = row.getElementCostMap();
        for (Entry<Long, BigDecimal> entry : costMap.entrySet()) {
            Long subElementId = entry.getKey();
            BigDecimal cost = entry.getValue();
            BigDecimal groupCost = groupCostMap.get(subElementId);
            if (groupCost == null) {
                groupCost = cost.multiply(sign);
            } else {
                groupCost = groupCost.add(cost.multiply(sign));
            }
            groupCostMap.put(subElementId, groupCost);
        }
    }

    /**
     * Resets the group totals and gRow after a group is closed, so the next group starts from
     * zero.
     */
    private void clearGroupData() {
        groupBaseQty = BigDecimal.ZERO;
        groupCostMap.clear();
        gmaterialcost = BigDecimal.ZERO;
        gfee = BigDecimal.ZERO;
        gprocesscost = BigDecimal.ZERO;
        gmanufacturecost = BigDecimal.ZERO;
        gresource = BigDecimal.ZERO;
        gRow = null;
    }

    /**
     * Builds a zero-quantity rowtype 2 row from a group cost adjustment so joinCalculate can
     * report it and apply its cost to a layer. Its cost record entry is the source row's entry id,
     * which joinCalculate falls back to when looking for the layer to adjust.
     */
    private LocalRow costAdjustToLocalRow(CostAdjustInfo costAdjustInfo, LocalRow row) {
        LocalRow localRow = new LocalRow(row.isCalbycostelement(), getElementMap());
        localRow.setHeadid(costAdjustInfo.getCostAdjustId());
        localRow.setEntyrId(costAdjustInfo.getCostAdjustEntryId());
        localRow.setLocalcurrencyid(row.getLocalcurrencyid());
        // Price precision is fixed at 10 for adjustment rows instead of being copied from the
        // source row.
        localRow.setPriceprecision(10);
        localRow.setAmtprecision(row.getAmtprecision());
        localRow.setQtyPrecision(row.getQtyPrecision());
        localRow.setRowtype("2");
        // Sign follows the adjustment amount: -1, 0 or 1.
        localRow.setSign(BigDecimal.valueOf(costAdjustInfo.getAdjustAmt().signum()));
        String queueType = "0";
        // Call bill type B makes the adjustment outbound, so mergeBalList negates its cost; any
        // other type is inbound.
        if ("B".equals(costAdjustInfo.getCallBillType())) {
            queueType = "1";
        }
        localRow.setQueuetype(queueType);
        localRow.setCalbilltype(costAdjustInfo.getCallBillType());
        localRow.setBizbillid(costAdjustInfo.getCostAdjustId());
        localRow.setBizbillentryid(costAdjustInfo.getCostAdjustEntryId());
        localRow.setBilltypenum("cal_costadjustbill");
        localRow.setBilltype(ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox", new Object[0]));
        localRow.setBillnumber(costAdjustInfo.getBillNo());
        localRow.setBizDate(costAdjustInfo.getBizDate());
        localRow.setAuditTime(costAdjustInfo.getAuditDate());
        localRow.setPeriodid(row.getPeriodid());
        BigDecimal signnum = BigDecimal.ONE;
        localRow.setSignnum(signnum);
        localRow.setBaseqty(BigDecimal.ZERO);
        localRow.setBaseUnitId(row.getBaseUnitId());
        localRow.setCostRecordEntryid(row.getEntryId());
        localRow.setEntrySeq(1);
        localRow.setCostDetermined(false);
        for (Long elementId : getElementMap().keySet()) {
            localRow.setCost(elementId, costAdjustInfo.getAdjustCost(elementId).multiply(signnum));
        }
        localRow.setCreatetype(costAdjustInfo.getCreateType());
        localRow.refreshActualCost();
        return localRow;
    }

    /**
     * Applies a row to the balance unless it belongs to a group, then writes its report entry:
     * bill type label, quantity times unit cost, up to five layers with the balance total, a note
     * for outbound zero or negative unit cost, and per-element sub entries. Finally
     * dealSpCondition may add an automatic adjustment, except for group rows, for a cost
     * adjustment that another adjustment names as its inbound entry, and for an adjustment that is
     * not the last in its inbound entry's list.
     */
    private void joinCalculate(LocalRow row,String exDescription,boolean isGroupBill,CostAdjustInfo costAdjustInfo) {
        String queueType = row.getQueuetype();
        if (!isGroupBill) {
            // 修改结存集合
            if (row.getRowtype().equals("2")) {
                // 成本调整单 优先匹配对应入库的结存
                Long costRecordEntryId = 0L;
                // A cost adjustment first looks for the layer of the row it points at through that
                // row's cost record entry, then falls back to its own cost record entry.
                Long inCostAdjustEntryId = row.getInCostAdjustEntryId();
                LocalRow inCostAdjustRow = rowMap.get(inCostAdjustEntryId);
                if (inCostAdjustRow != null) {
                    costRecordEntryId = inCostAdjustRow.getCostRecordEntryid();
                }
                if (costRecordEntryId == 0) {
                    // 取不到成本调整单对应的入库，取成本调整单上的成本记录分录
                    costRecordEntryId = row.getCostRecordEntryid();
                }
                // With a matching entry, a copy of balList with that layer moved to the front is
                // merged, so the adjustment lands entirely on that layer; if no layer has that
                // entry id, the copy keeps the original order and the oldest layer takes it.
                if (costRecordEntryId != 0 && !balList.isEmpty()) {
                    List<BalInfo> newBalList = createSortList4CostAdjust(costRecordEntryId);
                    mergeBalList(row, newBalList);
                } else if (balList.isEmpty()) {
                    // 结存为空，直接作为结存行
                    addBalList(row);
                } else {
                    // 入库成本调整单，匹配最后一个结存计算
                    if ("0".equals(queueType)) {
                        // An inbound adjustment without a cost record entry lands on the newest
                        // layer; an outbound one goes to the oldest through mergeBalList.
                        BalInfo lastBalInfo = balList.get(balList.size() - 1);
                        List<BalInfo> newBalList = new ArrayList<>(6);
                        newBalList.add(lastBalInfo);
                        mergeBalList(row, newBalList);
                    } else {
                        mergeBalList(row);
                    }
                }
            } else {
                BigDecimal baseQty = row.getBaseqty();
                // Receipts and outbound returns become new layers; issues and inbound returns
                // consume the oldest layers. A zero quantity matches neither branch and leaves the
                // balance unchanged.
                if (("0".equals(queueType) && baseQty.signum() > 0)
                        || ("1".equals(queueType) && baseQty.signum() < 0)) {
                    // 计算后进入结存
                    addBalList(row);
                } else if (("0".equals(queueType) && baseQty.signum() < 0)
                        || ("1".equals(queueType) && baseQty.signum() > 0)) {
                    // 冲减结存
                    if (balList.isEmpty()) {
                        // 直接插入结存行
                        addBalList(row);
                    } else {
                        mergeBalList(row);
                    }
                }
            }
        }
        // 计算分录
        int index = holder.createNewEntry(row);
        String billtypestr = row.getBilltype();
        String msg;
        boolean vouStr = false;
        String srcBillNo = null;
        boolean isGroupCost = false;
        // Only ordinary bills (rowtype 1) get source-number and voucher suffixes on their bill
        // type.
        if ("1".equals(row.getRowtype())) {
            boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
            // A successful price on a row outside a calculated group marks its source type as
            // fetched before the description is set.
            if (StringUtils.isEmpty(exDescription) && (row.isGroupCostCalculated() == null || !row.isGroupCostCalculated())) {
                if (row.isPriced()) {
                    CostPriceResultInfo priceInfo = row.getPriceResult();
                    if (priceInfo.isSuccess()) {
                        row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                    }
                }
            }
            CostPriceSourceTypeEnum.setDescribeByCostpricesource(row,coverdesigoutcost,holder,index,null);
            String costpricesource = row.getCostpricesource();
            String costpriceSourceType = row.getCostpriceSourceType();
            if (row.isVoucher()){
                vouStr = true;
            }
            // A group-sourced cost on a destination row shows the source bill number with the
            // source-number wording; a fetched price shows the row's source number in plain
            // parentheses.
            if (StringUtils.isNotEmpty(costpricesource)) {
                String costPriceSourceStr = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                if (StringUtils.isNotEmpty(costPriceSourceStr)) {
                    if (CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costPriceSourceStr)
                            && row.isDestBill()) {
                        srcBillNo = row.getSrcbillno();
                        isGroupCost = true;
                    }
                }
            }
            if (StringUtils.isNotEmpty(costpriceSourceType)) {
                if (CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)) {
                    srcBillNo = row.getSrcbillno();
                }
            }
            if (vouStr && srcBillNo != null) {
                msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s(已生成凭证,来源单号：%2$s)", "CalculateOutCostPlugin_32", "fi-calx-algox", new Object[0]), billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s(已生成凭证,%2$s)", "CalculateOutCostPlugin_35", "fi-calx-algox", new Object[0]), billtypestr, srcBillNo);
                }
                billtypestr = msg;
            } else if (vouStr && srcBillNo == null) {
                msg = String.format(ResManager.loadKDString("%1$s(已生成凭证)", "CalculateOutCostPlugin_33", "fi-calx-algox", new Object[0]),billtypestr);
                billtypestr = msg;
            } else if (!vouStr && srcBillNo != null) {
                msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s(来源单号：%2$s)", "CalculateOutCostPlugin_34", "fi-calx-algox", new Object[0]), billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s(%2$s)", "CalculateOutCostPlugin_36", "fi-calx-algox", new Object[0]), billtypestr, srcBillNo);
                }
                billtypestr = msg;
            }
            holder.setBillType(index, billtypestr);
        }
        // Cost adjustment rows show their creation type and, when available, the inventory bill
        // number behind the adjustment.
        if ("2".equals(row.getRowtype())) {
            String createtype = row.getCreatetype();
            if (StringUtils.isNotEmpty(createtype)) {
                holder.setDescribe(index, CostAdjustBilCreateTypeEnum.getEnumDesc(createtype));
                String invbillnum = null;
                if (costAdjustInfo != null) {
                    invbillnum = CostPriceSourceTypeEnum.getCostAdjuestInvbillNum(costAdjustInfo);
                }
                if (row.isVoucher()){
                    if (!StringUtils.isEmpty(invbillnum)) {
                        msg = String.format(ResManager.loadKDString("%1$s(已生成凭证)(对应库存单据号：%2$s)", "CalculateOutCostPlugin_40", "fi-calx-algox", new Object[0]), billtypestr, invbillnum);
                        holder.setBillType(index, msg);
                    } else {
                        msg = String.format(ResManager.loadKDString("%1$s(已生成凭证)", "CalculateOutCostPlugin_33", "fi-calx-algox", new Object[0]), billtypestr);
                        holder.setBillType(index, msg);
                    }
                }else if (!StringUtils.isEmpty(invbillnum)) {
                    msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)", "MoveAddAverageCalculate_14", "fi-calx-algox", new Object[0]), invbillnum);
                    holder.setBillType(index, msg);
                }
            }
        }
        // 设置单据类型提示信息
        if (exDescription != null) {
            // A supplied description is appended to the label and replaces the price and gift
            // labels below.
            holder.setBillType(index, billtypestr + exDescription);
        } else {
            String curBillType = "";
            // Price source or price error is shown only for priced rows outside a calculated
            // group; a gift inbound row or zero-cost row label replaces it, since each setBillType
            // overwrites the previous one.
            if ((row.isGroupCostCalculated() == null || !row.isGroupCostCalculated()) && row.isPriced()) {
                CostPriceResultInfo priceInfo = row.getPriceResult();
                if (priceInfo.isSuccess()) {
                    curBillType = billtypestr + "(" + priceInfo.getSrcPriceName() + ")";
                    holder.setBillType(index, curBillType);
                } else {
                    holder.setBillType(index, billtypestr + "(" + priceInfo.getErrMsg() + ")");
                }
            }
            if (row.isPresent() && "0".equals(queueType)) {
                curBillType = String.format(ResManager.loadKDString("%1$s(赠品)", "WeightedAvgAT_15",
                        "fi-calx-algox", new Object[0]), billtypestr);
                holder.setBillType(index, curBillType);
            } else if (row.isInvTxZeroCost()) {
                curBillType = String.format(ResManager.loadKDString("%1$s(零成本)", "WeightedAvgAT_14",
                        "fi-calx-algox", new Object[0]), billtypestr);
                holder.setBillType(index, curBillType);
            }
        }
        // The entry's own line is quantity times unit cost equals cost, placed in the in or out
        // column by queue type.
        StringBuilder formula = new StringBuilder();
        formula.append(toBigDecimalString(row.getBaseqty().setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(row.getUnitActualCost().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        BigDecimal actualCostLast = row.getActualCost();
        formula.append(toBigDecimalString(actualCostLast.stripTrailingZeros().setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));

        if ("0".equals(row.getQueuetype())) {
            holder.setInFormula(index, formula.toString());
        } else {
            holder.setOutFormula(index, formula.toString());
        }

        int maxRow = 5;
        // 成组单据不记录结存信息
        if (!isGroupBill) {
            // 组装结存公式
            formula.setLength(0);
            // Group rows show no balance, since they have not moved it. Only the first five layers
            // are written, then an ellipsis, while the total line below covers every layer.
            int i = 0;
            for (BalInfo balInfo : balList) {
                if (i >= maxRow) {
                    formula.append("...");
                    formula.append('\n');
                    break;
                }
                BigDecimal balQty = balInfo.getQty();
                BigDecimal balCost = balInfo.getAllCost();
                BigDecimal balUnitCost = balInfo.getAllUnitCost();
                formula.append(toBigDecimalString(balQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                formula.append(toBigDecimalString(balUnitCost.stripTrailingZeros().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(toBigDecimalString(balCost.stripTrailingZeros().setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
                formula.append('\n');
                i++;
            }
            // 总结存
            BigDecimal sumQty = BigDecimal.ZERO;
            BigDecimal sumCost = BigDecimal.ZERO;
            for (BalInfo balInfo : balList) {
                BigDecimal balQty = balInfo.getQty();
                BigDecimal balCost = balInfo.getAllCost();
                sumQty = sumQty.add(balQty);
                sumCost = sumCost.add(balCost);
            }
            BigDecimal sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(),
                    RoundingMode.HALF_UP) : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
            appendEndMsg(formula, sumQty, sumUnitCost, sumCost);
            holder.setBalanceFormula(index, formula.toString());
        }

        // 出库零单价、负单价提示信息
        if (!row.getRowtype().equals("2")
                && "1".equals(row.getQueuetype())) {
            // An outbound ordinary row at zero unit cost sets WARNING; at a negative unit cost it
            // sets ERROR, which afterEndCalculated checks before saving balances.
            if (row.getUnitActualCost().compareTo(BigDecimal.ZERO) == 0) {
                holder.appendBalanceFormula(index,
                        ResManager.loadKDString("警告：出库零单价", "FIFOCalAT_01", "fi-calx-algox", new Object[0])
                            + '\n');
                holder.setCalStatus(RptStatus.WARNING);
            } else if (row.getUnitActualCost().compareTo(BigDecimal.ZERO) < 0) {
                holder.appendBalanceFormula(index,
                        ResManager.loadKDString("错误：出库负单价", "FIFOCalAT_1", "fi-calx-algox", new Object[0]) + '\n');
                holder.setCalStatus(RptStatus.ERROR);
            }
        }

        // 插入计算行
        Map<Long, CostSubElement> elementMap = getElementMap();
        // 要素 子表信息
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            // Elements with zero cost and no balance cost get no sub entry.
            Long elementId = entry.getKey();
            BigDecimal elementCost = row.getCost(elementId);
            if (elementCost.compareTo(BigDecimal.ZERO) == 0 && isBalanceZero(elementId)) {
                continue;
            }
            int subIndex = holder.createNewSubEntry(index, entry.getValue().getName());
            formula.setLength(0);
            formula.append(toBigDecimalString(elementCost.stripTrailingZeros().setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            if ("0".equals(row.getQueuetype())) {
                holder.setInFormula(subIndex, formula.toString());
            } else {
                holder.setOutFormula(subIndex, formula.toString());
            }
            // 组装子表结存公式
            if (!isGroupBill) {
                formula.setLength(0);
                int i = 0;
                for (BalInfo balInfo : balList) {
                    if (i >= maxRow) {
                        formula.append("...");
                        formula.append('\n');
                        break;
                    }
                    BigDecimal elementBalCost = balInfo.getCostMap().get(elementId);
                    BigDecimal elementBalUnitCost = balInfo.getUnitCostMap().get(elementId);
                    formula.append(toBigDecimalString(balInfo.getQty().setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                    formula.append('*');
                    formula.append(toBigDecimalString(elementBalUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                    formula.append('=');
                    formula.append(toBigDecimalString(elementBalCost.stripTrailingZeros().setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
                    formula.append('\n');
                    i++;
                }
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                for (BalInfo balInfo : balList) {
                    BigDecimal balQty = balInfo.getQty();
                    BigDecimal elementBalCost = balInfo.getCostMap().get(elementId);
                    sumQty = sumQty.add(balQty);
                    sumCost = sumCost.add(elementBalCost);
                }
                BigDecimal sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(),
                        RoundingMode.HALF_UP) : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
                appendEndMsg(formula, sumQty, sumUnitCost, sumCost);
                holder.setBalanceFormula(subIndex, formula.toString());
            }
        }
        // A cost adjustment that another adjustment names as its inbound entry skips
        // dealSpCondition here.
        boolean hasPreCostAdjust = row.getRowtype().equals("2") && inOutCostAdjustMap.containsKey(row.getEntryId());
        boolean notLastPreCostAdjust = false;
        if (row.getRowtype().equals("2")) {
            // For an adjustment in an inbound entry's linked list, dealSpCondition runs only at
            // the last one, so the leftover check sees the balance after all linked adjustments.
            for (List<Long> outList : inOutCostAdjustMap.values()) {
                int outIndex = outList.indexOf(row.getEntryId());
                if (outIndex <= -1) {
                    continue;
                }
                if (outIndex != outList.size() - 1) {
                    notLastPreCostAdjust = true;
                }
                break;
            }
        }

        if(!isGroupBill && !hasPreCostAdjust && !notLastPreCostAdjust) {
            dealSpCondition(row);
        }
    }

    /**
     * Applies an automatic cost adjustment to the newest layer and reports it. It is only called
     * from dealSpCondition, which has checked that balList holds exactly one layer, so the newest
     * layer is also the only one.
     */
    private void joinCalculate(CostAdjustInfo adjustInfo) {
        if (adjustInfo == null) {
            return;
        }
        BalInfo lastBalInfo = balList.get(balList.size() - 1);
        BigDecimal sign = BigDecimal.ONE;
        // Call bill type B subtracts the adjustment from the layer, any other type adds it.
        if ("B".equals(adjustInfo.getCallBillType())) {
            sign = new BigDecimal("-1");
        }
        for (Long elementId : getElementMap().keySet()) {
            BigDecimal adjustAmt = adjustInfo.getAdjustCost(elementId);
            BigDecimal cost = lastBalInfo.getCostMap().get(elementId);
            // Example: a layer of quantity 0 and cost 15 given a B adjustment of 15 ends at cost 0
            // and is removed below.
            BigDecimal newCost = cost.add(adjustAmt.multiply(sign));
            BigDecimal qty = lastBalInfo.getQty();
            // Unit cost is recalculated at the calculation price precision; a zero-quantity layer
            // gets zero.
            BigDecimal unitCost = qty.compareTo(BigDecimal.ZERO) == 0
                    ? BigDecimal.ZERO : newCost.divide(qty, getCalPricePrecision(), BigDecimal.ROUND_HALF_UP);
            lastBalInfo.getCostMap().put(elementId, newCost);
            lastBalInfo.getUnitCostMap().put(elementId, unitCost);
            // The new state is queued for the database update under the layer's entry and element.
            updateBalMap.put(lastBalInfo.getBillEntryId() + "," + elementId, new Object[] {qty, newCost, unitCost});
        }
        // 移除0结存
        for (int i = balList.size() - 1; i >= 0; i--) {
            BalInfo balInfo = balList.get(i);
            if (balInfo.getQty().signum() == 0 && balInfo.getAllCost().signum() == 0) {
                balList.remove(i);
            }
        }
        // 成本调整单
        int index = holder.createNewEntry(adjustInfo);
        StringBuilder formula = new StringBuilder();
        // The adjustment line is always 0 times 0 equals the adjustment amount, in the in column
        // for call type A and the out column otherwise.
        formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getPricePrecision())));
        formula.append('=');
        formula.append(toBigDecimalString(adjustInfo.getAdjustAmt().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        if ("A".equals(adjustInfo.getCallBillType())) {
            holder.setInFormula(index, formula.toString());
        } else {
            holder.setOutFormula(index, formula.toString());
        }
        String invbillnum = CostPriceSourceTypeEnum.getCostAdjuestInvbillNum(adjustInfo);
        if (!StringUtils.isEmpty(invbillnum)) {
            String msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)", "MoveAddAverageCalculate_14",
                    "fi-calx-algox", new Object[0]), invbillnum);
            holder.setBillType(index, msg);
        }
        formula.setLength(0);
        // The balance line shows the adjusted layer even if it was just removed from balList,
        // followed by the total of the remaining layers.
        BigDecimal cost = lastBalInfo.getAllCost();
        BigDecimal qty = lastBalInfo.getQty();
        BigDecimal allUnitCost = lastBalInfo.getAllUnitCost();
        formula.append(toBigDecimalString(qty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(allUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(cost.stripTrailingZeros().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumCost = BigDecimal.ZERO;
        for (BalInfo balInfo : balList) {
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getAllCost();
            sumQty = sumQty.add(balQty);
            sumCost = sumCost.add(balCost);
        }
        BigDecimal sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO.setScale(getPricePrecision(), RoundingMode.HALF_UP) : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
        appendEndMsg(formula, sumQty, sumUnitCost, sumCost);
        holder.setBalanceFormula(index, formula.toString());
        for (Entry<Long, CostSubElement> entry : getElementMap().entrySet()) {
            long subElementId = entry.getKey();
            BigDecimal adjustAmt = adjustInfo.getAdjustCost(subElementId);
            BigDecimal elementCost = lastBalInfo.getCostMap().get(subElementId);
            if (adjustAmt.compareTo(BigDecimal.ZERO) == 0 && elementCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            formula.setLength(0);
            int subIndex = holder.createNewSubEntry(index, entry.getValue().getName());
            formula.append(toBigDecimalString(adjustInfo.getAdjustCost(subElementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            if ("A".equals(adjustInfo.getCallBillType())) {
                holder.setInFormula(subIndex, formula.toString());
            } else {
                holder.setOutFormula(subIndex, formula.toString());
            }
            formula.setLength(0);
            BigDecimal elementUnitCost = lastBalInfo.getUnitCostMap().get(subElementId);
            formula.append(toBigDecimalString(qty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(elementUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(elementCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
            sumQty = BigDecimal.ZERO;
            sumCost = BigDecimal.ZERO;
            for (BalInfo balInfo : balList) {
                BigDecimal balQty = balInfo.getQty();
                BigDecimal elementBalCost = balInfo.getCostMap().get(subElementId);
                sumQty = sumQty.add(balQty);
                sumCost = sumCost.add(elementBalCost);
            }
            sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(), RoundingMode.HALF_UP)
                    : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
            appendEndMsg(formula, sumQty, sumUnitCost, sumCost);
            holder.setBalanceFormula(subIndex, formula.toString());
        }

    }

    /**
     * 将成本调整单对应入库的结存移到首位
     * @param costRecordEntryId 成本调整单对应入库分录id
     * @return
     */
    private List<BalInfo> createSortList4CostAdjust(Long costRecordEntryId) {
        // Returns a new list over the same layer objects with the layer of the given entry moved
        // to the front and the layers before it shifted back one place; balList keeps its order.
        // Example: [L1, L2, L3] with the entry on L3 gives [L3, L1, L2]; no match returns the copy
        // unchanged.
        List<BalInfo> copyBalList = new ArrayList<>(balList.size());
        for (BalInfo info : balList) {
            copyBalList.add(info);
        }
        int j = -1;
        for (int i = 0; i < copyBalList.size(); i++) {
            // The Long is unboxed against the primitive entry id, so the comparison is by value.
            if (costRecordEntryId == copyBalList.get(i).getBillEntryId()) {
                j = i;
                break;
            }
        }
        if (j != -1 && j != 0) {
            BalInfo info = copyBalList.get(j);
            BalInfo lastInfo = copyBalList.get(0);
            for (int i = 1; i <= j; i++) {
                BalInfo preInfo = copyBalList.get(i);
                copyBalList.set(i, lastInfo);
                lastInfo = preInfo;
            }
            copyBalList.set(0, info);
        }
        return copyBalList;
    }

    /**
     * Prices an outbound row element by element from the layers without changing them. Walking
     * from the oldest layer, it adds up whole layers until one covers the rest of the quantity and
     * takes the remainder at that layer's unit cost; when the layers run out it prices everything
     * at the average of what was walked. It then writes the result unless the row has a designated
     * cost that may not be overwritten, and forces gift and zero-cost rows to zero.
     */
    private void fetchFIFOPrice(LocalRow row) {
        String queueType = row.getQueuetype();
        int pricePrecision = row.getPriceprecision();
        int amtPrecision = row.getAmtprecision();
        BigDecimal billQty = row.getBaseqty();
        BigDecimal sign = BigDecimal.ONE;
        if ("1".equals(queueType)) {
            sign = new BigDecimal("-1");
        }
        Map<Long, BigDecimal> costMap = row.getElementCostMap();
        for (Entry<Long, BigDecimal> entry : costMap.entrySet()) {
            BigDecimal actualCost = null;
            BigDecimal unitCost = null;
            long subElementId = entry.getKey();
            // Any layer with a negative unit cost for this element switches to the averaging walk
            // below.
            boolean isAddPrice = false;
            for (BalInfo balInfo : balList) {
                Map<Long, BigDecimal> balUnitCostMap = balInfo.getUnitCostMap();
                if (balUnitCostMap.get(subElementId).signum() < 0) {
                    isAddPrice = true;
                    break;
                }
            }
            // calQty is the quantity still to be covered, negative for an outbound row; adding
            // each layer's quantity shows when a layer covers it.
            BigDecimal calQty = billQty.multiply(sign);
            if (!isAddPrice) {
                // 先进先出 依次扣减结存
                int i = 0;
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                for (BalInfo balInfo : balList) {
                    BigDecimal qty = balInfo.getQty();
                    BigDecimal cost = balInfo.getCostMap().get(subElementId);
                    BigDecimal newQty = calQty.add(qty);
                    // 当前结存足够扣减
                    if (newQty.signum() >= 0) {
                        // Example: layers 5 at 10 (cost 50) and 4 at 12 (cost 48), issuing 7: the
                        // first layer leaves -2, the second covers it, so cost is 50 + 2 × 12 = 74
                        // and unit cost 74 / 7 at the row's price precision.
                        actualCost = sumCost.add(billQty.subtract(sumQty).multiply(balInfo.getUnitCostMap().get(subElementId))
                                .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                        // When the layer is used up exactly, the cost is the summed cost of the
                        // layers used with no rounded multiplication, signed by row.getSign().
                        if (newQty.signum() == 0) {
                            actualCost = sumCost.add(cost).abs().multiply(row.getSign());
                        }
                        if (i == 0) {
                            //第一条结存
                            if (balInfo.getUnitCostMap().get(subElementId).signum() >= 0) {
                                // When the first layer covers the whole issue, its unit cost is
                                // used directly.
                                unitCost = balInfo.getUnitCostMap().get(subElementId);
                                break;
                            }
                        } else {
                            // Past the first layer the average is accepted only if cost and
                            // quantity do not have opposite signs; otherwise the walk continues.
                            if (actualCost.signum() * billQty.signum() >= 0) {
                                unitCost = actualCost.divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                                break;
                            }
                        }
                    }
                    calQty = newQty;
                    sumQty = sumQty.add(qty);
                    sumCost = sumCost.add(cost);
                    i++;
                }
                // No layer gave a result, the balance is empty or the result was zero: price at
                // the average of the layers walked. Example: layers totalling 5 costing 50 and an
                // issue of 7 give unit cost 10 and cost 70; equal quantities take the summed cost
                // exactly; an empty balance gives zero.
                if (unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0) {
                    unitCost = (sumQty.compareTo(BigDecimal.ZERO) == 0) || sumCost.compareTo(BigDecimal.ZERO) == 0
                            ? BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    if (billQty.compareTo(sumQty) == 0) {
                        actualCost = sumCost.abs().multiply(new BigDecimal(billQty.signum() * unitCost.signum()));
                    } else {
                        actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }

                }
            } else {
                // 结存存在负单价
                int i = 0;
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                for (BalInfo balInfo : balList) {
                    BigDecimal qty = balInfo.getQty();
                    BigDecimal cost = balInfo.getCostMap().get(subElementId);
                    BigDecimal newQty = calQty.add(qty);
                    // Here each layer is added to the sums before the test, and the walk stops at
                    // the first layer where the quantity is covered and the running cost and
                    // quantity do not have opposite signs.
                    sumCost = sumCost.add(cost);
                    sumQty = sumQty.add(qty);
                    if (newQty.signum() < 0 || (sumCost.signum() * sumQty.signum()) < 0) {
                        calQty = newQty;
                        i++;
                        continue;
                    }
                    // Example: layers 2 costing -4 and 6 costing 60, issuing 3: the first leaves
                    // -1 and is skipped, the second gives 56 / 8 = 7 per unit and cost 21.
                    if (i == 0) {
                        unitCost = balInfo.getUnitCostMap().get(subElementId);
                    } else {
                        unitCost = sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    if (newQty.signum() == 0) {
                        actualCost = sumCost.abs().multiply(new BigDecimal(billQty.signum() * unitCost.signum()));
                    } else {
                        actualCost = unitCost.multiply(billQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                }
                if (unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0) {
                    unitCost = (sumQty.compareTo(BigDecimal.ZERO) == 0) || sumCost.compareTo(BigDecimal.ZERO) == 0
                            ? BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    if (billQty.compareTo(sumQty) == 0) {
                        actualCost = sumCost.abs().multiply(new BigDecimal(billQty.signum() * unitCost.signum()));
                    } else {
                        actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
            // A designated cost keeps its values unless recalculating designated costs is enabled.
            boolean designatedcost = row.isDesignatedcost();
            boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
            // 非指定成本，或指定成本参与重算时才覆盖
            if (!designatedcost || (designatedcost && coverdesigoutcost)){
                row.setCostpriceSourceType(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
                row.setDirectUnitCost(subElementId, unitCost);
                row.setDirectCost(subElementId, actualCost);
                if (priceResultSuccess) {
                    row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                    row.setSrcbillno(priceResultNo);
                }
            }
            // Gift rows of rowtype 0 are zeroed; other rows are zeroed when they are intended
            // zero-cost rows, or when inbound zero cost is enabled and inBillAllAmtZero is still
            // true.
            if ("0".equals(row.getRowtype())) {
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
            } else if (row.isInvTxZeroCost() || (row.isEnableInBillZeroCost() && this.isInBillAllAmtZero())) {
                Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                for (Long element : elementCostMap.keySet()) {
                    elementCostMap.put(element, BigDecimal.ZERO);
                    row.setDirectCost(element, BigDecimal.ZERO);
                    row.setDirectUnitCost(element, BigDecimal.ZERO);
                }

                row.setDirectUnitActualCost(BigDecimal.ZERO);
                row.setActualCost(BigDecimal.ZERO, true);
                row.refreshDirectActualCostByElement();
                row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                row.setMarkZero(zeroCostMark);
            }
        }
    }

    /**
     * Checks the balance after a row and, when exactly one layer is left, turns leftover or
     * negative cost into an automatic outbound (B) cost adjustment applied through
     * joinCalculate(CostAdjustInfo). A layer with zero quantity but some cost gets its whole cost
     * removed; a layer with quantity and a negative overall unit cost, when negative balance
     * handling is enabled, is revalued to a fetched price.
     */
    private void dealSpCondition(LocalRow row) {
        String queueType = row.getQueuetype();
        boolean isInQueueType = "0".equals(queueType);
        // When the first listed row is an inbound cost adjustment, nothing is checked.
        boolean isFirstInAdjBill = this.isFirstBill && isInQueueType && "2".equals(row.getRowtype());
        // 结存就一条才能进入
        if (balList.isEmpty() || balList.size() > 1) {
            return;
        }
        if (isFirstInAdjBill) {
            return;
        }
        // 1.结存数量为0，结存金额不为0，结转全部
        // 2.结存数量不为0，存在负单价，且启用负单价处理，按取价结果结转差异
        CostAdjustInfo adjustInfo = null;
        BalInfo lastBalInfo = balList.get(balList.size() - 1);
        BigDecimal currentTotalQty = lastBalInfo.getQty();
        BigDecimal currentTotalCost = lastBalInfo.getAllCost();
        // Example: a layer of 0 units still holding 15 gets an adjustment equal to each element's
        // cost, which joinCalculate subtracts, leaving the layer empty and removed.
        if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0
                && currentTotalCost.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject costAdjustOutBillType = (DynamicObject)ctx.getParamCache().getParamValue("costAdjustOutBillType");
            adjustInfo = createCostAdjustInfo(row,"B","N", costAdjustOutBillType);
            Map<Long, BigDecimal> costMap = lastBalInfo.getCostMap();
            for (Entry<Long, BigDecimal> e : costMap.entrySet()) {
                BigDecimal totalCost = e.getValue();
                Long elementId = e.getKey();
                adjustInfo.setAdjustCost(getElementMap().get(elementId), totalCost);
            }
        } else if (currentTotalQty.compareTo(BigDecimal.ZERO) != 0) {
            CostPriceResultInfo priceInfo = null;
            Map<Long, BigDecimal> unitCostMap = lastBalInfo.getUnitCostMap();
            BigDecimal allUnitCost = lastBalInfo.getAllUnitCost();
            // 以结存整体单价判断是否负单价
            for (Entry<Long, BigDecimal> entry : unitCostMap.entrySet()) {
                BigDecimal unitCost = entry.getValue();
                // The test uses the layer's summed unit cost, so every element is revalued once
                // the total is negative, even an element whose own unit cost is positive.
                if (allUnitCost.compareTo(BigDecimal.ZERO) < 0 && ctx.enableBalanceNeg()) {
                    // The price is fetched once, on the first element; a failed fetch records an
                    // error entry, marks the run as failed and stops without any adjustment.
                    if (priceInfo == null) {
                        // 存在负单价 取价，生成扣减负单价差异
                        priceInfo = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "H");
                        logger.info("负单价取价结果：" + priceInfo.getCostPriceLog());
                        if (!priceInfo.isSuccess()) {
                            hasPriceFailed = true;
                            int errorIndex = holder.createNewEntry();
                            String msg = String.format(ResManager.loadKDString("结存负单价取价失败：%1$s", "MovedAvgIntimeAT_11",
                                    "fi-calx-algox", new Object[0]), priceInfo.getErrMsg());
                            holder.setBalanceFormula(errorIndex, msg);
                            break;
                        }
                        // 取价分录
                        int index = holder.createNewEntry();
                        holder.setBillType(index, ResManager.loadKDString("负单价取价结果", "MovedAvgIntimeAT_0",
                                "fi-calx-algox", new Object[0]));
                        StringBuilder sb = new StringBuilder();
                        BigDecimal priceTotalUnitCost = BigDecimal.ZERO;
                        for (Entry<Long, CostSubElement> priceEntry : getElementMap().entrySet()) {
                            Long priceElementId = priceEntry.getKey();
                            BigDecimal priceUnitCost = priceInfo.getCostSubElementUnitcostMap().get(priceElementId);
                            if (priceUnitCost == null) {
                                priceUnitCost = BigDecimal.ZERO;
                            }
                            priceTotalUnitCost = priceTotalUnitCost.add(priceUnitCost);
                            int subIndex = holder.createNewSubEntry(index, priceEntry.getValue().getName());
                            holder.setInFormula(subIndex, priceInfo.getSrcPriceName() + ":"
                                    + toBigDecimalString(priceUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                        }
                        sb.append(priceInfo.getSrcPriceName());
                        sb.append(':');
                        sb.append(toBigDecimalString(priceTotalUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                        holder.setInFormula(index, sb.toString());
                        // 生成成本调整单
                        DynamicObject costAdjustOutBillType = (DynamicObject)ctx.getParamCache().getParamValue("costAdjustOutBillType");
                        adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);
                    }
                    Long elementId = entry.getKey();
                    BigDecimal newUnitCost = priceInfo.getCostSubElementUnitcostMap().get(elementId);
                    newUnitCost = newUnitCost == null ? BigDecimal.ZERO : newUnitCost;
                    // Adjustment per element is (old unit cost - fetched unit cost) × quantity, so
                    // subtracting it leaves the layer at the fetched price. Example: 10 units at
                    // -5 (cost -50) and a price of 3 give -80, and -50 - (-80) = 30, which is 3
                    // per unit.
                    BigDecimal adjustUnitCost = unitCost.subtract(newUnitCost);
                    if (adjustInfo != null) {
                        // 当前成本数量
                        adjustInfo.setAdjustCost(getElementMap().get(elementId),
                                adjustUnitCost.multiply(currentTotalQty).setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
                    }
                }
            }
        }
        if (adjustInfo != null) {
            joinCalculate(adjustInfo);
        }
    }

    /**
     * Merges a row's signed quantity and costs into the given layers, oldest first. Outbound
     * issues first record which layers they draw from; then for each element the quantity is
     * deducted layer by layer, emptying each layer it passes and leaving any shortfall on the last
     * layer as a negative quantity, and every touched layer is queued in updateBalMap. The list
     * may be a reordered copy from createSortList4CostAdjust; it shares layer objects with
     * balList, and emptied layers are removed from balList itself.
     */
    private void mergeBalList(LocalRow row, List<BalInfo> balList) {
        // 合并数量 金额，多要素 出现入库冲销
        BigDecimal qty = row.getBaseqty();
        BigDecimal sign = BigDecimal.ONE;
        String queueType = row.getQueuetype();
        if ("1".equals(queueType)) {
            sign = new BigDecimal("-1");
        }
        // 出库时记录与结存入库的关联
        if ("1".equals(queueType) && qty.signum() > 0) {
            // Each relation takes the smaller of what is left to issue and the layer quantity.
            // Example: issuing 7 from layers of 5 and 4 records 5 and then 2.
            BigDecimal calQty = qty.negate();
            for (BalInfo balInfo : balList) {
                BigDecimal balQty = balInfo.getQty();
                // 关联出库
                Long entryId = balInfo.getBillEntryId();
                // Layers opened in this run by pur or omin receipts already have a list in
                // addNewRelationMap; any other layer gets one in addEntryRelationMap on first use.
                List<InOutRelationInfo> relationList = addNewRelationMap.get(entryId);
                if (relationList == null) {
                    relationList = addEntryRelationMap.get(entryId);
                    if (relationList == null) {
                        relationList = new ArrayList<>(16);
                        addEntryRelationMap.put(entryId, relationList);
                    }
                }
                BigDecimal outQty = calQty.abs().compareTo(balQty) < 0 ? calQty.abs() : balQty;
                InOutRelationInfo outRelationInfo = buildRelationInfo(row, outQty, "OUT");
                relationList.add(outRelationInfo);
                // An entry issuing from several layers overwrites its entry here, keeping the last
                // relation.
                outRelationMap.put(outRelationInfo.getBillEntryId(), outRelationInfo);
                // 出库数量已扣完则结束
                calQty = calQty.add(balQty);
                if (calQty.signum() >= 0) {
                    break;
                }
            }
        }
        Map<Long, BigDecimal> costMap = row.getElementCostMap();
        int index;
        boolean isLast;
        // 缓存每个结存数量 防止堆叠在0 引发分摊异常
        Map<Integer, BigDecimal> qtyMap = new HashMap<>(16);
        // Each layer's quantity is read once before the element loop, because the loop writes new
        // quantities into the layers and later elements must split their cost by the original
        // quantities.
        for (int i = 0; i < balList.size(); i++) {
            qtyMap.put(i, balList.get(i).getQty());
        }
        // Example, issuing 7 costing 74 from layers 5 costing 50 and 4 costing 48: the first layer
        // is emptied and -2 and -24 carry on, and the second ends at 2 costing 24, unit cost 12.
        for (Entry<Long, BigDecimal> entry : costMap.entrySet()) {
            // 计算剩余数量和本次出入成本
            BigDecimal billQty = qty.multiply(sign);
            long subElementId = entry.getKey();
            index = 0;
            isLast = false;
            BigDecimal cost = entry.getValue();
            BigDecimal billCost = cost.multiply(sign);
            while (index < balList.size()) {
                if (index == balList.size() - 1) {
                    isLast = true;
                }
                BalInfo balInfo = balList.get(index);
                BigDecimal balQty = qtyMap.get(index);
                BigDecimal balCost = balInfo.getCostMap().get(subElementId);
                BigDecimal newQty = billQty.add(balQty);
                BigDecimal newCost = billCost.add(balCost);
                // 非成本调整单出现负数量时，清空当前结存，剩余数量落在最后一行
                if (!row.getRowtype().equals("2") && newQty.signum() < 0) {
                    // A cost adjustment never takes this branch, so it stops at the first layer of
                    // the list.
                    billQty = newQty;
                    billCost = newCost;
                    // 最后一条结存
                    if (!isLast) {
                        balInfo.setQty(BigDecimal.ZERO);
                        balInfo.getCostMap().put(subElementId, BigDecimal.ZERO);
                        balInfo.getUnitCostMap().put(subElementId, BigDecimal.ZERO);
                    } else {
                        // Only the last layer may go negative; it takes the remaining quantity and
                        // cost.
                        balInfo.setQty(newQty);
                        balInfo.getCostMap().put(subElementId, newCost);
                        balInfo.getUnitCostMap().put(subElementId, newQty.compareTo(BigDecimal.ZERO) == 0
                                ? BigDecimal.ZERO : newCost.divide(newQty, row.getPriceprecision(), BigDecimal.ROUND_HALF_UP));
                    }
                    updateBalMap.put(balInfo.getBillEntryId() + "," + subElementId,
                            new Object[] {balInfo.getQty(),
                                    balInfo.getCostMap().get(subElementId),
                                    balInfo.getUnitCostMap().get(subElementId)
                            });
                    index++;
                    continue;
                }
                // The layer covering the rest keeps the merged quantity and cost, and its unit
                // cost is recomputed at the row's price precision, or zero when its quantity
                // becomes zero.
                balInfo.setQty(newQty);
                balInfo.getCostMap().put(subElementId, newCost);
                balInfo.getUnitCostMap().put(subElementId, newQty.compareTo(BigDecimal.ZERO) == 0
                        ? BigDecimal.ZERO : newCost.divide(newQty, row.getPriceprecision(), BigDecimal.ROUND_HALF_UP));
                // 多要素存在单据每个要素都需要计算的情况
                updateBalMap.put(balInfo.getBillEntryId() + "," + subElementId,
                        new Object[] {balInfo.getQty(),
                                balInfo.getCostMap().get(subElementId),
                                balInfo.getUnitCostMap().get(subElementId)
                        });
                break;
            }
        }
        // 移除0结存
        for (int i = this.balList.size() - 1; i >= 0; i--) {
            BalInfo balInfo = this.balList.get(i);
            if (balInfo.getQty().signum() == 0 && balInfo.getAllCost().signum() == 0) {
                this.balList.remove(i);
            }
        }
    }

    private void mergeBalList(LocalRow row) {
        mergeBalList(row, balList);
    }

    /**
     * Opens a new layer for the row, keeps balList in date order, and queues its database rows and
     * relations.
     */
    private void addBalList(LocalRow row) {
        BalInfo balInfo = createBalInfo(row);
        balList.add(balInfo);
        // A back-dated receipt is sorted into its date position rather than staying at the end.
        sortBalList(balList);
        insertBalSet(row, balInfo.getBalId());
    }

    /**
     * Sorts layers by business date, then audit date, bill number and entry sequence, all
     * ascending; Collections.sort is stable, so layers equal on all four keep their insertion
     * order.
     */
    private void sortBalList(List<BalInfo> balList) {
        Collections.sort(balList, new Comparator<BalInfo>() {
            @Override
            public int compare(BalInfo o1, BalInfo o2) {
                Date bizDate1 = o1.getBizDate();
                Date auditDate1 = o1.getAuditDate();
                String billNo1 = o1.getBillNo();
                int entrySeq1 = o1.getEntrySeq();
                Date bizDate2 = o2.getBizDate();
                Date auditDate2 = o2.getAuditDate();
                String billNo2 = o2.getBillNo();
                int entrySeq2 = o2.getEntrySeq();
                if (bizDate1.compareTo(bizDate2) > 0) {
                    return 1;
                } else if (bizDate1.compareTo(bizDate2) < 0) {
                    return -1;
                } else if (auditDate1.compareTo(auditDate2) > 0) {
                    return 1;
                } else if (auditDate1.compareTo(auditDate2) < 0) {
                    return -1;
                } else if (billNo1.compareTo(billNo2) > 0) {
                    return 1;
                } else if (billNo1.compareTo(billNo2) < 0) {
                    return -1;
                } else if (entrySeq1 > entrySeq2) {
                    return 1;
                } else if (entrySeq1 < entrySeq2) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Builds a layer with quantity and costs negated for outbound rows, so an outbound return of
     * -3 costing -30 becomes a layer of 3 costing 30; unit costs are copied unchanged and a new id
     * comes from DB.genLongId on the balance table.
     */
    private BalInfo createBalInfo(LocalRow row) {
        BalInfo balInfo = new BalInfo();
        BigDecimal qty = row.getBaseqty();
        BigDecimal sign = BigDecimal.ONE;
        String queueType = row.getQueuetype();
        if ("1".equals(queueType)) {
            sign = new BigDecimal("-1");
        }
        balInfo.setQty(qty.multiply(sign));
        for (Entry<Long, BigDecimal> entry : row.getElementCostMap().entrySet()) {
            balInfo.getCostMap().put(entry.getKey(), entry.getValue().multiply(sign));
        }
        balInfo.getUnitCostMap().putAll(row.getUnitCostAmt());
        balInfo.setBillEntryId(row.getEntryId());
        balInfo.setAuditDate(row.getAuditTime());
        balInfo.setBillNo(row.getBillnumber());
        balInfo.setBizDate(row.getBizDate());
        balInfo.setEntrySeq(row.getEntrySeq());
        long balId = DB.genLongId(getFIFOBalTable());
        balInfo.setBalId(balId);
        return balInfo;
    }

    private void insertBalSet(LocalRow row, long balId) {
        // 子表结存
        Map<Long, BigDecimal> costMap = row.getElementCostMap();
        // Queues one balance object per cost sub element of the new layer, holding signed quantity
        // and cost the same way as createBalInfo, then records receipt and group return relations.
        Map<Long, CostSubElement> eMap = getElementMap();
        String divideStr = getDivideBasisStr();
        String divideValue = getDivideBasisValue();
        String caldimensionStr = getCalDimensionStr();
        String caldimensionValue = getCalDimensionValue();
        long calRangeId = getCalRangeId();
        boolean isEmptyRange = isEmptyRange();
        for (Entry<Long, BigDecimal> entry : costMap.entrySet()) {
            long subElementId = entry.getKey();
            // Each sub element must be in the element map so its cost element can be resolved.
            long elementId = eMap.get(subElementId).getCostElementId();
            BigDecimal cost = entry.getValue();
            DynamicObject balInfo = BusinessDataServiceHelper.newDynamicObject(getFIFOBalEntity());

            BigDecimal qty = row.getBaseqty();
            BigDecimal sign = BigDecimal.ONE;
            String queueType = row.getQueuetype();
            if ("1".equals(queueType)) {
                sign = new BigDecimal("-1");
            }
            balInfo.set("costaccount", getCostAccountId());
            balInfo.set("calorg", getCalOrgId());
            balInfo.set("currency", row.getLocalcurrencyid());
            balInfo.set("baseunit", row.getBaseUnitId());
            balInfo.set("material", getMaterialId());
            balInfo.set("auditdate", row.getAuditTime());
            balInfo.set("billno", row.getBillnumber());
            balInfo.set("billentryid", row.getEntryId());
            balInfo.set("bizdate", row.getBizDate());
            balInfo.set("endqty", qty.multiply(sign));
            balInfo.set("endcost", cost.multiply(sign));
            balInfo.set("endunitcost", row.getUnitCost(subElementId));
            balInfo.set("entryseq", row.getEntrySeq());
            balInfo.set("calrptid", holder.getCalRptID());
            balInfo.set("costelement", elementId);
            balInfo.set("costsubelement", subElementId);
            balInfo.set("calrange", calRangeId);
            // Divide basis fields are written only for an empty range; calculation dimension
            // fields are always written.
            if (isEmptyRange) {
                setDynValue(balInfo, divideStr, divideValue);
            }
            setDynValue(balInfo, caldimensionStr, caldimensionValue);
            insertBalSet.add(balInfo);
        }

        // 记录出入库关系
        String queueType = row.getQueuetype();
        BigDecimal baseQty = row.getBaseqty();
        @SuppressWarnings("unchecked")
        Set<Object> purSet = (Set<Object>) ctx.getParamCache().getParamValue("purBizEntityObjectSet");
        @SuppressWarnings("unchecked")
        Set<Object> ominSet = (Set<Object>) ctx.getParamCache().getParamValue("ominBizEntityObjectSet");
        // Only positive receipts whose business entity is in the pur or omin set open a relation
        // with an empty outbound list.
        if ((purSet.contains(row.getBizEntityObject()) || ominSet.contains(row.getBizEntityObject()))
                && "0".equals(queueType)
                && baseQty.signum() > 0) {
            InOutRelationInfo inRelationInfo = buildRelationInfo(row, null, "IN");
            addNewRelationMap.put(inRelationInfo.getBillEntryId(), new ArrayList<>(16));
            inRelationMap.put(inRelationInfo.getBillEntryId(), inRelationInfo);
        }
        // 合并成本入库处理
        if ("1".equals(queueType) && baseQty.signum() < 0 && row.isDestBill()) {
            // An outbound destination row with negative quantity reduces, by that quantity, the
            // last outbound relation of each of its sources in this data set. Example: a relation
            // of 10 and base quantity -4 leave 6.
            BillGroupRecord groupRecord = ctx.getGroupBillHolder().getDestRowRecordMap().get(row.getEntryId());
            Set<Long> srcIdSet = groupRecord.getSrcEntryIds();
            for (Long srcId : srcIdSet) {
                if (!idSet.contains(srcId)) {
                    continue;
                }
                InOutRelationInfo outRelationInfo = outRelationMap.get(srcId);
                if (outRelationInfo != null) {
                    outRelationInfo.setQty(outRelationInfo.getQty().add(baseQty));
                }
            }
        }
    }

    /**
     * Uses outQty when given, otherwise the row's base quantity.
     */
    private InOutRelationInfo buildRelationInfo(LocalRow row, BigDecimal outQty, String type) {
        InOutRelationInfo inRelationInfo = new InOutRelationInfo(type);
        inRelationInfo.setBillEntryId(row.getEntryId());
        inRelationInfo.setBillId(row.getHeadid());
        inRelationInfo.setBillNumber(row.getBillnumber());
        inRelationInfo.setBookdate(row.getBizDate());
        if (outQty != null) {
            inRelationInfo.setQty(outQty);
        } else {
            inRelationInfo.setQty(row.getBaseqty());
        }
        inRelationInfo.setMaterialId(getMaterialId());
        inRelationInfo.setCostaccountId(getCostAccountId());
        return inRelationInfo;
    }

    /**
     * Sets each comma-separated field name to the matching underscore-separated value, skipping a
     * value of "#". Example: names "a,b" and values "5_#" set only a to 5. When colStr is empty
     * nothing is set.
     */
    private void setDynValue(DynamicObject balInfo, String colStr, String colValue) {
        if (StringUtils.isEmpty(colStr)) {
            return;
        }
        String[] names = colStr.split(",");
        String[] values = colValue.split("_");
        for (int i = 0; i < names.length; i++) {
            String value = values[i];
            if (!value.equals("#")) {
                balInfo.set(names[i], value);
            }
        }
    }

    /**
     * Finishes rows still waiting for a group cost. A waiting row whose group cost is now
     * calculated gets its source type and cost update and, for outbound rows and unpriced inbound
     * rows, goes through joinCalculate into the balance. A row with neither a calculated group
     * cost nor a successful price is reported as undetermined and also passes through
     * joinCalculate; each waiting row may then get a group cost adjustment.
     */
    @Override
    protected void beforeEndCalculated() {
        List<LocalRow> costNotDeterminedRows = new ArrayList<>(16);
        for (LocalRow row : tempInGroupRow) {
            // 取代表单据
            row = getGroupedRow(row.getEntryId());
            if (row.isGroupCostCalculated() && !row.isCostDetermined()) {
                //全单指定成本
                //分录指定成本
                //根据上述两种情况设置成本来源策略
                CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                if ("0".equals(row.getQueuetype())) {
                    addQtyAmtMark(row);
                    addCostUpdateInfo(row);
                    if (!row.isPriced()) {
                        // The extra description is appended to the bill type of an inbound row
                        // that had no price.
                        joinCalculate(row, ResManager.loadKDString("(不参与计算)", "WeightedAvgAT_20", "fi-calx-algox", new Object[0]),false,null);
                    }
                } else {
                    // 进入结存
                    addCostUpdateInfo(row);
                    joinCalculate(row,null,false,null);
                }
            } else if (!row.isPriced() || !row.getPriceResult().isSuccess()) {
                costNotDeterminedRows.add(row);
            }
            CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
            if (costAdjustInfo != null) {
                LocalRow costAdjustRow = costAdjustToLocalRow(costAdjustInfo, row);
                joinCalculate(costAdjustRow,null, false, costAdjustInfo);
            }
        }
        // Any undetermined row turns the report status to WARNING.
        if (!costNotDeterminedRows.isEmpty()) {
            holder.setCalStatus(RptStatus.WARNING);
        }
        // 把没有成本返回的行追加一个分录用以提示
        for (LocalRow costNotDeterminedRow : costNotDeterminedRows) {
            joinCalculate(costNotDeterminedRow, ResManager.loadKDString("(成本未确定)", "WeightedAvgAT_13", "fi-calx-algox", new Object[0]),false,null);
        }
    }

    /**
     * Clears the all-zero inbound flags for an inbound non-adjustment row with nonzero amount or
     * quantity; null amounts and quantities count as zero.
     */
    protected void addQtyAmtMark(LocalRow row) {
        if ("0".equals(row.getQueuetype())
                && !"2".equals(row.getRowtype())) {
            BigDecimal amt = row.getActualCost() == null ? BigDecimal.ZERO : row.getActualCost();
            BigDecimal qty = row.getBaseqty() == null ? BigDecimal.ZERO : row.getBaseqty();
            if (BigDecimal.ZERO.compareTo(amt) != 0) {
                setInBillAllAmtZero(false);
            }
            if (BigDecimal.ZERO.compareTo(qty) != 0) {
                setInBillAllQtyZero(false);
            }
        }
    }

    /**
     * Writes the balance changes unless the report status is ERROR. New layers are saved first so
     * the batch update, which matches rows by bill entry and sub element, also reaches layers
     * created in this run and overwrites their initial values with the final ones. Opening rows
     * then get the current report id.
     */
    @Override
    protected void afterEndCalculated() {
        super.afterEndCalculated();
        // 更新结存
        if (RptStatus.ERROR.getValue().equals(holder.getCalStatusValue())) {
            return;
        }
        if (!insertBalSet.isEmpty()) {
            SaveServiceHelper.save(insertBalSet.toArray(new DynamicObject[0]));
        }
        if (!updateBalMap.isEmpty()) {
            String sql = "update t_cal_balance_fifo set fendqty = ?,fendcost = ?,fendunitcost = ? where fbillentryid = ? and fcostsubelementid = ?";
            List<Object[]> paramList = new ArrayList<>(updateBalMap.size());
            for (Entry<String, Object[]> entry : updateBalMap.entrySet()) {
                String[] params = entry.getKey().split(",");
                Object[] o = entry.getValue();
                // The "billEntryId,subElementId" key is split back into the two id parameters.
                paramList.add(new Object[] {o[0], o[1], o[2], Long.valueOf(params[0]), Long.valueOf(params[1])});
            }
            DB.executeBatch(new DBRoute("cal"), sql, paramList);
        }
        if (!this.updateBalRptMap.isEmpty()) {
            String sql = "update t_cal_balance_fifo set fcalrptid = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(updateBalRptMap.size());
            for (Entry<Long, Long> entry : updateBalRptMap.entrySet()) {
                paramList.add(new Object[] {entry.getValue(), entry.getKey()});
            }
            DB.executeBatch(new DBRoute("cal"), sql, paramList);
        }
    }

    /**
     * Sort columns used for the opening balance rows in addRptBeginData.
     */
    @Override
    protected String[] getOrderByField() {
        return new String[] { "ordercol", "bizdate", "auditdate", "rowtype", "entryid", "billno", "entryseq" };
    }

    /**
     * Row type that marks balance rows for this account type.
     */
    @Override
    protected String getBalanceRowType() {
        return "3";
    }

    /**
     * Loads the opening layers from the balance rows in getOrderByField order, reports them and
     * sets the opening all-zero flags. Each element's cost is read from the column named by its
     * element id.
     */
    @Override
    protected void addRptBeginData(DataSet balanceData) {
        int index = holder.createNewEntry();
        holder.setBillType(index, ResManager.loadKDString("期初余额", "AbstractAccountType_4", "fi-calx-algox", new Object[0]));
        balanceData = balanceData.orderBy(getOrderByField());
        StringBuilder formula = new StringBuilder();
        Set<Long> balanceIdSet = new HashSet<>(16);
        for (Row row : balanceData) {
            Long balanceId = row.getLong("id");
            if (balanceIdSet.contains(balanceId)) {
                // 同一结存行只取一次
                continue;
            }
            balanceIdSet.add(balanceId);
            BalInfo balInfo = new BalInfo();
            BigDecimal sumCost = BigDecimal.ZERO;
            BigDecimal baseQty = row.getBigDecimal("baseqty");
            for (Long elementId : getElementMap().keySet()) {
                BigDecimal cost = row.getBigDecimal(elementId.toString());
                balInfo.getCostMap().put(elementId, cost);
                // Unit cost is cost over quantity at the calculation price precision, or zero for
                // a zero quantity. Example: cost 30 on 4 units gives 7.5.
                balInfo.getUnitCostMap().put(elementId,
                        baseQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                                : cost.divide(baseQty, getCalPricePrecision(), BigDecimal.ROUND_HALF_UP));
                sumCost = sumCost.add(cost);
            }
            balInfo.setBalId(row.getLong("id"));
            balInfo.setBillEntryId(row.getLong("entryid"));
            balInfo.setBillNo(row.getString("billno"));
            balInfo.setBizDate(row.getDate("bizdate"));
            balInfo.setAuditDate(row.getDate("auditdate"));
            balInfo.setEntrySeq(row.getInteger("entryseq"));
            balInfo.setQty(baseQty);
            balList.add(balInfo);
            // 结存行 更新本期计算报告id
            updateBalRptMap.put(row.getLong("id"), holder.getCalRptID());
        }
        int i = 0;
        int maxRow = 5;
        for (BalInfo balInfo : balList) {
            if (i >= maxRow) {
                formula.append("...");
                formula.append('\n');
                break;
            }
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getAllCost();
            formula.append(toBigDecimalString(balQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(balQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision())
                    : balCost.divide(balQty, getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(balCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
            i++;
        }
        // With no opening layers the report shows a single 0 * 0 = 0 line.
        if (formula.length() == 0) {
            formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
        }
        // 总结存
        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumCost = BigDecimal.ZERO;
        for (BalInfo balInfo : balList) {
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getAllCost();
            // With no layers both flags stay true.
            if (BigDecimal.ZERO.compareTo(balQty) != 0) {
                allBeginQtyZero = false;
            }
            if (BigDecimal.ZERO.compareTo(balCost) != 0) {
                allBeginAmtZero = false;
            }
            sumQty = sumQty.add(balQty);
            sumCost = sumCost.add(balCost);
        }
        BigDecimal sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(),
                RoundingMode.HALF_UP) : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
        appendEndMsg(formula, sumQty, sumUnitCost, sumCost);
        holder.setBalanceFormula(index, formula.toString());
        // 子表结存
        for (Entry<Long, CostSubElement> entry : getElementMap().entrySet()) {
            Long elementId = entry.getKey();
            if (isBalanceZero(elementId)) {
                continue;
            }
            CostSubElement subElement = entry.getValue();
            int subIndex = holder.createNewSubEntry(index, subElement.getName());
            formula.setLength(0);
            i = 0;
            for (BalInfo balInfo : balList) {
                if (i >= maxRow) {
                    formula.append("...");
                    formula.append('\n');
                    break;
                }
                BigDecimal cost = balInfo.getCostMap().get(elementId);
                BigDecimal baseQty = balInfo.getQty();
                formula.append(toBigDecimalString(baseQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                formula.append(toBigDecimalString(baseQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision())
                        : cost.divide(baseQty, getPricePrecision(), RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(toBigDecimalString(cost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
                formula.append('\n');
                i++;
            }
            if (balList.isEmpty()) {
                formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(toBigDecimalString(BigDecimal.ZERO.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
                formula.append('\n');
            }
            // 总结存
            sumQty = BigDecimal.ZERO;
            sumCost = BigDecimal.ZERO;
            for (BalInfo balInfo : balList) {
                BigDecimal balQty = balInfo.getQty();
                BigDecimal elementBalCost = balInfo.getCostMap().get(elementId);
                sumQty = sumQty.add(balQty);
                sumCost = sumCost.add(elementBalCost);
            }
            sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(), RoundingMode.HALF_UP)
                    : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
            appendEndMsg(formula, sumQty, sumUnitCost, sumCost);
            holder.setBalanceFormula(subIndex, formula.toString());
        }
    }

    /**
     * Reports the closing layers and totals, then adds the error or warning text; an error sets
     * ERROR status and trims the last comma-separated part from the description of each entry
     * flagged true in the update-cost-price map.
     */
    @Override
    protected void writeEndRpt() {
        StringBuilder endFormula = new StringBuilder();
        int maxRow = 5;
        int endindex = holder.createNewEntry();
        holder.setBillType(endindex, ResManager.loadKDString("期末余额", "AbstractAccountType_1", "fi-calx-algox", new Object[0]));
        int i = 0;
        for (BalInfo balInfo : balList) {
            if (i >= maxRow) {
                endFormula.append("...");
                endFormula.append('\n');
                break;
            }
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getAllCost();
            BigDecimal balUnitCost = balInfo.getAllUnitCost();
            endFormula.append(toBigDecimalString(balQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            endFormula.append('*');
            endFormula.append(toBigDecimalString(balUnitCost.stripTrailingZeros()
                    .setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            endFormula.append('=');
            endFormula.append(toBigDecimalString(balCost.stripTrailingZeros().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            endFormula.append('\n');
            i++;
        }
        // 总结存
        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumCost = BigDecimal.ZERO;
        for (BalInfo balInfo : balList) {
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getAllCost();
            sumQty = sumQty.add(balQty);
            sumCost = sumCost.add(balCost);
        }
        BigDecimal sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(),
                RoundingMode.HALF_UP) : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
        appendEndMsg(endFormula, sumQty, sumUnitCost, sumCost);
        holder.setBalanceFormula(endindex, endFormula.toString());
        // Stored before getEndWarnMsg is called, since it reads these totals.
        endSumQty = sumQty;
        endSumCost = sumCost;
        String errorInfo = getEndErrorMsg();
        if (StringUtils.isEmpty(errorInfo)) {
            String warnInfo = getEndWarnMsg();
            if (StringUtils.isNotEmpty(warnInfo)) {
                holder.appendBalanceFormula(endindex, warnInfo);
                holder.setCalStatus(RptStatus.WARNING);
            }
        } else {
            holder.appendBalanceFormula(endindex, errorInfo);
            holder.setCalStatus(RptStatus.ERROR);
            for (int m=0;m<holder.getEntrys().size();m++){
                if (holder.getUpdateCostPriceMap().get(m) != null){
                    boolean updateCostPrice = holder.getUpdateCostPriceMap().get(m);
                    if (updateCostPrice) {
                        // Index 14 of the entry array is read as the description.
                        Object describe = ((Object[]) holder.getEntrys().get(m))[14];
                        String describeStr = String.valueOf(describe);
                        if (StringUtils.isNotEmpty(describeStr)){
                            // Example: "a,b,c" becomes "a,b"; a description without a comma is
                            // left as it is.
                            String[] describeStrs = describeStr.split(",");
                            StringBuilder describeSb = new StringBuilder();
                            // 去掉最后一段描述
                            for (int j=0;j<describeStrs.length-1;j++){
                                describeSb.append(describeStrs[j]);
                                describeSb.append(",");
                            }
                            if (describeSb.length() > 0) {
                                describeStr = describeSb.substring(0, describeSb.length() - 1);
                                holder.setDescribe(m, describeStr);
                            }
                        }
                    }
                }
            }
        }
        Map<Long, CostSubElement> elementMap = getElementMap();
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            endFormula.setLength(0);
            Long elementId = entry.getKey();
            if (isBalanceZero(elementId)) {
                continue;
            }
            int subIndex = holder.createNewSubEntry(endindex, entry.getValue().getName());
            int j = 0;
            for (BalInfo balInfo : balList) {
                if (j >= maxRow) {
                    endFormula.append("...");
                    endFormula.append('\n');
                    break;
                }
                BigDecimal elementBalCost = balInfo.getCostMap().get(elementId);
                BigDecimal elementBalUnitCost = balInfo.getUnitCostMap().get(elementId);
                endFormula.append(toBigDecimalString(balInfo.getQty().setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                endFormula.append('*');
                endFormula.append(toBigDecimalString(elementBalUnitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                endFormula.append('=');
                endFormula.append(toBigDecimalString(elementBalCost.stripTrailingZeros().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
                endFormula.append('\n');
                j++;
            }
            sumQty = BigDecimal.ZERO;
            sumCost = BigDecimal.ZERO;
            for (BalInfo balInfo : balList) {
                BigDecimal balQty = balInfo.getQty();
                BigDecimal elementBalCost = balInfo.getCostMap().get(elementId);
                sumQty = sumQty.add(balQty);
                sumCost = sumCost.add(elementBalCost);
            }
            sumUnitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(getPricePrecision(), RoundingMode.HALF_UP)
                    : sumCost.divide(sumQty, getPricePrecision(), RoundingMode.HALF_UP);
            appendEndMsg(endFormula, sumQty, sumUnitCost, sumCost);
            holder.setBalanceFormula(subIndex, endFormula.toString());
        }
    }

    /**
     * True when there are no layers or every layer's cost for the element is zero; report writers
     * use it to skip empty element sub entries.
     */
    private boolean isBalanceZero(Long elementId) {
        int size = balList.size();
        if (size == 0) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            if (balList.get(i).getCostMap().get(elementId).compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    final protected String getEndErrorMsg() {
        // A failed price fetch takes precedence over the base class error text.
        if (hasPriceFailed) {
            return ResManager.loadKDString("存在取价失败的场景，结转失败。", "MovedAvgIntimeAT_2", "fi-calx-algox", new Object[0]);
        }
        return super.getEndErrorMsg();
    }

    @Override
    protected String getEndWarnMsg() {

        // Checks in order: negative closing quantity; quantity and cost of opposite signs, such as
        // 5 units costing -10; nonzero quantity with zero cost. The first that holds is returned,
        // and zero quantity with nonzero cost gives no warning.
        if (endSumQty.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("警告：期末数量<0，请确认。", "AbstractAccountType_3", "fi-calx-algox", new Object[0]);
        }
        if (endSumQty.signum() * endSumCost.signum() < 0) {
            return ResManager.loadKDString("警告：期末数量不为0，但期末单价<0。", "AbstractAccountType_2", "fi-calx-algox", new Object[0]);
        }
        if (endSumQty.compareTo(BigDecimal.ZERO) != 0 && endSumCost.compareTo(BigDecimal.ZERO) == 0) {
            return ResManager.loadKDString("警告：期末数量不为0，但期末单价=0。", "AbstractAccountType_13", "fi-calx-algox", new Object[0]);
        }
        return null;
    }

    /**
     * Appends the labelled balance total line as quantity times unit cost equals cost, each at its
     * report precision.
     */
    private void appendEndMsg(StringBuilder formula, BigDecimal sumQty, BigDecimal sumUnitCost, BigDecimal sumCost) {
        formula.append(ResManager.loadKDString("结存：", "FIFOCalAT_2",
                "fi-calx-algox", new Object[0]));
        formula.append(toBigDecimalString(sumQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(toBigDecimalString(sumUnitCost.stripTrailingZeros().setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(sumCost.stripTrailingZeros()
                .setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
    }

    /**
     * Entity used for new balance objects in insertBalSet.
     */
    protected String getFIFOBalEntity() {
        return "cal_balance_fifo";
    }

    /**
     * Table whose id sequence supplies new layer ids.
     */
    protected String getFIFOBalTable() {
        return "t_cal_balance_fifo";
    }

    public boolean isInBillAllAmtZero() {
        return inBillAllAmtZero;
    }

    public void setInBillAllAmtZero(boolean inBillAllAmtZero) {
        this.inBillAllAmtZero = inBillAllAmtZero;
    }

    public boolean isInBillAllQtyZero() {
        return inBillAllQtyZero;
    }

    public void setInBillAllQtyZero(boolean inBillAllQtyZero) {
        this.inBillAllQtyZero = inBillAllQtyZero;
    }

    /**
     * One FIFO cost layer: the entry that opened it, its sort keys, signed quantity and
     * per-sub-element cost and unit cost.
     */
    private static class BalInfo {
        /**
         * Balance row id: a newly generated id for layers opened in this run, the stored row id
         * for opening layers.
         */
        private long balId;
        /**
         * Entry id of the row that opened the layer; updates, relations and adjustment matching
         * use it.
         */
        private long billEntryId;
        private Date bizDate;
        private Date auditDate;
        private String billNo;
        private int entrySeq;
        private Map<Long, BigDecimal> costMap = new HashMap<>(16);
        private Map<Long, BigDecimal> unitCostMap = new HashMap<>(16);
        /**
         * May go negative when the last layer absorbs an issue larger than the balance.
         */
        private BigDecimal qty;

        public long getBalId() {
            return balId;
        }

        public void setBalId(long balId) {
            this.balId = balId;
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

        public Map<Long, BigDecimal> getCostMap() {
            return costMap;
        }

        public Map<Long, BigDecimal> getUnitCostMap() {
            return unitCostMap;
        }

        public BigDecimal getAllCost() {
            BigDecimal allCost = BigDecimal.ZERO;
            for (BigDecimal cost : costMap.values()) {
                allCost = allCost.add(cost);
            }
            return allCost;
        }

        /**
         * Sum of the element unit costs, not total cost over quantity. Example: element unit costs
         * 3 and 2 give 5.
         */
        public BigDecimal getAllUnitCost() {
            BigDecimal allCost = BigDecimal.ZERO;
            for (BigDecimal unitCost : unitCostMap.values()) {
                allCost = allCost.add(unitCost);
            }
            return allCost;
        }

    }
}
