/*
 * Keeps the purchase price difference balances, a main table plus a per-cost-element detail table,
 * in step with cost adjustment bill entries whose difftype is not 'B'. The constructor reads the
 * balance dimension fields and the bill select list once, and the later queries and grouping keys
 * are built from them. For saving, entries are read per entry and per cost element, each
 * left-joined to existing balances. The two-argument updateBalance then creates missing main rows,
 * inserts or adjusts detail rows, carries the period's net change into later periods and closes
 * end periods. For deletion, the per-cost-element rows are joined and their negated amounts added
 * back. Changes to existing rows are sent as increments through batch SQL, so each batch row is a
 * delta.
 */
package kd.fi.calx.algox.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.util.ArrayUtils;
import kd.fi.calx.algox.util.CommonUtils;

public class PurPriceDiffCalculator {
    private static final Log logger = LogFactory.getLog(PurPriceDiffCalculator.class);
    /**
     * Adds the four amounts to a main balance row instead of overwriting them, so several batch
     * rows for the same fid accumulate; parameter order is in, issue, begin and end difference,
     * then the row id.
     */
    private String updateSql = "update t_cal_purpricediff set fperiodincostdiff = fperiodincostdiff + ?, " +
            "fperiodissuecostdiff = fperiodissuecostdiff + ?, " +
            "fperiodbegincostdiff = fperiodbegincostdiff + ?, " +
            "fperiodendcostdiff = fperiodendcostdiff + ? " +
            "where fid = ?";
    /**
     * Same increment pattern for one detail row; every Object[] built for this statement uses the
     * same five positions, with the detail id last.
     */
    private String detailUpdateSql = "update t_cal_purdiff_detail set fperiodincostdiff = fperiodincostdiff + ?, " +
            "fperiodissuecostdiff = fperiodissuecostdiff + ?, " +
            "fperiodbegincostdiff = fperiodbegincostdiff + ?, " +
            "fperiodendcostdiff = fperiodendcostdiff + ? " +
            "where fid = ?";
    /**
     * Closes a main balance row by setting its end period, stored in the year*100+month form used
     * throughout.
     */
    private String endPeriodUpdateSql = "update t_cal_purpricediff set fendperiod = ? where fid = ?";
    /**
     * End period given to newly created main rows, leaving them open until endPeriodUpdateSql
     * closes them.
     */
    private int defaultEndPeriod = 999999;
    //业务key的分隔符，用于拼装key
    private String keysplit = "_";
    /**
     * Enabled update rule that maps cost adjustment fields into the purchase price difference
     * model; null when none is found or the lookup throws.
     */
    private DynamicObject costAdjustBalRule;
    /**
     * Main-type fields of the balance model; init merges them into dimFieldSet as well.
     */
    private Set<String> mainFieldSet = new HashSet<>();
    // 已配置在核算余额表维度字段
    private Set<String> dimFieldSet = new HashSet<>(16);
    /**
     * Select list for the cost adjustment bill as 'source as target' pairs; after init it has no
     * trailing comma.
     */
    private StringBuilder costAdjustAliasSelectsFields = new StringBuilder(16);
    /**
     * dimFieldSet with a comma after every field, the last one included, so further columns can be
     * appended directly.
     */
    private StringBuilder dimFields = new StringBuilder();

    /**
     * The two cost element columns that, together with the dimensions, identify one detail balance
     * line.
     */
    private String costElementFields = "costelement,costsubelement";

    /**
     * All field lists are built here once, so an instance keeps the configuration read at
     * construction.
     */
    public PurPriceDiffCalculator() {
        init();
    }

    private void init() {
        // Looks for the enabled rule (custstatus 1) that feeds the purchase price difference model
        // from cost adjustment entries.
        QFilter q = new QFilter("sourceentitynumber", "=", "cal_costadjust_subentity");
        q.and("balancetablenumber", "=", "cal_purpricediffmodel");
        q.and("custstatus", "=", "1");
        try { // 有配置合理的核算余额表更新规则
            // Any exception is only logged and leaves the rule null, in which case the default
            // select list below is used.
            this.costAdjustBalRule = QueryServiceHelper.queryOne("bal_balanceupdaterule", "id,number", new QFilter[]{q});
        } catch (Exception e) {
            logger.info(ResManager.loadKDString("获取核算余额表更新规则失败：", "PurPriceDiffCalculator_0", "fi-cal-business", new Object[0]), e);
        }
        Set<BizDataType> bizDataTypeSet = new HashSet<>();
        bizDataTypeSet.add(BizDataType.MAIN);
        bizDataTypeSet.add(BizDataType.DIM);
        // Either set may be absent from the returned map, hence the null checks before adding.
        Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_purpricediffmodel", bizDataTypeSet);
        if (fieldMap.get(BizDataType.MAIN) != null) {
            mainFieldSet.addAll(fieldMap.get(BizDataType.MAIN));
        }
        if (fieldMap.get(BizDataType.DIM) != null) {
            dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
        }
        // Main fields also take part in dimension matching and grouping.
        dimFieldSet.addAll(mainFieldSet);
        if (this.costAdjustBalRule != null) {
            initBalanceFields(this.costAdjustBalRule, "cal_costadjustbill", costAdjustAliasSelectsFields);
        }
        // 未取到余额表维度时使用默认维度
        if (dimFieldSet.isEmpty()) {
            // Fallback used only when the model reported no main or dimension fields; it names the
            // same fifteen columns as the default select list below.
            dimFieldSet.add("costaccount");
            dimFieldSet.add("storageorgunit");
            dimFieldSet.add("ownertype");
            dimFieldSet.add("owner");
            dimFieldSet.add("material");
            dimFieldSet.add("mversion");
            dimFieldSet.add("assist");
            dimFieldSet.add("lot");
            dimFieldSet.add("warehouse");
            dimFieldSet.add("location");
            dimFieldSet.add("invtype");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("project");
            dimFieldSet.add("createtype");
            dimFieldSet.add("configuredcode");
        }
        // Each field gets a trailing comma, e.g. {material, lot} becomes 'material,lot,', in
        // HashSet order.
        for (String dimField : dimFieldSet) {
            dimFields.append(dimField).append(',');
        }
        // Empty when no rule was found or the rule had no direct field mappings; the default list
        // then maps the bill's entry fields onto the default dimension names.
        if (costAdjustAliasSelectsFields.length() == 0) {
            costAdjustAliasSelectsFields.append("createtype,costaccount as costaccount,entryentity.storageorgunit as storageorgunit,entryentity.ownertype as ownertype,entryentity.owner as owner,entryentity.material as material,entryentity.assist as assist,entryentity.lot as lot,entryentity.warehouse as warehouse,entryentity.location as location,entryentity.invtype as invtype,entryentity.invstatus as invstatus,entryentity.project as project,entryentity.mversion as mversion,entryentity.configuredcode as configuredcode");
        } else {
            // 去掉末尾的逗号
            costAdjustAliasSelectsFields.deleteCharAt(costAdjustAliasSelectsFields.length() - 1);
        }
    }

    /**
     * 按余额更新规则的字段映射拼装查询字段（源字段 as 余额表字段）
     */
    private void initBalanceFields(DynamicObject balRule, String entityName, StringBuilder aliasFields) {
        // Keeps only mappings with convert type '0' and a source field, appending 'source as
        // target,' for each; a source field that sits on an entry gets the entry name as prefix,
        // e.g. 'entryentity.material as material,'. init removes the final comma.
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        String balUpdateRuleId = balRule.getString("id");
        BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(balUpdateRuleId, false);
        BalanceFieldMapPolicy fieldMapPolicy = ruleMetadata.getRuleElement().getFieldMapPolicy();
        for (BalanceFieldMapItem fieldMapItem : fieldMapPolicy.getBalanceFieldMapItems()) {
            String convertType = fieldMapItem.getConvertType();
            String targetField = fieldMapItem.getTargetField();
            if ("0".equals(convertType)) {
                String sourceField = fieldMapItem.getSourceField();
                if (sourceField != null) {
                    // Header fields stay bare; only properties whose parent is an entry type are
                    // qualified, because the bill query reads entry columns through the entry
                    // name.
                    if (bizEntityType.findProperty(sourceField).getParent() instanceof EntryType) {
                        sourceField = bizEntityType.findProperty(sourceField).getParent().getName() + "." + sourceField;
                    }
                    aliasFields.append(sourceField).append(" as ").append(targetField).append(',');
                }
            }
        }
    }

    /**
     * @param entryIds 成本调整单分录id
     */
    public void updatePurPriceDiff4CostAdjust(Object[] entryIds) {

        // 1. 获取成本调整单数据
        // 2. 关联核算余额表
        try (DataSet detailAdjustSet = getCostAdjusts(entryIds, true);
             DataSet detailDataSet = getBalanceJoinData(detailAdjustSet, true);
             DataSet adjustSet = getCostAdjusts(entryIds, false);
             DataSet dataSet = getBalanceJoinData(adjustSet, false)) {

            // 3. 循环更新核算余额表（插入、更新、更新期间等数据）
            updateBalance(detailDataSet, dataSet);
        }
    }

    /**
     * Reverses deleted entries: reads them per cost element, joins detail balances and calls the
     * negating updateBalance, which changes only balances of the adjustment period and later ones.
     */
    public void updatePurPriceDiff4CostAdjustDel(Object[] entryIds) {

        // 1. 获取成本调整单数据
        // 2. 关联核算余额表
        try (DataSet adjustSet = getCostAdjusts(entryIds, true);
             DataSet dataSet = getBalanceJoinData(adjustSet, true)) {
            // 3. 修改余额
            updateBalance(dataSet, true);
        }
    }

    /**
     * dataSet is the entry-level join, where balanceid is set only when a main balance exists for
     * the same period. detailDataSet is the cost-element join sorted by balanceperiod ascending,
     * where each adjustment row appears once per existing detail balance of any period, or once
     * with null balance columns. The first loop makes sure a main row exists for every dimension
     * key and adjustment period; the second plans detail inserts and deltas, which are all written
     * at the end.
     */
    private void updateBalance(DataSet detailDataSet, DataSet dataSet) {
        List<Object[]> detailUpateList = new ArrayList<>(16);
        List<Object[]> updateList = new ArrayList<>(16);
        List<DynamicObject> insertList = new ArrayList<>(16);
        //明细待插入信息返回
        List<DynamicObject> detailInsertList = new ArrayList<>(16);
        List<Object[]> endPeriodUpdateObjList = new ArrayList<>(16);
        // Pending detail inserts that carry an earlier period's balance forward, by detail key;
        // dropped if a same-period detail turns up, flushed when a later period is reached or
        // after the loop.
        Map<String, DynamicObject> detailInsertObjMap = new HashMap<>(16);
        // true once an earlier or same-period detail was seen for the key, false once a fresh
        // detail was created ahead of later periods; the null check stops a second fresh detail
        // for one key.
        Map<String, Boolean> hasBeforeCurrencData = new HashMap<>(16);
        // Main balance delta per source detail id; only the newest earlier-period or same-period
        // row per key is kept, so one key does not credit the main row twice.
        Map<Long, Object[]> updateBalanceMap = new HashMap<>(16);
        // Detail id whose delta currently sits in updateBalanceMap for each key, so it can be
        // replaced when a closer period arrives.
        Map<String, Long> beforeDetailMap = new HashMap<>(16);
        // Pending {adjustment period, earlier main balance id} per key, used to close the earlier
        // main row at the adjustment period; removed if a same-period detail already exists.
        Map<String, Object[]> beforePeriodUpdateObjMap = new HashMap<>(16);

        //明细行对应余额表（可能多个明细汇总到同一行余额）
        logger.info("PurPriceDiffCalculator-开始循环链表结果：" + System.currentTimeMillis());
        int count = 0;
        // Dimension key plus adjustment period id mapped to the main balance id, existing or new;
        // the detail loop finds its main row here.
        Map<String, Long> balMap = new HashMap<>(16);
        for (Row row : dataSet) {
            Long balanceid = row.getLong("balanceid");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFieldSet) {
                // A null value appends as 'null', so rows with the same null dimensions still
                // share a key; the detail loop builds its key the same way and in the same field
                // order.
                dimKey.append((Object) row.get(field)).append(keysplit);
            }

            // Reuses the main balance found for this exact period. Otherwise a new main row is
            // created from the adjustment period with an open end period, keyed by the same
            // dimension string and adjustment period the detail loop uses.
            if (balanceid != null && balanceid.longValue() != 0L) {
                balMap.put(dimKey.toString() + row.getLong("costperiodid"), balanceid);
                continue;
            }
            long costperiodid = row.getLong("costperiodid");
            long calsystemid = row.getLong("calsystem");
            long calorgid = row.getLong("calorg");
            long calpolicyid = row.getLong("calpolicy");

            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            // Period as one sortable integer, year*100+month, e.g. year 7 and month 11 give 711.
            Integer costperiod = costyear * 100 + costmonth;

            DynamicObject balanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_purpricediff");
            // The id is generated before saving because balMap and the detail rows need it.
            long balId = DBServiceHelper.genLongIds("t_cal_purpricediff", 1)[0];
            balanceInfo.set("id", Long.valueOf(balId));
            balanceInfo.set("accsys", Long.valueOf(calsystemid));
            balanceInfo.set("calorg", Long.valueOf(calorgid));
            balanceInfo.set("calpolicy", Long.valueOf(calpolicyid));
            balanceInfo.set("periodid", Long.valueOf(costperiodid));
            balanceInfo.set("period", costperiod);
            balanceInfo.set("endperiod", this.defaultEndPeriod);
            balanceInfo.set("year", Integer.valueOf(costyear));
            balanceInfo.set("month", Integer.valueOf(costmonth));
            for (String field : dimFieldSet) {
                balanceInfo.set(field, row.get(field));
            }
            balMap.put(dimKey.toString() + Long.valueOf(costperiodid), Long.valueOf(balId));
            insertList.add(balanceInfo);
        }
        if (insertList.size() > 0) {
            // Saved before the detail loop runs, so every new main row exists before any detail
            // insert or increment is issued.
            SaveServiceHelper.save(insertList.toArray(new DynamicObject[0]));
        }
        for (Row row : detailDataSet) {
            Long detailid = row.getLong("detailid");
            Long balanceid = row.getLong("balanceid");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFieldSet) {
                dimKey.append((Object) row.get(field)).append(keysplit);
            }

            // Relies on the first loop having registered this key and period; both datasets come
            // from the same entry ids, the detail one narrowed by the inner join with cost element
            // lines.
            long balId = balMap.get(dimKey.toString() + row.getLong("costperiodid")).longValue();
            // The detail key adds costelement and costsubelement to the dimension key.
            StringBuilder keySb = new StringBuilder(dimKey);
            for (String field : costElementFields.split(",")) {
                keySb.append((Object) row.get(field)).append(keysplit);
            }
            String key = keySb.toString();
            // 本期入库差异
            BigDecimal inCostDiff = row.getBigDecimal("incostdiff");
            inCostDiff = inCostDiff == null ? BigDecimal.ZERO : inCostDiff;
            // 本期出库差异
            BigDecimal issueCostDiff = row.getBigDecimal("issuecostdiff");
            issueCostDiff = issueCostDiff == null ? BigDecimal.ZERO : issueCostDiff;
            // Net change of the period, e.g. incostdiff 100 and issuecostdiff 30 give 70.
            BigDecimal costDiff = inCostDiff.subtract(issueCostDiff);
            // 期初差异
            BigDecimal periodBeginCostDiff = row.getBigDecimal("periodendcostdiff");
            periodBeginCostDiff = periodBeginCostDiff == null ? BigDecimal.ZERO : periodBeginCostDiff;
            // 期末差异
            BigDecimal periodEndCostDiff = periodBeginCostDiff.add(costDiff);

            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            Integer costperiod = costyear * 100 + costmonth;

            // 生成新的
            if (detailid == null) {
                // No detail balance exists for this key in any period, so begin is zero: the main
                // row gets in, issue, zero begin and end equal to the net change, and a matching
                // new detail row is created.
                updateList.add(new Object[]{inCostDiff, issueCostDiff, periodBeginCostDiff, periodEndCostDiff, Long.valueOf(balId)});
                DynamicObject detailBalInfo = BusinessDataServiceHelper.newDynamicObject("cal_purpricediff_detail");
                detailBalInfo.set("balid", Long.valueOf(balId));
                detailBalInfo.set("periodbegincostdiff", periodBeginCostDiff);
                detailBalInfo.set("periodincostdiff", inCostDiff);
                detailBalInfo.set("periodissuecostdiff", issueCostDiff);
                detailBalInfo.set("periodendcostdiff", periodEndCostDiff);
                for (String field : costElementFields.split(",")) {
                    detailBalInfo.set(field, row.get(field));
                }
                detailInsertList.add(detailBalInfo);
                continue;
            }
            // 更新数据
            Integer balanceperiod = row.getInteger("balanceperiod");
            // 余额期间早于调整期间
            if (balanceperiod.intValue() < costperiod.intValue()) {
                // Rows come in ascending balanceperiod, so each further earlier-period row for the
                // key is closer to the adjustment period and replaces the carried begin and end.
                DynamicObject detailBalanceInfo = detailInsertObjMap.get(key);
                // 属于是插入之前最接近的期间
                if (detailBalanceInfo == null) {
                    // First earlier period for this key: the main row gets the full delta
                    // including the carried begin, and a detail for the adjustment period is
                    // prepared but held back.
                    updateBalanceMap.put(detailid, new Object[]{inCostDiff, issueCostDiff, periodBeginCostDiff, periodEndCostDiff, Long.valueOf(balId)});
                    // 唯一键对应前期明细
                    beforeDetailMap.put(key, detailid);
                    detailBalanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_purpricediff_detail");
                    detailBalanceInfo.set("balid", Long.valueOf(balId));
                    detailBalanceInfo.set("periodbegincostdiff", periodBeginCostDiff);
                    detailBalanceInfo.set("periodincostdiff", inCostDiff);
                    detailBalanceInfo.set("periodissuecostdiff", issueCostDiff);
                    detailBalanceInfo.set("periodendcostdiff", periodEndCostDiff);
                    for (String field : costElementFields.split(",")) {
                        detailBalanceInfo.set(field, row.get(field));
                    }
                    detailInsertObjMap.put(key, detailBalanceInfo);
                } else {
                    // Only begin and end change; in and issue stay those of the adjustment. The
                    // previous earlier row's main delta is dropped in favour of this one.
                    detailBalanceInfo.set("periodbegincostdiff", periodBeginCostDiff);
                    detailBalanceInfo.set("periodendcostdiff", periodEndCostDiff);
                    Long id = beforeDetailMap.get(key);
                    if (id != null) {
                        updateBalanceMap.remove(id);
                    }
                    updateBalanceMap.put(detailid, new Object[]{inCostDiff, issueCostDiff, periodBeginCostDiff, periodEndCostDiff, Long.valueOf(balId)});
                    beforeDetailMap.put(key, detailid);
                }
                // The earlier main row seen last is the one to close, with its end period set to
                // the adjustment period.
                beforePeriodUpdateObjMap.put(key, new Object[]{costperiod, balanceid});
                hasBeforeCurrencData.put(key, Boolean.valueOf(true));
            } else if (costperiod.equals(balanceperiod)) {
                // A detail already exists for the adjustment period, so the pending
                // carried-forward insert and the pending close are discarded, and the existing
                // detail gets in, issue and net change with no begin change.
                detailInsertObjMap.remove(key);
                beforePeriodUpdateObjMap.remove(key);
                detailUpateList.add(new Object[]{inCostDiff, issueCostDiff, BigDecimal.ZERO, costDiff, detailid});
                Long id = beforeDetailMap.get(key);
                if (id != null) {
                    updateBalanceMap.remove(id);
                }
                // Replaces any earlier-period delta for the key, so the main row gets only this
                // period's movement, not the carried begin.
                updateBalanceMap.put(detailid, new Object[]{inCostDiff, issueCostDiff, BigDecimal.ZERO, costDiff, Long.valueOf(balId)});
                hasBeforeCurrencData.put(key, Boolean.valueOf(true));
            } else {
                // Here balanceperiod is later than the adjustment period.
                DynamicObject insertObj = detailInsertObjMap.get(key);
                if (insertObj != null) {
                    // A carried-forward detail was pending: it is inserted now, and the adjustment
                    // period's main row is closed at this later period, the first one met since
                    // rows are ascending.
                    endPeriodUpdateObjList.add(new Object[]{balanceperiod, Long.valueOf(balId)});
                    detailInsertObjMap.remove(key);
                    detailInsertList.add(insertObj);
                } else {
                    Boolean hasData = hasBeforeCurrencData.get(key);
                    // No earlier or same-period detail: a fresh detail with zero begin is created
                    // once for the key, and its main row is closed at the first later period.
                    if (hasData == null) {
                        DynamicObject detailBalanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_purpricediff_detail");
                        detailBalanceInfo.set("balid", Long.valueOf(balId));
                        detailBalanceInfo.set("periodbegincostdiff", BigDecimal.ZERO);
                        detailBalanceInfo.set("periodincostdiff", inCostDiff);
                        detailBalanceInfo.set("periodissuecostdiff", issueCostDiff);
                        detailBalanceInfo.set("periodendcostdiff", costDiff);
                        for (String field : costElementFields.split(",")) {
                            detailBalanceInfo.set(field, row.get(field));
                        }
                        detailInsertList.add(detailBalanceInfo);
                        updateBalanceMap.put(detailid, new Object[]{inCostDiff, issueCostDiff, BigDecimal.ZERO,
                                costDiff, Long.valueOf(balId)});
                        hasBeforeCurrencData.put(key, Boolean.valueOf(false));
                        endPeriodUpdateObjList.add(new Object[]{balanceperiod, Long.valueOf(balId)});
                    }
                }
                // The earlier main row, if any, is closed once, then removed from the pending map.
                Object[] beforePeriodUpdateObj = beforePeriodUpdateObjMap.get(key);
                if (beforePeriodUpdateObj != null) {
                    beforePeriodUpdateObjMap.remove(key);
                    endPeriodUpdateObjList.add(beforePeriodUpdateObj);
                }
                // Each later detail and its main row take the net change on begin and end, e.g. 70
                // lifts a later begin of 20 and end of 40 to 90 and 110.
                detailUpateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, costDiff, costDiff, detailid});
                updateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, costDiff, costDiff, balanceid});
            }
            count++;
        }

        // Carried-forward details never followed by a later period are inserted here, and their
        // earlier rows closed.
        detailInsertList.addAll(detailInsertObjMap.values());
        endPeriodUpdateObjList.addAll(beforePeriodUpdateObjMap.values());
        // 主表更新按余额id合并
        updateList.addAll(updateBalanceMap.values());
        // Rows for one main id are summed into the first row seen at positions 0 to 3, so each
        // main row gets one statement, e.g. deltas 70 and 30 on one id become 100.
        Map<Object, Object[]> mainBalMap = new HashMap<>();
        for (Object[] o : updateList) {
            Object balid = o[4];
            Object[] o1 = mainBalMap.get(balid);
            if (o1 != null) {
                addAmount(o, o1, new int[]{0, 1, 2, 3});
                continue;
            }
            mainBalMap.put(balid, o);
        }
        updateList.clear();
        updateList.addAll(mainBalMap.values());

        logger.info("BalanceCalculatorNew-循环结束：" + System.currentTimeMillis() + "供循环" + count + "次");
        logger.info("BalanceCalculatorNew-开始插入余额：" + System.currentTimeMillis() + "共" + detailInsertList.size() + "条");
        // Order: detail inserts, detail increments, main increments, then end periods.
        if (detailInsertList.size() > 0) {
            SaveServiceHelper.save(detailInsertList.toArray(new DynamicObject[0]));
        }
        logger.info("BalanceCalculatorNew-开始更新余额：" + System.currentTimeMillis() + "共" + detailUpateList.size() + "条");
        if (detailUpateList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.detailUpdateSql, detailUpateList);
        }
        if (updateList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.updateSql, updateList);
        }
        logger.info("BalanceCalculatorNew-开始更新余额结束期间：" + System.currentTimeMillis() + "共" + endPeriodUpdateObjList.size() + "条");
        if (endPeriodUpdateObjList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.endPeriodUpdateSql, endPeriodUpdateObjList);
        }
    }

    /**
     * Adds o's BigDecimal values at the given positions into o1 in place; both arrays must hold
     * non-null BigDecimals there.
     */
    private void addAmount(Object[] o, Object[] o1, int[] indexs) {
        for (int i : indexs) {
            o1[i] = ((BigDecimal) o1[i]).add((BigDecimal) o[i]);
        }
    }

    /**
     * 直接更新余额
     */
    private void updateBalance(DataSet dataSet, boolean isNegate) {
        // Applies each row's amounts directly, negated when isNegate is set: a balance of the
        // adjustment period gets in, issue and net change, a later balance gets the net change on
        // begin and end, and earlier balances are left unchanged. Rows without a joined balance
        // are logged and skipped.
        logger.info("PurPriceDiffCalculator-costadjustbilldel" + System.currentTimeMillis());
        List<Object[]> updateList = new ArrayList<>();
        List<Object[]> detailUpdateList = new ArrayList<>();
        for (Row row : dataSet) {
            Long balanceid = row.getLong("balanceid");
            Long detailid = row.getLong("detailid");
            if (balanceid == null) {
                logger.info("未关联到余额数据");
                continue;
            }
            BigDecimal inCostDiff = row.getBigDecimal("incostdiff");
            BigDecimal outCostDiff = row.getBigDecimal("issuecostdiff");
            // e.g. deleting an entry with in 100 and issue 30 sends -100, -30 and a net change of
            // -70.
            if (isNegate) {
                inCostDiff = inCostDiff.negate();
                outCostDiff = outCostDiff.negate();
            }

            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            Integer costperiod = costyear * 100 + costmonth;
            Integer balanceperiod = row.getInteger("balanceperiod");
            if (costperiod.equals(balanceperiod)) {
                updateList.add(new Object[]{inCostDiff, outCostDiff, BigDecimal.ZERO, inCostDiff.subtract(outCostDiff), balanceid});
                detailUpdateList.add(new Object[]{inCostDiff, outCostDiff, BigDecimal.ZERO, inCostDiff.subtract(outCostDiff), detailid});
                continue;
            }
            // Only later balances take the carried change, since earlier ones never included it.
            if (costperiod.intValue() < balanceperiod.intValue()) {
                updateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, inCostDiff.subtract(outCostDiff),
                        inCostDiff.subtract(outCostDiff), balanceid});
                detailUpdateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, inCostDiff.subtract(outCostDiff),
                        inCostDiff.subtract(outCostDiff), detailid});
            }
        }

        // Main rows are merged by id as in the other updateBalance; detail rows go out as they
        // are.
        Map<Object, Object[]> mainBalMap = new HashMap<>(16);
        for (Object[] o : updateList) {
            Object balid = o[4];
            Object[] o1 = mainBalMap.get(balid);
            if (o1 != null) {
                addAmount(o, o1, new int[]{0, 1, 2, 3});
                continue;
            }
            mainBalMap.put(balid, o);
        }
        updateList.clear();
        updateList.addAll(mainBalMap.values());
        if (updateList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.updateSql, updateList);
        }
        if (!detailUpdateList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.detailUpdateSql, detailUpdateList);
        }
    }

    /**
     * Reads bill and entry columns for the given entry ids, skipping difftype 'B'; biztype 'A'
     * becomes calbilltype IN and any other value OUT. Without detail it returns one row per entry.
     * With detail it inner-joins the cost element lines on entryid, so entries without lines drop
     * out, and puts adjustamt into incostdiff for IN or issuecostdiff for OUT, with zero in the
     * other. Either way difftype ends up in createtype.
     */
    private DataSet getCostAdjusts(Object[] entryIds, boolean hasDetail) {
        logger.info("PurPriceDiffCalculator-开始查询成本调整单：" + System.currentTimeMillis());

        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjustbill",
                "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month," +
                        "case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,billsrctype,difftype," +
                        "costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy," +
                        "entryentity.id as entryid,"
                        + costAdjustAliasSelectsFields,
                new QFilter[]{new QFilter("entryentity.id", "in", entryIds), new QFilter("difftype", "<>", "B")}, null);
        if (hasDetail) {
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjust_detail",
                    "id,entryid,costelement,costsubelement,adjustamt", new QFilter("entryid", "in", entryIds).toArray(),
                    null);
            // Bill-side columns and dimensions are kept from the left; the cost element line
            // supplies the cost elements and amount, and its id becomes detailid.
            DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entryid", "entryid")
                    .select(ArrayUtils.concatAll(new String[]{"id", "billno", "bizdate", "periodid", "year", "month",
                                    "calbilltype", "calsystem", "calorg", "calpolicy", "entryid", "billsrctype", "difftype"},
                                    new String[][]{dimFieldSet.toArray(new String[0])}),
                            new String[]{"id as detailid", "costelement", "costsubelement", "adjustamt"}).finish();
            // 先将金额进行处理
            joinDataSet = joinDataSet.select("id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,detailid,difftype,"
                    + dimFields + costElementFields
                    + ",case when calbilltype = 'IN' and  difftype <> 'B' then adjustamt  else 0 end as incostdiff,case when calbilltype = 'OUT' and difftype <> 'B' then adjustamt else 0 end as issuecostdiff");
            // difftype转createtype
            return joinDataSet.select(getDiffType2CreateType(true));
        }
        // Entry-level rows carry no amounts; period and dimensions are enough to find or create
        // the main balance.
        return dataSet.select(getDiffType2CreateType(false));
    }

    /**
     * Builds the final select that drops the bill's createtype column in favour of difftype as
     * createtype, keeping the other dimensions; the detail variant also keeps cost elements and
     * amounts.
     */
    private String getDiffType2CreateType(boolean hasDetail) {
        Set<String> dimFieldsNotCreateType = new HashSet<>(dimFieldSet);
        dimFieldsNotCreateType.remove("createtype");
        if (hasDetail) {
            return "id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,detailid,difftype as createtype,"
                    + String.join(",", dimFieldsNotCreateType) + "," + costElementFields + ",incostdiff,issuecostdiff";
        } else {
            return "id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,difftype as createtype,"
                    + String.join(",", dimFieldsNotCreateType);
        }
    }

    // 关联核算余额表
    private DataSet getBalanceJoinData(DataSet dataSet, boolean hasDetailBal) {
        // With detail, amounts are summed per period, dimensions and cost elements and left-joined
        // to detail balances of every period on dimensions and cost elements only, so one
        // adjustment row can yield several rows, sorted by balanceperiod. Without detail, rows are
        // grouped to unique period and dimension combinations and left-joined to main balances of
        // the same periodid.
        logger.info("getBalanceJoinData" + System.currentTimeMillis());
        if (hasDetailBal) {
            // 明细表更新
            dataSet = dataSet.groupBy(ArrayUtils.concatAll(new String[]{"periodid", "calsystem", "calorg", "calpolicy", "year", "month"},
                                    new String[][]{this.dimFieldSet.toArray(new String[0]), costElementFields.split(",")}))
                    .sum("incostdiff").sum("issuecostdiff").finish();

            // The balance query is narrowed by the costaccount and material values of the grouped
            // rows; no period filter applies because earlier and later balances are both needed.
            Set<Long> costAccountIdSet = new HashSet<>(16);
            Set<Long> materialIdSet = new HashSet<>(16);
            // Iterates a copy so the grouped dataset is still available for the join below.
            DataSet copyDataSet = dataSet.copy();
            for (Row row : copyDataSet) {
                costAccountIdSet.add(row.getLong("costaccount"));
                materialIdSet.add(row.getLong("material"));
            }
            QFilter q = new QFilter("costaccount", "in", costAccountIdSet);
            q.and("material", "in", materialIdSet);
            // dimFields ends with a comma, so the id and period columns can follow it directly.
            DataSet balanceSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    "cal_purpricediff", dimFields + "id as balanceid,periodid,period,year,month",
                    q.toArray(), null);
            Set<Long> balIdSet = new HashSet<>(16);
            DataSet copyBalanceSet = balanceSet.copy();
            for (Row row : copyBalanceSet) {
                balIdSet.add(row.getLong("balanceid"));
            }

            // 获取采购价差明细余额
            q = new QFilter("balid", "in", balIdSet);
            DataSet detailBalanceSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_purpricediff_detail",
                    "id,balid,costelement,costsubelement,periodbegincostdiff,periodincostdiff,periodissuecostdiff,periodendcostdiff",
                    q.toArray(), null);
            // Inner join: only main balances that have at least one detail row take part.
            DataSet balDataSet = balanceSet.join(detailBalanceSet, JoinType.INNER).on("balanceid", "balid")
                    .select(ArrayUtils.concatAll(new String[]{"balanceid", "periodid", "period", "year", "month"}, new String[][]{this.dimFieldSet.toArray(new String[0])}),
                            ArrayUtils.concatAll(new String[]{"id as detailid", "periodbegincostdiff", "periodincostdiff",
                                    "periodissuecostdiff", "periodendcostdiff"}, new String[][]{costElementFields.split(",")})).finish();
            // 关联余额表数据
            JoinDataSet joinDataSet = dataSet.join(balDataSet, JoinType.LEFT);
            // No period condition here, unlike the entry-level join.
            for (String field : dimFieldSet) {
                joinDataSet = joinDataSet.on(field, field);
            }
            for (String field : costElementFields.split(",")) {
                joinDataSet = joinDataSet.on(field, field);
            }

            dataSet = joinDataSet.select(ArrayUtils.concatAll(
                            new String[]{"periodid as costperiodid", "year as costyear", "month as costmonth", "calsystem", "calorg", "calpolicy", "incostdiff", "issuecostdiff"},
                            new String[][]{this.dimFieldSet.toArray(new String[0]), costElementFields.split(",")}),
                    new String[]{"balanceid", "year as balanceyear", "month as balancemonth",
                            "periodid as balanceperiodid", "period as balanceperiod", "detailid", "periodbegincostdiff",
                            "periodincostdiff", "periodissuecostdiff", "periodendcostdiff"}).finish();
            // The detail loop of updateBalance relies on this ascending order to see earlier
            // periods first and later ones last.
            dataSet = dataSet.orderBy(new String[]{"balanceperiod"});
            return dataSet;
        } else {
            // 无明细时只关联余额主表
            dataSet = dataSet.groupBy(ArrayUtils.concatAll(new String[]{"periodid", "calsystem", "calorg", "calpolicy", "year", "month"}, new String[][]{this.dimFieldSet.toArray(new String[0])})).finish();
            // 匹配余额数据
            DataSet copyDataSet = dataSet.copy();
            Set<Long> periodIdSet = new HashSet<>(16);
            Set<Long> costAccountIdSet = new HashSet<>(16);
            Set<Long> materialIdSet = new HashSet<>(16);
            for (Row row : copyDataSet) {
                periodIdSet.add(row.getLong("periodid"));
                costAccountIdSet.add(row.getLong("costaccount"));
                materialIdSet.add(row.getLong("material"));
            }
            // Limits the balances to nonzero period values and to the adjustment periods, cost
            // accounts and materials found in the grouped rows.
            QFilter q = new QFilter("period", "<>", 0);
            q.and("periodid", "in", periodIdSet);
            q.and("costaccount", "in", costAccountIdSet);
            q.and("material", "in", materialIdSet);
            DataSet balanceSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    "cal_purpricediff", dimFields + "id as balanceid,periodid,period,year,month",
                    q.toArray(), null);

            // 关联余额表数据
            JoinDataSet joinDataSet = dataSet.join(balanceSet, JoinType.LEFT);
            for (String field : dimFieldSet) {
                joinDataSet = joinDataSet.on(field, field);
            }
            // With periodid in the condition, a balance of another period never joins, so the
            // first loop of updateBalance creates a main row when the adjustment period has none.
            joinDataSet = joinDataSet.on("periodid", "periodid");

            dataSet = joinDataSet.select(ArrayUtils.concatAll(
                            new String[]{"periodid as costperiodid", "year as costyear", "month as costmonth", "calsystem", "calorg", "calpolicy"},
                            new String[][]{this.dimFieldSet.toArray(new String[0])}),
                    new String[]{"balanceid", "year as balanceyear", "month as balancemonth",
                            "periodid as balanceperiodid", "period as balanceperiod"}).finish();
            return dataSet;
        }
    }

}
