/*
 * Keeps cost balance headers (t_cal_balance) and their per cost element detail rows
 * (t_cal_balance_detail) in step with cost records and cost adjustment bills. The constructor
 * reads the balance model's dimension fields and any balance update rule field mappings once.
 * Every query, grouping key and join in the class is then built from that shared field list. Each
 * public update method reads the affected business rows, matches them to existing balances through
 * getBalanceJoinData, and passes them to one of two updateBalance variants. The two-set variant
 * creates missing balances and rolls amounts forward into later periods; the single-set variant
 * only adds signed deltas to balances that already exist. Cost record paths also write update-log
 * records and keep a per-detail snapshot table, and updateBalance4Others diffs against that table
 * so it applies only the change since the last snapshot.
 */
package kd.fi.calx.algox.balance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.ArrayUtils;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * All configuration is loaded once in the constructor into the fields below and shared by every
 * method afterwards, so an instance reflects the balance model and update rules as they stood when
 * it was built.
 */
public class BalanceCalculator implements Serializable {
    private static final long serialVersionUID = 6264083581216448622L;

    private static final Log logger = LogFactory.getLog(BalanceCalculator.class);

    /**
     * Adds sixteen deltas to one balance header and takes the header id last. Every Object[] fed
     * to it holds its values in this order: period in qty, standard, actual, diff; issue qty,
     * standard, actual, diff; begin qty, standard, actual, diff; end qty, standard, actual, diff;
     * and the id at index 16. Because each column is incremented rather than set, executing the
     * same parameter row twice applies the change twice.
     */
    private String updateSql = "update t_cal_balance set fperiodinqty = fperiodinqty + ?,"
            +
            "fperiodinstandardcost = fperiodinstandardcost + ?,"
            +
            "fperiodinactualcost = fperiodinactualcost + ?,"
            +
            "fperiodincostdiff = fperiodincostdiff + ?," +
            "fperiodissueqty = fperiodissueqty + ?," +
            "fperiodissuestandardcost = fperiodissuestandardcost + ?," +
            "fperiodissueactualcost = fperiodissueactualcost + ?," +
            "fperiodissuecostdiff = fperiodissuecostdiff + ?, " +
            "fperiodbeginqty = fperiodbeginqty + ?," +
            "fbeginstandardcost = fbeginstandardcost + ?," +
            "fperiodbeginactualcost = fperiodbeginactualcost + ?," +
            "fperiodbegincostdiff = fperiodbegincostdiff + ?," +
            "fperiodendqty = fperiodendqty + ?," +
            "fperiodendstandardcost = fperiodendstandardcost + ?," +
            "fperiodendactualcost = fperiodendactualcost + ?," +
            "fperiodendcostdiff = fperiodendcostdiff + ? " +
            "where fid = ?";

    /**
     * Same sixteen-delta layout as updateSql, but it targets one balance detail row through
     * fdetailid, so the value at index 16 of each parameter array must be a detail id, not a
     * header id.
     */
    private String detailUpdateSql = "update t_cal_balance_detail set fperiodinqty = fperiodinqty + ?,"
            +
            "fperiodinstandardcost = fperiodinstandardcost + ?,"
            +
            "fperiodinactualcost = fperiodinactualcost + ?,"
            +
            "fperiodincostdiff = fperiodincostdiff + ?," +
            "fperiodissueqty = fperiodissueqty + ?," +
            "fperiodissuestandardcost = fperiodissuestandardcost + ?," +
            "fperiodissueactualcost = fperiodissueactualcost + ?," +
            "fperiodissuecostdiff = fperiodissuecostdiff + ?, " +
            "fperiodbeginqty = fperiodbeginqty + ?," +
            "fbeginstandardcost = fbeginstandardcost + ?," +
            "fperiodbeginactualcost = fperiodbeginactualcost + ?," +
            "fperiodbegincostdiff = fperiodbegincostdiff + ?," +
            "fperiodendqty = fperiodendqty + ?," +
            "fperiodendstandardcost = fperiodendstandardcost + ?," +
            "fperiodendactualcost = fperiodendactualcost + ?," +
            "fperiodendcostdiff = fperiodendcostdiff + ? " +
            "where fdetailid = ?";

    /**
     * Overwrites calculation range, calculation dimension and account type on a balance row. Its
     * parameter arrays come from updateBalanceCalRagMap and hold {calrange, caldimension, acctype,
     * balance id}.
     */
    private String calRagUpdateSql = "update t_cal_balance_a set fcalrangeid = ?,fcaldimensionid = ?," +
            "faccounttype = ? where fid = ?";

    /**
     * Sets the end period of one balance header. It is fed {period, balance id} pairs, where the
     * period is a yyyymm number such as 202307, built either from a cost period or from a later
     * balance period.
     */
    private String endPeriodUpdateSql = "update t_cal_balance set fendperiod = ? where fid = ?";

    /**
     * Written as endperiod on every balance header this class inserts; endPeriodUpdateSql replaces
     * it when a later-period balance for the same dimension key turns up.
     */
    private int defaultEndPeriod = 999999;

    /**
     * Appended after every value when updateBalance builds composite keys. For example, dimension
     * values 11 and 22 with cost element 5 and sub-element 6 give the key 11_22_5_6_.
     */
    private String keysplit = "_";

    private DynamicObject costRecordBalRule;

    private DynamicObject costAdjustBalRule;

    // 主信息维度
    private List<String> mainFieldSet = new ArrayList<String>(); // 存放主信息维度

    // 辅助维度
    private List<String> dimFieldSet = new ArrayList<String>(); // 存放辅助维度

    // 维度合并
    private String dimFields = "";

    //成本要素ID
    private String costElementFields = "costelement,costsubelement";

    // 存放别名查询字段
    private StringBuilder costRecordAliasSelectsFields = new StringBuilder();

    // 存放成本调整单别名查询字段
    private StringBuilder costAdjustAliasSelectsFields = new StringBuilder();

    /**
     * Construction already queries the balance update rule table and entity metadata through init,
     * and nothing reloads that configuration later.
     */
    public BalanceCalculator() {
        init();
    }

    /**
     * Builds the shared configuration in a fixed order: rule lookups, dimension fields from the
     * balance model, alias lists from any rules found, defaults for whatever is still empty, and
     * the dimFields string last. dimFields has to come last so it also contains the default
     * dimensions.
     */
    private void init() {
        // 获取成本记录的余额更新规则
        QFilter q = new QFilter("sourceentitynumber", "=", "cal_costrecord");
        q.and("balancetablenumber", "=", "cal_balancemodel");
        q.and("custstatus", "=", "1");
        DynamicObject costRecordBalRule = null;
        DynamicObject costAdjustBalRule = null;
        try {
            // queryOne returns at most one enabled rule for the cost record source. Any exception
            // is only logged at info level and leaves the local rule null, which later makes the
            // cost record alias list fall back to the defaults.
            costRecordBalRule = QueryServiceHelper.queryOne("bal_balanceupdaterule", "id,number", new QFilter[]{q});
        } catch (Exception e) {
            logger.info("获取核算余额表更新规则失败：", e);
        }

        // The adjustment bill rule uses the same three conditions; only the source entity differs.
        q = new QFilter("sourceentitynumber", "=", "cal_costadjustbill");
        q.and("balancetablenumber", "=", "cal_balancemodel");
        q.and("custstatus", "=", "1");
        try {
            costAdjustBalRule = QueryServiceHelper.queryOne("bal_balanceupdaterule", "id,number", new QFilter[]{q});
        } catch (Exception e) {
            logger.info("获取核算余额表更新规则失败：", e);
        }

        // 包含的维度字段
        Set<BizDataType> bizDataTypeSet = new HashSet<>();
        bizDataTypeSet.add(BizDataType.MAIN);
        bizDataTypeSet.add(BizDataType.DIM);

        // A missing MAIN or DIM entry in the returned map simply contributes no fields.
        Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
        if (fieldMap.get(BizDataType.MAIN) != null)
            mainFieldSet.addAll(fieldMap.get(BizDataType.MAIN));
        if (fieldMap.get(BizDataType.DIM) != null)
            dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
        // MAIN fields are appended after the DIM fields. From here on dimFieldSet drives every
        // dimension key, select list, group-by and join in this class, so its order also fixes the
        // column order of those statements.
        dimFieldSet.addAll(mainFieldSet);

        // Only a rule that was found adds aliases. If none is found, the builder stays empty and
        // the default alias list below applies.
        if (costRecordBalRule != null) {
            initBalanceFields(costRecordBalRule, "cal_costrecord", costRecordAliasSelectsFields);
        }

        if (costAdjustBalRule != null) {
            initBalanceFields(costAdjustBalRule, "cal_costadjustbill", costAdjustAliasSelectsFields);
        }

        // 未配置维度时使用默认维度字段
        if (dimFieldSet.isEmpty()) {
            dimFieldSet.add("costaccount");
            dimFieldSet.add("storageorgunit");
            dimFieldSet.add("ownertype");
            dimFieldSet.add("owner");
            dimFieldSet.add("material");
            dimFieldSet.add("assist");
            dimFieldSet.add("lot");
            dimFieldSet.add("warehouse");
            dimFieldSet.add("location");
            dimFieldSet.add("invtype");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("project");
            dimFieldSet.add("mversion");
            dimFieldSet.add("configuredcode");
            dimFieldSet.add("tracknumber");
        }

        // Each alias ends with a comma because getCostRecords and getCostAdjustsBalance splice
        // this text straight in front of further columns.
        if (costRecordAliasSelectsFields.length() == 0) {
            costRecordAliasSelectsFields.append("costaccount as costaccount," +
                    "storageorgunit as storageorgunit," +
                    "entry.ownertype as ownertype," +
                    "entry.owner as owner," +
                    "entry.material as material," +
                    "entry.assist as assist," +
                    "entry.lot as lot," +
                    "entry.warehouse as warehouse," +
                    "entry.location as location," +
                    "entry.invtype as invtype," +
                    "entry.invstatus as invstatus," +
                    "entry.project as project," +
                    "entry.mversion as mversion," +
                    "entry.configuredcode as configuredcode," +
                    "entry.tracknumber as tracknumber,");
        }

        // Adjustment bills keep their dimensions on entryentity rather than entry, and costaccount
        // stays on the header, so only the path prefixes differ from the cost record defaults.
        if (costAdjustAliasSelectsFields.length() == 0) {
            costAdjustAliasSelectsFields.append("costaccount as costaccount," +
                    "entryentity.storageorgunit as storageorgunit," +
                    "entryentity.ownertype as ownertype," +
                    "entryentity.owner as owner," +
                    "entryentity.material as material," +
                    "entryentity.assist as assist," +
                    "entryentity.lot as lot," +
                    "entryentity.warehouse as warehouse," +
                    "entryentity.location as location," +
                    "entryentity.invtype as invtype," +
                    "entryentity.invstatus as invstatus," +
                    "entryentity.project as project," +
                    "entryentity.mversion as mversion," +
                    "entryentity.configuredcode as configuredcode," +
                    "entryentity.tracknumber as tracknumber,");
        }

        // Produces a comma-terminated list such as costaccount,material, which query strings use
        // as a prefix directly in front of the next column name.
        for (String dimField : dimFieldSet) {
            dimFields += dimField + ",";
        }
    }

    /**
     * Appends one select alias for each mapped field of one balance update rule whose convert type
     * is "0" and that has a source field. Fields whose property sits on an entry are qualified
     * with the entry name, so a source material on an entry named entry and target material become
     * "entry.material as material,". That lets the header-based queries reach entry columns.
     */
    private void initBalanceFields(DynamicObject balRule, String entityName, StringBuilder aliasFields) {
        // 校验规则
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        String balUpdateRuleId = balRule.getString("id");
        BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(balUpdateRuleId, false);
        BalanceFieldMapPolicy fieldMapPolicy = ruleMetadata.getRuleElement().getFieldMapPolicy();
        for (BalanceFieldMapItem fieldMapItem : fieldMapPolicy.getBalanceFieldMapItems()) {
            String convertType = fieldMapItem.getConvertType();
            String targetField = fieldMapItem.getTargetField();

            if ("0".equals(convertType)) { // 直接映射，其他的不纳入计算
                String sourceField = fieldMapItem.getSourceField();
                if (sourceField != null) {
                    // findProperty is called twice on the same field; both calls must return a
                    // property for the mapping to be used.
                    if (bizEntityType.findProperty(sourceField).getParent() instanceof EntryType) {
                        sourceField = bizEntityType.findProperty(sourceField).getParent().getName() + "." + sourceField;
                    }

                    aliasFields.append(sourceField).append(" as ").append(targetField).append(',');
                }
            }
        }
    }

    /**
     * Recalculation path for cost records. It snapshots the current detail values, then runs the
     * same two-pass update as a new record, but it writes no update-log records.
     */
    public void updateBalance4CostRecordReCal(Set<Long> entryIdSet) {
        //先将核算结果最新的版本作为快照信息放于快照表中
        addSnapShootBalance(entryIdSet);

        // 1、查询核算结果明细
        try {
        // Two views of the same entries are needed. The first is the detail rows per cost element,
        // joined to balance details of every period. The second is the entry rows, joined to
        // balance headers of the cost period. The outer try exists only so that
        // Algo.closeAllDataSet runs after these resources close, which also releases the
        // intermediate join datasets created inside the helpers.
        try (DataSet detailRecordSet = getCostRecords(entryIdSet, true);
             DataSet copyDetailRecordSet = detailRecordSet.copy();
             DataSet detailDataSet = getBalanceJoinData(detailRecordSet, true, false);
             // 2、再查询核算数据库表(数据库表已经变化)
             DataSet recordset = getCostRecords(entryIdSet, false);
             DataSet dataSet = getBalanceJoinData(recordset, false, false)) {
            // 3、更新余额表
            updateBalance(detailDataSet, dataSet);
        }
        } finally {
            Algo.closeAllDataSet();
        }
    }

    /**
     * Does nothing when CalBalanceModelHelper.isNewBalance() is true. Otherwise it applies the
     * adjustment amounts through the same two-pass updateBalance as an audit, without snapshots or
     * update-log records.
     */
    public void updateBalance4CostAdjustReCal(Object[] entryIds) {
        if (CalBalanceModelHelper.isNewBalance()) {
            return;
        }

        // 1、查询调整单明细
        try (DataSet detailAdjustSet = getCostAdjusts(entryIds, true);
             DataSet detailDataSet = getBalanceJoinData(detailAdjustSet, true, false);
             // 2、查询调整单分录
             DataSet adjustSet = getCostAdjusts(entryIds, false);
             DataSet dataSet = getBalanceJoinData(adjustSet, false, false);) {
            // 3、更新余额
            updateBalance(detailDataSet, dataSet);

        } finally {
            Algo.closeAllDataSet();
        }
    }

    /**
     * Gathers the ids of all rows in each record's entry collection. Duplicate ids collapse in the
     * set, and a record with no entries adds nothing.
     */
    public void updateBalance4CostRecord(DynamicObject[] records) {
        Set<Long> entryIdSet = new HashSet<>(); //存放分录ID，查询成本核算结果和核算结果明细业务数据用
        for (DynamicObject record : records) {
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryCol) {
                entryIdSet.add(entry.getLong("id"));
            }
        }
        updateBalance4CostRecord(entryIdSet);
    }

    /**
     * Order matters here. First the snapshot is written, then update-log records are built from a
     * copy of the detail rows, then the balances are updated. The copy is taken because
     * detailRecordSet itself is handed to getBalanceJoinData and consumed there.
     */
    public void updateBalance4CostRecord(Set<Long> entryIdSet) {
        addSnapShootBalance(entryIdSet); // 记录快照数据【核算结果表】
        try {
            try (DataSet detailRecordSet = getCostRecords(entryIdSet, true);
                 DataSet detailRecordSetCopy = detailRecordSet.copy();
                 DataSet detailDataSet = getBalanceJoinData(detailRecordSet, true, false);
                 // 2、再查询核算数据库表(数据库表已经变化)
                 DataSet recordset = getCostRecords(entryIdSet, false);
                 DataSet dataSet = getBalanceJoinData(recordset, false, false);) {
                // isCreate true keeps the logged quantities and costs positive.
                createBalanceRecord4CostRecord(detailRecordSetCopy, BalanceSourceEnum.COSTRECORD_CREATE, true);
                updateBalance(detailDataSet, dataSet);
            }
        } finally {
            Algo.closeAllDataSet();
        }
    }

    /**
     * Reverses the balance effect of cost records that are being deleted. The cost record and
     * detail rows must still exist when this runs, because their amounts are read back from the
     * database. Snapshots go first, then negative update-log records are written, and
     * updateBalance(dataSet, true) subtracts the amounts from matched balances only. Rows with no
     * matching balance are skipped, and no balance is ever created on this path.
     */
    public void updateBalance4CostRecordDel(Set<Long> entryIds) {
        deleteSnapShootBalance(entryIds); // 删除快照数据【核算结果表】
        try {
            try (DataSet recordset = getCostRecords(entryIds, true);
                 DataSet recordsetCopy = recordset.copy();
                 DataSet dataSet = getBalanceJoinData(recordset, true, false);) {
                createBalanceRecord4CostRecord(recordsetCopy, BalanceSourceEnum.COSTRECORD_DELETE, false);
                updateBalance(dataSet, true);
            }
        } finally {
            Algo.closeAllDataSet();
        }
    }

    private void createBalanceRecord4CostRecord(DataSet recordset, final BalanceSourceEnum source, final boolean isCreate) {
        Long entryid = null;
        DynamicObject updateRecord = null;
        List<DynamicObject> recordList = new LinkedList<DynamicObject>();
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        int batchSize = 100000;
        while (recordset.hasNext()) {
            Row row = recordset.next();
            // Long.equals against the initial null is false, so the first row always opens a
            // header.
            if (!row.getLong("entryid").equals(entryid)) {
                entryid = row.getLong("entryid");
                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
                updateRecord.set("billno", row.get("billno"));
                updateRecord.set("billentity", "cal_costrecord_subentity");
                updateRecord.set("period", row.get("periodid"));
                updateRecord.set("inorout", row.get("calbilltype"));
                updateRecord.set("billid", row.get("id"));
                updateRecord.set("billentryid", row.get("entryid"));
                updateRecord.set("user", userId);
                updateRecord.set("actualcost", BigDecimal.ZERO);
                // 按出入库方向取数量
                BigDecimal baseqty = null;
                // inorout holds the row's calbilltype, so any value other than IN reads the out
                // quantity.
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    baseqty = row.getBigDecimal("inbaseqty");
                } else {
                    baseqty = row.getBigDecimal("outbaseqty");
                }
                if (!isCreate) {
                    baseqty = baseqty.negate();
                }
                updateRecord.set("baseqty", baseqty);
                updateRecord.set("source", source.getValue());
                updateRecord.set("updatetime", date);
                for (String field : dimFieldSet) {
                    updateRecord.set(field, row.get(field));
                }
                // The list is flushed only just before a new header is added. At that moment every
                // header already in the list has received all of its lines, so saving it early
                // loses nothing. Saves happen in groups of 100000 headers.
                if (recordList.size() >= batchSize) {
                    SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
                    recordList.clear();
                }
                recordList.add(updateRecord);
            }

            if (updateRecord != null) {
                DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costsubelement", row.getLong("costsubelement"));
                BigDecimal subactualcost = null;
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    subactualcost = row.getBigDecimal("inactualcost");
                } else {
                    subactualcost = row.getBigDecimal("outactualcost");
                }
                if (!isCreate) {
                    subactualcost = subactualcost.negate();
                }
                entry.set("subactualcost", subactualcost);

                // 累加子单据的金额以便作为父单据存储
                updateRecord.set("actualcost", updateRecord.getBigDecimal("actualcost").add(subactualcost));
            }
        }
        // Saves the remainder, including a final partial group.
        if (!recordList.isEmpty()) {
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
        }
    }

    /**
     * Applies audited adjustment bills. When isNewBalance() is true it returns without doing
     * anything. Otherwise it writes COSTADJUST_AUDIT update-log records with positive amounts
     * before the two-pass balance update. getCostAdjusts only returns entries of bills flagged
     * isupdatecost, so other bills change nothing here.
     */
    public void updateBalance4CostAdjust(Object[] entryIds) {
        if (CalBalanceModelHelper.isNewBalance()) {
            return;
        }

        try (DataSet detailAdjustSet = getCostAdjusts(entryIds, true);
             DataSet detailAdjustSetCopy = detailAdjustSet.copy();
             DataSet detailDataSet = getBalanceJoinData(detailAdjustSet, true, false);
             // 2、查询调整单分录
             DataSet adjustSet = getCostAdjusts(entryIds, false);
             DataSet dataSet = getBalanceJoinData(adjustSet, false, false);) {
            createBalanceRecord4CostAdjust(detailAdjustSetCopy, BalanceSourceEnum.COSTADJUST_AUDIT, true);
            updateBalance(detailDataSet, dataSet);
        } finally {
            Algo.closeAllDataSet();
        }
    }

    /**
     * Groups rows by consecutive entryid like createBalanceRecord4CostRecord, with three
     * differences. Each header joins the list as soon as it is created, baseqty is never set, and
     * all headers are saved in a single call at the end with no group limit.
     */
    private void createBalanceRecord4CostAdjust(DataSet recordset, final BalanceSourceEnum source, final boolean isCreate) {
        Long entryid = null;
        DynamicObject updateRecord = null;
        List<DynamicObject> recordList = new LinkedList<DynamicObject>();
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        while (recordset.hasNext()) {
            Row row = recordset.next();
            if (!row.getLong("entryid").equals(entryid)) {
                entryid = row.getLong("entryid");
                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
                recordList.add(updateRecord);
                updateRecord.set("billno", row.get("billno"));
                updateRecord.set("billentity", "cal_costadjust_subentity");
                updateRecord.set("period", row.get("periodid"));
                updateRecord.set("inorout", row.get("calbilltype"));
                updateRecord.set("billid", row.get("id"));
                updateRecord.set("billentryid", row.get("entryid"));
                updateRecord.set("user", userId);
                updateRecord.set("actualcost", BigDecimal.ZERO);
                updateRecord.set("source", source.getValue());
                updateRecord.set("updatetime", date);
                for (String field : dimFieldSet) {
                    updateRecord.set(field, row.get(field));
                }
            }

            if (updateRecord != null) {
                DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costsubelement", row.getLong("costsubelement"));
                BigDecimal subactualcost = null;
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    subactualcost = row.getBigDecimal("inactualcost");
                } else {
                    subactualcost = row.getBigDecimal("outactualcost");
                }
                if (!isCreate) {
                    subactualcost = subactualcost.negate();
                }
                entry.set("subactualcost", subactualcost);

                // 累加子单据的金额以便作为父单据存储
                updateRecord.set("actualcost", updateRecord.getBigDecimal("actualcost").add(subactualcost));
            }
        }
        SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
    }

    /**
     * Unaudit path. It logs COSTADJUST_UNAUDIT records with negated line amounts and subtracts the
     * adjustment amounts from matched balances through updateBalance(dataSet, true), creating
     * nothing. It is also skipped entirely when isNewBalance() is true.
     */
    public void updateBalance4CostAdjustDel(Object[] entryIds) {
        if (CalBalanceModelHelper.isNewBalance()) {
            return;
        }

        try (DataSet adjustSet = getCostAdjusts(entryIds, true);
             DataSet adjustSetCopy = adjustSet.copy();
             DataSet dataSet = getBalanceJoinData(adjustSet, true, false);) {
            createBalanceRecord4CostAdjust(adjustSetCopy, BalanceSourceEnum.COSTADJUST_UNAUDIT, false);
            updateBalance(dataSet, true);
        } finally {
            Algo.closeAllDataSet();
        }
    }

    /**
     * Applies only the change since the last snapshot. For each detail that has a snapshot row,
     * the current amount minus the snapshot amount is added to the balance of its cost period and
     * carried into later periods. The snapshots are then overwritten with the current values.
     * Example: a snapshot of qty 10 and actual 100 against a current IN detail of qty 12 and
     * actual 130 applies qty 2 and actual 30. The ids are converted through toString, so each must
     * be numeric text.
     */
    public void updateBalance4Others(Object[] entryIds, final BalanceSourceEnum source) {
        Set<Long> entryIdSet = new HashSet<>(1024);
        for (Object id : entryIds) {
            entryIdSet.add(Long.valueOf(id.toString()));
        }
        try {
            try (
                    DataSet snapSet = getCostRecordsWithSnapShoot(entryIdSet);
            ) {
                {
                    // Emptiness is tested on a copy so that snapSet itself stays unread for the
                    // join below. With no snapshot-matched rows, nothing is logged, updated or
                    // re-snapshotted.
                    if (snapSet.copy().isEmpty()) {
                        return;
                    }
                    DataSet snapSetCopy = snapSet.copy();
                    // isUpdate4Other true limits the balance detail query to periods at or after
                    // the earliest cost period among these rows.
                    DataSet dataSet = getBalanceJoinData(snapSet, true, true);
                    createBalanceRecord4CostRecord(snapSetCopy, source, true);
                    // The single-set update never creates balances, so differences for keys with
                    // no existing balance detail are only logged, not applied.
                    updateBalance(dataSet, false);
                    // This runs after the balance update, so the next call diffs from the values
                    // that were just applied.
                    updateSnapShootBalance(entryIds);
                    logger.info("updateBalance4Others完成"+System.currentTimeMillis());
                }
            }
        } finally {
            Algo.closeAllDataSet();
        }
    }

    /**
     * 重新记录快照信息
     * 记录最新的一版计算结果在快照表中
     */
    private void updateSnapShootBalance(Object[] entryIds) {
        logger.info("updateSnapShootBalance"+System.currentTimeMillis());
        // Recomputes the snapshot figures per detail id with the same rules as addSnapShootBalance
        // and writes them onto the snapshot rows that already exist. Details without a snapshot
        // row get none here.
        Map<Long, BigDecimal> qtyMap = new HashMap<Long, BigDecimal>(16);
        Map<Long, BigDecimal> actualCostMap = new HashMap<Long, BigDecimal>(16);
        Map<Long, BigDecimal> standardCostMap = new HashMap<Long, BigDecimal>(16);
        Set<Long> detailIds = new HashSet<Long>(16);

        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,entry.id,entry.baseunit,entry.baseqty,entry.accounttype,costaccount.enablestandardcost as enablestd",
                        new QFilter("entry.id", "in", entryIds).toArray(), null);
                DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_detail", "id,entryid,standardcost,actualcost",
                        new QFilter("entryid", "in", entryIds).toArray(), null);
                DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER)
                        .on("entry.id", "entryid").select(new String[]{"id as billid", "entry.baseunit", "entry.baseqty", "entry.accounttype", "enablestd"}, new String[]{"id as detailid", "standardcost", "actualcost"}).finish();

        ) {
            for (Row row : joinDataSet) {
                Long detailId = row.getLong("detailid");
                BigDecimal qty = row.getBigDecimal("entry.baseqty");
                BigDecimal standardCost = BigDecimal.ZERO;
                BigDecimal actualCost = null;
                // A standard-cost entry uses its standard cost for both figures. Other entries
                // keep their actual cost and get a standard cost only when the cost account has
                // enablestd set. Example: a non-standard entry with standard 8, actual 9 and
                // enablestd false stores actual 9 and standard 0.
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(row.getString("entry.accounttype"))) {
                    actualCost = row.getBigDecimal("standardcost");
                    standardCost = row.getBigDecimal("standardcost");
                } else {
                    actualCost = row.getBigDecimal("actualcost");
                }
                if (row.getBoolean("enablestd")) {
                    standardCost = row.getBigDecimal("standardcost");
                }
                detailIds.add(detailId);
                // The quantity is the entry's base quantity and is stored unchanged on every
                // detail of that entry.
                qtyMap.put(detailId, qty);
                actualCostMap.put(detailId, actualCost);
                standardCostMap.put(detailId, standardCost);
            }
        }

        Set<DynamicObject> set = new HashSet<DynamicObject>(entryIds.length);
        DynamicObject[] snapShoots = BusinessDataServiceHelper.load("cal_balance_snapshoot", "mainid,unit,qty,standardcost,actualcost",
                new QFilter[]{new QFilter("mainid", "in", detailIds)});

        for (DynamicObject snapShoot : snapShoots) {
            Long mainid = snapShoot.getLong("mainid");
            snapShoot.set("qty", qtyMap.get(mainid));
            snapShoot.set("standardcost", standardCostMap.get(mainid));
            snapShoot.set("actualcost", actualCostMap.get(mainid));

            // Saves in groups of 100000 rows, clearing the set each time; the remainder is saved
            // after the loop.
            if (set.size() >= 100 * 1000) {
                SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
                set.clear();
            }
            set.add(snapShoot);
        }

        if (!set.isEmpty()) {
            SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Snapshots are keyed by detail id (mainid), so the detail ids of the given entries are looked
     * up first, and all of their snapshot rows are removed in one delete.
     */
    private void deleteSnapShootBalance(Set<Long> entryIds) {
        Set<Long> detailSet = new HashSet<>(entryIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_detail", "id,entryid",
                new QFilter("entryid", "in", entryIds).toArray(), null);) {
            for (Row row : dataSet) {
                detailSet.add(row.getLong("id"));
            }
        }

        QFilter q = new QFilter("mainid", "in", detailSet);
        DeleteServiceHelper.delete("cal_balance_snapshoot", new QFilter[]{q});
    }

    /**
     * Two-pass update for new, recalculated and audited documents. The first pass walks
     * entry-level rows (one per dimension key and cost period, each left-joined to the header of
     * that period), inserts the missing headers and maps each key and period to a header id. The
     * second pass walks cost element rows joined to balance details of every period in ascending
     * period order. For each row it decides whether to create a cost-period detail, add to the
     * existing one, or roll the change into a later period. All writes are collected first and
     * issued at the end.
     */
    private void updateBalance(DataSet detailDataSet, DataSet dataSet) {
        List<Object[]> detailUpateList = new ArrayList<>(); //明细更新集合
        List<Object[]> updateList = new ArrayList<Object[]>(); //余额更新集合
        List<Object[]> updateBalanceCalRagList = new ArrayList<>(); //更新余额表的数据
        List<DynamicObject> insertList = new ArrayList<DynamicObject>(); // 余额表需要插入记录的对象集合
        List<DynamicObject> detailInsertList = new ArrayList<DynamicObject>(); // 余额表明细需要插入记录的对象集合
        List<Object[]> endPeriodUpdateObjList = new ArrayList<Object[]>(); // 结束期间更新集合

        // All of these are keyed by dimension values plus cost element and sub-element.
        // detailInsertObjMap holds a cost-period detail that is still pending.
        // hasBeforeCurrencData marks keys that are already settled. beforeDetailMap remembers
        // which detail id queued the header update. beforePeriodUpdateObjMap holds the pending
        // end-period change for the earlier balance.
        Map<String, DynamicObject> detailInsertObjMap = new HashMap<String, DynamicObject>();
        Map<String, Boolean> hasBeforeCurrencData = new HashMap<String, Boolean>();
        // Keyed by the matched detail id, so a later row for the same composite key can remove the
        // earlier entry and replace it instead of adding a second header delta.
        Map<Long, Object[]> updateBalanceMap = new HashMap<>();
        Map<Long, Object[]> updateBalanceCalRagMap = new HashMap<>();
        Map<String, Long> beforeDetailMap = new HashMap<String, Long>();
        Map<String, Object[]> beforePeriodUpdateObjMap = new HashMap<String, Object[]>();

        logger.info("BalanceCalculatorNew-开始循环链表结果：" + System.currentTimeMillis());
        int count = 0;
        // These year totals start at zero and are copied unchanged onto every detail this method
        // creates.
        BigDecimal yearinqty = BigDecimal.ZERO;
        BigDecimal yearinstandradcost = BigDecimal.ZERO;
        BigDecimal yearinactualcost = BigDecimal.ZERO;
        BigDecimal yearincostdiff = BigDecimal.ZERO; // 本年入库差异

        BigDecimal yearissueqty = BigDecimal.ZERO;
        BigDecimal yearissuestandradcost = BigDecimal.ZERO;
        BigDecimal yearissueactualcost = BigDecimal.ZERO;
        BigDecimal yearissuecostdiff = BigDecimal.ZERO; // 本年出库差异


        // 读取字段值的变量
        Date bizDate = null;
        boolean isStandardCost = false;
        Map<String, Long> balMap = new HashMap<>();
        // First pass: one row per dimension key and cost period, with balanceid filled only when a
        // header for that exact period already exists.
        for (Row row : dataSet) {
            Long balanceid = row.getLong("balanceid");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFieldSet) {
                dimKey.append(row.get(field)).append(keysplit);
            }

            // 判断是否生成了余额，没有则插入余额表，有则跳过，更新余额表
            if (balanceid == null || balanceid == 0) {
                long costperiodid = row.getLong("costperiodid");
                long calsystemid = row.getLong("calsystem");
                long calorgid = row.getLong("calorg");
                long calpolicyid = row.getLong("calpolicy");
                long baseunitid = row.getLong("baseunit");
                int costyear = row.getInteger("costyear");
                int costmonth = row.getInteger("costmonth");
                // Periods are stored as yyyymm numbers; year 2023 and month 5 give 202305.
                Integer costperiod = costyear * 100 + costmonth;
                DynamicObject balanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance");
                // The id is allocated before saving so that balMap can point detail rows at the
                // new header during the second pass.
                long balId = DBServiceHelper.genLongIds("t_cal_balance", 1)[0];
                balanceInfo.set("id", balId);
                balanceInfo.set("accsys", calsystemid);
                balanceInfo.set("calorg", calorgid);
                balanceInfo.set("calpolicy", calpolicyid);
                balanceInfo.set("periodid", costperiodid);
                balanceInfo.set("period", costperiod);
                balanceInfo.set("endperiod", this.defaultEndPeriod);
                balanceInfo.set("year", costyear);
                balanceInfo.set("month", costmonth);
                balanceInfo.set("bizdate", bizDate);
                balanceInfo.set("isstandardcost", isStandardCost);
                balanceInfo.set("baseunit", baseunitid);
                for (String field : dimFieldSet) {
                    balanceInfo.set(field, row.get(field));
                }

                //新建余额更新计算范围和计算维度和核算组织
                balanceInfo.set("calrange", row.getLong("calrange"));
                balanceInfo.set("caldimension", row.getLong("caldimension"));
                balanceInfo.set("accounttype", row.getString("acctype"));
                // Several rows can share one key and period. Each one overwrites the mapping with
                // the same ID, so the detail pass gets one balance per key and period.
                balMap.put(dimKey.toString() + costperiodid, balId);
                insertList.add(balanceInfo);
            } else {
                balMap.put(dimKey.toString() + row.getLong("costperiodid"), balanceid);
                //核算类型、计算范围或计算维度有变化时更新余额表
                if (row.getString("relaacctp") == null || !row.getString("relaacctp").equals(row.getString("acctype"))
                        || !row.getString("relacalrange").equals(row.getString("calrange"))
                        || !row.getString("relacaldimension").equals(row.getString("caldimension"))) {
                    updateBalanceCalRagMap.put(balanceid, new Object[]{row.getLong("calrange"), row.getLong("caldimension"),
                            row.getString("acctype"), balanceid});
                }
            }
        }

        if (insertList.size() > 0) {
            // New headers are saved before the second pass and before any batch update, because
            // updateSql and the new details refer to them by id.
            SaveServiceHelper.save(insertList.toArray(new DynamicObject[0]));
        }

        // Second pass: each row is a cost element group paired with one matching balance detail of
        // some period, or with none at all when detailid is null.
        for (Row row : detailDataSet) {
            Long detailid = row.getLong("detailid");
            Long balanceid = row.getLong("balanceid");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFieldSet) {
                dimKey.append(row.get(field)).append(keysplit);
            }


            // The detail rows carry the same dimension fields and period as the main rows, so this
            // lookup resolves to the balance found or created in the first pass.
            long balId = balMap.get(dimKey.toString() + row.getLong("costperiodid"));

            // The composite key extends the dimension key with cost element and sub-element, so
            // one key identifies one detail line per period.
            StringBuilder keySb = new StringBuilder(dimKey);
            for (String field : costElementFields.split(",")) {
                keySb.append(row.get(field)).append(keysplit);
            }
            String key = keySb.toString();

            BigDecimal inBaseQty = row.getBigDecimal("inbaseqty");
            BigDecimal inStandardCost = row.getBigDecimal("instandardcost");
            BigDecimal inActualCost = row.getBigDecimal("inactualcost");
            BigDecimal incostdiff = row.getBigDecimal("incostdiff");
            BigDecimal outBaseQty = row.getBigDecimal("outbaseqty");
            BigDecimal outStandardCost = row.getBigDecimal("outstandardcost");
            BigDecimal outActualCost = row.getBigDecimal("outactualcost");
            BigDecimal outcostdiff = row.getBigDecimal("outcostdiff");

            BigDecimal baseQty = inBaseQty.subtract(outBaseQty);
            BigDecimal standardCost = inStandardCost.subtract(outStandardCost);
            BigDecimal actualCost = inActualCost.subtract(outActualCost);
            BigDecimal costdiff = incostdiff.subtract(outcostdiff);

            // The matched detail's period-end values become this period's opening values. They are
            // null when no detail matched, and then count as zero.
            BigDecimal beginqty = row.getBigDecimal("endqty");
            beginqty = (beginqty == null ? BigDecimal.ZERO : beginqty);
            BigDecimal beginstandardcost = row.getBigDecimal("endstandardcost");
            beginstandardcost = (beginstandardcost == null ? BigDecimal.ZERO : beginstandardcost);
            BigDecimal beginactualcost = row.getBigDecimal("endactualcost");
            beginactualcost = (beginactualcost == null ? BigDecimal.ZERO : beginactualcost);
            BigDecimal begincostdiff = row.getBigDecimal("endcostdiff");
            begincostdiff = (begincostdiff == null ? BigDecimal.ZERO : begincostdiff);

            // Example: a matched earlier detail that closed at qty 15, plus 4 received and 1
            // issued, gives an opening of 15 and a closing of 18.
            BigDecimal endqty = beginqty.add(inBaseQty).subtract(outBaseQty);
            BigDecimal endstandardcost = beginstandardcost.add(inStandardCost).subtract(outStandardCost);
            BigDecimal endactualcost = beginactualcost.add(inActualCost).subtract(outActualCost);
            BigDecimal endcostdiff = begincostdiff.add(costdiff);


            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            Integer costperiod = costyear * 100 + costmonth;
            // 判断余额明细是否插入
            if (detailid == null) {
                updateList.add(new Object[]{inBaseQty, inStandardCost, inActualCost, incostdiff, outBaseQty,
                        outStandardCost, outActualCost, outcostdiff,
                        beginqty, beginstandardcost, beginactualcost, begincostdiff,
                        endqty, endstandardcost, endactualcost, endcostdiff, balId});

                DynamicObject detailBalInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_detail");
                detailBalInfo.set("balid", balId);
                detailBalInfo.set("periodbeginqty", beginqty);
                detailBalInfo.set("beginstandardcost", beginstandardcost);
                detailBalInfo.set("periodbegincostdiff", begincostdiff);
                detailBalInfo.set("periodbeginactualcost", beginactualcost);
                detailBalInfo.set("periodinqty", inBaseQty);
                detailBalInfo.set("periodinstandardcost", inStandardCost);
                detailBalInfo.set("periodincostdiff", incostdiff);
                detailBalInfo.set("periodinactualcost", inActualCost);

                detailBalInfo.set("periodissueqty", outBaseQty);
                detailBalInfo.set("periodissuestandardcost", outStandardCost);
                detailBalInfo.set("periodissuecostdiff", outcostdiff);
                detailBalInfo.set("periodissueactualcost", outActualCost);
                detailBalInfo.set("periodendqty", endqty);
                detailBalInfo.set("periodendstandardcost", endstandardcost);
                detailBalInfo.set("periodendcostdiff", endcostdiff);
                detailBalInfo.set("periodendactualcost", endactualcost);

                detailBalInfo.set("yearinqty", yearinqty);
                detailBalInfo.set("yearinstandradcost", yearinstandradcost);
                detailBalInfo.set("yearincostdiff", yearincostdiff);
                detailBalInfo.set("yearinactualcost", yearinactualcost);

                detailBalInfo.set("yearissueqty", yearissueqty);
                detailBalInfo.set("yearissuestandradcost", yearissuestandradcost);
                detailBalInfo.set("yearissuecostdiff", yearissuecostdiff);
                detailBalInfo.set("yearissueactualcost", yearissueactualcost);

                //成本要素ID
                for (String field : costElementFields.split(",")) {
                    detailBalInfo.set(field, row.get(field));
                }
                detailInsertList.add(detailBalInfo);
            } else {
                Integer balanceperiod = row.getInteger("balanceperiod");
                // Rows arrive in ascending balance period, so the earlier-period rows of a key are
                // handled before its current-period and later-period rows.
                if (balanceperiod.intValue() < costperiod.intValue()) { // 上期余额
                    DynamicObject detailBalanceInfo = detailInsertObjMap.get(key);
                    // This is the first earlier period seen for the key. A cost-period detail is
                    // kept pending, opening with that period's closing values, together with a
                    // header update that carries the same figures.
                    if (detailBalanceInfo == null) { // 本期无明细，上期有，需要新增
                        updateBalanceMap.put(detailid, new Object[]{inBaseQty, inStandardCost, inActualCost, incostdiff, outBaseQty,
                                outStandardCost, outActualCost, outcostdiff,
                                beginqty, beginstandardcost, beginactualcost, begincostdiff,
                                endqty, endstandardcost, endactualcost, endcostdiff, balId});
                        beforeDetailMap.put(key, detailid);
                        detailBalanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_detail");
                        detailBalanceInfo.set("balid", balId);
                        detailBalanceInfo.set("periodbeginqty", beginqty);
                        detailBalanceInfo.set("beginstandardcost", beginstandardcost);
                        detailBalanceInfo.set("periodbegincostdiff", begincostdiff);
                        detailBalanceInfo.set("periodbeginactualcost", beginactualcost);

                        detailBalanceInfo.set("periodinqty", inBaseQty);
                        detailBalanceInfo.set("periodinstandardcost", inStandardCost);
                        detailBalanceInfo.set("periodincostdiff", incostdiff);
                        detailBalanceInfo.set("periodinactualcost", inActualCost);
                        detailBalanceInfo.set("periodissueqty", outBaseQty);
                        detailBalanceInfo.set("periodissuestandardcost", outStandardCost);
                        detailBalanceInfo.set("periodissuecostdiff", outcostdiff);
                        detailBalanceInfo.set("periodissueactualcost", outActualCost);


                        detailBalanceInfo.set("periodendqty", endqty);
                        detailBalanceInfo.set("periodendstandardcost", endstandardcost);
                        detailBalanceInfo.set("periodendcostdiff", endcostdiff);
                        detailBalanceInfo.set("periodendactualcost", endactualcost);

                        detailBalanceInfo.set("yearinqty", yearinqty);
                        detailBalanceInfo.set("yearinstandradcost", yearinstandradcost);
                        detailBalanceInfo.set("yearincostdiff", yearincostdiff);
                        detailBalanceInfo.set("yearinactualcost", yearinactualcost);

                        detailBalanceInfo.set("yearissueqty", yearissueqty);
                        detailBalanceInfo.set("yearissuestandradcost", yearissuestandradcost);
                        detailBalanceInfo.set("yearissuecostdiff", yearissuecostdiff);
                        detailBalanceInfo.set("yearissueactualcost", yearissueactualcost);

                        //成本要素ID
                        for (String field : costElementFields.split(",")) {
                            detailBalanceInfo.set(field, row.get(field));
                        }

                        detailInsertObjMap.put(key, detailBalanceInfo);
                    } else {
                        detailBalanceInfo.set("periodbeginqty", beginqty);
                        detailBalanceInfo.set("beginstandardcost", beginstandardcost);
                        detailBalanceInfo.set("periodbeginactualcost", beginactualcost);
                        detailBalanceInfo.set("periodendqty", endqty);
                        detailBalanceInfo.set("periodendstandardcost", endstandardcost);
                        detailBalanceInfo.set("periodendactualcost", endactualcost);

                        detailBalanceInfo.set("periodbegincostdiff", begincostdiff);
                        detailBalanceInfo.set("periodendcostdiff", endcostdiff);
                        Long id = beforeDetailMap.get(key);
                        if (id != null) {
                            updateBalanceMap.remove(id);
                        }
                        updateBalanceMap.put(detailid, new Object[]{inBaseQty, inStandardCost, inActualCost, incostdiff, outBaseQty,
                                outStandardCost, outActualCost, outcostdiff,
                                beginqty, beginstandardcost, beginactualcost, begincostdiff,
                                endqty, endstandardcost, endactualcost, endcostdiff, balId});
                        beforeDetailMap.put(key, detailid);
                    }

                    // Schedules the earlier balance to end at the cost period. The change is
                    // applied only if no current-period row for the key cancels it.
                    beforePeriodUpdateObjMap.put(key, new Object[]{costperiod, balanceid});

                    hasBeforeCurrencData.put(key, true);
                } else if (costperiod.equals(balanceperiod)) { // 本期余额
                    detailInsertObjMap.remove(key);
                    beforePeriodUpdateObjMap.remove(key);
                    detailUpateList.add(new Object[]{inBaseQty, inStandardCost, inActualCost, incostdiff, outBaseQty,
                            outStandardCost, outActualCost, outcostdiff, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO,
                            baseQty, standardCost, actualCost, costdiff, detailid});
                    // Any header update queued by an earlier-period row is replaced, so the header
                    // receives this key's movement once.
                    Long id = beforeDetailMap.get(key);
                    if (id != null) {
                        updateBalanceMap.remove(id);
                    }
                    updateBalanceMap.put(detailid, new Object[]{inBaseQty, inStandardCost, inActualCost, incostdiff, outBaseQty,
                            outStandardCost, outActualCost, outcostdiff,
                            BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO,
                            baseQty, standardCost, actualCost, costdiff, balId});
                    hasBeforeCurrencData.put(key, true);

                } else { // 下期余额
                    DynamicObject insertObj = detailInsertObjMap.get(key);
                    // A pending cost-period detail exists. It is saved now, and the new
                    // cost-period header takes this first later period as its end period.
                    if (insertObj != null) { // 批量保存
                        endPeriodUpdateObjList.add(new Object[]{balanceperiod, balId});
                        detailInsertObjMap.remove(key);
                        detailInsertList.add(insertObj);
                    } else {
                        Boolean hasData = hasBeforeCurrencData.get(key);
                        // No earlier or current detail was found and none has been created yet, so
                        // a cost-period detail is created with a zero opening and the net movement
                        // as its closing. Marking the key false stops later rows from creating it
                        // again.
                        if (hasData == null) {
                            beginqty = BigDecimal.ZERO;
                            beginstandardcost = BigDecimal.ZERO;
                            beginactualcost = BigDecimal.ZERO;
                            begincostdiff = BigDecimal.ZERO;
                            endqty = inBaseQty.subtract(outBaseQty);
                            endstandardcost = inStandardCost.subtract(outStandardCost);
                            endactualcost = inActualCost.subtract(outActualCost);
                            endcostdiff = incostdiff.subtract(outcostdiff);

                            DynamicObject detailBalanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_detail");
                            detailBalanceInfo.set("balid", balId);
                            detailBalanceInfo.set("periodbeginqty", beginqty);
                            detailBalanceInfo.set("beginstandardcost", beginstandardcost);
                            detailBalanceInfo.set("periodbegincostdiff", begincostdiff);
                            detailBalanceInfo.set("periodbeginactualcost", beginactualcost);
                            detailBalanceInfo.set("periodinqty", inBaseQty);
                            detailBalanceInfo.set("periodinstandardcost", inStandardCost);
                            detailBalanceInfo.set("periodincostdiff", incostdiff);
                            detailBalanceInfo.set("periodinactualcost", inActualCost);
                            detailBalanceInfo.set("periodissueqty", outBaseQty);
                            detailBalanceInfo.set("periodissuestandardcost", outStandardCost);
                            detailBalanceInfo.set("periodissuecostdiff", outcostdiff);
                            detailBalanceInfo.set("periodissueactualcost", outActualCost);

                            detailBalanceInfo.set("periodendqty", endqty);
                            detailBalanceInfo.set("periodendstandardcost", endstandardcost);
                            detailBalanceInfo.set("periodendcostdiff", endcostdiff);
                            detailBalanceInfo.set("periodendactualcost", endactualcost);

                            detailBalanceInfo.set("yearinqty", yearinqty);
                            detailBalanceInfo.set("yearinstandradcost", yearinstandradcost);
                            detailBalanceInfo.set("yearincostdiff", yearincostdiff);
                            detailBalanceInfo.set("yearinactualcost", yearinactualcost);

                            detailBalanceInfo.set("yearissueqty", yearissueqty);
                            detailBalanceInfo.set("yearissuestandradcost", yearissuestandradcost);
                            detailBalanceInfo.set("yearissuecostdiff", yearissuecostdiff);
                            detailBalanceInfo.set("yearissueactualcost", yearissueactualcost);

                            //成本要素ID
                            for (String field : costElementFields.split(",")) {
                                detailBalanceInfo.set(field, row.get(field));
                            }


                            detailInsertList.add(detailBalanceInfo);
                            updateBalanceMap.put(detailid, new Object[]{inBaseQty, inStandardCost, inActualCost, incostdiff, outBaseQty,
                                    outStandardCost, outActualCost, outcostdiff,
                                    beginqty, beginstandardcost, beginactualcost, begincostdiff,
                                    endqty, endstandardcost, endactualcost, endcostdiff, balId});
                            hasBeforeCurrencData.put(key, false);
                            endPeriodUpdateObjList.add(new Object[]{balanceperiod, balId});
                        }

                    }
                    // The earlier balance's end-period change is released once, by the first later
                    // row of the key.
                    Object[] beforePeriodUpdateObj = beforePeriodUpdateObjMap.get(key);
                    if (beforePeriodUpdateObj != null) {
                        beforePeriodUpdateObjMap.remove(key);
                        endPeriodUpdateObjList.add(beforePeriodUpdateObj);
                    }
                    // Every later-period detail and its header receive the net movement on both
                    // opening and closing. Example: a 202307 detail with 4 net received in 202305
                    // has both values raised by 4.
                    detailUpateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            baseQty, standardCost, actualCost, costdiff,
                            baseQty, standardCost, actualCost, costdiff, detailid});
                    updateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            baseQty, standardCost, actualCost, costdiff,
                            baseQty, standardCost, actualCost, costdiff, balanceid});
                }
                // Counts only rows that matched an existing detail; the count is used for logging.
                count++;
            }
        }

        // Pending details with no later period, and end-period changes that no later row released,
        // are written here.
        detailInsertList.addAll(detailInsertObjMap.values());
        endPeriodUpdateObjList.addAll(beforePeriodUpdateObjMap.values());
        updateList.addAll(updateBalanceMap.values());
        Map<Object, Object[]> mainBalMap = new HashMap<>();
        // Header updates for the same balance id (index 16) are folded into the first array.
        // Standard, actual and diff columns are summed, while the quantity columns (indexes 0, 4,
        // 8, 12) keep the first value. Example: two sub-element rows for one header with in actual
        // 30 and 20 and in qty 5 each give in actual 50 and in qty 5; getCostRecords repeats the
        // entry quantity on each cost element row.
        for (Object[] newValues : updateList) {
            Object balid = newValues[16];
            Object[] existing = mainBalMap.get(balid);
            if (existing != null) {
                addAmount(newValues, existing, new int[]{1, 2, 3, 5, 6, 7,
                        9, 10, 11, 13, 14, 15});
            } else {
                mainBalMap.put(balid, newValues);
            }
        }
        updateList.clear();
        updateList.addAll(mainBalMap.values());
        logger.info("BalanceCalculatorNew-循环结束：" + System.currentTimeMillis() + "供循环" + count + "次");
        logger.info("BalanceCalculatorNew-开始插入余额：" + System.currentTimeMillis() + "共" + (detailInsertList.size()) + "条");

        // New details are saved first, then detail and header increments, range changes and end
        // periods are run as batches on the calculation database route.
        if (detailInsertList.size() > 0) {
            SaveServiceHelper.save(detailInsertList.toArray(new DynamicObject[0]));
        }

        logger.info("BalanceCalculatorNew-开始更新余额：" + System.currentTimeMillis() + "共" + (detailUpateList.size()) + "条");
        if (detailUpateList.size() > 0) {
            //更新余额明细
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, detailUpateList);
        }
        if (updateList.size() > 0) {
            //更新余额主表
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, updateList);
        }
        updateBalanceCalRagList.clear();
        updateBalanceCalRagList.addAll(updateBalanceCalRagMap.values());
        if (updateBalanceCalRagList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), calRagUpdateSql, updateBalanceCalRagList);
        }

        logger.info("BalanceCalculatorNew-开始更新余额结束期间：" + System.currentTimeMillis() + "共" + (endPeriodUpdateObjList.size()) + "条");

        if (endPeriodUpdateObjList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), endPeriodUpdateSql, endPeriodUpdateObjList);
        }
    }

    /**
     * Adds source into target in place, at the listed indexes only. Both arrays must hold
     * BigDecimal values at those positions, and because the target array itself changes, any list
     * that already holds it sees the sum.
     */
    private void addAmount(Object[] source, Object[] target, int[] indexs) {
        for (int i : indexs) {
            target[i] = ((BigDecimal) target[i]).add((BigDecimal) source[i]);
        }
    }

    /**
     * 更新余额表
     *
     * @param dataSet
     */
    private void updateBalance(DataSet dataSet, boolean isNegate) {
        logger.info("updateBalance"+System.currentTimeMillis());
        // Single-pass delta update for deletions, unaudits and snapshot diffs. It never creates
        // balances; it only adds, or with isNegate subtracts, amounts on matched details and their
        // headers for the cost period and later periods, and matches in earlier periods are
        // ignored. Each header array is queued once and kept in mainBalMap, so later rows for the
        // same header are summed into the array that is already queued.
        List<List<Object[]>> updateList_List = new ArrayList<>();
        Map<Object, Object[]> mainBalMap = new HashMap<>(16);
        List<List<Object[]>> detailUpdateList_List = new ArrayList<>(); // 明细更新集合
        // Both the header updates and the detail updates are split into chunks of this size, and
        // each chunk runs as one JDBC batch.
        int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
        for (Row row : dataSet) {
            Long balanceid = row.getLong("balanceid");
            Long detailid = row.getLong("detailid");
            // Rows whose dimension key and cost elements matched no balance detail in any queried
            // period are skipped.
            if (balanceid == null) {
                logger.info("未关联到余额数据");
                continue;
            }

            BigDecimal inBaseQty = row.getBigDecimal("inbaseqty");
            BigDecimal inStandardCost = row.getBigDecimal("instandardcost");
            BigDecimal inActualCost = row.getBigDecimal("inactualcost");
            BigDecimal incostdiff = row.getBigDecimal("incostdiff");
            BigDecimal outBaseQty = row.getBigDecimal("outbaseqty");
            BigDecimal outStandardCost = row.getBigDecimal("outstandardcost");
            BigDecimal outActualCost = row.getBigDecimal("outactualcost");
            BigDecimal outcostdiff = row.getBigDecimal("outcostdiff");

            BigDecimal baseQty = inBaseQty.subtract(outBaseQty);
            BigDecimal standardCost = inStandardCost.subtract(outStandardCost);
            BigDecimal actualCost = inActualCost.subtract(outActualCost);
            BigDecimal costdiff = incostdiff.subtract(outcostdiff);

            BigDecimal beginqty = row.getBigDecimal("endqty");
            beginqty = (beginqty == null ? BigDecimal.ZERO : beginqty);
            BigDecimal beginstandardcost = row.getBigDecimal("endstandardcost");
            beginstandardcost = (beginstandardcost == null ? BigDecimal.ZERO : beginstandardcost);
            BigDecimal beginactualcost = row.getBigDecimal("endactualcost");
            beginactualcost = (beginactualcost == null ? BigDecimal.ZERO : beginactualcost);
            BigDecimal begincostdiff = row.getBigDecimal("endcostdiff");
            begincostdiff = (begincostdiff == null ? BigDecimal.ZERO : begincostdiff);

            // Negation flips every movement and net amount, so a delete or unaudit removes exactly
            // what the same rows add.
            if (isNegate) {
                inBaseQty = inBaseQty.negate();
                inStandardCost = inStandardCost.negate();
                inActualCost = inActualCost.negate();
                incostdiff = incostdiff.negate();
                outBaseQty = outBaseQty.negate();
                outStandardCost = outStandardCost.negate();
                outActualCost = outActualCost.negate();
                outcostdiff = outcostdiff.negate();
                baseQty = baseQty.negate();
                standardCost = standardCost.negate();
                actualCost = actualCost.negate();
                costdiff = costdiff.negate();
            }

            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            Integer costperiod = costyear * 100 + costmonth;
            Integer balanceperiod = row.getInteger("balanceperiod");
            if (costperiod.equals(balanceperiod)) {
                // 本期余额
                Object[] existing = mainBalMap.get(balanceid);
                // The header's in and out diff columns (3 and 7) stay zero here while its closing
                // diff still moves by costdiff. When a header repeats, only the non-quantity
                // columns are added into the queued array.
                Object[] amounts = new Object[]{inBaseQty, inStandardCost, inActualCost, BigDecimal.ZERO, outBaseQty, outStandardCost, outActualCost, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        baseQty, standardCost, actualCost, costdiff, balanceid};
                if (existing != null) {
                    addAmount(amounts, existing, new int[]{1, 2, 3, 5, 6, 7,
                            9, 10, 11, 13, 14, 15});
                } else {
                    mainBalMap.put(balanceid, amounts);
                    List<Object[]> updateList = this.getCurrentList(updateList_List, batchSize);
                    updateList.add(amounts);
                }


                List<Object[]> detailUpdateList = this.getCurrentList(detailUpdateList_List, batchSize);
                detailUpdateList.add(new Object[]{inBaseQty, inStandardCost, inActualCost, incostdiff, outBaseQty,
                        outStandardCost, outActualCost, outcostdiff, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO,
                        baseQty, standardCost, actualCost, costdiff, detailid});
            } else if (costperiod.intValue() < balanceperiod.intValue()) {
                // 后续期间余额
                Object[] existing = mainBalMap.get(balanceid);
                // A later period's opening and closing both move by the net amount, and its in and
                // out columns stay unchanged.
                Object[] amounts = new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        baseQty, standardCost, actualCost, costdiff,
                        baseQty, standardCost, actualCost, costdiff, balanceid};
                if (existing != null) {
                    addAmount(amounts, existing, new int[]{1, 2, 3, 5, 6, 7,
                            9, 10, 11, 13, 14, 15});
                } else {
                    mainBalMap.put(balanceid, amounts);
                    List<Object[]> updateList = this.getCurrentList(updateList_List, batchSize);
                    updateList.add(amounts);
                }

                List<Object[]> detailUpdateList = this.getCurrentList(detailUpdateList_List, batchSize);
                detailUpdateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        baseQty, standardCost, actualCost, costdiff,
                        baseQty, standardCost, actualCost, costdiff, detailid});
            }
        }

        // Header and detail batches run on two pooled tasks in parallel. The latch count of two
        // matches the two tasks, and each task counts down in its finally block, so await returns
        // even after a failure.
        final CountDownLatch latch = new CountDownLatch(2);
        final Exception[] taskError = new Exception[1];
        ThreadPools.executeOnce(getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    for (List<Object[]> updateList : updateList_List) {
                        // Each chunk runs in its own transaction opened with TX.requiresNew,
                        // separate from the caller's transaction and from the other chunks.
                        try (TXHandle txHandle = TX.requiresNew()) {
                            PreparedStatement ps = DB.prepareStatement(CommonUtils.getCalDBRouteKey(), updateSql);
                            try {
                                for (Object[] values : updateList) {
                                    // JDBC parameters are 1-based, so parameter n takes array
                                    // index n-1, and the id at index 16 is bound as a long.
                                    ps.setBigDecimal(1, (BigDecimal) values[0]);
                                    ps.setBigDecimal(2, (BigDecimal) values[1]);
                                    ps.setBigDecimal(3, (BigDecimal) values[2]);
                                    ps.setBigDecimal(4, (BigDecimal) values[3]);
                                    ps.setBigDecimal(5, (BigDecimal) values[4]);
                                    ps.setBigDecimal(6, (BigDecimal) values[5]);
                                    ps.setBigDecimal(7, (BigDecimal) values[6]);
                                    ps.setBigDecimal(8, (BigDecimal) values[7]);
                                    ps.setBigDecimal(9, (BigDecimal) values[8]);
                                    ps.setBigDecimal(10, (BigDecimal) values[9]);
                                    ps.setBigDecimal(11, (BigDecimal) values[10]);
                                    ps.setBigDecimal(12, (BigDecimal) values[11]);
                                    ps.setBigDecimal(13, (BigDecimal) values[12]);
                                    ps.setBigDecimal(14, (BigDecimal) values[13]);
                                    ps.setBigDecimal(15, (BigDecimal) values[14]);
                                    ps.setBigDecimal(16, (BigDecimal) values[15]);
                                    ps.setLong(17, (Long) values[16]);
                                    ps.addBatch();
                                }
                                ps.executeBatch();
                            } finally {
                                ps.close();
                            }
                        } catch (Exception exception) {
                            // A failure stores the exception for the caller and ends this task's
                            // loop, so its remaining chunks are not run; the other task continues
                            // independently.
                            logger.error("CountDownLatch -> countDown 1 error ", exception);
                            taskError[0] = exception;
                            throw new KDBizException(exception.getMessage());
                        }
                    }

                } finally {
                    latch.countDown();
                }
            }
        });

        ThreadPools.executeOnce(getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    for (List<Object[]> detailUpdateList : detailUpdateList_List) {
                        try (TXHandle txHandle = TX.requiresNew()) {
                            PreparedStatement ps = DB.prepareStatement(CommonUtils.getCalDBRouteKey(), detailUpdateSql);
                            try {
                                for (Object[] values : detailUpdateList) {
                                    ps.setBigDecimal(1, (BigDecimal) values[0]);
                                    ps.setBigDecimal(2, (BigDecimal) values[1]);
                                    ps.setBigDecimal(3, (BigDecimal) values[2]);
                                    ps.setBigDecimal(4, (BigDecimal) values[3]);
                                    ps.setBigDecimal(5, (BigDecimal) values[4]);
                                    ps.setBigDecimal(6, (BigDecimal) values[5]);
                                    ps.setBigDecimal(7, (BigDecimal) values[6]);
                                    ps.setBigDecimal(8, (BigDecimal) values[7]);
                                    ps.setBigDecimal(9, (BigDecimal) values[8]);
                                    ps.setBigDecimal(10, (BigDecimal) values[9]);
                                    ps.setBigDecimal(11, (BigDecimal) values[10]);
                                    ps.setBigDecimal(12, (BigDecimal) values[11]);
                                    ps.setBigDecimal(13, (BigDecimal) values[12]);
                                    ps.setBigDecimal(14, (BigDecimal) values[13]);
                                    ps.setBigDecimal(15, (BigDecimal) values[14]);
                                    ps.setBigDecimal(16, (BigDecimal) values[15]);
                                    ps.setLong(17, (Long) values[16]);
                                    ps.addBatch();
                                }
                                ps.executeBatch();
                            } finally {
                                ps.close();
                            }
                        } catch (Exception exception) {
                            logger.error("CountDownLatch -> countDown 2 error ", exception);
                            taskError[0] = exception;
                            throw new KDBizException(exception.getMessage());
                        }
                    }

                } finally {
                    latch.countDown();
                }
            }
        });


        try {
            // Blocks until both tasks finish. An interrupt is logged and rethrown as a business
            // exception without waiting further.
            latch.await();
        } catch (InterruptedException e) {
            logger.error("BalanceCalculator->latch.await() error ", e);
            throw new KDBizException(e.getMessage());
        }
        // Both tasks share one error slot, so if both fail, the message of whichever exception was
        // stored last is reported.
        if (taskError[0] != null) {
            throw new KDBizException(taskError[0].getMessage());
        }
    }

    /**
     * Returns the last chunk, or starts a new one when there is none yet or the last is full.
     * Example: with a batch size of 500, 1200 rows end up in chunks of 500, 500 and 200.
     */
    private List<Object[]> getCurrentList(List<List<Object[]>> detailUpdateList_List, int batchSize) {
        List<Object[]> detailUpdateList = null;
        if (detailUpdateList_List.isEmpty()) {
            detailUpdateList = new ArrayList<Object[]>(batchSize);
            detailUpdateList_List.add(detailUpdateList);
        } else {
            detailUpdateList = detailUpdateList_List.get(detailUpdateList_List.size() - 1);
            if (detailUpdateList.size() >= batchSize) {
                detailUpdateList = new ArrayList<Object[]>(batchSize);
                detailUpdateList_List.add(detailUpdateList);
            }
        }
        return detailUpdateList;
    }

    /**
     * 生成成本核算单据相关表的快照数据信息
     */
    private void addSnapShootBalance(Set<Long> entryIdSet) {
        // Creates one snapshot row per cost record detail of the given entries. It stores the bill
        // id as headid, the detail id as mainid, and the entry's unit and base quantity.
        List<DynamicObject> snapShootList = new LinkedList<DynamicObject>();

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,entry.id,entry.baseunit,entry.baseqty,entry.accounttype,costaccount.enablestandardcost",
                new QFilter("entry.id", "in", entryIdSet).toArray(), null);
             DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_detail", "id,entryid,standardcost,actualcost",
                     new QFilter("entryid", "in", entryIdSet).toArray(), null);

             DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER)
                     .on("entry.id", "entryid").select(new String[]{"id as billid", "entry.baseunit", "entry.baseqty", "costaccount.enablestandardcost", "entry.accounttype"},
                             new String[]{"id as detailid", "standardcost", "actualcost"}).finish()) {

            for (Row row : joinDataSet) {
                DynamicObject snapShoot = BusinessDataServiceHelper.newDynamicObject("cal_balance_snapshoot");
                snapShoot.set("headid", row.get("billid"));
                snapShoot.set("mainid", row.get("detailid"));
                snapShoot.set("unit", row.get("entry.baseunit"));
                snapShoot.set("qty", row.get("entry.baseqty"));
                // Standard cost is stored as zero only when the cost account does not enable
                // standard cost and the entry is not of the standard-cost type; actual cost
                // follows the rule used in updateSnapShootBalance.
                if (!row.getBoolean("costaccount.enablestandardcost") && (!AccountTypeEnum.STANDARDCOST.getValue().equals(row.getString("entry.accounttype")))) {
                    snapShoot.set("standardcost", 0);
                } else {
                    snapShoot.set("standardcost", row.get("standardcost"));
                }
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(row.getString("entry.accounttype"))) {
                    snapShoot.set("actualcost", row.get("standardcost"));
                } else {
                    snapShoot.set("actualcost", row.get("actualcost"));
                }

                snapShootList.add(snapShoot);
            }
        }
        // All snapshot rows are saved in one call, with no group limit.
        SaveServiceHelper.save(snapShootList.toArray(new DynamicObject[snapShootList.size()]));
    }

    /*
     * 本次核算单据对应的业务表数据
     */
    private DataSet getCostRecords(Set<Long> entryIds, boolean hasDetail) {
        logger.info("BalanceCalculatorNew-开始查询成本记录：" + System.currentTimeMillis());
        // Entry-level query: one row per cost record entry, with period, organisation keys, the
        // configured dimension aliases and the flags used below. On its own it feeds the header
        // pass of the two-pass updateBalance.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month,calbilltype," +
                        "costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy," +
                        "entry.id as entryid," +
                        costRecordAliasSelectsFields +
                        "costaccount.enablestandardcost as enablestd," +
                        "entry.accounttype as acctype," +
                        "entry.baseunit as baseunit," +
                        "entry.baseqty as baseqty," +
                        "entry.calrange as calrange," +
                        "entry.caldimension caldimension," +
                        "invscheme.isforwardamount as isinvschecal," +
                        "entry.invtype.isforwardamount as isinvtypecal",
                new QFilter("entry.id", "in", entryIds).toArray(), null);
        if (hasDetail) {
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_detail",
                    "id,entryid,costelement,costsubelement,standardcost,actualcost",
                    new QFilter("entryid", "in", entryIds).toArray(), null);
            // The inner join keeps only entries that have detail rows and repeats each entry's
            // quantity and flags on every one of its cost element rows.
            DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER)
                    .on("entryid", "entryid").select(ArrayUtils.concatAll(new String[]{"id", "billno", "bizdate", "periodid", "year", "month", "calbilltype", "calsystem", "calorg", "calpolicy", "entryid", "baseunit",
                            "baseqty", "acctype", "enablestd", "calrange", "caldimension", "isinvschecal", "isinvtypecal"}, new String[][]{dimFieldSet.toArray(new String[0])}),
                            new String[]{"id as detailid", "costelement", "costsubelement", "standardcost", "actualcost"}).finish();
            // Splits each row into in and out columns by calbilltype. For example, an IN row with
            // acctype 'D', both forward-amount flags true and standard cost 8 gets instandardcost
            // 8, inactualcost 8 and outbaseqty 0. With acctype 'D' and either flag false, its
            // inactualcost is 0. Diff columns are always 0 for cost records.
            joinDataSet = joinDataSet.select("id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,baseunit,baseqty,detailid,acctype,enablestd,calrange,caldimension," +
                            dimFields + costElementFields + ",standardcost as standardcost,actualcost as actualcost," +
                            "case when calbilltype = 'IN' then baseqty else 0 end as inbaseqty," +
                            "case when calbilltype = 'IN' and (enablestd = TRUE or acctype = 'D') then standardcost else 0 end as instandardcost," +
                            "case when (calbilltype = 'IN' and acctype <> 'D') then actualcost " +
                            "when (calbilltype = 'IN' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as inactualcost," +
                            "case when calbilltype = 'IN' then 0 else baseqty end as outbaseqty," +
                            "case when calbilltype = 'IN' or (enablestd = FALSE and acctype <> 'D') then 0 else standardcost end as outstandardcost," +
                            "case when calbilltype = 'IN' then 0 " +
                            "when (calbilltype = 'OUT' and acctype <> 'D') then actualcost " +
                            "when (calbilltype = 'OUT' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as outactualcost," +
                            "0 as incostdiff,0 as outcostdiff"
            );
            return joinDataSet;
        }
        return dataSet;
    }

    /**
     * 查询成本调整单
     *
     * @param entryIds
     * @param hasDetail
     * @return 成本调整单业务表
     */
    private DataSet getCostAdjusts(Object[] entryIds, boolean hasDetail) {
        logger.info("BalanceCalculatorNew-开始查询成本调整单：" + System.currentTimeMillis());
        // Only entries of bills flagged isupdatecost are read. Detail rows of other bills are
        // dropped later by the inner join, even though the detail query filters by entry id alone.
        QFilter qFilter = new QFilter("entryentity.id", "in", entryIds);
        qFilter.and("isupdatecost", "=", Boolean.TRUE);
        // A biztype of 'A' makes the bill an IN movement; any other value makes it OUT.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month," +
                        "case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,createtype,difftype,billsrctype," +
                        "costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy," +
                        "entryentity.id as entryid,entryentity.accounttype as acctype,entryentity.calrange as calrange,entryentity.caldimension caldimension," +
                        costAdjustAliasSelectsFields +
                        "entryentity.baseunit as baseunit",
                qFilter.toArray(), null);
        if (hasDetail) {
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costadjust_detail", "id,entryid,costelement,costsubelement,adjustamt",
                    new QFilter("entryid", "in", entryIds).toArray(), null);
            DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER)
                    .on("entryid", "entryid")
                    .select(ArrayUtils.concatAll(new String[]{"id", "billno", "bizdate", "periodid", "year", "month", "calbilltype", "createtype", "calsystem", "calorg", "calpolicy", "entryid", "baseunit", "difftype", "billsrctype", "acctype",
                                    "calrange", "caldimension"},
                            new String[][]{dimFieldSet.toArray(new String[0])}), new String[]{"id as detailid", "costelement", "costsubelement", "adjustamt"}).finish();
            // Adjustment amounts carry no quantity. For example, an IN row with createtype 'C1',
            // difftype 'M' and adjustamt 5 gets instandardcost -5, inactualcost 0 and incostdiff
            // 5. With difftype 'B' and acctype other than 'D', it gets inactualcost 5 and
            // incostdiff 0.
            joinDataSet = joinDataSet.select("id,billno,bizdate,periodid,year,month,calbilltype,createtype,calsystem,calorg,calpolicy,entryid,baseunit,detailid,acctype," +
                            "calrange,caldimension," +
                            dimFields + costElementFields + ",0 as inbaseqty," +
                            "case when createtype= 'C1' and difftype ='M' and calbilltype = 'IN' then 0-adjustamt else 0 end as instandardcost," +
                            "case when calbilltype = 'IN' and ((acctype = 'D' and difftype <> 'B' and createtype <> 'C1') or (acctype <> 'D' and difftype = 'B') ) then adjustamt else 0 end as inactualcost," +
                            "0 as outbaseqty," +
                            "case when createtype ='C1' and difftype ='M' and calbilltype = 'OUT' then 0-adjustamt else 0 end as outstandardcost," +
                            "case when calbilltype = 'OUT' and ((acctype = 'D' and difftype <> 'B' and createtype <> 'C1') or (acctype <> 'D' and difftype = 'B') ) then adjustamt else 0 end as outactualcost," +
                            "case when calbilltype = 'IN' and difftype <> 'B'  then adjustamt else 0 end as incostdiff," +
                            "case when calbilltype = 'OUT' and difftype <> 'B' then adjustamt else 0 end as outcostdiff");
            return joinDataSet;
        }
        return dataSet;
    }

    /*
     * 本次及上次核算单据对应的业务表数据
     */
    private DataSet getCostRecordsWithSnapShoot(Set<Long> entryIds) {
        logger.info("getCostRecordsWithSnapShoot"+System.currentTimeMillis());
        // Starts from the full per-detail view of getCostRecords, with in and out columns already
        // derived.
        DataSet dataSet = this.getCostRecords(entryIds, true);
        // 获取前次核算信息
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_detail", "id",
                new QFilter("entryid", "in", entryIds).toArray(), null);
        Set<Long> detailIdSet = new HashSet<>(1024);
        for (Row row : detailDataSet) {
            detailIdSet.add(row.getLong("id"));
        }
        DataSet snapShootDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_snapshoot", "mainid,unit,qty as snapshootqty,standardcost as snapshootstandardcost,actualcost as snapshootactualcost",
                new QFilter("mainid", "in", detailIdSet).toArray(), null);
        // The inner join keeps only details that have a snapshot row and replaces each movement
        // with the current value minus the snapshot value, on the IN or OUT side according to
        // calbilltype. Example: an OUT detail issuing 7 against a snapshot qty of 5 yields
        // outbaseqty 2 and inbaseqty 0.
        dataSet = dataSet.join(snapShootDataSet, JoinType.INNER)
                .on("detailid", "mainid").select(ArrayUtils.concatAll(new String[]{"id", "billno", "bizdate", "periodid", "year", "month", "calbilltype", "calsystem", "calorg",
                                "calpolicy", "entryid", "baseunit", "detailid", "acctype", "calrange", "caldimension", "case when calbilltype = 'IN' then inbaseqty - snapshootqty else 0 end as inbaseqty", "case when calbilltype = 'IN' then instandardcost - snapshootstandardcost else 0 end as instandardcost", "case when calbilltype = 'IN' then inactualcost - snapshootactualcost else 0 end as inactualcost", "case when calbilltype = 'IN' then 0 else outbaseqty - snapshootqty end as outbaseqty", "case when calbilltype = 'IN' then 0 else outstandardcost - snapshootstandardcost end as outstandardcost", "case when calbilltype = 'IN' then 0 else outactualcost - snapshootactualcost end as outactualcost", "0 as incostdiff", "0 as outcostdiff"},
                        new String[][]{dimFieldSet.toArray(new String[0]), this.costElementFields.split(",")}))
                .finish();

        return dataSet;
    }

    /**
     * Pairs business rows with existing balances. With hasDetailBal it sums movements per period,
     * dimension and cost element and left-joins balance details of every period that match on
     * dimensions and cost elements, ordered by balance period. Otherwise it reduces the rows to
     * distinct header keys and left-joins the header of the same period.
     */
    private DataSet getBalanceJoinData(DataSet dataSet, boolean hasDetailBal, final boolean isUpdate4Other) {
        logger.info("getBalanceJoinData"+System.currentTimeMillis());
        if (hasDetailBal) {
            //【核算单据表】
            dataSet = dataSet.groupBy(ArrayUtils.concatAll(new String[]{"periodid", "calsystem", "calorg", "calpolicy", "year", "month", "baseunit", "acctype",
                    "calrange", "caldimension"}, new String[][]{dimFieldSet.toArray(new String[0]), this.costElementFields.split(",")}))
                    .sum("inbaseqty").sum("instandardcost").sum("inactualcost")
                    .sum("outbaseqty").sum("outstandardcost").sum("outactualcost")
                    .sum("incostdiff").sum("outcostdiff")
                    .finish();
            Map<String, Set<Object>> dimFieldFilterMap = new HashMap<String, Set<Object>>(16);
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance");
            Map<String, Boolean> fieldProMap = new HashMap<String, Boolean>(16);

            // 由于经过汇总，维度字段只能重新获取一份dataSet
            DataSet copyDataSet = dataSet.copy();
            int minPeriod = 0;
            for (Row row : copyDataSet) {
                if (isUpdate4Other) {
                    // Example: rows for 2023/5 and 2023/3 give a minimum period of 202303.
                    int periodNum = row.getInteger("year") * 100 + row.getInteger("month");
                    if (minPeriod == 0 || periodNum < minPeriod) {
                        minPeriod = periodNum;
                    }
                }

                for (String field : dimFieldSet) {
                    Set<Object> set = dimFieldFilterMap.get(field);
                    if (set == null) {
                        set = new HashSet<Object>(32);
                        dimFieldFilterMap.put(field, set);
                    }

                    Boolean isBaseData = fieldProMap.get(field);
                    if (isBaseData == null) {
                        // Base data fields are filtered by their long id and all other fields by
                        // their string value. The result is cached per field so the metadata is
                        // looked up only once.
                        isBaseData = (balEntityType.findProperty(field) instanceof BasedataProp);
                        fieldProMap.put(field, isBaseData);
                    }

                    // 基础资料
                    if (isBaseData) {
                        set.add(row.getLong(field));
                    } else {
                        set.add(row.getString(field));
                    }
                }
            }

            // 【余额表】
            QFilter q = QFilter.of("1 = 1");
            if (isUpdate4Other) {
                q = new QFilter("period", ">=", minPeriod);
            }

            for (Map.Entry<String, Set<Object>> entry : dimFieldFilterMap.entrySet()) {
                q.and(entry.getKey(), "in", entry.getValue());
            }

            // Reads header and entry columns of the balance together, so each balance detail
            // arrives as one flat row that carries its header's id and period.
            DataSet balanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_subentity",
                    this.dimFields + "id as balanceid," +
                            "periodid,period,year,month," +
                            "calrange as relacalrange," +
                            "caldimension as relacaldimension," +
                            "accounttype as relaacctp," +
                            "entryentity.id as detailid," +
                            "entryentity.costelement as costelement," +
                            "entryentity.costsubelement as costsubelement," +
                            "entryentity.sub_periodendqty as periodendqty," +
                            "entryentity.sub_periodendstandardcost as periodendstandardcost," +
                            "entryentity.sub_periodendcostdiff as periodendcostdiff," +
                            "entryentity.sub_periodendactualcost as periodendactualcost," +
                            "entryentity.sub_yearinqty as yearinqty," +
                            "entryentity.sub_yearinstandradcost as yearinstandradcost," +
                            "entryentity.sub_yearincostdiff as yearincostdiff," +
                            "entryentity.sub_yearinactualcost as yearinactualcost," +
                            "entryentity.sub_yearissueqty as yearissueqty," +
                            "entryentity.sub_yearissuestandradcost as yearissuestandradcost," +
                            "entryentity.sub_yearissuecostdiff as yearissuecostdiff," +
                            "entryentity.sub_yearissueactualcost as yearissueactualcost," +
                            "entryentity.sub_periodbeginqty as beginqty," +
                            "entryentity.sub_beginstandardcost as beginstandardcost," +
                            "entryentity.sub_periodbeginactualcost as beginactualcost," +
                            "entryentity.sub_periodendqty as endqty," +
                            "entryentity.sub_periodendstandardcost as endstandardcost," +
                            "entryentity.sub_periodendactualcost as endactualcost," +
                            "entryentity.sub_periodendcostdiff as endcostdiff",
                    q.toArray(), null);

            // 按primary keys关联dataSet和balanceSet
            JoinDataSet joinDataSet = dataSet.join(balanceSet, JoinType.LEFT);
            // The join deliberately leaves the period out: one grouped row pairs with the matching
            // detail of every fetched period, and updateBalance relies on the ordering by
            // balanceperiod added below.
            for (String field : dimFieldSet) {
                joinDataSet = joinDataSet.on(field, field);
            }

            for (String field : this.costElementFields.split(",")) {
                joinDataSet = joinDataSet.on(field, field);
            }

            dataSet = joinDataSet.select(ArrayUtils.concatAll(new String[]{"periodid as costperiodid", "year as costyear", "month as costmonth", "calsystem", "calorg", "calpolicy", "baseunit", "acctype",
                            "calrange", "caldimension",
                            "inbaseqty", "instandardcost", "inactualcost", "outbaseqty", "outstandardcost", "outactualcost", "incostdiff", "outcostdiff"},
                    new String[][]{dimFieldSet.toArray(new String[0]), this.costElementFields.split(",")}), new String[]{"balanceid", "year as balanceyear", "month as balancemonth", "periodid as balanceperiodid",
                            "period as balanceperiod", "detailid", "beginqty", "beginstandardcost", "beginactualcost", "endqty", "endstandardcost", "endactualcost", "endcostdiff",
                            "relacalrange", "relacaldimension", "relaacctp"}).finish()
                    .orderBy(new String[]{"balanceperiod"});
        } else {
            // Grouping with no aggregates reduces the rows to one per header key, dimension set
            // and period.
            dataSet = dataSet.groupBy(ArrayUtils.concatAll(new String[]{"periodid", "calsystem", "calorg", "calpolicy", "year", "month", "baseunit", "acctype",
                            "calrange", "caldimension"}, new String[][]{dimFieldSet.toArray(new String[0])}))
                    .finish();

            DataSet copyDataSet = dataSet.copy();
            Set<Long> periodIdSet = new HashSet<Long>(16);
            Map<String, Set<Object>> dimFieldFilterMap = new HashMap<String, Set<Object>>(16);
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance");
            Map<String, Boolean> fieldProMap = new HashMap<String, Boolean>(16);
            for (Row row : copyDataSet) {
                periodIdSet.add(row.getLong("periodid"));
                for (String field : dimFieldSet) {
                    Set<Object> set = dimFieldFilterMap.get(field);
                    if (set == null) {
                        set = new HashSet<Object>(32);
                        dimFieldFilterMap.put(field, set);
                    }

                    Boolean isBaseData = fieldProMap.get(field);
                    if (isBaseData == null) {
                        isBaseData = (balEntityType.findProperty(field) instanceof BasedataProp);
                        fieldProMap.put(field, isBaseData);
                    }

                    // 基础资料
                    if (isBaseData) {
                        set.add(row.getLong(field));
                    } else {
                        set.add(row.getString(field));
                    }
                }
            }

            // 【余额表】
            QFilter q = new QFilter("period", "<>", 0);
            q.and("periodid", "in", periodIdSet);
            for (Map.Entry<String, Set<Object>> entry : dimFieldFilterMap.entrySet()) {
                q.and(entry.getKey(), "in", entry.getValue());
            }

            DataSet balanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                    this.dimFields + "id as balanceid," +
                            "periodid,period,year,month," +
                            "calrange as relacalrange," +
                            "caldimension as relacaldimension," +
                            "accounttype as relaacctp",
                    q.toArray(), null);

            // 按primary keys关联dataSet和balanceSet
            JoinDataSet joinDataSet = dataSet.join(balanceSet, JoinType.LEFT);
            for (String field : dimFieldSet) {
                joinDataSet = joinDataSet.on(field, field);
            }
            // Matching on periodid means each row finds at most the header of its own cost period;
            // a miss leaves balanceid null, which the first pass of updateBalance treats as a
            // header to create.
            joinDataSet = joinDataSet.on("periodid", "periodid");

            dataSet = joinDataSet.select(ArrayUtils.concatAll(new String[]{"periodid as costperiodid", "year as costyear", "month as costmonth", "calsystem", "calorg", "calpolicy", "baseunit", "acctype",
                            "calrange", "caldimension",},
                    new String[][]{dimFieldSet.toArray(new String[0])}), new String[]{"balanceid", "year as balanceyear", "month as balancemonth", "periodid as balanceperiodid",
                            "period as balanceperiod", "relacalrange", "relacaldimension", "relaacctp"}).finish();
        }

        return dataSet;
    }

    /*
     * 通过成本调整单获取查询余额表ID
     */
    public DataSet getCostAdjustsBalance(Object[] billIds) {
        // Lists, for each entry of the given adjustment bills, the bill id, bill number, adjusted
        // amount and the id of the balance header of the same period and dimensions. The header is
        // null when none exists.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "id,billno,period as periodid," + costAdjustAliasSelectsFields +
                        "entryentity.id as entryid,entryentity.adjustamt as adjustamt",
                new QFilter("id", "in", billIds).toArray(), null);


        // No dimension or period-id condition narrows this query, so every header with a nonzero
        // period is read before the join.
        QFilter q = new QFilter("period", "<>", 0);
        DataSet balanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                this.dimFields + "id as balanceid,periodid,period",
                q.toArray(), null);

        // The join matches on every field in dimFieldSet, so the adjustment alias list must expose
        // each of those fields under the same name.
        JoinDataSet joinDataSet = dataSet.join(balanceSet, JoinType.LEFT);
        for (String field : dimFieldSet) {
            joinDataSet = joinDataSet.on(field, field);
        }
        joinDataSet = joinDataSet.on("periodid", "periodid");
        dataSet = joinDataSet.select(new String[]{"id as costadjustbillid", "billno as costadjustbillno", "adjustamt"}, new String[]{"balanceid"}).finish();
        return dataSet;
    }

    /**
     * Returns the comma-terminated field list, ready to be used as a select prefix.
     */
    public String getDimFields() {
        return dimFields;
    }

    /**
     * Returns the live list itself, so a caller that changes it also changes the keys, selects and
     * joins this instance builds afterwards.
     */
    public List<String> getDimFieldSet() {
        return dimFieldSet;
    }
}
