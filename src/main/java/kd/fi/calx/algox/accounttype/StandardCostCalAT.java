/*
 * Gathers destination-bill rows during the cost calculation and, once calculation ends, raises
 * standard cost difference bills for the gap between each row's new actual cost and its old one.
 * calculateOut puts rows into billIdEntryIdsMap, keyed by cost record head id. afterCalculated
 * later reads that map. The old actual cost is the cost record entry's standard cost plus the
 * adjust amounts of status-C difference bills that were not created by difference sharing;
 * calculateOldActualCost supplies those adjust amounts. Rows are grouped by head and material and
 * passed to MITStdDiffCostAdjustBillHelper, which builds the bills, then saves them and audits
 * them.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.diff.CostAdjustDetailParams;
import kd.fi.calx.algox.diff.EntityExInfo;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.diff.helper.MITStdDiffCostAdjustBillHelper;
import kd.fi.calx.algox.diff.model.StdCostDiffBillModel;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.groupbill.GroupBillHolder;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;

public class StandardCostCalAT extends AbstractAccountType {

    private static final Log logger = LogFactory.getLog(StandardCostCalAT.class);
    private static final long serialVersionUID = 1022700915314870327L;
    /**
     * Kept for the group bill holder and the enableCoverdesigoutcost switch that afterCalculated
     * reads for every row.
     */
    private AccountTypeContext ctx;
    /**
     * Head fields of cal_costrecord_subentity, queried without a prefix; ENTRY names are given an
     * "entry." prefix before querying.
     */
    private static String[] HEAD = new String[]{"id", "calorg", "period", "billno", "localcurrency", "billnumber", "costaccount", "billstatus", "storageorgunit", "bizentityobject", "calbilltype", "biztype", "bizbillid", "bizdate", "bookdate", "billtype", "transtype", "supplier", "customer", "adminorg"};
    private static String[] ENTRY = new String[]{"id", "seq", "bizbillentryid", "material", "standardcost", "mversion", "assist", "lot", "baseunit", "warehouse", "location", "invtype", "invstatus", "ownertype", "owner", "ecostcenter", "project", "tracknumber", "configuredcode", "calrange", "caldimension", "accounttype", "queuetype", "signnum", "productline", "noupdatecalfields", "stocktype"};

    /**
     * Fields of cal_costrecord_detail, queried without a prefix and filtered on entryid.
     */
    private static String[] ENTRY_DETAIL = new String[]{"id", "entryid", "material", "costelement", "costsubelement", "currency", "baseunit", "baseqty", "standardcost", "actualcost"};

    /**
     * Cost record head id mapped to the destination-bill rows collected by calculateOut for that
     * head; afterCalculated draws both its query ids and its row list from here.
     */
    Map<Long, Set<LocalRow>> billIdEntryIdsMap;

    public StandardCostCalAT(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
        super(ctx, dataSet, runningMode);
        this.ctx = ctx;
        billIdEntryIdsMap = new HashMap<>(16);
    }

    /**
     * Builds four lookups from the buffered head ids. First, per-entry standard cost keyed
     * "head#entry". Second, per-sub-element standard cost keyed "head#entry#subelement". Third and
     * fourth, the head and entry query rows. It then adds the audited difference amounts and
     * compares each row's new actual cost with the old one. Only nonzero differences produce bill
     * data. Bills are saved and then audited.
     */
    @Override
    protected void afterCalculated() {
        super.afterCalculated();
        // 获取标准成本差异单的扩展字段
        List<EntityExInfo> entityExInfos = new ExFieldHelper().getEntityExInfos("cal_stdcostdiffbill");
        List<Long> ids = billIdEntryIdsMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        // K:成本记录单头主键 V:成本记录分录主键
        Map<Long, Set<Long>> idAndEntryIds = new HashMap<>();
        // K:成本记录分录主键  V:成本记录单头主键
        Map<Long, Long> entryIdAndId = new HashMap<>();
        // K:成本记录单头#成本记录分录#成本要素分录 V:成本要素标准成本
        Map<String, BigDecimal> costRecordGroupIdAndSubElementAmt = new HashMap<>();
        // K:成本记录单头#成本记录分录 V:成本记录分录标准成本
        Map<String, BigDecimal> costRecordIdAndAmt = new HashMap<>();
        // K:成本记录单头 V:成本记录单头
        Map<Long, DynamicObject> idAndCostRecord = new HashMap<>();
        // K:成本记录分录 V:成本记录单头
        Map<Long, DynamicObject> entryIdAndCostRecordEntry = new HashMap<>();
        logger.info("std_diff_create start");
        List<String> headFields = Arrays.asList(HEAD);
        List<String> entrysFields = Arrays.asList(ENTRY);
        List<String> detailsFields = Arrays.asList(ENTRY_DETAIL);
        // Stream.of wraps the single list, so flatMap just walks it; distinct drops repeated names
        // and the filter drops empty ones.
        List<String> headList = Stream.of(headFields).flatMap(Collection::stream).distinct().filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toList());
        // The "entry." prefix makes the query return one flat row per head-entry pair, with the
        // head fields repeated on each row.
        List<String> entryList = Stream.of(entrysFields).flatMap(Collection::stream).distinct().filter(s -> !StringUtils.isEmpty(s)).map(s -> "entry".concat(".").concat(s)).collect(Collectors.toList());
        // Extension property names of cal_stdcostdiffbill are also read from the cost record entry
        // under the same names.
        List<String> extEntryList = entityExInfos.stream().filter(entityExInfo -> !StringUtils.isEmpty(entityExInfo.getPropertyName())).map(entityExInfo -> "entry".concat(".").concat(entityExInfo.getPropertyName())).collect(Collectors.toList());
        entryList.addAll(extEntryList);
        // The query expects a single comma-separated column string, with head columns first and
        // then entry columns.
        String headCols = Stream.of(headList, entryList).flatMap(Collection::stream).collect(Collectors.joining(","));
        String detailCols = Stream.of(detailsFields).flatMap(Collection::stream).distinct().filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.joining(","));
        QFilter headFilter = new QFilter("id","in",ids);
        // 查询成本记录单及分录信息
        DynamicObjectCollection costRecords = QueryServiceHelper.query(this.getClass().getName(),
                "cal_costrecord_subentity",headCols,new QFilter[] {headFilter},null);
        // Each row is one entry, so idAndCostRecord keeps whichever row of a head comes last,
        // while entryIdAndCostRecordEntry keeps exactly one row per entry.
        costRecords.stream().forEach( costRecord -> {
            Long costRecordId = costRecord.getLong("id");
            Long costRecordEntryId = costRecord.getLong("entry.id");
            BigDecimal entryAmt = costRecord.getBigDecimal("entry.standardcost");
            // K:成本记录单
            idAndCostRecord.put(costRecordId,costRecord);
            // K:成本记录单分录
            entryIdAndCostRecordEntry.put(costRecordEntryId,costRecord);
            idAndEntryIds.putIfAbsent(costRecordId,new HashSet<>());
            Set<Long> curEntryIds = idAndEntryIds.get(costRecordId);
            curEntryIds.add(costRecordEntryId);
            // K:成本记录单头#成本记录分录 V:成本记录分录标准成本
            String groupKey = costRecordId + "#" + costRecordEntryId;
            // Sums standard cost per "head#entry"; with one row per entry this is just that
            // entry's standardcost, e.g. head 10, entry 20, cost 100 gives "10#20" → 100.
            costRecordIdAndAmt.putIfAbsent(groupKey, BigDecimal.ZERO);
            BigDecimal amt = costRecordIdAndAmt.get(groupKey);
            amt = amt.add(entryAmt);
            costRecordIdAndAmt.put(groupKey, amt);
            entryIdAndId.put(costRecordEntryId,costRecordId);
        });
        // 查询成本记录单分录明细数据的要素和要素分录信息
        List<Long> entryIds = idAndEntryIds.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        QFilter detailFilter = new QFilter("entryid","in",entryIds);
        DynamicObjectCollection details = QueryServiceHelper.query("cal_costrecord_detail",detailCols,new QFilter[]{detailFilter},null);
        details.stream().forEach(detail -> {
            long entryId = detail.getLong("entryid");
            long subElementId = detail.getLong("costsubelement");
            // The head id is found through entryIdAndId so that the key matches the
            // "head#entry#subelement" format that calculateOldActualCost also uses, e.g.
            // "10#20#30".
            String groupKey = entryIdAndId.get(entryId) + "#" + entryId + "#" + subElementId;
            costRecordGroupIdAndSubElementAmt.putIfAbsent(groupKey,BigDecimal.ZERO);
            BigDecimal curAmt  = costRecordGroupIdAndSubElementAmt.get(groupKey);
            // A null detail standard cost counts as zero, so the detail still creates its key.
            BigDecimal amt = detail.getBigDecimal("standardcost") == null ? BigDecimal.ZERO : detail.getBigDecimal("standardcost");
            curAmt= curAmt.add(amt);
            costRecordGroupIdAndSubElementAmt.put(groupKey,curAmt);
        });
        // All buffered rows, flattened across heads; head ids are read back from each row.
        List<LocalRow> rows = billIdEntryIdsMap.entrySet().stream().map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toList());
        Map<String,BigDecimal> stdGroupIdAndSubElementAmt = new HashMap<>();
        Map<String,BigDecimal> stdIdAndEntryAmt = new HashMap<>();
        // Fills the two empty maps: adjust amounts per "head#entry" and per
        // "head#entry#subelement", using the same key formats as the cost record maps above.
        calculateOldActualCost(idAndEntryIds,entryIdAndId,stdGroupIdAndSubElementAmt,stdIdAndEntryAmt);
        // 头#物料
        Map<Long, Map<Long, List<LocalRow>>> groupMap = new HashMap<>();
        // Groups rows by head and then by the material on the queried entry; the entry must have
        // been returned by the head query, or the lookup yields null.
        for (LocalRow row : rows) {
            Long headId = row.getHeadid();
            Long entryId = row.getEntryId();
            Long materialId = entryIdAndCostRecordEntry.get(entryId).getLong("entry.material");
            if (groupMap.get(headId) == null) {
                groupMap.put(headId, new HashMap<>());
            }
            Map<Long, List<LocalRow>> materialIdAndRows = groupMap.get(headId);
            if (materialIdAndRows.get(materialId) == null) {
                materialIdAndRows.put(materialId, new ArrayList<>());
            }
            List<LocalRow> localRows = materialIdAndRows.get(materialId);
            localRows.add(row);
        }
        //创建标准成本差异调整单
        MITStdDiffCostAdjustBillHelper mitStdDiffCostAdjustBillHelper = new MITStdDiffCostAdjustBillHelper();
        //缓存子要素id和要素id
        Map<Long, Long> elementCache_subIdAndId = new HashMap<>();
        // Filled by genStdCostDiffBill and later handed unchanged to saveStdCostDiffBillToDB.
        Map<String, List<StdCostDiffBillModel>> stdCostDiffBills = new HashMap<>(16);
        // 参数
        List<CostAdjustDetailParams> params = new ArrayList<>();
        groupMap.entrySet().stream().forEach(headGroup ->
                headGroup.getValue().entrySet().stream().forEach(materialGroup ->
                        materialGroup.getValue().stream().forEach(row -> {
                            GroupBillHolder groupBillHolder = ctx.getGroupBillHolder();
                            // K:成本记录单#成本记录分录
                            String groupKey = row.getHeadid() + "#" + row.getEntryId();
                            // A missing key counts as zero, so entries without a standard cost
                            // still get compared.
                            BigDecimal costRecordEntryAmt = costRecordIdAndAmt.get(groupKey) == null ? BigDecimal.ZERO :
                                    costRecordIdAndAmt.get(groupKey);
                            // 原实际成本 = 成本记录标准成本 + 已审核标准差异调整单的调整金额
                            BigDecimal stdEntryAmt = stdIdAndEntryAmt.get(groupKey) == null ? BigDecimal.ZERO :
                                    stdIdAndEntryAmt.get(groupKey);
                            // Example: cost record standard cost 100 plus audited adjustments 15
                            // gives an old actual cost of 115; a new actual cost of 120 then gives
                            // a diff of 5.
                            BigDecimal oldActualCost = costRecordEntryAmt.add(stdEntryAmt);
                            logger.info("groupKey : {},cost : {}, std : {},costrecord : {}",groupKey,oldActualCost,
                                    stdEntryAmt,costRecordEntryAmt);
                            // 取本次计算的成本金额
                            LocalRow newRow = getGroupedRow(row.getEntryId());
                            String costpricesource = newRow.getCostpricesource();
                            String bizEntityObject = newRow.getBizEntityObject();
                            // The source is first reduced to its last part, and the three
                            // specification checks below compare against that part.
                            costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                            // 启用覆盖指定出库成本时，拆卸单和调整单的指定成本来源改为集团成本指定
                            if (ctx.enableCoverdesigoutcost()
                                    && (CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue().equals(costpricesource)
                                    || CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getValue().equals(costpricesource)
                                    || CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getValue().equals(costpricesource))) {

                                if ("im_disassemblebill".equals(bizEntityObject)
                                        || "im_adjustbill".equals(bizEntityObject)) {
                                    // The new source is built from the unreduced value on newRow
                                    // with the group cost specification, and the designated flag
                                    // is cleared so the row is no longer treated as designated
                                    // cost.
                                    costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(newRow.getCostpricesource(),
                                            CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
                                    newRow.setCostpricesource(costpricesource);
                                    newRow.setDesignatedcost(false);
                                }
                            }
                            BigDecimal newActualCost = newRow.getActualCost();
                            // 本次成本与原实际成本的差额
                            BigDecimal diff = newActualCost.subtract(oldActualCost);
                            // compareTo ignores scale, so 5.00 against 5 counts as no difference
                            // and no bill data is produced.
                            if (diff.compareTo(BigDecimal.ZERO) != 0) {
                                mitStdDiffCostAdjustBillHelper.genStdCostDiffBill(row, idAndCostRecord, entryIdAndCostRecordEntry, stdCostDiffBills, params, elementCache_subIdAndId, diff,costRecordGroupIdAndSubElementAmt,stdGroupIdAndSubElementAmt, groupBillHolder);
                            }
                            // Cost update info is added for every grouped row, whether or not a
                            // difference bill was generated.
                            addCostUpdateInfo(newRow);
                        })
                )
        );
        // Must run before auditing, because the head ids to audit are read from the saved bill
        // models.
        mitStdDiffCostAdjustBillHelper.saveStdCostDiffBillToDB(stdCostDiffBills);
        // 需要把本次新产生的审核
        Set<Long> headIdSet = new HashSet<>();
        // The first header value of each model is taken as its head id; the set removes repeats
        // when several models share a head.
        stdCostDiffBills.values().stream().flatMap(Collection::stream).collect(Collectors.toList()).stream().forEach(billModel -> headIdSet.add(Long.valueOf(billModel.getHeaders()[0].toString())));
        Long[] headIds = headIdSet.toArray(new Long[0]);
        mitStdDiffCostAdjustBillHelper.auditCostAdjust(headIds, params);
    }


    /**
     * Does no costing here. Rows that are not destination bills are logged and skipped;
     * destination rows are put under their head id for afterCalculated.
     */
    @Override
    protected void calculateOut(LocalRow row) {
        boolean destBill = row.isDestBill();
        Long entryId = row.getEntryId();
        if (!destBill) {
            logger.info("std is not des : {}", entryId);
            return;
        }
        Long headid = row.getHeadid();
        if (billIdEntryIdsMap.get(headid) == null) {
            billIdEntryIdsMap.put(headid, new HashSet<>());
        }
        billIdEntryIdsMap.get(headid).add(row);
    }

    /**
     * An empty array means no order-by fields are requested.
     */
    @Override
    protected String[] getOrderByField() {
        return new String[0];
    }

    /**
     * Queries status-C standard cost difference bills whose entries point at the given cost
     * records and entries, excluding bills created by difference sharing. It sums adjustamt into
     * stdIdAndEntryAmt under "head#entry". It then reads those bills' sub-entries and sums
     * sub_adjustamt into stdGroupIdAndSubElementAmt under "head#entry#subelement". The other maps
     * are local working lookups only.
     */
    private void calculateOldActualCost(Map<Long, Set<Long>> idAndEntryId, Map<Long, Long> entryIdAndId
            , Map<String, BigDecimal> stdGroupIdAndSubElementAmt, Map<String, BigDecimal> stdIdAndEntryAmt) {
        // K-cal_stdcostdiffbill.id V-cal_stdcostdiffbill.entryentity.id
        Map<Long, Set<Long>> stdIdAndEntryId = new HashMap<>();
        // 标准调整单-明细
        Map<Long, Set<Long>> stdEntryIdAndDetailId = new HashMap<>();
        // K-cal_stdcostdiffbill.entryentity.id V-entryentity.id金额
        Map<Long, BigDecimal> stdEntryIdAndAmt = new HashMap<>();
        Map<Long,Long> stdId_CostRecordId = new HashMap<>();
        Map<Long,Long> stdEntryId_CostRecordEntryId = new HashMap<>();
        Set<Long> costRecordIds = idAndEntryId.keySet();
        List<Long> entryIds = idAndEntryId.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // 可能重复改为set
        Set<Long> costRecordEntryIds = new HashSet<>(entryIds);
        // 查询成本记录单头的标准差异成本
        QFilter stdFilter = new QFilter("entryentity.invbillid", "in", costRecordIds);
        // The two "in" conditions are checked separately: a bill entry matches when its head id is
        // in one set and its entry id is in the other.
        stdFilter.and(new QFilter("entryentity.invbillentryid", "in", costRecordEntryIds));
        // 排除差异分摊生成的单据
        stdFilter.and(new QFilter("createtype", "!=", CostAdjustBilCreateTypeEnum.DIFF_SHARE.getValue()));
        stdFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection stdCostDiff = QueryServiceHelper.query("cal_stdcostdiffbill", "id,billno,entryentity.id," +
                        "entryentity.material,entryentity.invbillid,entryentity.invbillentryid,entryentity.adjustamt",
                new QFilter[]{stdFilter}, null);
        stdCostDiff.stream().forEach(stdCostDiffRow -> {
            long id = stdCostDiffRow.getLong("id");
            long stdEntryId = stdCostDiffRow.getLong("entryentity.id");
            long costRecordId = stdCostDiffRow.getLong("entryentity.invbillid");
            long costRecordEntryId = stdCostDiffRow.getLong("entryentity.invbillentryid");
            // A null adjust amount counts as zero, so the bill entry is still registered and
            // summed.
            BigDecimal adjustAmt = stdCostDiffRow.getBigDecimal("entryentity.adjustamt") == null ? BigDecimal.ZERO :
                    stdCostDiffRow.getBigDecimal("entryentity.adjustamt");
            stdIdAndEntryId.putIfAbsent(id, new HashSet<>());
            Set<Long> curEntryIds = stdIdAndEntryId.get(id);
            curEntryIds.add(stdEntryId);
            stdEntryIdAndAmt.putIfAbsent(stdEntryId, BigDecimal.ZERO);
            BigDecimal curAmt = stdEntryIdAndAmt.get(stdEntryId);
            curAmt  = curAmt.add(adjustAmt);
            stdEntryIdAndAmt.put(stdEntryId,curAmt);
            stdId_CostRecordId.put(id,costRecordId);
            // Needed later to map sub-entry rows back from a difference bill entry to its cost
            // record entry.
            stdEntryId_CostRecordEntryId.put(stdEntryId,costRecordEntryId);
            // Example: two bills adjusting head 10, entry 20 by 10 and 5 give "10#20" → 15, which
            // afterCalculated adds to the cost record's standard cost.
            String groupKey = costRecordId + "#" + costRecordEntryId;
            stdIdAndEntryAmt.putIfAbsent(groupKey,BigDecimal.ZERO);
            BigDecimal groupAmt = stdIdAndEntryAmt.get(groupKey);
            groupAmt = groupAmt.add(adjustAmt);
            stdIdAndEntryAmt.put(groupKey,groupAmt);
        });
        // 调整单分录下的明细
        List<Long> stdEntryIds = stdIdAndEntryId.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // Skips the sub-entry query when no matching difference bill entries were found, leaving
        // stdGroupIdAndSubElementAmt empty.
        if (!stdEntryIds.isEmpty()) {
            QFilter stdDetailFilter = new QFilter("entryentity.id", "in", stdEntryIds);
            // The result is flattened to subentryentity level: one row per sub-entry, with the
            // bill id and its entry id as columns.
            DataSet costdiffbillDetailDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(),
                    "cal_stdcostdiffbill",
                    "id as id,entryentity.id as entryid,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_adjustamt as sub_adjustamt",
                    "entryentity.subentryentity", new QFilter[]{stdDetailFilter}, null);
            try {
            for (Row row : costdiffbillDetailDataSet) {
                Long detailId = row.getLong("id");
                Long entryId = row.getLong("entryid");
                Long subElementId = row.getLong("costsubelement");
                BigDecimal subAmt = row.getBigDecimal("sub_adjustamt") == null ? BigDecimal.ZERO : row.getBigDecimal("sub_adjustamt");
                stdEntryIdAndDetailId.putIfAbsent(entryId,new HashSet<>());
                Set<Long> detailIds = stdEntryIdAndDetailId.get(entryId);
                detailIds.add(detailId);
                // Goes from the bill entry to the cost record entry, then to its head, so the key
                // matches costRecordGroupIdAndSubElementAmt, e.g. "10#20#30".
                String groupKey = entryIdAndId.get(stdEntryId_CostRecordEntryId.get(entryId)) + "#" + stdEntryId_CostRecordEntryId.get(entryId) + "#" + subElementId;
                stdGroupIdAndSubElementAmt.putIfAbsent(groupKey,BigDecimal.ZERO);
                BigDecimal amt = stdGroupIdAndSubElementAmt.get(groupKey);
                amt = amt.add(subAmt);
                stdGroupIdAndSubElementAmt.put(groupKey,amt);
            }
            } finally {
                // Closing in finally releases the DataSet even when reading a row throws.
                costdiffbillDetailDataSet.close();
            }
        }
    }

}
