/*
 * Gathers the inputs for a linear-equation allocation of standard-cost differences for one cost
 * account and period, and solves the resulting square system. Most public getters query cost
 * records, difference bills, balances or group records and pass the record sets through
 * DealAlgoNoUpdateCalFields and FilterDataSetFunctionNew. They then group by the merged allocation
 * and equation-set dimensions and return maps keyed by those values joined with "@", with a
 * difference-type or IN#/OUT# prefix where needed. allocParam and paramEntry are fixed at
 * construction and read by every query. bizGroupRecordHelper is built lazily by getBizGroupDS and
 * released by close(). Several steps have two query paths, ORM entity queries or entry-table SQL
 * under a sharding hint followed by a head query, picked by a database parameter. resolve
 * (BigDecimal, full pivoting) and resolveNew (double, LU) solve a coefficient matrix against a
 * constants vector.
 */
package kd.fi.calx.algox.diff;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.function.DealAlgoNoUpdateCalFields;
import kd.fi.calx.algox.diff.function.DealTransInQtyFunction;
import kd.fi.calx.algox.diff.function.FilterDataSetFunctionNew;
import kd.fi.calx.algox.diff.function.FilterNoAllocEntryIdsFunction;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.BizGroupRecordHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalLogHelper;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Each instance serves one allocation parameter and one of its entries. The query methods read
 * cost account, period, dates, calculation range and material set from paramEntry, and read
 * dimension lists and mode flags such as circle, rework and new balance from allocParam.
 */
public class LinearEquationsDataFactory implements Serializable {
    /**
     * Separator between values in every map key built here. For dimensions material,lot with
     * values 101 and 7, a plain key reads "101@7". Difference keys put the type first and the cost
     * elements last, as in "G@101@7@11@12".
     */
    private static final String SPLIT_TAG = "@";
    private DiffAllocParamter allocParam;
    private DiffAllocParamterEntry paramEntry;
    private IDataEntityProperty property;
    /**
     * Difference-type codes used to form keys and column names. getPeriodBeginDiffData reads
     * "diff_" plus the lower-case code; the bill-based readers read "ddiff_" plus the code. The w,
     * x and y columns are read and summed by those methods but, not being listed here, are never
     * copied into their result maps.
     */
    private static String[] diffTypes = {"G", "H", "K", "M", "P", "Q","R","S","T","C"};

    /**
     * Read once per instance. When true, group records come from BizGroupRecordHelper through
     * getBizGroupDS; otherwise they come from cal_account_grouprecord queries. Every method that
     * needs group data branches on this flag.
     */
    private Boolean isBizGroup = AcctGroupModelHelper.isBizGroupModel();
    /**
     * Created on first use by getBizGroupDS and reused by later calls on the same instance.
     * close() releases it and does nothing while it is still null.
     */
    private BizGroupRecordHelper bizGroupRecordHelper = null;
    /**
     * Dimensions that getFilterData may turn into filter columns; merged dimensions outside this
     * set are left out of the filter data set. The anonymous HashSet subclass declares its own
     * serialVersionUID because HashSet is serializable.
     */
    private final static Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;
        {
            add("configuredcode");
            add("assist");
            add("tracknumber");
            add("project");
            add("lot");
            add("costaccount");
            add("material");
            add("calorg");
        }
    };
    /**
     * Only stores the two references. Nothing is checked here, so a null parameter surfaces later,
     * when a query method dereferences it.
     */
    public LinearEquationsDataFactory(DiffAllocParamter param, DiffAllocParamterEntry paramEntry) {
        this.allocParam = param;
        this.paramEntry = paramEntry;
    }

    /**
     * Call once the factory is no longer needed so the business-group record helper, if one was
     * created, is released.
     */
    public void close() {
        if (bizGroupRecordHelper != null) {
            bizGroupRecordHelper.close();
        }
    }

    /**
     * Returns, for each incoming key, the quantity it received from each outgoing key. Transfer
     * pairs come from getTransOutToIn_1And2. Other records are paired through group records, with
     * type '0' entries as the out side and type '1' entries as the in side of the same group. In
     * circle or rework mode, rework pairs are added from a cache or from getReworkDataNew. The
     * outer key is "IN#" or "OUT#" plus the in-side dimension values, the inner key is the
     * out-side values, and baseqty is summed per pair.
     */
    public Map<String, Map<String, BigDecimal>> getCalcDmTransInQty(Set<Long> crossEntryIds) {
        Map<String, Map<String, BigDecimal>> transQtyDatas = new HashMap<>(1000);
        // Every Algo data set below belongs to this context and is released when the context
        // closes. That is why the result map is filled inside the block and only plain maps leave
        // it.
        try (AlgoContext context = Algo.newContext()) {
            // Transfer pairs are read first because their in-bill numbers are excluded from both
            // record queries below, so those bills enter the result only through the transfer rows
            // unioned in later.
            DataSet transOutToIn2Data = getTransOutToIn_1And2(crossEntryIds);
            Set<String> transinBillNos = new HashSet<>(16);
            // Iterates a copy so transOutToIn2Data stays available as the row-meta source and
            // union input later on.
            for (Row row : transOutToIn2Data.copy()) {
                if (row.getString("inbillno") != null) {
                    transinBillNos.add(row.getString("inbillno"));
                }
            }

            // Comma-separated merged dimension list. Its order fixes the column order of every
            // select built here and the order of values inside every key.
            String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
            QFilter filter = new QFilter("period.id", "=", paramEntry.getPeriodId());
            Long costAccountId = paramEntry.getCostAccountId();
            filter.and("costaccount.id", "=", costAccountId);
            filter.and("bookdate", ">=", paramEntry.getStartDate());
            filter.and("bookdate", "<=", paramEntry.getEndDate());
            // A calculation range id of 0 means no range restriction; any other value limits
            // entries to that range.
            if (paramEntry.getCalRangeId() != 0L) {
                filter.and("entry.calrange", "=", paramEntry.getCalRangeId());
            }
            filter.and("isinitbill", "=", Boolean.FALSE);
            filter.and("issplitcreate", "=", Boolean.FALSE);
            filter.and(getMatFilter("entry.material.id", allocParam, paramEntry));
            filter.and("entry.accounttype", "=", "D");
            // Entries listed in crossEntryIds never enter the group pairing.
            filter.and("entry.id", "not in", crossEntryIds);
            filter.and("billno", "not in", transinBillNos);
            String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffallocDims,"");
            // One row per cost-record entry, holding bill type, entity, bill number, entry id, the
            // dimension columns, base quantity and the no-update field list that
            // DealAlgoNoUpdateCalFields reads.
            DataSet billData = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                    "calbilltype,bizentityobject,billno,entry.id as costrecordentryid,"+dySelectFields+",entry.baseqty as baseqty,entry.noupdatecalfields as noupdatecalfields",
                    filter.toArray(),(String)null);

            // Same two-step treatment as the other record queries in this class.
            // DealAlgoNoUpdateCalFields runs over each material group, then
            // FilterDataSetFunctionNew keeps rows that match allocParam and paramEntry; the empty
            // prefix means plain column names. Grouping by material requires material to be one of
            // the merged dimensions.
            billData = billData.groupBy(new String[] { "material" })
                    .reduceGroup(new DealAlgoNoUpdateCalFields(billData.getRowMeta()));
            billData = billData.filter(new FilterDataSetFunctionNew(billData.getRowMeta(), allocParam, paramEntry,""));


            DataSet srcGrpData = null;

            // Filled only in the non-business-group branch, where it later limits the type '1'
            // group query to the groups found on the out side.
            Set<Long> acctGroupIds = new HashSet<Long>(100);
            if (this.isBizGroup) {
                srcGrpData = getBizGroupDS();
                // Like getMatFilter, this string filter drops the material condition for a null or
                // empty set.
                srcGrpData = srcGrpData.where("period = " + paramEntry.getPeriodId() + " and costaccount = "
                        + paramEntry.getCostAccountId() + " and type = '0'"
                        + (paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()
                                ? " and material in (" + StringUtils.join(paramEntry.getMatIdSet(), ",") + ")" : ""));
                // Renamed to bizgrouprecordid and billentryid so both branches feed the same join.
                srcGrpData = srcGrpData.select("groupid as bizgrouprecordid,costrecordentryid as billentryid");
            } else {
                QFilter srcGrpFilter = new QFilter("entryentity.period.id", "=", paramEntry.getPeriodId());
                srcGrpFilter.and("entryentity.costaccount.id", "=", paramEntry.getCostAccountId());
                srcGrpFilter.and("costaccounttype.id", "=", paramEntry.getCostAccountTypeId());
                srcGrpFilter.and("entryentity.type", "=", "0");
                srcGrpFilter.and(getMatFilter("entryentity.material.id", allocParam, paramEntry));
                srcGrpData = QueryServiceHelper.queryDataSet(
                        "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_account_grouprecord",
                        "bizgrouprecordid,entryentity.costrecordentryid as billentryid", srcGrpFilter.toArray(), null);

                // Iterates a copy so srcGrpData is still available for the join below.
                for (Row row : srcGrpData.copy()) {
                    acctGroupIds.add(row.getLong("bizgrouprecordid"));
                }
            }

            // Left join from group entries to the filtered bills. Group entries without a
            // surviving bill get null bill columns and are removed by the outmaterial is not null
            // filter.
            JoinDataSet outBillJoin = srcGrpData.leftJoin(billData).on("billentryid", "costrecordentryid");
            StringBuilder outDySelectFields = new StringBuilder();
            outDySelectFields.append("calbilltype as outcalbilltype,");
            outDySelectFields.append("bizentityobject as outbizentityobject,");
            outDySelectFields.append("billno as outbillno,");
            // Renames each dimension with an out prefix, so material and lot become outmaterial
            // and outlot. This lets the out and in columns coexist after the group join.
            for (String field : diffallocDims.split(",")) {
                outDySelectFields.append(field).append(" as out").append(field).append(",");
            }
            outDySelectFields.append("costrecordentryid as outbillentryid,");
            outDySelectFields.append("baseqty as outbaseqty");
            String outSelectStr = outDySelectFields.toString();
            // Keeps the group id from the left side and the renamed bill columns from the right
            // side.
            DataSet outBillData = outBillJoin.select(new String[] { "bizgrouprecordid" }, outSelectStr.split(","))
                    .finish().filter("outmaterial is not null");

            DataSet targGrpData = null;
            // Type '1' entries form the in side of each group. In business-group mode they are
            // taken for the whole period and account; in the other mode, only for the groups
            // already seen on the out side.
            if (this.isBizGroup) {
                targGrpData = getBizGroupDS();
                targGrpData = targGrpData.where(
                        "period = " + paramEntry.getPeriodId() + " and costaccount = " + paramEntry.getCostAccountId()
                                + " and type = '1' ");
                targGrpData = targGrpData.select("groupid as bizgrouprecordid,costrecordentryid as billentryid");
            } else {
                QFilter targGrpFilter = new QFilter("entryentity.period.id", "=", paramEntry.getPeriodId());
                targGrpFilter.and(new QFilter("entryentity.costaccount.id", "=", paramEntry.getCostAccountId()));
                targGrpFilter.and("costaccounttype.id", "=", paramEntry.getCostAccountTypeId());
                targGrpFilter.and("entryentity.type", "=", "1");
                targGrpFilter.and("bizgrouprecordid", "in", acctGroupIds);
                targGrpData = QueryServiceHelper.queryDataSet(
                        "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_account_grouprecord",
                        "bizgrouprecordid,entryentity.costrecordentryid as billentryid", targGrpFilter.toArray(), null);
            }

            // Collects the in-side entry ids so the bill query reads only entries that belong to
            // those groups.
            Set<Long> targBillEntryIds = new HashSet<Long>(100);
            for (Row row : targGrpData.copy()) {
                targBillEntryIds.add(row.getLong("billentryid"));
            }
            // Same conditions as the out-side bill query, except that entries are picked by group
            // membership rather than by the material filter and the cross-entry exclusion.
            QFilter targBillFilter = new QFilter("period.id", "=", paramEntry.getPeriodId());
            targBillFilter.and("costaccount.id", "=", costAccountId);
            targBillFilter.and("bookdate", ">=", paramEntry.getStartDate());
            targBillFilter.and("bookdate", "<=", paramEntry.getEndDate());
            if (paramEntry.getCalRangeId() != 0L) {
                targBillFilter.and("entry.calrange", "=", paramEntry.getCalRangeId());
            }
            targBillFilter.and("isinitbill", "=", Boolean.FALSE);
            targBillFilter.and("issplitcreate", "=", Boolean.FALSE);
            targBillFilter.and("entry.accounttype", "=", "D");
            targBillFilter.and("entry.id", "in", targBillEntryIds);
            targBillFilter.and("billno", "not in", transinBillNos);
            DataSet targBillData = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                    "calbilltype,bizentityobject,billno,entry.id as costrecordentryid,"+dySelectFields+",entry.baseqty as baseqty,entry.noupdatecalfields as noupdatecalfields",
                    targBillFilter.toArray(),(String)null);
            // In-side bills also go through DealAlgoNoUpdateCalFields per material group before
            // the join.
            targBillData = targBillData.groupBy(new String[] { "material" })
                    .reduceGroup(new DealAlgoNoUpdateCalFields(targBillData.getRowMeta()));

            // Same shape as the out side: in-prefixed columns, baseqty as inbaseqty and the entry
            // id as inbillentryid, with unmatched group entries removed by the inmaterial filter.
            JoinDataSet inBillJoin = targGrpData.leftJoin(targBillData).on("billentryid", "costrecordentryid");
            StringBuilder inDySelectFields = new StringBuilder();
            inDySelectFields.append("calbilltype as incalbilltype,");
            inDySelectFields.append("bizentityobject as inbizentityobject,");
            inDySelectFields.append("billno as inbillno,");
            for (String field : diffallocDims.split(",")) {
                inDySelectFields.append(field).append(" as in").append(field).append(",");
            }
            inDySelectFields.append("baseqty as inbaseqty");
            inDySelectFields.append(",costrecordentryid as inbillentryid");
            String inSelectStr = inDySelectFields.toString();
            DataSet inBillData = inBillJoin.select(new String[] { "bizgrouprecordid" }, inSelectStr.split(",")).finish()
                    .filter("inmaterial is not null");
            // Pairs every out row of a group with every in row of the same group, so a group with
            // two out entries and three in entries yields six rows. Groups without an in side are
            // removed by the inmaterial filter.
            JoinDataSet groupBillJoin = outBillData.leftJoin(inBillData).on("bizgrouprecordid", "bizgrouprecordid");
            StringBuilder outDySelects = new StringBuilder();
            outDySelects.append("outcalbilltype,outbizentityobject,outbillno,");
            for (String field : diffallocDims.split(",")) {
                outDySelects.append("out").append(field).append(",");
            }
            outDySelects.append(" outbillentryid,");
            outDySelects.append(" outbaseqty,");
            outDySelects.append(" bizgrouprecordid");
            String outDySelectStr = outDySelects.toString();

            StringBuilder inDySelects = new StringBuilder();
            inDySelects.append("incalbilltype,inbizentityobject,inbillno,");
            for (String field : diffallocDims.split(",")) {
                inDySelects.append("in").append(field).append(",");
            }
            inDySelects.append("inbaseqty");
            inDySelects.append(",inbillentryid");
            String inDySelectStr = inDySelects.toString();
            DataSet groupBillData = groupBillJoin.select(outDySelectStr.split(","), inDySelectStr.split(",")).finish()
                    .filter("inmaterial is not null");

            CalLogHelper.printLog("LinearEquationsDataFactory.getCalcDmTransInQty->before-DealTransInQtyFunction:", groupBillData);
            // distinct removes repeated pairs, then DealTransInQtyFunction reduces each group's
            // rows. The function is built with the transfer data's row meta, and the select that
            // follows projects onto those field names so the union with the transfer pairs lines
            // up.
            groupBillData = groupBillData.distinct();
            groupBillData = groupBillData.groupBy(new String[] { "bizgrouprecordid" })
                    .reduceGroup(new DealTransInQtyFunction(transOutToIn2Data.getRowMeta()));
            CalLogHelper.printLog("LinearEquationsDataFactory.getCalcDmTransInQty->after-DealTransInQtyFunction:", groupBillData);

            //   转入
            CalLogHelper.printLog("LinearEquationsDataFactory.getCalcDmTransInQty->AB:", transOutToIn2Data);

            // Transfer pairs are added here; their incalbilltype later decides whether a row is
            // keyed with IN# or OUT#.
            groupBillData = groupBillData.select(transOutToIn2Data.getRowMeta().getFieldNames()).union(transOutToIn2Data);

            //循环或重工时补充重工数据
            if(allocParam.isCircle() || allocParam.isRework()) {
                // Database parameter that chooses between the cached source and the direct query.
                Boolean isGetDataFromCoSys = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISGETDATA_FROM_COSYS);
                if(isGetDataFromCoSys) {
                    CalLogHelper.printLog("LinearEquationsDataFactory.getCalcDmTransInQty->Rework_from_cacheid:", allocParam.getNestMatUseQtyDsCache());
                    // A null or empty cache id adds nothing.
                    if (allocParam.getNestMatUseQtyDsCache() != null && !allocParam.getNestMatUseQtyDsCache().isEmpty()) {
                        // The cached set is copied into a new Algo instance.
                        // getAliasFiledFromCache then prepends constant bill type, entity, bill
                        // number, org and account columns. The second select reorders and trims
                        // the columns to groupBillData's fields so the union matches.
                        DataSet estMatUseQtyDsCacheDS = Algo.getCacheDataSet(allocParam.getNestMatUseQtyDsCache()).toDataSet(Algo.create(LinearEquationsDataFactory.class.getName()), false);
                        CalLogHelper.printLog("LinearEquationsDataFactory.getCalcDmTransInQty->Rework_from_cache:", estMatUseQtyDsCacheDS);
                        estMatUseQtyDsCacheDS = estMatUseQtyDsCacheDS.select(getAliasFiledFromCache(estMatUseQtyDsCacheDS.getRowMeta()));
                        estMatUseQtyDsCacheDS = estMatUseQtyDsCacheDS.select(groupBillData.getRowMeta().getFieldNames());
                        groupBillData = groupBillData.union(estMatUseQtyDsCacheDS);
                    }
                }else{
                    //将重工数据单独获取后加到转入记录中
                    DataSet reworkData = getReworkDataNew(paramEntry, crossEntryIds, diffallocDims);
                    CalLogHelper.printLog("LinearEquationsDataFactory.getCalcDmTransInQty->AC:", reworkData);
                    groupBillData = groupBillData.union(reworkData);
                }

            }

            CalLogHelper.printLog("LinearEquationsDataFactory.getCalcDmTransInQty->AA:", groupBillData);
            // Folds every pair into the nested map, building the in key from the in-prefixed
            // dimension columns and the out key from the out-prefixed ones.
            for (Row row : groupBillData) {
                // Rows whose in side is an OUT record of any entity other than im_transinbill are
                // skipped. The OUT rows that remain are keyed with OUT#; all other rows are keyed
                // with IN#.
                if("OUT".equals(row.getString("incalbilltype")) && !"im_transinbill".equals(row.getString("inbizentityobject"))){
                    continue;
                }
                StringBuilder inDyFields = new StringBuilder();
                for (String field : diffallocDims.split(",")) {
                    inDyFields.append("in").append(field).append(",");
                }
                StringBuilder inBillKey = new StringBuilder();
                if("OUT".equals(row.getString("incalbilltype")) ) {
                    inBillKey.append("OUT#");
                }else{
                    inBillKey.append("IN#");
                }
                // Example with dimensions material,lot: inmaterial 101 and inlot 7 on an IN row
                // give "IN#101@7". The trailing "@" is removed after the loop.
                for (String field : inDyFields.substring(0, inDyFields.length() - 1).split(",")) {
                    inBillKey.append(row.getString(field)).append(SPLIT_TAG);
                }
                // The prefix makes the builder non-empty, so the substring strips the last
                // separator in every case.
                String inBillKeyStr = inBillKey.length() > 0 ? inBillKey.substring(0, inBillKey.length() - 1) : inBillKey.toString();

                StringBuilder outDyFields = new StringBuilder();
                for (String field : diffallocDims.split(",")) {
                    outDyFields.append("out").append(field).append(",");
                }
                // The out key has no prefix: outmaterial 101 and outlot 8 give "101@8".
                StringBuilder outBillKey = new StringBuilder();
                for (String field : outDyFields.substring(0, outDyFields.length() - 1).split(",")) {
                    outBillKey.append(row.getString(field)).append(SPLIT_TAG);
                }
                String outBillKeyStr = outBillKey.length() > 0 ? outBillKey.substring(0, outBillKey.length() - 1) : outBillKey.toString();

                // Accumulates baseqty per in key and out key. With the keys above and two rows of
                // 5 and 3, transQtyDatas["IN#101@7"]["101@8"] ends at 8. A stored null and a null
                // baseqty both count as zero when adding, while a first row stores its baseqty as
                // it is, null included.
                if (transQtyDatas.containsKey(inBillKeyStr)) {
                    Map<String, BigDecimal> transQtyData = transQtyDatas.get(inBillKeyStr);
                    if (transQtyData.containsKey(outBillKeyStr)) {
                        BigDecimal currQty = transQtyData.get(outBillKeyStr);
                        if (currQty == null) {
                            currQty = BigDecimal.ZERO;
                        }
                        BigDecimal baseQty = row.getBigDecimal("baseqty");
                        if (baseQty == null) {
                            baseQty = BigDecimal.ZERO;
                        }
                        transQtyData.put(outBillKeyStr, currQty.add(baseQty));
                    } else {
                        transQtyData.put(outBillKeyStr, row.getBigDecimal("baseqty"));
                    }
                } else {
                    Map<String, BigDecimal> transQtyData = new HashMap<>();
                    transQtyData.put(outBillKeyStr, row.getBigDecimal("baseqty"));
                    transQtyDatas.put(inBillKeyStr, transQtyData);
                }
            }
        }
        return transQtyDatas;
    }

    /**
     * Returns group records from the lazily created BizGroupRecordHelper, which is built from
     * paramEntry with a fixed column list. Callers apply their own where, filter and select to the
     * returned set.
     */
    protected DataSet getBizGroupDS() {
        if (this.bizGroupRecordHelper == null) {
            String selectFields =
                    "groupid,costfields,costcolumn,iscompleted,type,costrecordentryid,weight,occupiedqty,groupno,periodenddate,costaccount,bookdate,period,bizbillid,isbeforeperiod,material";

            this.bizGroupRecordHelper = new BizGroupRecordHelper(this.paramEntry, selectFields);
        }
        DataSet groupBillRecordDS = this.bizGroupRecordHelper.getGroupBillRecordDS();
        return groupBillRecordDS;
    }

    private Map<String, Map<String, BigDecimal>> initTransQtyData() {
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        Map<String, Map<String, BigDecimal>> transQtyDatas = new HashMap<>();
        Map<String, DiffAllocParamterEntry> entrys = allocParam.getEntityEntry();
        DataSet data = null;
        for (Map.Entry<String, DiffAllocParamterEntry> entry : entrys.entrySet()) {
            QFilter filter = new QFilter("period", "<=", entry.getValue().getPeriod());
            filter.and("endperiod", ">", entry.getValue().getPeriod());
            filter.and("costaccount.id", "=", entry.getValue().getCostAccountId());
            filter.and("accounttype", "=", "D");
            filter.and(getMatFilter("material.id", allocParam, entry.getValue()));
            DataSet queryData = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory",
                    CalBalanceModelHelper.getBalanceEntityName(false), diffallocDims,
                    filter.toArray(), (String) null);
            if (data == null) {
                data = queryData;
            } else {
                data = data.union(queryData);
            }
        }
        if (data == null || data.isEmpty()) {
            return transQtyDatas;
        }

        GroupbyDataSet groupDataSet = data.groupBy(diffallocDims.split(","));
        data = groupDataSet.finish();

        for (Row row : data.copy()) {
            StringBuilder inBillKey = new StringBuilder();
            inBillKey.append("IN#");
            for (String dim : diffallocDims.split(",")) {
                inBillKey.append(row.getString(dim)).append(SPLIT_TAG);
            }
            String inBillKeyStr = inBillKey.length() > 0 ? inBillKey.substring(0, inBillKey.length() - 1) : inBillKey.toString();

            for (Row row1 : data.copy()) {
                if (!row.getString("material").equals(row1.getString("material"))) {
                    continue;
                }
                StringBuilder outBillKey = new StringBuilder();
                for (String dim : diffallocDims.split(",")) {
                    outBillKey.append(row1.getString(dim)).append(SPLIT_TAG);
                }

                String outBillKeyStr = outBillKey.length() > 0 ? outBillKey.substring(0, outBillKey.length() - 1) : outBillKey.toString();

                if (transQtyDatas.containsKey(inBillKeyStr)) {
                    Map<String, BigDecimal> transQtyData = transQtyDatas.get(inBillKeyStr);
                    if (!transQtyData.containsKey(outBillKeyStr)) {
                        transQtyData.put(outBillKeyStr, BigDecimal.ZERO);
                    }
                } else {
                    Map<String, BigDecimal> transQtyData = new HashMap<>();
                    transQtyData.put(outBillKeyStr, BigDecimal.ZERO);
                    transQtyDatas.put(inBillKeyStr, transQtyData);
                }
            }
        }
        return transQtyDatas;
    }

    /**
     * Returns opening differences keyed type@dimensions@costelement@costsubelement. Under the new
     * balance model they come from getBizDiffDataByNewBalance; otherwise getBizDiffData is read
     * for the current period and for earlier periods and the two results are unioned. Rows are
     * then summed per dimensions and cost element pair.
     */
    public Map<String, BigDecimal> getPeriodBeginDiffData() {
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        Map<String, BigDecimal> periodBeginDataMap = new HashMap<>();
        allocParam.getEntityEntry();

        DataSet allDataSet = null;
        if(allocParam.isNewBalance()){
            allDataSet = getBizDiffDataByNewBalance(paramEntry);
        }else {
            // 区分期初、本期调整数
            allDataSet = getBizDiffData(paramEntry, false);
            // The first call reads rows of the current period, the second reads earlier rows still
            // open after it.
            allDataSet = allDataSet.union(getBizDiffData(paramEntry, true));
        }


        // The group key is the merged dimensions plus cost element and sub-element, which also
        // form the tail of every map key.
        String groupFields = diffallocDims + ",costelement,costsubelement";
        GroupbyDataSet groupAllDataSet = allDataSet.groupBy(groupFields.split(","));
        groupAllDataSet.sum("begindiffamt");
        groupAllDataSet.sum("diff_g");
        groupAllDataSet.sum("diff_h");
        groupAllDataSet.sum("diff_k");
        groupAllDataSet.sum("diff_m");
        groupAllDataSet.sum("diff_p");
        groupAllDataSet.sum("diff_q");
        groupAllDataSet.sum("diff_r");
        groupAllDataSet.sum("diff_s");
        groupAllDataSet.sum("diff_t");
        groupAllDataSet.sum("diff_c");
        groupAllDataSet.sum("diff_w");
        groupAllDataSet.sum("diff_x");
        groupAllDataSet.sum("diff_y");
        allDataSet = groupAllDataSet.finish();
        CalLogHelper.printLog("LinearEquationsDataFactory.getPeriodBeginDiffData->allDataSet:",allDataSet);
        // Example: a grouped row with material 101, lot 7, cost element 11, sub-element 12 and
        // diff_g 30 adds 30 under "G@101@7@11@12". Null and zero amounts are skipped, so a key
        // exists only for a non-zero amount.
        for (Row row : allDataSet) {
            // 按各价差类别累计期初数据
            for (String diffType : diffTypes) {
                String key = getDataKey(diffType, row);
                if(row.getBigDecimal("diff_" + diffType.toLowerCase()) == null || BigDecimal.ZERO.compareTo(row.getBigDecimal("diff_" + diffType.toLowerCase())) == 0) {
                    continue;
                }
                // Adds to an existing entry in case two grouped rows render to the same key text.
                BigDecimal currDiff = periodBeginDataMap.get(key);
                if (currDiff == null) {
                    periodBeginDataMap.put(getDataKey(diffType, row), row.getBigDecimal("diff_" + diffType.toLowerCase()));
                } else {
                    currDiff = currDiff.add(row.getBigDecimal("diff_" + diffType.toLowerCase()));
                    periodBeginDataMap.put(key, currDiff);
                }
            }
        }
        return periodBeginDataMap;
    }

    /**
     * Returns this period's inbound differences from completed difference bills that update cost,
     * keyed like getPeriodBeginDiffData. Queue type '0' selects the inbound rows and signnum sets
     * each amount's sign. In circle or rework mode, a cached nested difference set can be added
     * before filtering and summing.
     */
    public Map<String, BigDecimal> getPeriodInDiffDataByBill() {
        Map<String, BigDecimal> periodBeginDataMap = new HashMap<>();
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        QFilter filter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and(new QFilter("entryentity.queuetype", "=", "0"));
        filter.and("entryentity.accounttype", "=", "D");
        filter.and(getMatFilter("entryentity.material.id", allocParam, paramEntry));
        filter.and("isupdatecost", "=", Boolean.TRUE);


        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffallocDims,"");
        String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement"
                +",entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_h as ddiff_h"
                +",entryentity.subentryentity.ddiff_k as ddiff_k,entryentity.subentryentity.ddiff_p as ddiff_p"
                +",entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r"
                +",entryentity.subentryentity.ddiff_m as ddiff_m,entryentity.subentryentity.ddiff_s as ddiff_s"
                +",entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_w as ddiff_w"
                +",entryentity.subentryentity.ddiff_x as ddiff_x,entryentity.subentryentity.ddiff_y as ddiff_y"
                +",entryentity.subentryentity.ddiff_c as ddiff_c"
                +",entryentity.signnum as signnum,entryentity.noupdatecalfields as noupdatecalfields";
        // Reads one row per sub-entry of each bill entry, carrying the entry's dimensions, sign
        // and no-update fields.
        DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_stdcostdiffbill", jsonSelectFields,
                "entryentity.subentryentity", filter.toArray(), null);
        // Applies the sign: a ddiff_g of 10 with signnum -1 becomes -10, so summing nets inbound
        // and reversing rows.
        String selectFields = diffallocDims  +",costelement,costsubelement,ddiff_g*signnum as ddiff_g,ddiff_h*signnum as ddiff_h"
                +",ddiff_k*signnum as ddiff_k,ddiff_p*signnum as ddiff_p,ddiff_q*signnum as ddiff_q,ddiff_r*signnum as ddiff_r"
                +",ddiff_m*signnum as ddiff_m,ddiff_s*signnum as ddiff_s,ddiff_t*signnum as ddiff_t,ddiff_w*signnum as ddiff_w"
                +",ddiff_x*signnum as ddiff_x,ddiff_y*signnum as ddiff_y,ddiff_c*signnum as ddiff_c,noupdatecalfields";

        allDataSet = allDataSet.select(selectFields);

        // Read up front, but it only matters in circle or rework mode.
        Boolean isGetDataFromCoSys = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISGETDATA_FROM_COSYS);
        if(allocParam.isCircle() || allocParam.isRework()) {
            if (isGetDataFromCoSys){
                //从缓存中补充期初差异数据
                CalLogHelper.printLog("LinearEquationsDataFactory.getPeriodInDiffDataByBill->Rework_from_cacheid:", allocParam.getNestPreDiffDsCache());
                if(allocParam.getNestPreDiffDsCache() != null && !allocParam.getNestPreDiffDsCache().isEmpty()) {
                    DataSet nestPreDiffDsCacheDS = Algo.getCacheDataSet(allocParam.getNestPreDiffDsCache()).toDataSet(Algo.create(LinearEquationsDataFactory.class.getName()), false);
                    CalLogHelper.printLog("LinearEquationsDataFactory.getPeriodInDiffDataByBill->DiffBegin_from_cache:", nestPreDiffDsCacheDS);
                    // getAliasFiledFromCache2 adds calorg and costaccount from paramEntry and a
                    // blank noupdatecalfields. The second select keeps only allDataSet's columns,
                    // in allDataSet's order, so the union lines up.
                    nestPreDiffDsCacheDS = nestPreDiffDsCacheDS.select(getAliasFiledFromCache2(nestPreDiffDsCacheDS.getRowMeta()));
                    nestPreDiffDsCacheDS = nestPreDiffDsCacheDS.select(allDataSet.getRowMeta().getFieldNames());
                    allDataSet = allDataSet.union(nestPreDiffDsCacheDS);
                }
            }
        }

        // Runs after the union so cached rows get the same no-update handling and filtering as
        // queried rows.
        allDataSet =
                allDataSet.groupBy(new String[] { "material" })
                        .reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));
        allDataSet = allDataSet.filter(new FilterDataSetFunctionNew(allDataSet.getRowMeta(), allocParam, paramEntry,""));
        CalLogHelper.printLog("LinearEquationsDataFactory.getPeriodInDiffDataByBill->allDataSet:",allDataSet);
        String groupFields = diffallocDims + ",costelement,costsubelement";
        GroupbyDataSet groupAllDataSet = allDataSet.groupBy(groupFields.split(","));
        groupAllDataSet.sum("ddiff_g");
        groupAllDataSet.sum("ddiff_h");
        groupAllDataSet.sum("ddiff_k");
        groupAllDataSet.sum("ddiff_p");
        groupAllDataSet.sum("ddiff_q");
        groupAllDataSet.sum("ddiff_r");
        groupAllDataSet.sum("ddiff_m");
        groupAllDataSet.sum("ddiff_s");
        groupAllDataSet.sum("ddiff_t");
        groupAllDataSet.sum("ddiff_w");
        groupAllDataSet.sum("ddiff_x");
        groupAllDataSet.sum("ddiff_y");
        groupAllDataSet.sum("ddiff_c");
        allDataSet = groupAllDataSet.finish();

        // Writes every listed type for every grouped row, with no zero check, so zero amounts stay
        // in the map. Keys are unique after grouping, so put is used instead of add.
        for (Row row : allDataSet) {
            for (String diffType : diffTypes) {
                periodBeginDataMap.put(getDataKey(diffType, row), row.getBigDecimal("ddiff_" + diffType));
            }
        }
        return periodBeginDataMap;
    }

    /**
     * Returns cross-month adjustments (queue type '1') from completed, cost-updating difference
     * bills booked in this period. Amounts are summed per type and key, in the same key layout as
     * getPeriodInDiffDataByBill.
     */
    public Map<String, BigDecimal> getCrossMonthOutDiffData(Set<Long> crossEntryIds) {
        Map<String, BigDecimal> crossMonthOutDiffMap = new HashMap<>();

        DataSet adjbillEmptyData = null;
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffallocDims,"");
        String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement"
                +",entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_h as ddiff_h"
                +",entryentity.subentryentity.ddiff_k as ddiff_k,entryentity.subentryentity.ddiff_p as ddiff_p"
                +",entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r"
                +",entryentity.subentryentity.ddiff_m as ddiff_m,entryentity.subentryentity.ddiff_s as ddiff_s"
                +",entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_w as ddiff_w"
                +",entryentity.subentryentity.ddiff_x as ddiff_x,entryentity.subentryentity.ddiff_y as ddiff_y"
                +",entryentity.subentryentity.ddiff_c as ddiff_c"
                +",entryentity.signnum as signnum,entryentity.noupdatecalfields as noupdatecalfields";
        String selectFields = diffallocDims  +",costelement,costsubelement,ddiff_g*signnum as ddiff_g,ddiff_h*signnum as ddiff_h"
                +",ddiff_k*signnum as ddiff_k,ddiff_p*signnum as ddiff_p,ddiff_q*signnum as ddiff_q,ddiff_r*signnum as ddiff_r"
                +",ddiff_m*signnum as ddiff_m,ddiff_s*signnum as ddiff_s,ddiff_t*signnum as ddiff_t,ddiff_w*signnum as ddiff_w"
                +",ddiff_x*signnum as ddiff_x,ddiff_y*signnum as ddiff_y,ddiff_c*signnum as ddiff_c,noupdatecalfields";

        Set<DataSet> stdCostDiffBillDatas = new HashSet<>(16);

        allocParam.getEntityEntry();

        //跨期调整
        QFilter ajdFilter = new QFilter("period", "=", paramEntry.getPeriodId());
        ajdFilter.and("bookdate", ">=", paramEntry.getStartDate());
        ajdFilter.and("bookdate", "<=", paramEntry.getEndDate());
        ajdFilter.and("costaccount.id", "=", paramEntry.getCostAccountId());
        ajdFilter.and("billstatus", "=", "C");
        ajdFilter.and(new QFilter("entryentity.queuetype", "=", "1"));
        ajdFilter.and("entryentity.accounttype", "=", "D");
        ajdFilter.and("isupdatecost", "=", Boolean.TRUE);
        ajdFilter.and(getMatFilter("entryentity.material.id", allocParam, paramEntry));
        DataSet adjbillData = JsonEntryServiceHelper.queryJsonSubEntryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_stdcostdiffbill", jsonSelectFields,
                "entryentity.subentryentity", ajdFilter.toArray(), null);
        CalLogHelper.printLog("LinearEquationsDataFactory.getCrossMonthOutDiffData->getCrossMonthOutDiffData:", adjbillData);

        // Projects to the signed difference columns and renames them to the layout shared with the
        // empty set below.
        adjbillData = adjbillData.select(selectFields);
        stdCostDiffBillDatas.add(adjbillData);


        // The empty data set built from this select list has costelement, costsubelement and every
        // ddiff column set to long or BigDecimal types. It is the first union operand, so the
        // merged set has a fixed schema.
        Algo algo = Algo.create(this.getClass().getName());
        //空数据集的字段
        selectFields = dySelectFields + ",0L as costelement,0L as costsubelement"
                +",0 as ddiff_g,0 as ddiff_h,0 as ddiff_k,0 as ddiff_p,0 as ddiff_q,0 as ddiff_r"
                +",0 as ddiff_m,0 as ddiff_s,0 as ddiff_t,0 as ddiff_w,0 as ddiff_x,0 as ddiff_y"
                +",0 as ddiff_c"
                +",entryentity.noupdatecalfields as noupdatecalfields";

        // createRowMeta resolves the entity paths to typed fields; the constant columns need their
        // types set explicitly, as done next.
        RowMeta bizDataMeta = ORM.create().createRowMeta("cal_stdcostdiffbill",
                selectFields);
        bizDataMeta.getField("costelement").setDataType(DataType.LongType);
        bizDataMeta.getField("costsubelement").setDataType(DataType.LongType);
        bizDataMeta.getField("ddiff_g").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_h").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_k").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_p").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_q").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_r").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_m").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_s").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_t").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_w").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_x").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_y").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ddiff_c").setDataType(DataType.BigDecimalType);


        adjbillEmptyData = algo.createDataSet(new ArrayList(), bizDataMeta);

        if(!stdCostDiffBillDatas.isEmpty()) {
            adjbillData = adjbillEmptyData.union(stdCostDiffBillDatas.toArray(new DataSet[0]));
        }
        if(adjbillData == null) {
            return crossMonthOutDiffMap;
        }

        // Same per-material no-update handling and filtering as the other record readers.
        adjbillData =  adjbillData.groupBy(new String[] { "material" }).reduceGroup(new DealAlgoNoUpdateCalFields(adjbillData.getRowMeta()));
        adjbillData = adjbillData.filter(new FilterDataSetFunctionNew(adjbillData.getRowMeta(), allocParam, paramEntry,""));

        // Sums each type's amount per key across rows.
        for (Row row : adjbillData) {
            for (String diffType : diffTypes) {
                if (crossMonthOutDiffMap.containsKey(getDataKey(diffType, row))) {
                    BigDecimal currDiff = crossMonthOutDiffMap.get(getDataKey(diffType, row));
                    crossMonthOutDiffMap.put(getDataKey(diffType, row),
                            currDiff.add(row.getBigDecimal("ddiff_" + diffType)));
                } else {
                    crossMonthOutDiffMap.put(getDataKey(diffType, row), row.getBigDecimal("ddiff_" + diffType));
                }
            }
        }

        return crossMonthOutDiffMap;
    }

    /**
     * Returns, per dimension key, the opening quantity plus this period's inbound quantity. The
     * opening part comes from balances: getBalQty under the new balance model, otherwise the
     * balance entity queried with getBalanceBizField. The inbound part is the queue type '0' cost
     * records of the period, with the sign applied.
     */
    public Map<String, BigDecimal> getInputQtyByBill() {
        Map<String, BigDecimal> periodInputQtyMap = new HashMap<>();
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        //上期期末余额作为期初数量
        QFilter filter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        // Balance rows whose period precedes the current one and whose end period reaches it
        // supply the opening quantity.
        filter.and("period", "<", paramEntry.getPeriod());
        filter.and("endperiod", ">=", paramEntry.getPeriod());
        filter.and("accounttype", "=", "D");
        filter.and(getMatFilter("material.id", allocParam, paramEntry));
        DataSet periodBeginData = null;
        if (CalBalanceModelHelper.isNewBalance()) {
            periodBeginData = getBalQty(filter, paramEntry.getPeriodId(), paramEntry.getPeriod());
            // The balance side contributes only periodbeginqty; periodinqty is forced to 0 so that
            // each column of the union is summed from one source.
            periodBeginData = periodBeginData.select(diffallocDims + ",periodbeginqty,0 as periodinqty");
        } else {
            periodBeginData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory",
                    CalBalanceModelHelper.getBalanceEntityName(false), getBalanceBizField(paramEntry.getPeriodId(), paramEntry.getPeriod()),
                    filter.toArray(), (String) null);
            periodBeginData = periodBeginData.select(diffallocDims + ",periodbeginqty,0 as periodinqty");
        }
        CalLogHelper.printLog("LinearEquationsDataFactory.getInputQtyByBill->periodBeginData:",periodBeginData);

        //本期入库数量
        QFilter billFilter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        billFilter.and("bookdate", ">=", paramEntry.getStartDate());
        billFilter.and("bookdate", "<=", paramEntry.getEndDate());
        billFilter.and("period", "=", paramEntry.getPeriodId());
        billFilter.and("billstatus", "=", "C");
        billFilter.and("isinitbill","=",Boolean.FALSE);
        billFilter.and("issplitcreate","=",Boolean.FALSE);
        billFilter.and(new QFilter("entry.queuetype", "=", "0"));
        billFilter.and("entry.accounttype", "=", "D");
        billFilter.and(getMatFilter("entry.material.id", allocParam, paramEntry));

        String selectDMFileds = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        String dySelectFieldsStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", selectDMFileds,"");
        // Bill rows mirror the balance columns: an opening quantity of 0 and an inbound quantity
        // of baseqty times signnum.
        String selectFileds = dySelectFieldsStr + ",0 as periodbeginqty,entry.baseqty*entry.signnum as periodinqty,entry.noupdatecalfields as noupdatecalfields";

        DataSet billData = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                selectFileds, billFilter.toArray(),(String)null);
        CalLogHelper.printLog("LinearEquationsDataFactory.getInputQtyByBill->billData:", billData);

        billData =  billData.groupBy(new String[] { "material" }).reduceGroup(new DealAlgoNoUpdateCalFields(billData.getRowMeta()));
        billData = billData.filter(new FilterDataSetFunctionNew(billData.getRowMeta(), allocParam, paramEntry,""));

        DataSet data = periodBeginData.union(billData);
        GroupbyDataSet groupDataSet = data.groupBy(diffallocDims.split(","));
        groupDataSet.sum("periodinqty");
        groupDataSet.sum("periodbeginqty");
        String selectStr = diffallocDims + ",periodinqty,periodbeginqty";

        // Keys whose two sums are both zero are dropped.
        data = groupDataSet.finish().select(selectStr.split(",")).filter(" periodinqty != 0 or periodbeginqty != 0");
        CalLogHelper.printLog("LinearEquationsDataFactory.getInputQtyByBill->data:", data);
        for (Row row : data) {
            StringBuilder key = new StringBuilder();
            for (String field : diffallocDims.split(",")) {
                key.append(row.getString(field)).append(SPLIT_TAG);
            }
            String keyStr = key.length() > 0 ? key.substring(0, key.length() - 1) : key.toString();
            // Example: an opening 10 and an inbound 5 for key "101@7" store 15.
            periodInputQtyMap.put(keyStr, row.getBigDecimal("periodinqty").add(row.getBigDecimal("periodbeginqty")));
        }
        return periodInputQtyMap;
    }


    /**
     * Same result as getInputQtyByBill, but cost records are read in two steps: entries by SQL on
     * the entry table under a sharding hint, then their heads through ORM, joined on the head id.
     */
    public Map<String, BigDecimal> getInputQtyByBillNew() {
        Map<String, BigDecimal> periodInputQtyMap = new HashMap<>();
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        //上期期末余额作为期初数量
        QFilter filter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        filter.and("period", "<", paramEntry.getPeriod());
        filter.and("endperiod", ">=", paramEntry.getPeriod());
        filter.and("accounttype", "=", "D");
        filter.and(getMatFilter("material.id", allocParam, paramEntry));
        DataSet periodBeginData = null;
        if (CalBalanceModelHelper.isNewBalance()) {
            periodBeginData = getBalQty(filter, paramEntry.getPeriodId(), paramEntry.getPeriod());
        } else {
            periodBeginData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory",
                    CalBalanceModelHelper.getBalanceEntityName(false), getBalanceBizField(paramEntry.getPeriodId(), paramEntry.getPeriod()),
                    filter.toArray(), (String) null);
        }
        periodBeginData = periodBeginData.select(diffallocDims + ",periodbeginqty,0 as periodinqty");
        CalLogHelper.printLog("LinearEquationsDataFactory.getInputQtyByBill->periodBeginData:",periodBeginData);

        String selectDMFileds = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        String dySelectFieldsStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", selectDMFileds,"");
        // Splits the dimension select into head columns and entry columns. The raw quantity, sign
        // and no-update columns are added to the entry SQL, and the expression list maps them to
        // periodbeginqty, periodinqty and noupdatecalfields.
        Map<String, String> headEntryMap = getHeadEntryMap(dySelectFieldsStr, Sets.newHashSet(),
                Sets.newHashSet("fbaseqty", "fsignnum", "fnoupdatecalfields"),
                "0 as periodbeginqty,fbaseqty*fsignnum as periodinqty,fnoupdatecalfields as noupdatecalfields");
        SqlBuilder balSql = new SqlBuilder();
        balSql.append("SELECT ");
        balSql.append(headEntryMap.get("entry"));
        balSql.append(" FROM ");
        balSql.append("T_CAL_CALCOSTRECORDENTRY");
        // The entry SQL filters only account type, queue type and material. Cost account, dates,
        // period and status are applied to the heads, and the inner join drops entries whose head
        // fails them.
        balSql.append(" WHERE FACCOUNTTYPE='D' AND FQUEUETYPE = '0'");
        if (this.paramEntry.getMatIdSet() != null && !this.paramEntry.getMatIdSet().isEmpty()) {
            balSql.append(" AND ");
            balSql.appendIn("FMATERIALID", this.paramEntry.getMatIdSet().toArray());
        }
        DataSet entryDataSet = null;
        // The hint passes the cost account and book-date range for t_cal_calcostrecord to the
        // sharding layer. ctx.set() runs before the query, and try-with-resources closes the
        // context afterwards.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {
                        new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, paramEntry.getCostAccountId()),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, paramEntry.getStartDate()),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, paramEntry.getEndDate())});) {
            ctx.set();
            entryDataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), balSql);
        }
        if ((entryDataSet == null)) {
            return periodInputQtyMap;
        }
        // Collects head ids from a copy so entryDataSet can still be joined. Ids repeat when a
        // head has several entries.
        List<Long> fids = new ArrayList<>(500);
        for (Row row : entryDataSet.copy()) {
            fids.add(row.getLong("fid"));
        }
        // The extra 0L keeps the id list, and with it each id filter, non-empty.
        fids.add(0L);
        DataSet headDataSet = null;
        // Each slice of up to 500000 ids becomes one head query, and the results are unioned.
        for (List<Long> ids : Lists.partition(fids, 500000)) {
            QFilter billFilter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
            billFilter.and("bookdate", ">=", paramEntry.getStartDate());
            billFilter.and("bookdate", "<=", paramEntry.getEndDate());
            billFilter.and("period", "=", paramEntry.getPeriodId());
            billFilter.and("billstatus", "=", "C");
            billFilter.and("isinitbill","=",Boolean.FALSE);
            billFilter.and("issplitcreate","=",Boolean.FALSE);
            billFilter.and("id", "in", ids);
            DataSet data = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                    headEntryMap.get("head"), billFilter.toArray(), (String)null);

            if (headDataSet == null) {
                headDataSet = data;
            } else {
                headDataSet = headDataSet.union(data);
            }
        }
        if (headDataSet == null) {
            return periodInputQtyMap;
        }
        // Inner join of heads and entries. The select keeps the head fields and the entry
        // expressions, giving dimension, quantity and no-update columns.
        DataSet billData = headDataSet.join(entryDataSet).on("id", "fid")
                .select(headEntryMap.get("head").split(","), headEntryMap.get("selEntry").split(",")).finish();
        CalLogHelper.printLog("LinearEquationsDataFactory.getInputQtyByBill->billData:", billData);

        billData =  billData.groupBy(new String[] { "material" }).reduceGroup(new DealAlgoNoUpdateCalFields(billData.getRowMeta()));
        billData = billData.filter(new FilterDataSetFunctionNew(billData.getRowMeta(), allocParam, paramEntry,""));
        // Projects onto the balance columns so both sides of the union have the same fields.
        billData = billData.select(periodBeginData.getRowMeta().getFieldNames());

        DataSet data = periodBeginData.union(billData);
        GroupbyDataSet groupDataSet = data.groupBy(diffallocDims.split(","));
        groupDataSet.sum("periodinqty");
        groupDataSet.sum("periodbeginqty");
        String selectStr = diffallocDims + ",periodinqty,periodbeginqty";

        data = groupDataSet.finish().select(selectStr.split(",")).filter(" periodinqty != 0 or periodbeginqty != 0");
        CalLogHelper.printLog("LinearEquationsDataFactory.getInputQtyByBill->data:", data);
        for (Row row : data) {
            StringBuilder key = new StringBuilder();
            for (String field : diffallocDims.split(",")) {
                key.append(row.getString(field)).append(SPLIT_TAG);
            }
            String keyStr = key.length() > 0 ? key.substring(0, key.length() - 1) : key.toString();
            periodInputQtyMap.put(keyStr, row.getBigDecimal("periodinqty").add(row.getBigDecimal("periodbeginqty")));
        }
        return periodInputQtyMap;
    }


    /**
     * Returns, per dimension key, this period's outbound quantity. It sums baseqty times signnum
     * over completed queue type '1' records that are neither initial nor split-created. Keys whose
     * sum is zero are left out.
     */
    public Map<String, BigDecimal> getCurrOutputQtyByBill(Set<Long> crossEntryIds) {
        Map<String, BigDecimal> periodOutputQtyMap = new HashMap<>();
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        //本期出库数量
        QFilter filter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("isinitbill","=",Boolean.FALSE);
        filter.and("issplitcreate","=",Boolean.FALSE);
        filter.and(new QFilter("entry.queuetype", "=", "1"));
        filter.and("entry.accounttype", "=", "D");
        filter.and(getMatFilter("entry.material.id", allocParam, paramEntry));

        String dySelectFieldsStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffallocDims,"");
        String selectFileds = dySelectFieldsStr + ",entry.baseqty*entry.signnum as periodissueqty,entry.noupdatecalfields as noupdatecalfields";
        DataSet data = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                selectFileds, filter.toArray(),(String)null);

        data =  data.groupBy(new String[] { "material" }).reduceGroup(new DealAlgoNoUpdateCalFields(data.getRowMeta()));
        data = data.filter(new FilterDataSetFunctionNew(data.getRowMeta(), allocParam, paramEntry,""));

        GroupbyDataSet groupDataSet = data.groupBy(diffallocDims.split(","));
        groupDataSet.sum("periodissueqty");
        String groupStr = diffallocDims + ",periodissueqty";

        // Keys with a zero net issue quantity are dropped before the map is filled.
        data = groupDataSet.finish().select(groupStr.split(",")).filter(" periodissueqty != 0");
        CalLogHelper.printLog("LinearEquationsDataFactory.getCurrOutputQtyByBill->AA:", data);
        for (Row row : data) {
            StringBuilder key = new StringBuilder();
            for (String field : diffallocDims.split(",")) {
                key.append(row.getString(field)).append(SPLIT_TAG);
            }
            String keyStr = key.length() > 0 ? key.substring(0, key.length() - 1) : key.toString();
            periodOutputQtyMap.put(keyStr, row.getBigDecimal("periodissueqty"));
        }
        return periodOutputQtyMap;
    }

    /**
     * Head and entry split version of getCurrOutputQtyByBill. Unlike getInputQtyByBillNew, it
     * returns an empty map as soon as the entry query finds no rows.
     */
    public Map<String, BigDecimal> getCurrOutputQtyByBillNew() {
        Map<String, BigDecimal> periodOutputQtyMap = new HashMap<>(200);
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        String dySelectFieldsStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffallocDims,"");
        Map<String, String> headEntryMap = getHeadEntryMap(dySelectFieldsStr, Sets.newHashSet(),
                Sets.newHashSet("fbaseqty", "fsignnum", "fnoupdatecalfields"),
                "fbaseqty*fsignnum as periodissueqty,fnoupdatecalfields as noupdatecalfields");
        SqlBuilder balSql = new SqlBuilder();
        balSql.append("SELECT ");
        balSql.append(headEntryMap.get("entry"));
        balSql.append(" FROM ");
        balSql.append("T_CAL_CALCOSTRECORDENTRY");
        // Same SQL shape as the input reader, with queue type '1' selecting outbound entries.
        balSql.append(" WHERE FQUEUETYPE='1' AND FACCOUNTTYPE='D'");
        if (this.paramEntry.getMatIdSet() != null && !this.paramEntry.getMatIdSet().isEmpty()) {
            balSql.append(" AND ");
            balSql.appendIn("FMATERIALID", this.paramEntry.getMatIdSet().toArray());
        }
        DataSet entryDataSet = null;
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {
                        new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, paramEntry.getCostAccountId()),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, paramEntry.getStartDate()),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, paramEntry.getEndDate())});) {
            ctx.set();
            entryDataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), balSql);
        }
        if ((entryDataSet == null) || entryDataSet.isEmpty()) {
            return periodOutputQtyMap;
        }
        List<Long> fids = new ArrayList<>(500);
        for (Row row : entryDataSet.copy()) {
            fids.add(row.getLong("fid"));
        }
        fids.add(0L);
        DataSet headDataSet = null;
        for (List<Long> ids : Lists.partition(fids, 500000)) {
            QFilter filter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
            filter.and("bookdate", ">=", paramEntry.getStartDate());
            filter.and("bookdate", "<=", paramEntry.getEndDate());
            filter.and("period", "=", paramEntry.getPeriodId());
            filter.and("billstatus", "=", "C");
            filter.and("isinitbill","=",Boolean.FALSE);
            filter.and("issplitcreate","=",Boolean.FALSE);
            filter.and("id", "in", ids);
            DataSet data = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                    headEntryMap.get("head"), filter.toArray(), (String)null);

            if (headDataSet == null) {
                headDataSet = data;
            } else {
                headDataSet = headDataSet.union(data);
            }
        }
        if (headDataSet == null) {
            return periodOutputQtyMap;
        }
        DataSet data = headDataSet.join(entryDataSet).on("id", "fid")
                .select(headEntryMap.get("head").split(","), headEntryMap.get("selEntry").split(",")).finish();
        data =  data.groupBy(new String[] { "material" }).reduceGroup(new DealAlgoNoUpdateCalFields(data.getRowMeta()));
        data = data.filter(new FilterDataSetFunctionNew(data.getRowMeta(), allocParam, paramEntry,""));
        GroupbyDataSet groupDataSet = data.groupBy(diffallocDims.split(","));
        groupDataSet.sum("periodissueqty");
        String groupStr = diffallocDims + ",periodissueqty";

        data = groupDataSet.finish().select(groupStr.split(",")).filter(" periodissueqty != 0");
        CalLogHelper.printLog("LinearEquationsDataFactory.getCurrOutputQtyByBill->AA:", data);
        for (Row row : data) {
            StringBuilder key = new StringBuilder();
            for (String field : diffallocDims.split(",")) {
                key.append(row.getString(field)).append(SPLIT_TAG);
            }
            String keyStr = key.length() > 0 ? key.substring(0, key.length() - 1) : key.toString();
            periodOutputQtyMap.put(keyStr, row.getBigDecimal("periodissueqty"));
        }
        return periodOutputQtyMap;
    }

    //获取本期固定出库数量
    public Map<String, BigDecimal> getPeriodFixedOutputQty(Set<Long> crossEntryIds) {
        // Sums, per dimension key, the outbound quantities of two sources. One is entries in
        // groups that FilterNoAllocEntryIdsFunction returns as excluded from allocation. The other
        // is outbound rows of transfer-in bills whose numbers appear as in-bills among the
        // transfer pairs.
        Map<String, BigDecimal> periodFixedOutputQtyMap = new HashMap<>();
        QFilter filter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("isinitbill","=",Boolean.FALSE);
        filter.and("issplitcreate","=",Boolean.FALSE);
        filter.and(new QFilter("entry.queuetype", "=", "1"));
        filter.and("entry.accounttype", "=", "D");
        filter.and(getMatFilter("entry.material.id", allocParam, paramEntry));

        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());

        // Transfer pairs are read here only for their in-bill numbers.
        DataSet transOutToIn2Data = getTransOutToIn_1And2(crossEntryIds);

        Set<String> transinBillNos = new HashSet<>(16);
        for (Row row : transOutToIn2Data.copy()) {
            if (row.getString("inbillno") != null) {
                transinBillNos.add(row.getString("inbillno"));
            }
        }

        DataSet inbillData = null;
        //按参数决定是否分单头、分录查询
        Boolean splitQuery = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.QUERY_HEAD_ENTRY_SPILT);
        if(splitQuery) {
            inbillData = getFixedDiffOfQtyDatasNew(paramEntry);
        }else {
            inbillData = getFixedDiffOfQtyDatas(paramEntry);
        }

        // Passed as a second QFilter alongside the period filter, it keeps only outbound rows of
        // im_transinbill bills listed among the transfer in-bills.
        QFilter bizentityobjectFilter = new  QFilter("bizentityobject.id", "=","im_transinbill");
        bizentityobjectFilter.and("billno", "in", transinBillNos);

        String dySelectFieldsStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffallocDims,"");
        String selectFileds = dySelectFieldsStr + ",entry.baseqty*entry.signnum as periodissueqty,entry.noupdatecalfields as noupdatecalfields";

        String selectIn_1Fileds = dySelectFieldsStr + ",entry.baseqty*entry.signnum as periodissueqty,entry.noupdatecalfields as noupdatecalfields";
        DataSet in_1data = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                selectIn_1Fileds, new QFilter[]{filter,bizentityobjectFilter}, (String)null);

        // Both sides have dimension, periodissueqty and noupdatecalfields columns, so they can be
        // unioned before the shared handling and summing.
        DataSet data = inbillData.union(in_1data);

        data =  data.groupBy(new String[] { "material" }).reduceGroup(new DealAlgoNoUpdateCalFields(data.getRowMeta()));
        data = data.filter(new FilterDataSetFunctionNew(data.getRowMeta(), allocParam, paramEntry,""));

        GroupbyDataSet groupDataSet = data.groupBy(diffallocDims.split(","));
        groupDataSet.sum("periodissueqty");
        String groupStr = diffallocDims + ",periodissueqty";

        data = groupDataSet.finish().select(groupStr.split(",")).filter(" periodissueqty != 0");
        CalLogHelper.printLog("LinearEquationsDataFactory.getCurrOutputQtyByBill->AA:", data);
        for (Row row : data) {
            StringBuilder key = new StringBuilder();
            for (String field : diffallocDims.split(",")) {
                key.append(row.getString(field)).append(SPLIT_TAG);
            }
            String keyStr = key.length() > 0 ? key.substring(0, key.length() - 1) : key.toString();
            periodFixedOutputQtyMap.put(keyStr, row.getBigDecimal("periodissueqty"));
        }
        return periodFixedOutputQtyMap;
    }

    /**
     * Maps each equation-set key, extended by cost element and sub-element, to the distinct full
     * dimension keys found in balances. For every entity entry it reads this period's balance rows
     * plus earlier rows still open after it, either through the balance uncompress service or from
     * cal_bal. It can narrow the rows to the dimension values allowed in paramEntry and records
     * each value once per key.
     */
    public Map<String, List<String>> getBalanceDmData() {
        Map<String, List<String>> balanceDmDataMap = new HashMap<>();
        Map<String, DiffAllocParamterEntry> entrys = allocParam.getEntityEntry();
        try (AlgoContext context = Algo.newContext()) {
            String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
            for (Map.Entry<String, DiffAllocParamterEntry> entry : entrys.entrySet()) {
                QFilter filter = new QFilter("period", "=", entry.getValue().getPeriod());
                filter.and("costaccount.id", "=", entry.getValue().getCostAccountId());
                filter.and("accounttype", "=", "D");
                filter.and(getMatFilter("material.id", allocParam, entry.getValue()));
                String selectFields = diffallocDims + ",costelement as elementid,costsubelement as subelementid";
                DataSet data = null;
                // When balance compression is on, the uncompress service is called and returns a
                // cache id for the rows matching the filters.
                Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
                if (balCompress) {
                    String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalUncompressService", "getBalancDataSetDetail", new Object[]{false, false, null, Collections.singletonList(filter)});
                    data = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("getBalanceDmData"), true);
                    data = data.select(selectFields);
                } else {
                    data = QueryServiceHelper.queryDataSet(
                            "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_bal",
                            selectFields, filter.toArray(),null);
                }

                Set<DataSet> balDatas = new HashSet<>(16);
                // Earlier periods are split into batches of period_batch_size so each period in
                // list stays bounded. Lists.partition rejects a non-positive size with
                // IllegalArgumentException.
                List<Integer> historyPeriodNumbers = PeriodHelper.getHistoryPeriodNumbers(entry.getValue().getCostAccountId(), entry.getValue().getPeriodId(), "<");
                int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");
                List<QFilter> qFilterList = new ArrayList<>(16);
                for (List<Integer> periods : Lists.partition(historyPeriodNumbers, periodBatchSize)) {
                    QFilter tempFilter = new QFilter("period", "in", periods);
                    tempFilter.and("endperiod", ">", entry.getValue().getPeriod());
                    tempFilter.and("costaccount.id", "=", entry.getValue().getCostAccountId());
                    tempFilter.and("accounttype", "=", "D");
                    tempFilter.and(getMatFilter("material.id", allocParam, entry.getValue()));
                    if (balCompress) {
                        qFilterList.add(tempFilter);
                    } else {
                        DataSet dataSet = QueryServiceHelper.queryDataSet(
                                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_bal",
                                selectFields, tempFilter.toArray(), null);
                        balDatas.add(dataSet);
                    }
                }
                // The compressed path collects the filters of all batches and calls the service
                // once.
                if (balCompress) {
                    String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalUncompressService", "getBalancDataSetDetail", new Object[]{false, false, null, qFilterList});
                    DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("getBalanceDmData"), true);
                    dataSet = dataSet.select(selectFields);
                    balDatas.add(dataSet);
                }
                data = data.union(balDatas.toArray(new DataSet[0]));
                String groupStr = diffallocDims + ",elementid,subelementid";
                // Grouping on every column without aggregates removes duplicate rows.
                GroupbyDataSet groupDataSet = data.groupBy(groupStr.split(","));
                data = groupDataSet.finish().select(data.getRowMeta().getFieldNames());
                CalLogHelper.printLog("LinearEquationsDataFactory.getBalanceDmData->allData:", data);
                // When allowed dimension values are set, a join on each cost-system allocation
                // dimension keeps only matching rows, and the regrouping removes duplicates the
                // join can create.
                if (this.paramEntry.getAllocDimValsList() != null && !this.paramEntry.getAllocDimValsList().isEmpty()) {
                    DataSet filterData = getFilterData();
                    JoinDataSet joinData = data.join(filterData);
                    for (String allocDim : allocParam.getCostSysAllocDims().split(",")) {
                        joinData.on(allocDim, allocDim);
                    }
                    data = joinData.select(data.getRowMeta().getFieldNames()).finish().groupBy(data.getRowMeta().getFieldNames()).finish();
                }
                CalLogHelper.printLog("LinearEquationsDataFactory.getBalanceDmData->filtedData:", data);
                for (Row row : data) {
                    StringBuilder key = new StringBuilder();
                    // Example: equation-set dimensions material, merged dimensions material,lot,
                    // and a row with 101, 7, element 11 and sub-element 12 give the key
                    // "101@11@12" and the value "101@7@11@12". Since the sub-element ends the key,
                    // no trailing separator needs stripping.
                    for (String dimStr : allocParam.getEquationSetDims().split(",")) {
                        key.append(row.getString(dimStr)).append(SPLIT_TAG);
                    }
                    key.append(row.getString("elementid")).append(SPLIT_TAG);
                    key.append(row.getString("subelementid"));
                    String keyStr = key.toString();


                    StringBuilder value = new StringBuilder();
                    for (String field : diffallocDims.split(",")) {
                        value.append(row.getString(field)).append(SPLIT_TAG);
                    }
                    value.append(row.getString("elementid")).append(SPLIT_TAG);
                    value.append(row.getString("subelementid"));

                    if (balanceDmDataMap.containsKey(keyStr)) {
                        List<String> valueList = balanceDmDataMap.get(keyStr);
                        // contains keeps each value once per key; it scans the list linearly.
                        if (!valueList.contains(value.toString())) {
                            valueList.add(value.toString());
                        }
                    } else {
                        List<String> valueList = new ArrayList<>(16);
                        valueList.add(value.toString());
                        balanceDmDataMap.put(keyStr, valueList);
                    }
                }
            }
        }

        return balanceDmDataMap;
    }

    //查询分组中不参与差异分摊的出库分录数量
    private DataSet getFixedDiffOfQtyDatas(DiffAllocParamterEntry paramEntry) {
        // Returns outbound records (queue type '1') whose entry ids FilterNoAllocEntryIdsFunction
        // yields from the group records, shaped like emptySet. Group records are read per group
        // and limited to periods up to the current one. Before the reduce, each entry is tagged
        // with the entity of its IN cost record of this period.
        DataSet allGroupData = null;
        String selectDMFileds = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        String dySelectFieldsStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", selectDMFileds,"");
        String selectFileds = dySelectFieldsStr + ",entry.baseqty*entry.signnum as periodissueqty,entry.noupdatecalfields as noupdatecalfields";
        // An empty set with this meta, with periodissueqty typed BigDecimal, is returned when
        // nothing qualifies and heads every union, so callers get the same columns either way.
        RowMeta dataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", selectFileds);
        dataMeta.getField("periodissueqty").setDataType(DataType.BigDecimalType);
        Algo algo = Algo.create("kd.fi.calx.algox.diff.DiffAllocDataFactory");
        DataSet emptySet = algo.createDataSet(new ArrayList(), dataMeta);

        if (this.isBizGroup) {
            allGroupData = getBizGroupDS();
            allGroupData = allGroupData.select("groupid,costrecordentryid,type,period");
        } else {
            allocParam.getEntityEntry();
            QFilter acctGrpRecordFilter = new QFilter("entryentity.period", "=", this.paramEntry.getPeriodId());
            acctGrpRecordFilter.and(
                    new QFilter("entryentity.costaccount.id", "=", this.paramEntry.getCostAccountId()));
            acctGrpRecordFilter.and(getMatFilter("entryentity.material.id", allocParam, this.paramEntry));
            acctGrpRecordFilter.and("entryentity.type", "=", "1");
            // First reads only the ids of groups that have type '1' entries, then reads all
            // entries of those groups in batches.
            DataSet groupData = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_account_grouprecord",
                    "id", acctGrpRecordFilter.toArray(), null);

            Set<Long> groupIds = new HashSet<Long>(10);
            Set<DataSet> groupDatas = new HashSet<>(16);
            for (Row row : groupData) {
                groupIds.add(row.getLong("id"));
                // A batch is queried once the set holds more than QUERY_IN_SPRITSIZE ids, and the
                // parameter is re-read for every row. With a size of 1000, the first query runs at
                // the 1001st id with 1001 ids; the remainder is queried after the loop.
                if (groupIds.size() > CalDbParamServiceHelper
                        .getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
                    QFilter filter3 = new QFilter("id", "in", groupIds);
                    DataSet data = QueryServiceHelper.queryDataSet(
                            "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_account_grouprecord",
                            "id as groupid,entryentity.costrecordentryid as costrecordentryid,entryentity.type as type,entryentity.period as period",
                            filter3.toArray(), null);

                    groupDatas.add(data);
                    groupIds = new HashSet<Long>(10);
                }
            }
            if (groupIds.size() > 0) {
                QFilter filter3 = new QFilter("id", "in", groupIds);
                DataSet data = QueryServiceHelper.queryDataSet(
                        "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_account_grouprecord",
                        "id as groupid,entryentity.costrecordentryid as costrecordentryid,entryentity.type as type,entryentity.period as period",
                        filter3.toArray(), null);

                groupDatas.add(data);
                groupIds = new HashSet<Long>(10);
            }
            // Typed empty group set, used as the first union operand so the merged group data has
            // a fixed schema.
            RowMeta groupDdataMeta = ORM.create().createRowMeta("cal_account_grouprecord",
                    "id as groupid,entryentity.costrecordentryid as costrecordentryid,entryentity.type as type,entryentity.period as period");
            DataSet emptyGroupData = algo.createDataSet(new ArrayList(), groupDdataMeta);
            if(groupDatas.isEmpty()) {
                return emptySet;
            }
            allGroupData = emptyGroupData.union(groupDatas.toArray(new DataSet[0]));
        }

        // Checks a copy for rows so the period filter is applied only to a non-empty set; entries
        // of later periods are dropped.
        if (!allGroupData.copy().isEmpty()) {
            allGroupData = allGroupData.filter("period<=" + this.paramEntry.getPeriodId());
        }
        // IN cost records of this period supply the bizentityobject for each group entry.
        QFilter filter = new QFilter("period.id", "=", this.paramEntry.getPeriodId());
        filter.and("bookdate", ">=", this.paramEntry.getStartDate());
        filter.and("bookdate", "<=", this.paramEntry.getEndDate());
        filter.and("costaccount.id", "=", this.paramEntry.getCostAccountId());
        if (this.paramEntry.getCalRangeId() != 0L) {
            filter.and("entry.calrange", "=", this.paramEntry.getCalRangeId());
        }
        filter.and("calbilltype", "=", "IN");
        filter.and(getMatFilter("entry.material.id", allocParam, this.paramEntry));
        filter.and("billstatus", "=", "C");
        filter.and("isinitbill","=",Boolean.FALSE);
        filter.and("issplitcreate","=",Boolean.FALSE);
        filter.and("entry.accounttype", "=", "D");
        DataSet costRecordData = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                "bizentityobject,entry.id as costrecordentryid",
                filter.toArray(),null);

        // Left join: group entries without such a record keep a null bizentityobject and still
        // reach the reduce.
        allGroupData = allGroupData.leftJoin(costRecordData).on("costrecordentryid", "costrecordentryid")
                .select(allGroupData.getRowMeta().getFieldNames(), new String[] { "bizentityobject" }).finish();

        // Reduces each group's entries to the entry ids that the function returns.
        DataSet noDiffAllocEntryIds = allGroupData.groupBy(new String[] { "groupid" })
                .reduceGroup(new FilterNoAllocEntryIdsFunction());
        List<Long> costrecordEntryIds = new ArrayList<>(16);
        for (Row row : noDiffAllocEntryIds) {
            costrecordEntryIds.add(row.getLong("costrecordentryid"));
        }
        if (costrecordEntryIds.isEmpty()) {
            return emptySet;
        }
        Set<DataSet> costRecordDatas = new HashSet<>(16);
        QFilter billQFilter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        billQFilter.and("bookdate", ">=", paramEntry.getStartDate());
        billQFilter.and("bookdate", "<=", paramEntry.getEndDate());
        billQFilter.and("entry.queuetype", "=", "1");
        billQFilter.and(getMatFilter("entry.material.id", allocParam, paramEntry));
        // Entry ids are queried in slices of QUERY_IN_SPRITSIZE. The lambda only adds to the set,
        // so capturing it is allowed.
        int BATCH_SIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        Lists.partition(costrecordEntryIds, BATCH_SIZE).forEach((list) -> {
            QFilter entryFilter = new QFilter("entry.id", "in", list);
            DataSet costrecordData = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory.getFixedDiffOfQtyDatas()", "cal_costrecord_subentity",
                    selectFileds, new QFilter[]{billQFilter, entryFilter}, (String)null);
            costRecordDatas.add(costrecordData);
        });
        if(costRecordDatas.isEmpty()) {
            return emptySet;
        }
        // The union onto emptySet fixes the schema of the returned set.
        return emptySet.union(costRecordDatas.toArray(new DataSet[0]));
    }

    private String getDataKey(Row row) {
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        StringBuilder key = new StringBuilder();
        key.append(row.getString("difftype"));
        key.append(SPLIT_TAG);
        for (String field : diffallocDims.split(",")) {
            key.append(row.getString(field)).append(SPLIT_TAG);
        }
        key.append(row.getString("elementid"));
        key.append(SPLIT_TAG);
        key.append(row.getString("subelementid"));
        return key.toString();
    }

    /**
     * Builds type@dimensions@costelement@costsubelement from a row, recomputing the merged
     * dimension list on every call. Type "G", material 101, lot 7, cost element 11 and sub-element
     * 12 give "G@101@7@11@12". A null column value appears as the text "null" because
     * StringBuilder appends it that way.
     */
    private String getDataKey(String diffType, Row row) {
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        StringBuilder key = new StringBuilder();
        key.append(diffType);
        key.append(SPLIT_TAG);
        for (String field : diffallocDims.split(",")) {
            key.append(row.getString(field)).append(SPLIT_TAG);
        }
        key.append(row.getString("costelement"));
        key.append(SPLIT_TAG);
        key.append(row.getString("costsubelement"));
        return key.toString();
    }

    /**
     * Reads difference balances from cal_purpricediff with their detail rows, joined on the
     * balance id. For the current period it takes rows of that period, with periodincostdiff and
     * periodbegincostdiff as amounts. With isPrePeriod it takes earlier rows still open, with 0
     * and periodendcostdiff as the opening amount.
     */
    private DataSet getBizDiffData(DiffAllocParamterEntry entry, boolean isPrePeriod) {
        // 指定会计期间的存货期初价差
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        QFilter filter = new QFilter("period", isPrePeriod ? "<" : "=", entry.getPeriod());
        filter.and("endperiod", ">", entry.getPeriod());
        filter.and("costaccount.id", "=", entry.getCostAccountId());
        filter.and(getMatFilter("material.id", allocParam, entry));
        DataSet stdCostBalanceData = QueryServiceHelper
                .queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_purpricediff", getAllDiffField(entry), filter.toArray(),(String)null);
        // Detail rows are fetched by the balance ids collected from a copy, which keeps
        // stdCostBalanceData usable for the join.
        Set<Long> balanceIds = new HashSet<>();
        for (Row row : stdCostBalanceData.copy()) {
            balanceIds.add(row.getLong("id"));
        }
        QFilter dtFilter = new QFilter("balid", "in", balanceIds);
        DataSet stdCostBalaDtData = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_purpricediff_detail",
                getAllDiffDtField(isPrePeriod), dtFilter.toArray(), (String) null);
        JoinDataSet joinAllDataSet = stdCostBalanceData.join(stdCostBalaDtData, JoinType.LEFT).on("id", "balid");
        StringBuilder selectfields = new StringBuilder();
        selectfields.append("difftype, ");
        selectfields.append(diffallocDims);
        DataSet allDataSet = joinAllDataSet
                .select(selectfields.toString().split(","),
                        "elementid,subelementid,diffamt,begindiffamt".split(","))
                .finish();
        return allDataSet.where("diffamt != 0 or begindiffamt != 0");
    }

    /**
     * Reads standard cost balances of all earlier periods whose end period reaches the current
     * one, batched by period_batch_size, and keeps rows with any non-zero typed difference. When
     * there is no earlier period, no query runs and KDBizException is thrown.
     */
    private DataSet getBizDiffDataByNewBalance(DiffAllocParamterEntry entry) {
        // 指定会计期间的存货期初价差
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        DataSet stdCostBalanceData = null;
        List<Integer> historyPeriodNumbers = PeriodHelper.getHistoryPeriodNumbers(entry.getCostAccountId(), paramEntry.getPeriodId(), "<");
        int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");
        for (List<Integer> periods : Lists.partition(historyPeriodNumbers, periodBatchSize)) {
            QFilter filter = new QFilter("period", "in", periods);
            filter.and("endperiod", ">=", entry.getPeriod());
            filter.and("costaccount.id", "=", entry.getCostAccountId());
            filter.and(getMatFilter("material.id", allocParam, entry));
            if (stdCostBalanceData == null) {
                stdCostBalanceData = QueryServiceHelper
                        .queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_standcost_bal", getAllDiffFieldByNewBalance(paramEntry), filter.toArray(), (String) null);
            } else {
                DataSet dataSet = QueryServiceHelper
                        .queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_standcost_bal", getAllDiffFieldByNewBalance(paramEntry), filter.toArray(), (String) null);
                stdCostBalanceData = stdCostBalanceData.union(dataSet);
            }
        }
        if (stdCostBalanceData == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到期初数据", "DiffAllocDataFactory_1", "fi-cal-business", new Object[0]));
        }
        // The filter runs before the select so it sees every balance column.
        stdCostBalanceData = stdCostBalanceData.filter(new FilterDataSetFunctionNew(stdCostBalanceData.getRowMeta(), allocParam, paramEntry,""));
        StringBuilder selectfields = new StringBuilder();
        selectfields.append(diffallocDims);
        selectfields.append(",costelement,costsubelement,begindiffamt,diff_g,diff_h,diff_k,diff_m,diff_p");
        selectfields.append(",diff_q,diff_r,diff_s,diff_t,diff_c,diff_w,diff_x,diff_y");
        DataSet allDataSet = stdCostBalanceData.select(selectfields.toString());
        // Only the typed difference columns decide whether a row stays; begindiffamt is carried
        // along.
        return allDataSet.where("diff_g != 0 or diff_h != 0 or diff_k != 0 or diff_m != 0 or diff_p != 0 " +
                "or diff_q != 0 or diff_r != 0 or diff_s != 0 or diff_t != 0 or diff_c != 0 " +
                "or diff_w != 0 or diff_x != 0 or diff_y != 0");
    }

    private String getAllDiffField(DiffAllocParamterEntry entry) {
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_standcost_bal", diffallocDims, "");
        return "id,createtype as difftype," + dySelectStr;
    }

    /**
     * Aliases every *_bal column to the name getPeriodBeginDiffData uses, for example diff_g_bal
     * as diff_g and costdiff_bal as begindiffamt.
     */
    private String getAllDiffFieldByNewBalance(DiffAllocParamterEntry entry) {
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        String amtFields = "costdiff_bal as begindiffamt,diff_g_bal as diff_g,diff_h_bal as diff_h,diff_k_bal as diff_k,diff_m_bal as diff_m,diff_p_bal as diff_p," +
                "diff_q_bal as diff_q,diff_r_bal as diff_r,diff_s_bal as diff_s,diff_t_bal as diff_t,diff_c_bal as diff_c,diff_w_bal as diff_w,diff_x_bal as diff_x,diff_y_bal as diff_y";
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_standcost_bal", diffallocDims,"");
        return "id,material.id as materialid," + dySelectStr + ",costelement as costelement,costsubelement as costsubelement," + amtFields;
    }

    /**
     * Prior-period rows contribute only an opening amount, from periodendcostdiff; current rows
     * contribute both the in amount and the opening amount.
     */
    private String getAllDiffDtField(boolean isPrePeriod) {
        String amtFields =
                isPrePeriod ? "0 as diffamt,periodendcostdiff as begindiffamt" : "periodincostdiff as diffamt,periodbegincostdiff as begindiffamt";
        return "id as sourDiffId,balid,costelement as elementid,costsubelement as subelementid," + amtFields;
    }

    /**
     * Starts from the constant 1 = 1 condition so callers can and() the result unconditionally.
     * The material in condition is added only for a non-empty material set, so a null or empty set
     * allows every material.
     */
    private QFilter getMatFilter(String matField, DiffAllocParamter allocParam, DiffAllocParamterEntry paramEntry) {
        QFilter filter = new QFilter("1", "=", 1);
        if (paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()) {
            filter.and(matField, "in", paramEntry.getMatIdSet());
        }
        return filter;
    }

    /**
     * Solves a x = b for an n by n system by Gauss-Jordan elimination with full pivoting, working
     * on a and b in place, so the caller's arrays are overwritten. Every entry of a and b must be
     * non-null. index records column swaps, which reorder the unknowns, and maps each solution
     * position back to its variable.
     */
    public BigDecimal[] resolve(BigDecimal[][] a, BigDecimal[] b) {
        int n = a.length;
        int[] index = new int[n];
        for (int i = 0; i < n; i++) {
            index[i] = i;
        }
        // Each step picks the largest absolute coefficient in the remaining lower-right block as
        // pivot and moves it to position k,k.
        for (int k = 0; k < n; k++) {
            BigDecimal max = BigDecimal.ZERO;
            int tmpi = 0, tmpj = 0;
            for (int i = k; i < n; i++) {
                for (int j = k; j < n; j++) {
                    if (max.compareTo(a[i][j].abs()) < 0) {
                        max = a[i][j].abs();
                        tmpi = i;
                        tmpj = j;
                    }
                }
            }
            // A column swap reorders the unknowns, so it is applied to every row and recorded in
            // index.
            if (tmpj != k) {
                for (int i = 0; i < n; i++) {
                    swap(a, i, k, i, tmpj);
                }
                swap(index, k, tmpj);
            }
            // The row swap starts at column k because the earlier columns of rows k and tmpi are
            // already zero; b is swapped as well.
            if (tmpi != k) {
                for (int j = k; j < n; j++) {
                    swap(a, k, j, tmpi, j);
                }
                swap(b, k, tmpi);
            }
            // Eliminates column k from every other row, above and below the pivot. The multiplier
            // is rounded to 10 decimals and the updated coefficients to scale 10; b is not
            // rounded.
            for (int i = 0; i < n; i++) {
                if (i != k) {
                    // If the remaining block is all zero, max stays zero and this check throws
                    // KDBizException with k as the error code. With n equal to 1 there is no other
                    // row, so the check is never reached.
                    if (BigDecimal.ZERO.compareTo(a[k][k]) == 0) {
                        String errorStr = ResManager.loadKDString("主元系数为零，方程组无解。","DiffAllocService_9", "fi-calx-algox",
                                new Object[0]);
                        throw new KDBizException(new ErrorCode(String.valueOf(k), errorStr), new Object[0]);
                    }
                    // Example: a = [[1,2],[3,4]], b = [5,6]. Step 0 pivots on 4: the columns swap
                    // (index becomes [1,0]) and the rows swap, giving [[4,3],[2,1]] and b [6,5].
                    // Row 1 then becomes [0,-0.5] with b 2. Step 1 pivots on -0.5 and clears row 0
                    // with multiplier -6, so b0 becomes 18.
                    BigDecimal m = a[i][k].divide(a[k][k], 10, BigDecimal.ROUND_HALF_UP);
                    for (int j = k; j < n; j++) {
                        a[i][j] = a[i][j].subtract(a[k][j].multiply(m)).setScale(10, BigDecimal.ROUND_HALF_UP);
                    }
                    b[i] = b[i].subtract(b[k].multiply(m));
                }
            }
        }
        // After elimination the matrix is diagonal, and x[index[i]] = b[i] / a[i][i] to 10
        // decimals. In the example x1 = 18/4 = 4.5 and x0 = 2/-0.5 = -4, and 1*(-4) + 2*4.5 = 5
        // checks out. A zero diagonal yields a zero result, and the pass with k equal to n matches
        // no index.
        BigDecimal[] x = new BigDecimal[n];
        for (int k = 0; k <= n; k++) {
            for (int i = 0; i < n; i++) {
                if (index[i] == k) {
                    if (BigDecimal.ZERO.compareTo(a[i][i]) == 0) {
                        x[index[i]] = BigDecimal.ZERO;
                    } else {
                        x[index[i]] = b[i].divide(a[i][i], 10, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
        }
        return x;
    }

    /**
     * Solves the same kind of system with Commons Math LU decomposition in double precision and
     * leaves the inputs unchanged. The size comes from srcConstants, and each coefficient row
     * needs at least that many columns. A singular matrix makes the solver throw
     * SingularMatrixException.
     */
    public BigDecimal[] resolveNew(BigDecimal[][] srcCoefficients, BigDecimal[] srcConstants) {
        BigDecimal[] result = new BigDecimal[srcConstants.length];
        double[][] coef = new double[srcConstants.length][srcConstants.length];
        double[] con = new double[srcConstants.length];
        for (int i = 0; i < srcConstants.length; i++) {
            con[i] = srcConstants[i].doubleValue();
            for (int j = 0; j < srcConstants.length; j++) {
                coef[i][j] = srcCoefficients[i][j].doubleValue();
            }
        }
        // false wraps the local arrays without copying; nothing else holds them.
        RealMatrix coefficients = new Array2DRowRealMatrix(coef, false);
        DecompositionSolver solver = new LUDecomposition(coefficients).getSolver();
        RealVector constants = new ArrayRealVector(con, false);
        RealVector solution = solver.solve(constants);
        // BigDecimal.valueOf goes through the double's decimal text, so results carry double
        // rounding before being scaled to 10 decimals HALF_UP.
        for (int i = 0; i < srcConstants.length; i++) {
            result[i] = BigDecimal.valueOf(solution.getEntry(i)).setScale(10, RoundingMode.HALF_UP);
        }
        return result;
    }

    /**
     * Swaps two constants; resolve uses it to keep b aligned with row swaps.
     */
    public static void swap(BigDecimal[] a, int x, int y) {
        BigDecimal tmp = a[x];
        a[x] = a[y];
        a[y] = tmp;
    }

    /**
     * Swaps two entries of the column-permutation record.
     */
    public static void swap(int[] a, int x, int y) {
        int tmp = a[x];
        a[x] = a[y];
        a[y] = tmp;
    }

    /**
     * Swaps two cells. resolve calls it once per row to swap whole columns and once per column to
     * swap rows.
     */
    public static void swap(BigDecimal[][] a, int x1, int y1, int x2, int y2) {
        BigDecimal tmp = a[x1][y1];
        a[x1][y1] = a[x2][y2];
        a[x2][y2] = tmp;
    }

    /**
     * Select list for the balance-entity query in the two input-quantity readers. It holds
     * allocation dimensions, account, material, an opening quantity taken from baseqty_bal under
     * the new balance model or periodendqty otherwise, and other quantities as 0. Only
     * allocParam's allocation dimensions are listed, not the merged set.
     */
    private String getBalanceBizField(Long periodId, Integer period) {
        if(CalBalanceModelHelper.isNewBalance()){
            return allocParam.getAllocDims()
                    + ",costaccount,material, baseqty_bal end as periodbeginqty, 0 end as periodinqty, 0 end as periodissueqty, 0 end as periodinstandardcost, 0 end as periodissuesstandardcost";
        }
        return allocParam.getAllocDims()
                + ",costaccount,material, periodendqty end as periodbeginqty, 0 end as periodinqty, 0 end as periodissueqty, 0 end as periodinstandardcost, 0 end as periodissuesstandardcost";
    }

    public static void main(String[] args) {
        LinearEquationsDataFactory test = new LinearEquationsDataFactory(null,null);
        int count = 100;
        BigDecimal[] costmatrix = new BigDecimal[count];
        BigDecimal[][] varmatrix = new BigDecimal[count][count];
        for (int i = 0; i < count; i++) {
            costmatrix[i] = BigDecimal.valueOf(1L);
        }


        for (int j = 0; j < count; j++) {
            for (int d = 0; d < count; d++) {
                if (j == d) {
                    varmatrix[j][d] = BigDecimal.ONE;
                } else {
                    varmatrix[j][d] = BigDecimal.ZERO;
                }
            }
        }

        Long startTime = System.currentTimeMillis();

        System.out.println("resolve_start");

        test.resolve(varmatrix, costmatrix);

        Long endTime = System.currentTimeMillis();

        Long time = endTime - startTime;

        System.out.println("resolve_time" + time);

        test.close();
    }


    /**
     * Sums five quantity columns per merged dimension key from the balance entity, for rows
     * matching the caller's filter and one fixed cost sub-element id. Rows of the given period
     * number supply that period's own begin, in, out and standard cost figures. Other rows supply
     * baseqty_bal as the opening quantity and zeros for the rest.
     */
    private DataSet getBalQty(QFilter filter, Long periodId, Integer period) {
        QFilter qfilter = new QFilter("costsubelement.id", "=", 773175233367685120L);
        String selectDMFileds = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        // Example with period 5: a row of period 5 gives periodbeginqty = baseqty and periodinqty
        // = baseqty_in, while a row of period 3 gives periodbeginqty = baseqty_bal and 0
        // elsewhere.
        String selectQTYFileds = ",case when period = " + period
                + " then baseqty else baseqty_bal end as periodbeginqty"
                + ",case when period = " + period + " then baseqty_in else 0 end as periodinqty"
                + ",case when period = " + period + " then baseqty_out else 0 end as periodissueqty"
                + ",case when period = " + period + " then standardcost_in else 0 end as periodinstandardcost"
                + ",case when period = " + period + " then standardcost_out else 0 end as periodissuesstandardcost";

        DataSet data = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", CalBalanceModelHelper.getBalanceEntityName(true),
                selectDMFileds+selectQTYFileds, new QFilter[]{filter,qfilter}, null);

        // The filter runs on raw balance rows, before the sums.
        data = data.filter(new FilterDataSetFunctionNew(data.getRowMeta(), allocParam, paramEntry,""));
        String groupDMFileds = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());

        GroupbyDataSet groupDataSet = data.groupBy(groupDMFileds.split(","));
        groupDataSet.sum("periodbeginqty");
        groupDataSet.sum("periodinqty");
        groupDataSet.sum("periodissueqty");
        groupDataSet.sum("periodinstandardcost");
        groupDataSet.sum("periodissuesstandardcost");
        data = groupDataSet.finish();
        return data;
    }


    /**
     * 获取重工入库与对应领料出库的关联数据
     */
    private DataSet getReworkDataNew(DiffAllocParamterEntry paramEntry, Set<Long> crossEntryIds, String diffallocDims) {

        // Builds rework pairs. Receipt records of the four manufacturing and product receipt
        // entities form the in side, and records of the listed order and issue entities form the
        // out side, joined on mainbillentryid. In rows carry 'IN' and a blank bill number; out
        // rows carry 'OUT', their bill number and quantity. The columns match the group pairs of
        // getCalcDmTransInQty.
        QFilter filter = new QFilter("period.id", "=", paramEntry.getPeriodId());
        Long costAccountId = paramEntry.getCostAccountId();
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        if (paramEntry.getCalRangeId() != 0L) {
            filter.and("entry.calrange", "=", paramEntry.getCalRangeId());
        }
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("issplitcreate", "=", Boolean.FALSE);
        filter.and(getMatFilter("entry.material.id", allocParam, paramEntry));
        filter.and("entry.accounttype", "=", "D");
        filter.and("entry.id", "not in", crossEntryIds);

        QFilter billTypeQFilter = new QFilter("bizentityobject", "in", new String[] { "im_mdc_mftmanuinbill",
                "im_mdc_omcmplinbill", "im_mdc_mftreturnbill", "im_productinbill" });

        // The "in" prefix makes getSelectFieldsStr alias dimensions as inmaterial and so on; the
        // same prefix is passed to both functions that process these rows.
        String inDySelectFields = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffallocDims,"in");
        String inSelectStr = "'IN' as incalbilltype,bizentityobject as inbizentityobject,' ' as inbillno,"
                + inDySelectFields+",entry.mainbillentryid as mainbillentryid,entry.noupdatecalfields as noupdatecalfields";

        DataSet reworkInBillData = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                inSelectStr, new QFilter[]{filter,billTypeQFilter}, null);
        reworkInBillData = reworkInBillData.groupBy(new String[] { "inmaterial" })
                .reduceGroup(new DealAlgoNoUpdateCalFields(reworkInBillData.getRowMeta(),"in"));
        reworkInBillData = reworkInBillData.filter(new FilterDataSetFunctionNew(reworkInBillData.getRowMeta(), allocParam, this.paramEntry,"in"));
        // Grouping on all fields removes duplicate in rows, so an out row is not repeated by
        // identical matches.
        reworkInBillData = reworkInBillData.groupBy( reworkInBillData.getRowMeta().getFieldNames()).finish();

        QFilter outBillTypeQFilter = new QFilter("bizentityobject", "in",
                new String[] { "im_mdc_mftproorder", "im_mdc_mftreturnorder",
                        "im_materialreqoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill",
                        "im_mdc_mftfeedorder", "im_mdc_omoutbill"});
        outBillTypeQFilter.and(getMatFilter("entry.material.id", allocParam, this.paramEntry));
        // When ISONLYGETREWORK is on, only issue entries flagged isrework = '1' are used.
        if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISONLYGETREWORK)) {
            outBillTypeQFilter.and("entry.isrework", "=", "1");
        }

        String outDySelectFields = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffallocDims,"out");
        String outSelectStr = "'OUT' as outcalbilltype,bizentityobject as outbizentityobject,billno as outbillno,"
                + outDySelectFields+",entry.mainbillentryid as mainbillentryid,entry.baseqty as baseqty,entry.noupdatecalfields as noupdatecalfields";

        DataSet reworkOutBillData = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                outSelectStr, new QFilter[]{filter,outBillTypeQFilter}, null);

        reworkOutBillData = reworkOutBillData.groupBy(new String[] { "outmaterial" })
                .reduceGroup(new DealAlgoNoUpdateCalFields(reworkOutBillData.getRowMeta(),"out"));
        reworkOutBillData = reworkOutBillData.filter(new FilterDataSetFunctionNew(reworkOutBillData.getRowMeta(), allocParam, this.paramEntry,"out"));
        // Left join from out to in on mainbillentryid; out rows with no matching receipt are
        // removed by the inmaterial filter.
        JoinDataSet inBillJoin = reworkOutBillData.leftJoin(reworkInBillData).on("mainbillentryid",
                "mainbillentryid");
        StringBuilder outDySelects = new StringBuilder();
        outDySelects.append("outcalbilltype,outbizentityobject,outbillno,");
        for (String field : diffallocDims.split(",")) {
            outDySelects.append("out").append(field).append(",");
        }
        String outDySelectStr = outDySelects.toString();
        StringBuilder inDySelects = new StringBuilder();
        inDySelects.append("incalbilltype,inbizentityobject,inbillno,");
        for (String field : diffallocDims.split(",")) {
            inDySelects.append("in").append(field).append(",");
        }
        // baseqty here is the issue quantity from the out side, the amount later summed per pair.
        inDySelects.append("baseqty");

        String inDySelectStr = inDySelects.toString();
        DataSet groupBillData = inBillJoin
                .select(outDySelectStr.split(","), inDySelectStr.split(","))
                .finish().filter("inmaterial is not null");
        return groupBillData;
    }

    /**
     * Builds an in-memory data set of the allowed dimension values in paramEntry, one row per map
     * in getAllocDimValsList. Columns are the merged dimensions found in CAlSYS_DIFFALLOC_DIMS,
     * typed from cal_bal. costaccount and calorg come from paramEntry, every other column from the
     * map, and a key absent from the map gives null.
     */
    private DataSet getFilterData() {
        String allDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getEquationSetDims(), allocParam.getAllocDims());
        String[] dims = allDims.split(",");
        List<String> dimsKeys = new ArrayList<>(16);
        for (String dim : dims) {
            if (CAlSYS_DIFFALLOC_DIMS.contains(dim)) {
                dimsKeys.add(dim);
            }
        }
        RowMeta rowMeta = ORM.create().createRowMeta("cal_bal", String.join(",", dimsKeys));
        DataSetBuilder fitlerDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map<String, Object> values : this.paramEntry.getAllocDimValsList()) {
            Object[] vals = new Object[rowMeta.getFieldCount()];
            int index = 0;
            for (String field : rowMeta.getFieldNames()) {
                if ("costaccount".equals(field)) {
                    vals[index++] = this.paramEntry.getCostAccountId();
                } else if ("calorg".equals(field)) {
                    vals[index++] = this.paramEntry.getCalOrgId();
                } else {
                    vals[index++] = values.get(field);
                }
            }
            fitlerDataSetBuilder.append(vals);
        }
        return fitlerDataSetBuilder.build();
    }

    /**
     * 按业务分组关联调拨出库与调拨入库单据
     */
    private DataSet getTransOutToIn(Set<Long> crossEntryIds){
        // Links transfer records through group records into one row per outgoing leg. Transfer-out
        // and transfer-in cost records of the period pass the usual handling, are tagged with each
        // group they belong to and its type, and are split six ways. out_1 is joined to its
        // group's out_2, out_2 is followed through another group to in_1, and in_1 to its group's
        // in_2; left joins leave missing legs null.
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());

        QFilter filter = new QFilter("period.id", "=", paramEntry.getPeriodId());
        Long costAccountId = paramEntry.getCostAccountId();
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        if (paramEntry.getCalRangeId() != 0L) {
            filter.and("entry.calrange", "=", paramEntry.getCalRangeId());
        }
        filter.and("bizentityobject", "in", new String[] { "im_transoutbill","im_transinbill" });
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("issplitcreate", "=", Boolean.FALSE);
        filter.and(getMatFilter("entry.material.id", allocParam, paramEntry));
        filter.and("entry.accounttype", "=", "D");
        filter.and("entry.id", "not in", crossEntryIds);

        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffallocDims,"");
        DataSet transBillData = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                "calbilltype,billno,entry.id as costrecordentryid,"+dySelectFields+",entry.baseqty as baseqty,entry.noupdatecalfields as noupdatecalfields"
                        + ",bizentityobject",filter.toArray(),(String)null);

        transBillData = transBillData.groupBy(new String[]{ "material"})
                .reduceGroup(new DealAlgoNoUpdateCalFields(transBillData.getRowMeta()));
        transBillData = transBillData.filter(new FilterDataSetFunctionNew(transBillData.getRowMeta(), allocParam, paramEntry,""));

        QFilter grpFilter = new QFilter("entryentity.period.id", "=",
                paramEntry.getPeriodId());
        grpFilter.and(
                new QFilter("entryentity.costaccount.id", "=", paramEntry.getCostAccountId()));
        grpFilter.and(getMatFilter("entryentity.material.id", allocParam, paramEntry));
        grpFilter.and("costaccounttype.id", "=", paramEntry.getCostAccountTypeId());
        DataSet grpData = null;
        if (this.isBizGroup) {
            grpData = getBizGroupDS();
            grpData = grpData.select("groupid as bizgrouprecordid,costrecordentryid as billentryid,type");
        } else {
            grpData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory",
                    "cal_account_grouprecord",
                    "bizgrouprecordid,entryentity.costrecordentryid as billentryid,entryentity.type as type", grpFilter.toArray(),
                    null);
        }
        // Starting from group entries, the join keeps only entries with a surviving transfer
        // record and adds bizgrouprecordid and type to each.
        transBillData = grpData.leftJoin(transBillData).on("billentryid", "costrecordentryid")
                .select(new String[] { "bizgrouprecordid","type" }, transBillData.getRowMeta().getFieldNames()).finish()
                .filter("costrecordentryid is not null");

        // Partitions by type, entity and direction: [0] type '0' transfer-out OUT (out_1), [1]
        // type '1' transfer-out IN (out_2), [2] type '0' transfer-out IN, [3] type '1' transfer-in
        // OUT, [4] type '0' transfer-in OUT (in_1), and [5] type '1' transfer-in IN (in_2).
        DataSet[] transOutBillDatas = transBillData
                .splitByFilter(new String[] {"type ='0' and bizentityobject = 'im_transoutbill' and calbilltype = 'OUT'"
                ,"type ='1' and bizentityobject = 'im_transoutbill' and calbilltype = 'IN'"
                ,"type ='0' and bizentityobject = 'im_transoutbill' and calbilltype = 'IN'"
                ,"type ='1' and bizentityobject = 'im_transinbill' and calbilltype = 'OUT'"
                        ,"type ='0' and bizentityobject = 'im_transinbill' and calbilltype = 'OUT'"
                        ,"type ='1' and bizentityobject = 'im_transinbill' and calbilltype = 'IN'"}, true);

        // getDySelectFields with " as out_1" renames material to out_1material and so on, so every
        // leg has its own column names.
        String outBill_1SeltFeilds = "calbilltype as out_1calbilltype,billno as out_1billno,costrecordentryid as out_1costrecordentryid,"
                + getDySelectFields(diffallocDims, " as out_1")
                + ",baseqty as out_1baseqty,bizentityobject as out_1bizentityobject,bizgrouprecordid as out_1bizgrouprecordid";

        DataSet transOutBill_1Data =  transOutBillDatas[0].select(outBill_1SeltFeilds);

        String outBill_2SeltFeilds = "calbilltype as out_2calbilltype,billno as out_2billno,costrecordentryid as out_2costrecordentryid,"
                + getDySelectFields(diffallocDims, " as out_2")
                + ",baseqty as out_2baseqty,bizentityobject as out_2bizentityobject,bizgrouprecordid as out_2bizgrouprecordid";

        DataSet transOutBill_2Data =  transOutBillDatas[1].select(outBill_2SeltFeilds);
        // out_1 and out_2 share a group and are linked by the group id.
        DataSet transOutBillData = transOutBill_1Data.leftJoin(transOutBill_2Data).on("out_1bizgrouprecordid",
                        "out_2bizgrouprecordid").select(transOutBill_1Data.getRowMeta().getFieldNames(),
                transOutBill_2Data.getRowMeta().getFieldNames()).finish();

        DataSet transOut_2AndInBillData = transOutBillDatas[2].select("costrecordentryid as out_2costrecordentryid,bizgrouprecordid");

        DataSet transOutAndIn_1BillData = transOutBillDatas[3].select("costrecordentryid as in_1costrecordentryid,bizgrouprecordid");

        // Links an out_2 entry to the in_1 entry that shares another group with it, where out_2 is
        // type '0' and in_1 is type '1'.
        DataSet transOutAndInBillData = transOut_2AndInBillData.leftJoin(transOutAndIn_1BillData).on("bizgrouprecordid",
                "bizgrouprecordid").select(new String[]{"out_2costrecordentryid"},new String[]{"in_1costrecordentryid"}).finish();

        String inBill_1SeltFeilds = "calbilltype as in_1calbilltype,billno as in_1billno,costrecordentryid as in_1costrecordentryid,"
                + getDySelectFields(diffallocDims, " as in_1")
                + ",baseqty as in_1baseqty,bizentityobject as in_1bizentityobject,bizgrouprecordid as in_1bizgrouprecordid";

        DataSet transInBill_1Data =  transOutBillDatas[4].select(inBill_1SeltFeilds);

        String inBill_2SeltFeilds = "calbilltype as in_2calbilltype,billno as in_2billno,costrecordentryid as in_2costrecordentryid,"
                + getDySelectFields(diffallocDims, " as in_2")
                + ",baseqty as in_2baseqty,bizentityobject as in_2bizentityobject,bizgrouprecordid as in_2bizgrouprecordid";

        DataSet transInBill_2Data =  transOutBillDatas[5].select(inBill_2SeltFeilds);
        DataSet transInBillData = transInBill_1Data.leftJoin(transInBill_2Data).on("in_1bizgrouprecordid",
                "in_2bizgrouprecordid").select(transInBill_1Data.getRowMeta().getFieldNames(),
                transInBill_2Data.getRowMeta().getFieldNames()).finish();

        DataSet transAllBillData = transOutBillData.leftJoin(transOutAndInBillData).on("out_2costrecordentryid",
                        "out_2costrecordentryid").select(transOutBillData.getRowMeta().getFieldNames(),new String[]{"in_1costrecordentryid"}).finish();

        // removeFieldFromArray takes the linking id out of the left list because the right side
        // brings in_1costrecordentryid again.
        transAllBillData = transAllBillData.leftJoin(transInBillData).on("in_1costrecordentryid",
                "in_1costrecordentryid").select(removeFieldFromArray(transAllBillData.getRowMeta().getFieldNames(),"in_1costrecordentryid"),
                transInBillData.getRowMeta().getFieldNames()).finish();

        return transAllBillData;
    }


    /**
     * Same linking as getTransOutToIn, with cost records read by entry SQL plus a head query. The
     * range and cross-entry exclusion are in the SQL, and heads are limited to completed transfer
     * bills of the period. A missing head set raises KDBizException.
     */
    private DataSet getTransOutToInNew(Set<Long> crossEntryIds){
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());

        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffallocDims, "");
        Map<String, String> headEntryMap =
                getHeadEntryMap(dySelectFields, Sets.newHashSet("billno", "calbilltype", "bizentityobject"),
                        Sets.newHashSet("fentryid", "fbaseqty", "fnoupdatecalfields"),
                        "fentryid as costrecordentryid,fbaseqty as baseqty,fnoupdatecalfields as noupdatecalfields");
        SqlBuilder balSql = new SqlBuilder();
        balSql.append("SELECT ");
        balSql.append(headEntryMap.get("entry"));
        balSql.append(" FROM ");
        balSql.append("T_CAL_CALCOSTRECORDENTRY");
        balSql.append(" WHERE FACCOUNTTYPE='D'");
        if (this.paramEntry.getMatIdSet() != null && !this.paramEntry.getMatIdSet().isEmpty()) {
            balSql.append(" AND ");
            balSql.appendIn("FMATERIALID", this.paramEntry.getMatIdSet().toArray());
        }
        if (this.paramEntry.getCalRangeId() != 0L) {
            balSql.append(" AND FCALRANGEID = " + paramEntry.getCalRangeId());
        }
        if (crossEntryIds != null && !crossEntryIds.isEmpty()) {
            // getIdParam renders the ids as a bracketed list such as (5,9); a null or empty set
            // adds no condition.
            balSql.append(" AND FENTRYID NOT IN" + getIdParam(crossEntryIds));
        }
        DataSet entryDataSet = null;
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {
                        new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, paramEntry.getCostAccountId()),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, paramEntry.getStartDate()),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, paramEntry.getEndDate())});) {
            ctx.set();
            entryDataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), balSql);
        }
        List<Long> fids = new ArrayList<>(500);
        for (Row row : entryDataSet.copy()) {
            fids.add(row.getLong("fid"));
        }
        fids.add(0L);
        DataSet headDataSet = null;
        for (List<Long> ids : Lists.partition(fids, 500000)) {
            QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
            filter.and("bookdate", ">=", paramEntry.getStartDate());
            filter.and("bookdate", "<=", paramEntry.getEndDate());
            filter.and("period", "=", paramEntry.getPeriodId());
            filter.and("billstatus", "=", "C");
            filter.and("isinitbill","=",Boolean.FALSE);
            filter.and("issplitcreate","=",Boolean.FALSE);
            filter.and("bizentityobject", "in", new String[] { "im_transoutbill", "im_transinbill" });
            filter.and("id", "in", ids);
            DataSet data = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                    headEntryMap.get("head"), filter.toArray(), (String)null);

            if (headDataSet == null) {
                headDataSet = data;
            } else {
                headDataSet = headDataSet.union(data);
            }
        }
        if (headDataSet == null) {
            throw new KDBizException(ResManager.loadKDString("获取核算成本记录单头数据失败，请切换查询模式", "LinearEquationsDataFactory_1", "fi-cal-business", new Object[0]));
        }

        DataSet transBillData = headDataSet.join(entryDataSet).on("id", "fid")
                .select(headEntryMap.get("head").split(","), headEntryMap.get("selEntry").split(",")).finish();

        //过滤单据状态不满足的数据
        transBillData = transBillData.groupBy(new String[]{ "material"})
                .reduceGroup(new DealAlgoNoUpdateCalFields(transBillData.getRowMeta()));
        transBillData = transBillData.filter(new FilterDataSetFunctionNew(transBillData.getRowMeta(), allocParam, paramEntry,""));

        QFilter grpFilter = new QFilter("entryentity.period.id", "=",
                paramEntry.getPeriodId());
        grpFilter.and(
                new QFilter("entryentity.costaccount.id", "=", paramEntry.getCostAccountId()));
        grpFilter.and(getMatFilter("entryentity.material.id", allocParam, paramEntry));
        grpFilter.and("costaccounttype.id", "=", paramEntry.getCostAccountTypeId());
        DataSet grpData = null;
        if (this.isBizGroup) {
            grpData = getBizGroupDS();
            grpData = grpData.select("groupid as bizgrouprecordid,costrecordentryid as billentryid,type");
        } else {
            grpData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory",
                    "cal_account_grouprecord",
                    "bizgrouprecordid,entryentity.costrecordentryid as billentryid,entryentity.type as type", grpFilter.toArray(),
                    null);
        }
        transBillData = grpData.leftJoin(transBillData).on("billentryid", "costrecordentryid")
                .select(new String[] { "bizgrouprecordid","type" }, transBillData.getRowMeta().getFieldNames()).finish()
                .filter("costrecordentryid is not null");

        DataSet[] transOutBillDatas = transBillData
                .splitByFilter(new String[] {"type ='0' and bizentityobject = 'im_transoutbill' and calbilltype = 'OUT'"
                        ,"type ='1' and bizentityobject = 'im_transoutbill' and calbilltype = 'IN'"
                        ,"type ='0' and bizentityobject = 'im_transoutbill' and calbilltype = 'IN'"
                        ,"type ='1' and bizentityobject = 'im_transinbill' and calbilltype = 'OUT'"
                        ,"type ='0' and bizentityobject = 'im_transinbill' and calbilltype = 'OUT'"
                        ,"type ='1' and bizentityobject = 'im_transinbill' and calbilltype = 'IN'"}, true);

        String outBill_1SeltFeilds = "calbilltype as out_1calbilltype,billno as out_1billno,costrecordentryid as out_1costrecordentryid,"
                + getDySelectFields(diffallocDims, " as out_1")
                + ",baseqty as out_1baseqty,bizentityobject as out_1bizentityobject,bizgrouprecordid as out_1bizgrouprecordid";

        DataSet transOutBill_1Data =  transOutBillDatas[0].select(outBill_1SeltFeilds);

        String outBill_2SeltFeilds = "calbilltype as out_2calbilltype,billno as out_2billno,costrecordentryid as out_2costrecordentryid,"
                + getDySelectFields(diffallocDims, " as out_2")
                + ",baseqty as out_2baseqty,bizentityobject as out_2bizentityobject,bizgrouprecordid as out_2bizgrouprecordid";

        DataSet transOutBill_2Data =  transOutBillDatas[1].select(outBill_2SeltFeilds);
        DataSet transOutBillData = transOutBill_1Data.leftJoin(transOutBill_2Data).on("out_1bizgrouprecordid",
                        "out_2bizgrouprecordid").select(transOutBill_1Data.getRowMeta().getFieldNames(),
                transOutBill_2Data.getRowMeta().getFieldNames()).finish();

        DataSet transOut_2AndInBillData = transOutBillDatas[2].select("costrecordentryid as out_2costrecordentryid,bizgrouprecordid");

        DataSet transOutAndIn_1BillData = transOutBillDatas[3].select("costrecordentryid as in_1costrecordentryid,bizgrouprecordid");

        DataSet transOutAndInBillData = transOut_2AndInBillData.leftJoin(transOutAndIn_1BillData).on("bizgrouprecordid",
                "bizgrouprecordid").select(new String[]{"out_2costrecordentryid"},new String[]{"in_1costrecordentryid"}).finish();

        String inBill_1SeltFeilds = "calbilltype as in_1calbilltype,billno as in_1billno,costrecordentryid as in_1costrecordentryid,"
                + getDySelectFields(diffallocDims, " as in_1")
                + ",baseqty as in_1baseqty,bizentityobject as in_1bizentityobject,bizgrouprecordid as in_1bizgrouprecordid";

        DataSet transInBill_1Data =  transOutBillDatas[4].select(inBill_1SeltFeilds);

        String inBill_2SeltFeilds = "calbilltype as in_2calbilltype,billno as in_2billno,costrecordentryid as in_2costrecordentryid,"
                + getDySelectFields(diffallocDims, " as in_2")
                + ",baseqty as in_2baseqty,bizentityobject as in_2bizentityobject,bizgrouprecordid as in_2bizgrouprecordid";

        DataSet transInBill_2Data =  transOutBillDatas[5].select(inBill_2SeltFeilds);
        DataSet transInBillData = transInBill_1Data.leftJoin(transInBill_2Data).on("in_1bizgrouprecordid",
                "in_2bizgrouprecordid").select(transInBill_1Data.getRowMeta().getFieldNames(),
                transInBill_2Data.getRowMeta().getFieldNames()).finish();

        DataSet transAllBillData = transOutBillData.leftJoin(transOutAndInBillData).on("out_2costrecordentryid",
                        "out_2costrecordentryid").select(transOutBillData.getRowMeta().getFieldNames(),new String[]{"in_1costrecordentryid"}).finish();

        transAllBillData = transAllBillData.leftJoin(transInBillData).on("in_1costrecordentryid",
                "in_1costrecordentryid").select(removeFieldFromArray(transAllBillData.getRowMeta().getFieldNames(),"in_1costrecordentryid"),
                transInBillData.getRowMeta().getFieldNames()).finish();

        return transAllBillData;
    }


    /**
     * 汇总调拨出库到两类调拨入库（in_1、in_2）的对应关系，合并为一个数据集返回
     */
    public DataSet getTransOutToIn_1And2(Set<Long> crossEntryIds){
        // Returns transfer pairs in the column layout of getCalcDmTransInQty: out_1 as the out
        // side, paired once with in_1 and once with in_2, then unioned. Both views take
        // in_1baseqty as baseqty. The query path follows QUERY_HEAD_ENTRY_SPILT.
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        Boolean splitQuery = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.QUERY_HEAD_ENTRY_SPILT);
        DataSet transAllBillData = null;
        if(splitQuery) {
            transAllBillData = getTransOutToInNew(crossEntryIds);
        }else {
            transAllBillData = getTransOutToIn(crossEntryIds);
        }
        StringBuilder outDySelects = new StringBuilder();
        outDySelects.append("out_1calbilltype as  outcalbilltype,out_1bizentityobject as  outbizentityobject,out_1billno as outbillno,");
        for (String field : diffallocDims.split(",")) {
            outDySelects.append("out_1").append(field).append(" as out").append(field).append(",");
        }
        String outDySelectStr = outDySelects.toString();

        StringBuilder in_1DySelects = new StringBuilder();
        in_1DySelects.append("in_1calbilltype as  incalbilltype,in_1bizentityobject as  inbizentityobject,in_1billno as inbillno,");
        for (String field : diffallocDims.split(",")) {
            in_1DySelects.append("in_1").append(field).append(" as in").append(field).append(",");
        }
        in_1DySelects.append("in_1baseqty as baseqty");
        // Each view selects from a copy so transAllBillData can be read twice.
        DataSet transOut_1ToIn_1BillData = transAllBillData.copy().select(outDySelectStr+in_1DySelects);

        StringBuilder in_2DySelects = new StringBuilder();
        in_2DySelects.append("in_2calbilltype as  incalbilltype,in_2bizentityobject as  inbizentityobject,in_2billno as inbillno,");
        for (String field : diffallocDims.split(",")) {
            in_2DySelects.append("in_2").append(field).append(" as in").append(field).append(",");
        }
        in_2DySelects.append("in_1baseqty as baseqty");
        DataSet transOut_1ToIn_2BillData = transAllBillData.copy().select(outDySelectStr+in_2DySelects );
        
        return transOut_1ToIn_1BillData.union(transOut_1ToIn_2BillData);
    }

    /**
     * 获取调拨出库与对应 in_1 入库分录的关系
     * @param crossEntryIds
     * @return
     */
    public DataSet getTransOutToIn_1(Set<Long> crossEntryIds){
        // Narrower view of getTransOutToIn that always uses the ORM path: the out_1 bill type,
        // entity and dimensions as out columns, plus the out_1 and in_1 entry ids.
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        DataSet transAllBillData = getTransOutToIn(crossEntryIds);
        StringBuilder outDySelects = new StringBuilder();
        outDySelects.append("out_1calbilltype as  outcalbilltype,out_1bizentityobject as  outbizentityobject,");
        for (String field : diffallocDims.split(",")) {
            outDySelects.append("out_1").append(field).append(" as out").append(field).append(",");
        }
        outDySelects.append("out_1costrecordentryid,");
        String outDySelectStr = outDySelects.toString();
        DataSet transOut_1ToIn_1BillData = transAllBillData.copy().select(outDySelectStr+"in_1costrecordentryid");
        return transOut_1ToIn_1BillData;
    }

    /**
     * Example: dimensions material,lot with alias " as in_1" give "material as in_1material,lot as
     * in_1lot"; substring(1) cuts the leading comma.
     */
    private  String getDySelectFields(String diffallocDims,String aliasname) {
        StringBuilder sb = new StringBuilder();
        for (String field : diffallocDims.split(",")) {
            sb.append(",");
            sb.append(field).append(aliasname).append(field);
        }
        return sb.substring(1);
    }

    /**
     * Joins the names with commas, removes every occurrence of removeField's text, and splits the
     * result again.
     */
    private String[] removeFieldFromArray(String[] fileds,String removeField) {
        String fieldsStr = String.join(",",fileds);
        fieldsStr = fieldsStr.replace(removeField,"");
        return fieldsStr.split(",");
    }

    /**
     * Prepends ten constant columns the cached set lacks: bill types 'OUT' and 'IN', a blank
     * entity and bill number on both sides, and org and account from paramEntry as long literals.
     * The array is sized to the source columns plus these ten.
     */
    private String[] getAliasFiledFromCache(RowMeta srcRowMeta) {
        //缓存数据集缺少的出入库字段以默认值补齐
        String[] fields = new String[srcRowMeta.getFieldCount()+10];
        int index =0;
        fields[index++] = "'OUT' as outcalbilltype";
        fields[index++] = "' ' as outbizentityobject";
        fields[index++] = "' ' as outbillno";
        fields[index++] = paramEntry.getCalOrgId() +"L  as outcalorg";
        fields[index++] = paramEntry.getCostAccountId() +"L  as outcostaccount";
        fields[index++] =  "'IN' as incalbilltype";
        fields[index++] =  "' ' as inbizentityobject";
        fields[index++] =  "' ' as inbillno";
        fields[index++] =  paramEntry.getCalOrgId() +"L as incalorg";
        fields[index++] =  paramEntry.getCostAccountId() +"L  as incostaccount";


        for (String field : srcRowMeta.getFieldNames()) {
            fields[index++] = field;
        }
        CalLogHelper.printLog("LinearEquationsDataFactory.getAliasFiledFromCache->srcRowMeta:",Arrays.toString(fields));
        return fields;
    }

    /**
     * Prepends org and account from paramEntry as long literals and a blank no-update field list
     * to the cached columns.
     */
    private String[] getAliasFiledFromCache2(RowMeta srcRowMeta) {
        //补齐核算组织、成本账簿和不更新字段
        String[] fields = new String[srcRowMeta.getFieldCount()+3];
        int index =0;

        fields[index++] = paramEntry.getCalOrgId() +"L  as calorg";
        fields[index++] = paramEntry.getCostAccountId() +"L  as costaccount";
        fields[index++] = " ' ' as noupdatecalfields";


        for (String field : srcRowMeta.getFieldNames()) {
            fields[index++] = field;
        }
        CalLogHelper.printLog("LinearEquationsDataFactory.getAliasFiledFromCache2->srcRowMeta:",Arrays.toString(fields));
        return fields;
    }


    /**
     * 将查询字段拆分为单头字段、分录表字段（SQL 列名）和分录别名映射
     * @param selectFields
     * @param headAddField
     * @param entryAddField
     * @param entryTransForSql
     * @return head、entry、selEntry 三组字段
     */
    private Map<String ,String> getHeadEntryMap(String selectFields,Set<String> headAddField,Set<String> entryAddField, String entryTransForSql) {
        // Splits a select list of "path as alias" items for cal_costrecord into three strings:
        // head fields starting with id, entry SQL columns starting with fid, and selEntry items
        // that rename entry columns back to their aliases. Items whose text contains "entry" go to
        // the entry side; all others go to the head by alias. Each item must contain "as ",
        // otherwise split(...)[1] throws ArrayIndexOutOfBoundsException.
        StringJoiner headSelectField  =new StringJoiner(",");
        StringJoiner entrySelectField =new StringJoiner(",");
        StringJoiner selEntrySelectField =new StringJoiner(",");

        headSelectField.add("id");
        entrySelectField.add("fid");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
        //对字段名称进行筛选分组
        Map<String ,String> map  = new HashMap<>(16);
        for (String field : selectFields.split(",")) {
            if(field.contains("entry")) {
                // Looks up the property by the alias text; properties that are not found are left
                // out of both entry lists. property.getAlias gives the column name used in the
                // SQL.
                String proField = field.split("as ")[1];
                IDataEntityProperty property = entityType.findProperty(proField);
                if(property != null) {
                    entrySelectField.add(property.getAlias());
                    selEntrySelectField.add(property.getAlias()+" as "+proField);
                }
            } else {
                // Head queries select the alias, for example costaccount from "costaccount.id as
                // costaccount".
                headSelectField.add(field.split("as ")[1]);
            }
        }
        for(String headField : headAddField) {
            headSelectField.add(headField);
        }
        map.put("head",headSelectField.toString());

        for(String entryField : entryAddField) {
            entrySelectField.add(entryField);
        }
        map.put("entry",entrySelectField.toString());

        // entryTransForSql is appended as it is, adding computed columns such as periodinqty.
        selEntrySelectField.add(entryTransForSql);
        map.put("selEntry",selEntrySelectField.toString());

        return map;
    }

    /**
     * Example: ids 5 and 9 give "(5,9)". An empty set would give "()", which is why the caller
     * checks for a non-empty set.
     */
    private String getIdParam(Set<Long> crossEntryIds) {
        StringJoiner  stringJoiner = new StringJoiner(",", "(",")");
        for (Long crossEntryId : crossEntryIds) {
            stringJoiner.add(crossEntryId.toString());
        }
        return stringJoiner.toString();
    }

    //分单头、分录查询方式下获取分组中不参与差异分摊的出库分录数量
    private DataSet getFixedDiffOfQtyDatasNew(DiffAllocParamterEntry paramEntry) {
        // Head and entry split version of getFixedDiffOfQtyDatas. Only the lookup of IN cost
        // records, which tags group entries with their entity, is done by SQL on entries plus a
        // head query. A missing head set raises KDBizException.
        DataSet allGroupData = null;
        String selectDMFileds = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        String dySelectFieldsStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", selectDMFileds,"");
        String selectFileds = dySelectFieldsStr + ",entry.baseqty*entry.signnum as periodissueqty,entry.noupdatecalfields as noupdatecalfields";
        RowMeta dataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", selectFileds);
        dataMeta.getField("periodissueqty").setDataType(DataType.BigDecimalType);
        Algo algo = Algo.create("kd.fi.calx.algox.diff.DiffAllocDataFactory");
        DataSet emptySet = algo.createDataSet(new ArrayList(), dataMeta);

        if (this.isBizGroup) {
            allGroupData = getBizGroupDS();
            allGroupData = allGroupData.select("groupid,costrecordentryid,type,period");
        } else {
            allocParam.getEntityEntry();
            QFilter acctGrpRecordFilter = new QFilter("entryentity.period", "=", this.paramEntry.getPeriodId());
            acctGrpRecordFilter.and(
                    new QFilter("entryentity.costaccount.id", "=", this.paramEntry.getCostAccountId()));
            acctGrpRecordFilter.and(getMatFilter("entryentity.material.id", allocParam, this.paramEntry));
            acctGrpRecordFilter.and("entryentity.type", "=", "1");
            DataSet groupData = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_account_grouprecord",
                    "id", acctGrpRecordFilter.toArray(), null);

            Set<Long> groupIds = new HashSet<Long>(10);
            Set<DataSet> groupDatas = new HashSet<>(16);
            for (Row row : groupData) {
                groupIds.add(row.getLong("id"));
                if (groupIds.size() > CalDbParamServiceHelper
                        .getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
                    QFilter filter3 = new QFilter("id", "in", groupIds);
                    DataSet data = QueryServiceHelper.queryDataSet(
                            "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_account_grouprecord",
                            "id as groupid,entryentity.costrecordentryid as costrecordentryid,entryentity.type as type,entryentity.period as period",
                            filter3.toArray(), null);

                    groupDatas.add(data);
                    groupIds = new HashSet<Long>(10);
                }
            }
            if (groupIds.size() > 0) {
                QFilter filter3 = new QFilter("id", "in", groupIds);
                DataSet data = QueryServiceHelper.queryDataSet(
                        "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_account_grouprecord",
                        "id as groupid,entryentity.costrecordentryid as costrecordentryid,entryentity.type as type,entryentity.period as period",
                        filter3.toArray(), null);

                groupDatas.add(data);
                groupIds = new HashSet<Long>(10);
            }
            RowMeta groupDdataMeta = ORM.create().createRowMeta("cal_account_grouprecord",
                    "id as groupid,entryentity.costrecordentryid as costrecordentryid,entryentity.type as type,entryentity.period as period");
            DataSet emptyGroupData = algo.createDataSet(new ArrayList(), groupDdataMeta);
            if(groupDatas.isEmpty()) {
                return emptySet;
            }
            allGroupData = emptyGroupData.union(groupDatas.toArray(new DataSet[0]));
        }

        if (!allGroupData.copy().isEmpty()) {
            allGroupData = allGroupData.filter("period<=" + this.paramEntry.getPeriodId());
        }
        SqlBuilder balSql = new SqlBuilder();
        // Only head and entry ids are needed here. Material and range are filtered in the SQL;
        // account, dates, status and bill type are filtered through the heads.
        balSql.append("SELECT FID,FENTRYID FROM T_CAL_CALCOSTRECORDENTRY");
        balSql.append(" WHERE FACCOUNTTYPE = 'D'");
        if (paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()) {
            balSql.append(" AND ");
            balSql.appendIn("FMATERIALID", paramEntry.getMatIdSet().toArray());
        }
        if (this.paramEntry.getCalRangeId() != 0L) {
            balSql.append(" AND FCALRANGEID = " + paramEntry.getCalRangeId());
        }
        DataSet entryDataSet = null;
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {
                        new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.paramEntry.getCostAccountId()),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, this.paramEntry.getStartDate()),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, paramEntry.getEndDate())});) {
            ctx.set();
            entryDataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), balSql);
        }
        List<Long> fids = new ArrayList<>(500);
        // The leading 0L keeps the id list non-empty, so at least one head query runs.
        fids.add(0L);
        for (Row row : entryDataSet.copy()) {
            fids.add(row.getLong("fid"));
        }
        DataSet headDataSet = null;
        for (List<Long> ids : Lists.partition(fids, 500000)) {
            QFilter headFilter = new QFilter("costaccount", "=", this.paramEntry.getCostAccountId());
            headFilter.and("bookdate", ">=", this.paramEntry.getStartDate());
            headFilter.and("bookdate", "<=", this.paramEntry.getEndDate());
            headFilter.and("period", "=", this.paramEntry.getPeriodId());
            headFilter.and("billstatus", "=", "C");
            headFilter.and("isinitbill","=",Boolean.FALSE);
            headFilter.and("issplitcreate","=",Boolean.FALSE);
            // Only IN records of the period tag the group entries.
            headFilter.and("calbilltype", "=", "IN");
            headFilter.and("id", "in", ids);
            DataSet data = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_costrecord_subentity",
                    "id,bizentityobject", headFilter.toArray(), (String)null);

            if (headDataSet == null) {
                headDataSet = data;
            } else {
                headDataSet = headDataSet.union(data);
            }
        }
        if (headDataSet == null) {
            throw new KDBizException(ResManager.loadKDString("获取核算成本记录单头数据失败，请切换查询模式", "LinearEquationsDataFactory_1", "fi-cal-business", new Object[0]));
        }
        // The inner join yields id, bizentityobject and the entry id renamed to costrecordentryid,
        // ready for the join with group entries.
        DataSet costRecordData = headDataSet.join(entryDataSet).on("id", "fid")
                .select(headDataSet.getRowMeta().getFieldNames(), new String[] { "FENTRYID as costrecordentryid" }).finish();

        allGroupData = allGroupData.leftJoin(costRecordData).on("costrecordentryid", "costrecordentryid")
                .select(allGroupData.getRowMeta().getFieldNames(), new String[] { "bizentityobject" }).finish();

        DataSet noDiffAllocEntryIds = allGroupData.groupBy(new String[] { "groupid" })
                .reduceGroup(new FilterNoAllocEntryIdsFunction());
        List<Long> costrecordEntryIds = new ArrayList<>(16);
        for (Row row : noDiffAllocEntryIds) {
            costrecordEntryIds.add(row.getLong("costrecordentryid"));
        }
        if (costrecordEntryIds.isEmpty()) {
            return emptySet;
        }
        Set<DataSet> costRecordDatas = new HashSet<>(16);
        QFilter billQFilter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        billQFilter.and("bookdate", ">=", paramEntry.getStartDate());
        billQFilter.and("bookdate", "<=", paramEntry.getEndDate());
        billQFilter.and("entry.queuetype", "=", "1");
        billQFilter.and(getMatFilter("entry.material.id", allocParam, paramEntry));
        int BATCH_SIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        Lists.partition(costrecordEntryIds, BATCH_SIZE).forEach((list) -> {
            QFilter entryFilter = new QFilter("entry.id", "in", list);
            DataSet costrecordData = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.diff.DiffAllocDataFactory.getFixedDiffOfQtyDatas()", "cal_costrecord_subentity",
                    selectFileds, new QFilter[]{billQFilter, entryFilter}, (String)null);
            costRecordDatas.add(costrecordData);
        });
        // Unions onto emptySet only when a batch produced a result; otherwise the typed empty set
        // is returned.
        if(!costRecordDatas.isEmpty()) {
            return emptySet.union(costRecordDatas.toArray(new DataSet[0]));
        }
        return emptySet;
    }

}
