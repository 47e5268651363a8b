/*
 * Turns serialized group-relation rows into in-memory group records plus LocalRow copies of the
 * grouped bill entries, and later spreads each group's source cost over its destination entries.
 * addGroupRecord fills groupRecordMap, rowMap (one LocalRow per entry id), srcRowRecordMap,
 * destRowRecordMap and, for standard-cost entries, a second copy in oldMap. getGroupedLocalRow
 * triggers calculateGroupCost for an uncalculated destination. Each child group then goes through
 * calculateChildGroup, is converted to the destination currency when needed, and is split by
 * weight or quantity into group costs that refreshDestCostFromGroupCost copies into the
 * destinations. setCommonInfo must run before any addGroupRecord call.
 */
package kd.fi.calx.algox.groupbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;

/**
 * 保存成组关系及成组行的容器
 */
public class GroupBillHolder {

    /**
     * Cost sub-elements keyed by id. Each key selects a value column named "group" plus the id
     * when a row is built, so sub-element 1001 reads "group1001". The entry's type code also
     * decides which elements a destination keeps in refreshDestCostFromGroupCost, and the map is
     * handed to every LocalRow built here.
     */
    private Map<Long, CostSubElement> elementMap;

    /**
     * 保存代表一起计算成本的成组组信息。这些信息会被多条成组关系记录引用，是实际存在的成组关系信息。
     */
    private Map<String, BillGroupRecord> groupRecordMap = new HashMap<>();

    /**
     * 收集所有目标单多个成组组，后面一次性遍历所有成组组，计算所有目标单的成本。
     */
    private Map<Long, BillGroupRecord> destRowRecordMap = new HashMap<>();

    /**
     * 收集所有源单多个成组组，后面一次性获取所有成组组，通知所有目标单计算成本。
     */
    private Map<Long, List<BillGroupRecord>> srcRowRecordMap = new HashMap<>();

    /**
     * 成组数据
     */
    private Map<Long, LocalRow> rowMap = new HashMap<>();

    /**
     * 成组数据-旧
     */
    private Map<Long, LocalRow> oldMap = new HashMap<>();

    /**
     * 成组工作一些参数
     */
    private ParamCache paramCache;

    /**
     * 账户体系对应的计算阶段
     */
    private Map<String, Integer> runningModeMap;
    /**
     * 启用时，返工单据视为成本已确定
     */
    private boolean enableRework = false;

    /**
     * Supplies the RowMeta that maps group-info keys to positions in each serialized value list,
     * and the coverdesigoutcost switch used when spotting destinations with designated cost. It is
     * null until setCommonInfo is called.
     */
    private CommonInfo commonInfo;

    /**
     * Only stores the arguments; commonInfo stays null until setCommonInfo is called. enableRework
     * makes a reworked entry count as cost-determined when its account type has a non-zero running
     * mode.
     */
    public GroupBillHolder(Map<Long, CostSubElement> elementMap, Map<String, Integer> runningModeMap,
                           ParamCache paramCache,boolean enableRework) {
        this.elementMap = elementMap;
        this.runningModeMap = runningModeMap;
        this.paramCache = paramCache;
        this.enableRework = enableRework;
    }

    /**
     * Builds every relation carried by one grouped row. The row's groupinfovalues column holds a
     * JSON array whose items are value lists laid out in the order of the group-info RowMeta, and
     * each item is one entry's membership in a group. A row whose groupid is already a key of
     * groupRecordMap is skipped whole, so later rows with that groupid add nothing.
     */
    public void addGroupRecord(Row row) {
        String groupId = row.getString("groupid");
        // 未成组的行不参与成组计算
        if (groupId == null || groupId.equals("0")) {
            return;
        }

        BillGroupRecord billGroupRecord = groupRecordMap.get(groupId);
        if (billGroupRecord != null) {
            // 成组信息已经构建
            return;
        }

        // An empty or null string returns before anything is stored, so a later row with the same
        // groupid can still build the group.
        String billGroupBillInfoValuesListStr = row.getString("groupinfovalues");
        if (StringUtils.isEmpty(billGroupBillInfoValuesListStr)) {
            return;
        }
        // The JSON is read into untyped lists, and each item is cast to List<Object> below, so an
        // item that is not a list throws ClassCastException.
        List<Object> billGroupBillInfoValuesList = SerializationUtils.fromJsonString(billGroupBillInfoValuesListStr, List.class);

        // Source bill numbers are gathered first because every LocalRow built below, source or
        // destination, stores the same joined string as its srcbillno.
        Set<String> groupsrcbillnoSet = new HashSet<>(16);
        for (Object billGroupBillInfoValuesObj : billGroupBillInfoValuesList) {
            List<Object> billGroupBillInfoValues = (List<Object>) billGroupBillInfoValuesObj;
            String grouptype = getGroupInfoValue(billGroupBillInfoValues, "grouptype");
            if ("0".equals(grouptype)) {
                String groupsrcbillno = getGroupInfoValue(billGroupBillInfoValues, "groupsrcbillno");
                groupsrcbillnoSet.add(groupsrcbillno);
            }
        }
        // Joins the set with commas and cuts the trailing one: {"A","B"} becomes "A,B" or "B,A",
        // since the order follows the HashSet and not the input. With no source item the string
        // stays null.
        String groupsrcbillnostr = null;
        StringBuilder groupsrcbillnoSb = new StringBuilder();
        if (!groupsrcbillnoSet.isEmpty()) {
            for (String groupsrcbillno : groupsrcbillnoSet) {
                groupsrcbillnoSb.append(groupsrcbillno);
                groupsrcbillnoSb.append(",");
            }
            if (groupsrcbillnoSb.length() != 0) {
                groupsrcbillnostr = groupsrcbillnoSb.substring(0, groupsrcbillnoSb.length() - 1);
            }
        }

        // Each item is passed on with the shared source-number string; the enablejoincalute flag
        // is taken from the outer row, not from the item.
        for (Object billGroupBillInfoValuesObj : billGroupBillInfoValuesList) {
            List<Object> billGroupBillInfoValues = (List<Object>) billGroupBillInfoValuesObj;
            addGroupRecord(billGroupBillInfoValues, row, groupsrcbillnostr);
        }
    }


    /**
     * Registers one item. It creates the BillGroupRecord for the item's groupId on first sight,
     * creates the entry's LocalRow on first sight, then adds the entry to the record as source
     * (grouptype "0") or as destination (any other value). Because rowMap is keyed by entry id, an
     * entry named in several items or groups shares a single LocalRow.
     */
    public void addGroupRecord(List<Object> billGroupBillInfoValues, Row row, String groupsrcbillnostr) {

        boolean enablejoincalute = row.getBoolean("enablejoincalute");
        Long groupentryid = getGroupInfoValue(billGroupBillInfoValues, "groupentryid");
        Long costaccount = getGroupInfoValue(billGroupBillInfoValues, "groupcostaccount");
        String groupId = getGroupInfoValue(billGroupBillInfoValues, "groupId");
        // Items lacking an entry id or a cost account are dropped before any record or row is
        // created for them.
        if (groupentryid == null || costaccount == null){
            // 没有参与成本计算的信息
            return;
        }
        BillGroupRecord groupRecord = groupRecordMap.get(groupId);
        if (groupRecord == null) {
            groupRecord = new BillGroupRecord();
            groupRecord.setId(groupId);
            // The first item of a group fixes its completion flag, cost fields and cost columns;
            // later items of the same group leave them unchanged.
            groupRecord.setCompleted(getGroupInfoValue(billGroupBillInfoValues, "iscompleted"));
            String elementIdStr = getGroupInfoValue(billGroupBillInfoValues, "costfields");

            // costfields is a comma list of sub-element ids that may start with a comma:
            // ",1001,1002" becomes {1001, 1002}. Empty pieces are skipped, while a non-numeric
            // piece makes Long.valueOf throw NumberFormatException.
            elementIdStr = elementIdStr.trim();
            if (elementIdStr.startsWith(",")) {
                elementIdStr = elementIdStr.substring(1);
            }

            String[] elementIdStrs = elementIdStr.split(",");
            Set<Long> costFieldSet = new HashSet<>(elementIdStrs.length);
            for (String elementIdstr : elementIdStrs) {
                if (elementIdstr == null || elementIdstr.isEmpty()) {
                    continue;
                }
                costFieldSet.add(Long.valueOf(elementIdstr));
            }
            groupRecord.setCostFields(costFieldSet);
            String costcolumn = getGroupInfoValue(billGroupBillInfoValues, "costcolumn");
            // costcolumn gets the same trim, leading-comma cut and split, giving the column names
            // read through getCost(String) when costs are not kept per element; unlike costfields,
            // empty pieces are not filtered out.
            costcolumn = costcolumn.trim();
            if (costcolumn.startsWith(",")) {
                costcolumn = costcolumn.substring(1);
            }
            String[] costColumns = costcolumn.split(",");
            groupRecord.setCostColumn(new HashSet<>(Arrays.asList(costColumns)));
            groupRecordMap.put(groupId, groupRecord);
        }
        // The row is built only once per entry id, so its values come from the first item naming
        // that entry.
        LocalRow localRow = rowMap.get(groupentryid);
        if (localRow == null) {
            localRow = createGroupedLocalRow(billGroupBillInfoValues, groupsrcbillnostr, enablejoincalute);
            rowMap.put(groupentryid, localRow);
            // The raw value is read by index and cast straight to String, without the number
            // conversions of getGroupInfoValue.
            String accounttype = (String)billGroupBillInfoValues.get(commonInfo.getGroupInfoRowMeta().getFieldIndex("groupaccounttype"));
            // 标准成本时，另外保留一份原始成组行
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                // A second, separate LocalRow is built from the same item instead of sharing the
                // first, so cost writes made to the rowMap copy during group calculation never
                // reach the oldMap copy.
                LocalRow copyRow = createGroupedLocalRow(billGroupBillInfoValues, groupsrcbillnostr, enablejoincalute);
                oldMap.put(groupentryid, copyRow);
            }
        }
        String grouptype = getGroupInfoValue(billGroupBillInfoValues, "grouptype");
        BigDecimal groupOccupiedQty = getGroupInfoValue(billGroupBillInfoValues, "groupoccupiedqty");
        Long groupGroupNo = getGroupInfoValue(billGroupBillInfoValues, "groupgroupno");
        Boolean ischargeoffed = getGroupInfoValue(billGroupBillInfoValues, "ischargeoffed");
        // A null grouptype makes equals throw here.
        if (grouptype.equals("0")) {
            // Sources are always recorded with charge-off FALSE; only destinations carry the
            // item's ischargeoffed flag.
            groupRecord.addSrcEntryId(groupentryid, getGroupInfoValue(billGroupBillInfoValues, "groupweight"), groupOccupiedQty, groupGroupNo, Boolean.FALSE);
            localRow.setSrcBill(true);
            // The flag is set only while still null and only if the row is not already a
            // destination: a source counts as calculated when its queue type is "0" or its cost is
            // determined. calculateGroupCost stops before touching any destination while one of
            // its sources is still uncalculated.
            if (localRow.isGroupCostCalculated() == null && !localRow.isDestBill()) {
                localRow.setGroupCostCalculated(localRow.getQueuetype().equals("0") || localRow.isCostDetermined());
            }
            // One entry may be a source in many groups, so its records are kept as a list; the
            // same record is appended once per item naming the entry.
            List<BillGroupRecord> recordList = getSrcRowRecordMap().get(groupentryid);
            if (recordList == null) {
                recordList = new ArrayList<>(8);
                getSrcRowRecordMap().put(groupentryid, recordList);
            }
            recordList.add(groupRecord);
        } else {
            groupRecord.addDestEntryId(groupentryid, getGroupInfoValue(billGroupBillInfoValues, "groupweight"), groupOccupiedQty, groupGroupNo, ischargeoffed);
            localRow.setDestBill(true);
            // A destination starts uncalculated unless the flag was already set, for example when
            // the entry was first seen as a source.
            if (localRow.isGroupCostCalculated() == null) {
                localRow.setGroupCostCalculated(false);
            }
            // The map holds one record per entry id, so when an entry is a destination in several
            // groups, the record of the item processed last replaces earlier ones here.
            getDestRowRecordMap().put(groupentryid, groupRecord);
        }
    }

    /**
     * Looks up a named value in one item: the field is found by key, its position by alias, and
     * the value is returned cast to whatever type the caller assigns. Numbers whose boxed type
     * differs from the field's declared type are converted first: Integer to Long, Long to
     * Integer, Integer or Long to BigDecimal, and Long milliseconds to Date for date and timestamp
     * fields. Any other value is returned as is, so a mismatched assignment fails with
     * ClassCastException at the caller.
     */
    private <T> T getGroupInfoValue(List<Object> billGroupBillInfoValuesList, String fieldKey) {
        RowMeta groupInfoRowMeta = commonInfo.getGroupInfoRowMeta();
        Field field = groupInfoRowMeta.getField(fieldKey);
        int fieldIndex = groupInfoRowMeta.getFieldIndex(field.getAlias());


        Object groupInfoValue = billGroupBillInfoValuesList.get(fieldIndex);
        DataType fieldType = field.getDataType();
        T value;
        if (fieldType instanceof LongType && groupInfoValue instanceof Integer) {
            value = (T)Long.valueOf((Integer) groupInfoValue);
        }else if (fieldType instanceof IntegerType && groupInfoValue instanceof Long){
            // intValue keeps only the low 32 bits, so a Long beyond the int range wraps around.
            value = (T) Integer.valueOf(((Long)groupInfoValue).intValue());
        }else if (fieldType instanceof BigDecimalType && groupInfoValue instanceof Integer){
            value = (T) new BigDecimal((Integer)groupInfoValue);
        }else if (fieldType instanceof BigDecimalType && groupInfoValue instanceof Long){
            value = (T) new BigDecimal((Long)groupInfoValue);
        }else if ((fieldType instanceof DateType || fieldType instanceof TimestampType) && groupInfoValue instanceof Long){
            value = (T) new Date((Long)groupInfoValue);
        } else {
            value = (T) groupInfoValue;
        }
        return value;
    }

    /**
     * Builds a LocalRow from one item, turning the stored quantity and costs into signed values by
     * multiplying each by groupsignnum, and deciding whether the entry's cost is already fixed.
     * Example: signnum -1, base qty 5 and material cost 100 give base qty -5, sign -1 and material
     * cost -100.
     */
    private LocalRow createGroupedLocalRow(List<Object> billGroupBillInfoValuesList, String groupsrcbillnostr,
                                           boolean enablejoincalute) {
        Long costaccount = getGroupInfoValue(billGroupBillInfoValuesList, "groupcostaccount");
        // The per-element flag is read from paramCache for the entry's cost account and handed to
        // the LocalRow constructor; refreshDestCostFromGroupCost later branches on the row's
        // isCalbycostelement.
        Boolean calbycostelement = paramCache.isCalByElement(costaccount);
        LocalRow localRow = new LocalRow(calbycostelement, elementMap);
        localRow.setHeadid(getGroupInfoValue(billGroupBillInfoValuesList, "groupbillheadid"));
        localRow.setEntyrId(getGroupInfoValue(billGroupBillInfoValuesList, "groupentryid"));
        localRow.setCostaccountid(getGroupInfoValue(billGroupBillInfoValuesList, "groupcostaccount"));
        localRow.setPeriodid(getGroupInfoValue(billGroupBillInfoValuesList, "groupperiodid"));
        Integer groupSignNum = getGroupInfoValue(billGroupBillInfoValuesList, "groupsignnum");
        // Unboxing throws when groupsignnum is null; the resulting sign is applied to the quantity
        // and to every cost below.
        BigDecimal signnum = BigDecimal.valueOf((int) groupSignNum);
        localRow.setSignnum(signnum);
        BigDecimal groupBaseQty = getGroupInfoValue(billGroupBillInfoValuesList, "groupbaseqty");
        localRow.setBaseqty(groupBaseQty.multiply(signnum));
        // sign records the direction of the signed quantity as 1, 0 or -1.
        localRow.setSign(BigDecimal.valueOf(localRow.getBaseqty().signum()));
        localRow.setLocalcurrencyid(getGroupInfoValue(billGroupBillInfoValuesList, "grouplocalcurrency"));
        // Price precision is fixed at 10 decimals while the amount precision comes from the item.
        localRow.setPriceprecision(10);
        localRow.setAmtprecision(getGroupInfoValue(billGroupBillInfoValuesList, "groupamtprecision"));
        localRow.setExratetable(getGroupInfoValue(billGroupBillInfoValuesList, "groupexratetable"));
        localRow.setRowtype("1");
        // Letter codes become the digit codes that exchangeAmt tests for "1": "A" maps to "1", "B"
        // to "2", and any other value passes through unchanged.
        String convertmode = getGroupInfoValue(billGroupBillInfoValuesList, "groupconvertmode");
        if ("A".equals(convertmode)){
            convertmode = "1";
        }else if ("B".equals(convertmode)){
            convertmode = "2";
        }
        localRow.setConvertMode(convertmode);

        BigDecimal groupMaterialCost = getGroupInfoValue(billGroupBillInfoValuesList, "groupmaterialcost");
        localRow.setMaterialcost(groupMaterialCost.multiply(signnum));
        BigDecimal groupProcessCost = getGroupInfoValue(billGroupBillInfoValuesList, "groupprocesscost");
        localRow.setProcesscost(groupProcessCost.multiply(signnum));
        BigDecimal groupFee = getGroupInfoValue(billGroupBillInfoValuesList, "groupfee");
        localRow.setFee(groupFee.multiply(signnum));
        BigDecimal groupManufActureCost = getGroupInfoValue(billGroupBillInfoValuesList, "groupmanufacturecost");
        localRow.setManufacturecost(groupManufActureCost.multiply(signnum));
        BigDecimal groupResource = getGroupInfoValue(billGroupBillInfoValuesList, "groupresource");
        localRow.setResource(groupResource.multiply(signnum));
        // One cost per configured sub-element, each read from its own "group" + id column and
        // signed like the fixed cost columns above.
        for (Long costField : elementMap.keySet()) {
            BigDecimal groupCostValue = getGroupInfoValue(billGroupBillInfoValuesList, "group" + costField);
            localRow.setCost(costField, groupCostValue.multiply(signnum));
        }
        // Actual cost is recomputed after every cost part is set, so the actual cost read in
        // calculateChildGroup reflects the signed values.
        localRow.refreshActualCost();

        // These three values are unboxed into primitives, so a null in any of their columns throws
        // NullPointerException.
        boolean isCalculated = getGroupInfoValue(billGroupBillInfoValuesList, "groupiscalculated");
        boolean isVoucher = getGroupInfoValue(billGroupBillInfoValuesList, "groupisvoucher");
        boolean isrework = getGroupInfoValue(billGroupBillInfoValuesList, "groupisrework");
        String accountType = getGroupInfoValue(billGroupBillInfoValuesList, "groupaccounttype");
        Integer runningMode = runningModeMap.get(accountType);
        localRow.setVoucher(isVoucher);

        // No running mode, or mode 0, for the account type fixes the cost outright. Otherwise it
        // is fixed when vouchered, when already calculated under mode 2, or when reworked with
        // enableRework on. Example: mode 1, calculated, not vouchered and not reworked gives
        // false; the same row under mode 2 gives true.
        if (runningMode == null || runningMode == 0) {
            localRow.setCostDetermined(true);
        } else {
            localRow.setCostDetermined(isVoucher || (isCalculated && 2 == runningMode) ||  (isrework&&enableRework) );
        }
        // 移动平均或先进先出时，当前期间早于单据期间，设置期间为当前期间
        Long periodId = paramCache.getCurrentPeriod(localRow.getCostaccountid());
        // Example: current period 5 and entry period 7 under FIFO move the entry to period 5,
        // while other account types keep 7. A null current period leaves the period unchanged.
        if ((accountType.equals(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) || accountType.equals(AccountTypeEnum.FIFO.getValue()))
                && periodId != null && periodId < localRow.getPeriodid()) {
            localRow.setPeriodid(periodId);
        }
        localRow.setQueuetype(getGroupInfoValue(billGroupBillInfoValuesList, "groupqueuetype"));
        // 是否为初始化单据
        localRow.setInitBill(getGroupInfoValue(billGroupBillInfoValuesList, "groupisinitbill"));
        // The cost domain id is read only when the calc-model parameter is "B" and the
        // moving-average account type has a non-zero running mode; runningModeMap must then hold
        // that key, since a missing value fails when unboxed.
        String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
        if ("B".equals(calModel)) {
            if (0 != runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue())) {
                localRow.setCostDomainId(getGroupInfoValue(billGroupBillInfoValuesList, "groupcostdomainid"));
            }
        }
        localRow.setBizEntityObject(getGroupInfoValue(billGroupBillInfoValuesList, "groupbizentityobject"));
        localRow.setSubbillInvoiceverify(getGroupInfoValue(billGroupBillInfoValuesList, "groupissubbillinvoiceverify"));
        localRow.setInvTxZeroCost(getGroupInfoValue(billGroupBillInfoValuesList, "groupinvzerocost"));
        localRow.setSrcbillno(groupsrcbillnostr);
        localRow.setCostpricesource(getGroupInfoValue(billGroupBillInfoValuesList, "groupcostpricesource"));
        localRow.setEnableJoinCalute(enablejoincalute);
        localRow.setDesignatedcost(getGroupInfoValue(billGroupBillInfoValuesList, "groupdesignatedcost"));
        // Audit date becomes the first sort key in sortDestChildInfo, with cost price source as
        // the tie-breaker.
        localRow.setAuditTime(getGroupInfoValue(billGroupBillInfoValuesList, "groupauditdate"));
        RowMeta groupInfoRowMeta = commonInfo.getGroupInfoRowMeta();
        // 组件加价百分比字段可能不存在，存在时才取值
        int addPriceFieldIndex = groupInfoRowMeta.getFieldIndex("groupaddpricefield",false);
        if (addPriceFieldIndex>-1){
            localRow.setAddPricePercent(getGroupInfoValue(billGroupBillInfoValuesList, "groupaddpricefield"));
        }
        // billnumber takes this item's own source-bill number, while srcbillno above holds the
        // joined numbers of all source items in the outer row; calculateChildGroup puts billnumber
        // into its error messages.
        localRow.setBillnumber(getGroupInfoValue(billGroupBillInfoValuesList, "groupsrcbillno"));
        return localRow;
    }

    /**
     * Returns the grouped copy of an entry, running the group cost calculation first when the
     * entry is a destination still marked uncalculated. Unknown ids yield null, as does a
     * destination with no record or whose record has no source. A destination whose calculation
     * stops early because a source is uncalculated is still returned, with its flag left false and
     * its costs unchanged.
     */
    public LocalRow getGroupedLocalRow(Long id, boolean calbycostelement) {
        LocalRow row = rowMap.get(id);
        if (row == null){
            return null;
        }
        if (row.isDestBill() && !row.isGroupCostCalculated()) {
            BillGroupRecord groupRecord = getDestRowRecordMap().get(id);
            if (groupRecord != null && groupRecord.hasSrcBills()) {
                // calbycostelement comes from the caller and is applied to the whole record rather
                // than read from each row.
                calculateGroupCost(groupRecord, calbycostelement);
            } else {
                return null;
            }
        }
        return row;
    }

    /**
     * 当一个单据的分录在多个成组组中作为目标分录时，其的成本需要叠加多个成组组的成本。
     */
    private void calculateGroupCost(BillGroupRecord groupRecord, boolean calbycostelement) {

        // 源单的含义，代表一起计算成本的多个源单。
        // 目标单的含义，代表一起计算成本的多个目标单。
        Set<Long> srcIdSet = groupRecord.getSrcEntryIds();
        Set<Long> destIdSet = groupRecord.getDestEntryIds();

        // 一个源单分录可能会参与到多个成组组的成本。在计算这个成组组的成本时，只能使用分配到剩下的数量和成本。
        Map<Long, BigDecimal> srcLastQty = new HashMap<>(srcIdSet.size());
        // Remainders are keyed by source entry id and by "entryId_field" (entry 10 with field 1001
        // gives "10_1001"). calculateChildGroup draws from them child group by child group, so a
        // source split across several child groups of this record hands out its cost exactly once.
        Map<String, BigDecimal> srcLastCost = new HashMap<>(srcIdSet.size());

        // A source whose period lies before the current period, or that is an initial bill, is
        // treated as already calculated; a null current period counts as 0. One uncalculated
        // source ends the whole calculation before any child group runs, so no destination cost
        // changes.
        for (Long srcId : srcIdSet) {
            LocalRow srcRow = rowMap.get(srcId);
            Long periodId = paramCache.getCurrentPeriod(srcRow.getCostaccountid());
            periodId = periodId == null ? 0L : periodId;
            if(srcRow.getPeriodid() < periodId ||srcRow.isInitBill()) {
                srcRow.setGroupCostCalculated(true);
            }
            if (!srcRow.isGroupCostCalculated()) {
                // 源单没有计算成组成本，目标单不需要成组成本。
                return;
            }
            // Remainders start at the full signed quantity and full cost of each source.
            srcLastQty.put(srcId, srcRow.getBaseqty());
            if (calbycostelement) {
                for (Long costSubElementId : groupRecord.getCostFields()) {
                    srcLastCost.put(srcId + "_" + costSubElementId, srcRow.getCost(costSubElementId));
                }
            } else {
                for (String costColumn : groupRecord.getCostColumn()) {
                    srcLastCost.put(srcId + "_" + costColumn, srcRow.getCost(costColumn));
                }
            }
        }
        // Each child group allocates into the destinations' group-cost maps. mutiplyByUnitCost
        // adds to the existing value, while divideByQty replaces it.
        Collection<Map<Long, BillGroupRecord.ChildGroupInfo>> childGroups = groupRecord.getChildGroupInfo();
        for (Map<Long, BillGroupRecord.ChildGroupInfo> childGroup : childGroups) {
            calculateChildGroup(groupRecord, calbycostelement, srcLastQty, srcLastCost, childGroup);
        }
        // 刷新目标单成本
        for (Long destId : destIdSet) {
            // Every destination of the record is refreshed and marked calculated, including ones
            // that no child group allocated to, so later getGroupedLocalRow calls for any of them
            // return without recomputing.
            refreshDestCostFromGroupCost(destId);
        }
    }

    /**
     * Copies the accumulated group cost of one destination into its own cost fields, unless its
     * cost is determined or it is priced, and marks it calculated either way. Keys are sub-element
     * ids when the row keeps costs per element and column names otherwise. With subbill invoice
     * verification set, entities in purBizEntityObjectSet keep their type "001" element or
     * materialcost, and entities in ominBizEntityObjectSet keep their type "005" element or
     * processcost.
     */
    private void refreshDestCostFromGroupCost(Long destId) {
        LocalRow destRow = rowMap.get(destId);
        // isVoucher holds the cost-determined flag, which also covers the mode and rework cases
        // set in createGroupedLocalRow.
        boolean isVoucher = destRow.isCostDetermined();
        boolean isPriced = destRow.isPriced();
        // Both entity sets are fetched from paramCache by name, even when no cost ends up being
        // copied.
        Set<Object> purSet = (Set<Object>) paramCache.getParamValue("purBizEntityObjectSet");
        Set<Object> ominSet = (Set<Object>) paramCache.getParamValue("ominBizEntityObjectSet");
        if (!isVoucher && !isPriced) {
            for (Map.Entry<Object, BigDecimal> groupCostEntry : destRow.getGroupCostAmtMap().entrySet()) {
                if(destRow.isCalbycostelement()){
                    Long subElementId=(Long) groupCostEntry.getKey();
                    // 发票核销的采购单据保留材料成本，委外单据保留加工费，不用成组成本覆盖
                    if((purSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "001".equals(elementMap.get(subElementId).getType()))
                            ||(ominSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "005".equals(elementMap.get(subElementId).getType()))){
                        continue;
                    }
                    destRow.setCost(subElementId, groupCostEntry.getValue());
                }else{
                    String entryField=(String) groupCostEntry.getKey();
                    if((purSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "materialcost".equals(entryField))
                            ||(ominSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "processcost".equals(entryField))){
                        continue;
                    }
                    destRow.setCost(entryField,groupCostEntry.getValue());
                }
            }
            // Actual cost is recomputed only when group costs were copied in.
            destRow.refreshActualCost();
        }
        destRow.setGroupCostCalculated(true);
    }

    /**
     * 计算其中一个成组序号下的成本
     */
    private void calculateChildGroup(BillGroupRecord groupRecord, boolean calbycostelement, Map<Long, BigDecimal> srcLastQty, Map<String, BigDecimal> srcLastCost,
                                     Map<Long, BillGroupRecord.ChildGroupInfo> childGroup) {
        // 源单总成本
        Map<Object, BigDecimal> srcTotalCost = new HashMap<>();
        // 源单总数量
        BigDecimal totalSrcQty = BigDecimal.ZERO;
        // 参与分摊的目标单分录
        Map<LocalRow, BillGroupRecord.ChildGroupInfo> destChildInfo = new HashMap<>();
        // 目标单总权重
        BigDecimal totalDestWeight = BigDecimal.ZERO;
        // Currency, amount precision, rate table and convert mode are overwritten by each
        // destination seen in the second pass, so the last destination in iteration order decides
        // how source cost is converted.
        Long destCurrencyId = null;
        Long srcCurrencyId = null;
        Integer destAmtPrecision = null;
        Long destExratetable = null;
        String convertMode = null;

        // Two passes over the child group: the first only checks designated costs and quantity
        // directions, and the second draws source cost from the remainders and picks the
        // destinations that receive a share.
        Set<Long> thisGroupSrcIds = groupRecord.getSrcEntryIds();

        //child是否都是同方向的判断
        int srcQtySignum = 0;
        // Holds the signed quantity of every destination met in the second pass, including ones
        // left out of allocation; divideByQty sums it to get the net direction.
        Map<Long, BigDecimal> destQtyMap = new HashMap<>(16);
        boolean isDestSameSignum = true;
        int destSignum = 0;

        //目标单分录
        Set<Long> destBillDocumentEntryIds = new HashSet<>(16);
        Set<Long> destBillAllEntryIds = new HashSet<>(16);
        BigDecimal destDocumentTotalCost = BigDecimal.ZERO;
        BigDecimal srcAllTotalCost = BigDecimal.ZERO;

        // Holds at most one bill number, that of the first destination found with designated cost,
        // for the error messages below.
        StringBuilder errorSb = new StringBuilder();
        for (BillGroupRecord.ChildGroupInfo childInfo : childGroup.values()) {
            Long childEntryId = childInfo.getEntryId();
            LocalRow row = rowMap.get(childEntryId);
            BigDecimal actualCost = row.getActualCost();
            // A child is a source when the record lists its entry id as one; every other child is
            // a destination.
            if (thisGroupSrcIds.contains(row.getEntryId())) {
                if (actualCost != null) {
                    srcAllTotalCost = srcAllTotalCost.add(actualCost);
                }
            } else {

                // Counts every destination reached before a possible break below.
                destBillAllEntryIds.add(childEntryId);
                String costpricesource = row.getCostpricesource();
                costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                boolean coverdesigoutcost = commonInfo.isCoverdesigoutcost();
                // A destination passing checkDisassemAdjustCostprice is counted as having
                // designated cost, matching the error messages below; its actual cost is summed
                // separately.
                if (CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(row, coverdesigoutcost)) {
                    if (errorSb.length() == 0) {
                        errorSb.append(row.getBillnumber());
                    }
                    destBillDocumentEntryIds.add(childEntryId);
                    if (actualCost != null) {
                        destDocumentTotalCost = destDocumentTotalCost.add(actualCost);
                    }
                }
                // The first destination with the opposite sign stops the pass at once, so children
                // after it add nothing to the totals above.
                int curTgtSigNum = (int) row.getBaseqty().signum();
                if (destSignum != 0 && destSignum != curTgtSigNum) {
                    isDestSameSignum = false;
                    break;
                } else {
                    destSignum = curTgtSigNum;
                }

            }
        }


        // Throws when the count of destinations with designated cost equals the count of
        // destinations seen: two destinations that are both designated raise the error. The counts
        // also match when no destination was reached.
        if (destBillAllEntryIds.size() == destBillDocumentEntryIds.size()) {
            String errorStr = "";
            if (errorSb.length() > 0) {
                errorStr = errorSb.toString();
            }
            String msg = String.format(ResManager.loadKDString("所有的目标单（单号：%1$s）不允许都指定成本，请重新设置目标单的成本。",
                    "GroupRelationCostCalculator_1", "fi-calx-algox", new Object[0]), errorStr);
            throw new KDBizException(msg);
        }
        // Example: a source actual-cost total of 100 and a designated destination total of -120
        // throw, because 120 exceeds 100 in absolute value. A zero source total skips the check.
        if (!destBillDocumentEntryIds.isEmpty() && srcAllTotalCost != null && srcAllTotalCost.compareTo(BigDecimal.ZERO) != 0
                        && destDocumentTotalCost.abs().compareTo(srcAllTotalCost.abs()) > 0) {
            String errorStr = "";
            if (errorSb.length() > 0) {
                errorStr = errorSb.toString();
            }
            String msg = String.format(ResManager.loadKDString("目标单（单号：%1$s）指定总成本大于源单的总成本，请重新指定目标单的成本。",
                    "GroupRelationCostCalculator_2", "fi-calx-algox", new Object[0]), errorStr);
            throw new KDBizException(msg);
        }
        // 目标单数量方向不一致时，按源单单价计算
        if (!isDestSameSignum) {
            // The price-based path draws on the same remainder maps, so the child group's source
            // share is consumed just as in the weighted path below.
            calculateDestCostBySrcPrice(groupRecord, calbycostelement, srcLastQty, srcLastCost, childGroup);
            return;
        }
        for (BillGroupRecord.ChildGroupInfo childInfo : childGroup.values()) {
            Long childEntryId = childInfo.getEntryId();
            LocalRow row = rowMap.get(childEntryId);
            Boolean ischargeoffed = childInfo.ischargeoffed();

            if (thisGroupSrcIds.contains(row.getEntryId())) {
                // The direction of the first source met becomes the source direction for the whole
                // child group.
                if (srcQtySignum == 0) {
                    srcQtySignum = (int) row.getBaseqty().signum();
                }
                BigDecimal occupiedQty = childInfo.getOccupiedqty();
                BigDecimal lastQty = srcLastQty.get(childEntryId);
                srcCurrencyId = row.getLocalcurrencyid();
                if (calbycostelement) {
                    for (Long costField : groupRecord.getCostFields()) {
                        BigDecimal cost = srcTotalCost.get(costField);
                        String key = childEntryId + "_" + costField;
                        BigDecimal thisCost = null;
                        // A source whose occupied quantity equals what it has left takes the whole
                        // remaining cost, which absorbs rounding. Example at precision 2: cost
                        // 100, base qty 3, occupied 1 in each of three child groups gives 33.33,
                        // 33.33, then the remaining 33.34.
                        if (occupiedQty.compareTo(lastQty) == 0) {
                            // 最后一个节点，获取剩余金额
                            thisCost = srcLastCost.get(key);
                        } else {
                            thisCost = row.getCost(costField).multiply(occupiedQty).divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP);
                            int signum = (int) row.getCost(costField).signum();
                            // The share keeps the sign of the source cost whatever the signs of
                            // the quantities: cost -100, base qty -3, occupied 1 gives -100 / -3 =
                            // 33.33, turned into -33.33.
                            thisCost = thisCost.abs().multiply(new BigDecimal(signum));
                        }
                        // 记录这个分录数量的剩余，等待多个成组序号计算成本
                        srcLastCost.put(key, srcLastCost.get(key).subtract(thisCost));
                        if (cost != null) {
                            cost = cost.add(thisCost);
                        } else {
                            cost = thisCost;
                        }
                        srcTotalCost.put(costField, cost);
                    }

                } else {
                    // Same allocation keyed by column name when costs are not kept per element;
                    // calbycostelement is fixed for the call, so srcTotalCost never mixes Long and
                    // String keys.
                    for (String costField : groupRecord.getCostColumn()) {
                        String key = childEntryId + "_" + costField;
                        BigDecimal thisCost = null;
                        BigDecimal cost = srcTotalCost.get(costField);
                        if (occupiedQty.compareTo(lastQty) == 0) {
                            // 最后一个节点，获取剩余金额
                            thisCost = srcLastCost.get(key);
                        } else {
                            thisCost = row.getCost(costField).multiply(occupiedQty).divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP);
                            int signum = (int) row.getCost(costField).signum();
                            thisCost = thisCost.abs().multiply(new BigDecimal(signum));
                        }
                        // 记录这个分录数量的剩余，等待多个成组序号计算成本
                        srcLastCost.put(key, srcLastCost.get(key).subtract(thisCost));
                        if (cost != null) {
                            cost = cost.add(thisCost);
                        } else {
                            cost = thisCost;
                        }
                        srcTotalCost.put(costField, cost);
                    }
                }
                // totalSrcQty sums occupied quantities rather than base quantities, so it is the
                // amount this child group takes from its sources.
                srcLastQty.put(childEntryId, lastQty.subtract(occupiedQty));
                // 源单总数量
                totalSrcQty = totalSrcQty.add(occupiedQty);
            } else {
                // 目标单分录
                destQtyMap.put(childEntryId, row.getBaseqty());
                // A null current period counts as 0 in the period test below.
                Long periodId = paramCache.getCurrentPeriod(row.getCostaccountid());
                periodId = periodId == null ? 0L : periodId;
                destCurrencyId = row.getLocalcurrencyid();
                destAmtPrecision = row.getAmtprecision();
                destExratetable = row.getExratetable();
                convertMode = row.getConvertMode();
                String costpricesource = row.getCostpricesource();

                costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                // 取决于账户体系的卡片是否覆盖拆卸出库的成本归集
                boolean coverdesigoutcost = commonInfo.isCoverdesigoutcost();
                // Only a destination in or after its current period and without designated cost
                // takes a share; charged-off ones join destChildInfo but add no weight.
                if (row.getPeriodid().compareTo(periodId) >= 0 && !CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(row, coverdesigoutcost) ) {
                    if (row.getPeriodid().compareTo(periodId) >= 0) {
                        destChildInfo.put(row, childInfo);
                        if (!ischargeoffed) {
                            totalDestWeight = totalDestWeight.add(childInfo.getWeight());
                        }
                    }
                } else {
                    // A destination in an earlier period, or with designated cost, keeps its own
                    // cost: unless charged off, its absolute cost and quantity are taken out of
                    // the source totals, so the rest goes to the remaining destinations. Example:
                    // source total 100 over qty 10 and a fixed destination holding 30 over qty 3
                    // leave 70 over qty 7.
                    if (ischargeoffed) {
                        continue;
                    }
                    // If no source has been summed yet, each group field starts at minus this
                    // destination's cost and later sources add onto it, so the order of sources
                    // and destinations in the child group gives the same totals.
                    if (srcTotalCost.entrySet().isEmpty()) {
                        if (calbycostelement) {
                            for (Long costField : groupRecord.getCostFields()) {
                                srcTotalCost.put(costField,BigDecimal.ZERO.subtract(row.getCost(costField).abs()));
                            }
                        } else {
                            for (String costField : groupRecord.getCostColumn()) {
                                srcTotalCost.put(costField, BigDecimal.ZERO.subtract(row.getCost(costField).abs()));
                            }
                        }
                    } else {
                        // put on a key already present only replaces the value, so updating while
                        // iterating entrySet leaves the iteration valid.
                        for (Map.Entry<Object, BigDecimal> entry : srcTotalCost.entrySet()) {
                            Object costField = entry.getKey();
                            if (calbycostelement){
                                srcTotalCost.put(costField, entry.getValue().subtract(row.getCost((Long) costField).abs()));
                            }else {
                                srcTotalCost.put(costField, entry.getValue().subtract(row.getCost((String) costField).abs()));
                            }
                        }
                    }
                    totalSrcQty = totalSrcQty.subtract(row.getBaseqty().abs());
                }
            }
        }

        // Nothing to allocate when every destination was set aside above.
        if (destChildInfo.isEmpty()) {
            // 没有未计算的目标单或者非待处理目标单
            return;
        }
        if (srcCurrencyId == null) {
            // 没有源单
            return;
        }
        // Only the last destination's currency is compared, and all source totals are converted
        // into it before allocation.
        if (!srcCurrencyId.equals(destCurrencyId)) {
            exchangeAmt(srcTotalCost, srcCurrencyId, destCurrencyId, destAmtPrecision, destExratetable, convertMode);
        }

        // 根据权重把源单总数据分摊到目标单上
        if (groupRecord.isCompleted() || totalSrcQty.compareTo(BigDecimal.ZERO) == 0) {
            // Completed groups, or ones whose source quantity nets to zero where a per-unit split
            // would divide by zero, are split by weight; the rest are split by quantity share, so
            // source total 300 over quantity 10 gives a destination of quantity 4 a share of 120.
            // Sorting fixes which destination comes last and takes the remainder.
            LinkedHashMap<LocalRow,BillGroupRecord.ChildGroupInfo> sortDestChildInfo = sortDestChildInfo(destChildInfo);
            // 全部占用完成或源单数量为零时，按目标单权重分摊源单总成本
            divideByQty(srcTotalCost, sortDestChildInfo, totalDestWeight, groupRecord, calbycostelement, destQtyMap, srcQtySignum);
        } else {
            // 按照目标单真实数量，记录每张目标单分录本次应该承担的组件总成本。
            mutiplyByUnitCost(srcTotalCost, destChildInfo, totalSrcQty, calbycostelement);
        }
    }

    /**
     * Orders destinations by the natural order of audit time, ties broken by cost price source,
     * and returns a LinkedHashMap so that divideByQty iterates in that order.
     */
    private LinkedHashMap<LocalRow, BillGroupRecord.ChildGroupInfo> sortDestChildInfo(Map<LocalRow, BillGroupRecord.ChildGroupInfo> destChildInfo) {
        List<LocalRow> allLocalRows = new ArrayList<>(4);
        allLocalRows.addAll(destChildInfo.keySet());
        allLocalRows.sort(Comparator.comparing(LocalRow::getAuditTime).thenComparing(LocalRow::getCostpricesource));
        LinkedHashMap<LocalRow, BillGroupRecord.ChildGroupInfo> sortMap = new LinkedHashMap<>(4);
        for (LocalRow localRow : allLocalRows) {
            sortMap.put(localRow, destChildInfo.get(localRow));
        }
        return sortMap;
    }


    /**
     * Used when destination quantities point in both directions. Source shares are drawn from the
     * remainders as in calculateChildGroup but without forcing each share's sign, and every
     * destination takes part: no period, designated-cost or charge-off filtering and no weights.
     * Each destination gets source cost times its quantity over the occupied source total, and the
     * rounding difference may go to the largest destination.
     */
    private void calculateDestCostBySrcPrice(BillGroupRecord groupRecord, boolean calbycostelement, Map<Long, BigDecimal> srcLastQty,
                                             Map<String, BigDecimal> srcLastCost, Map<Long, BillGroupRecord.ChildGroupInfo> childGroup) {

        // 源单总成本
        Map<Object, BigDecimal> srcTotalCost = new HashMap<>();
        // 源单总数量
        BigDecimal totalSrcQty = BigDecimal.ZERO;
        // totalDestQty is signed, so opposite quantities cancel: 5 and -2 give 3.
        BigDecimal totalDestQty = BigDecimal.ZERO;
        // 参与分摊的目标单分录
        Map<LocalRow, BillGroupRecord.ChildGroupInfo> destChildInfo = new HashMap<>();
        Long destCurrencyId = null;
        Long srcCurrencyId = null;
        Integer destAmtPrecision = null;
        Long destExratetable = null;
        String convertMode = null;

        Set<Long> thisGroupSrcIds = groupRecord.getSrcEntryIds();
        for (BillGroupRecord.ChildGroupInfo childInfo : childGroup.values()) {
            Long childEntryId = childInfo.getEntryId();
            LocalRow row = rowMap.get(childEntryId);
            if (thisGroupSrcIds.contains(row.getEntryId())) {
                BigDecimal occupiedQty = childInfo.getOccupiedqty();
                BigDecimal lastQty = srcLastQty.get(childEntryId);
                srcCurrencyId = row.getLocalcurrencyid();
                if (calbycostelement) {
                    for (Long costField : groupRecord.getCostFields()) {
                        BigDecimal cost = srcTotalCost.get(costField);
                        String key = childEntryId + "_" + costField;
                        BigDecimal thisCost = null;
                        if (occupiedQty.compareTo(lastQty) == 0) {
                            // 最后一个节点，获取剩余金额
                            thisCost = srcLastCost.get(key);
                        } else {
                            thisCost = row.getCost(costField).multiply(occupiedQty).divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP);
                        }
                        // 记录这个分录数量的剩余，等待多个成组序号计算成本
                        srcLastCost.put(key, srcLastCost.get(key).subtract(thisCost));
                        if (cost != null) {
                            cost = cost.add(thisCost);
                        } else {
                            cost = thisCost;
                        }
                        srcTotalCost.put(costField, cost);
                    }

                } else {
                    for (String costField : groupRecord.getCostColumn()) {
                        String key = childEntryId + "_" + costField;
                        BigDecimal thisCost = null;
                        BigDecimal cost = srcTotalCost.get(costField);
                        if (occupiedQty.compareTo(lastQty) == 0) {
                            // 最后一个节点，获取剩余金额
                            thisCost = srcLastCost.get(key);
                        } else {
                            thisCost = row.getCost(costField).multiply(occupiedQty).divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP);
                        }
                        // 记录这个分录数量的剩余，等待多个成组序号计算成本
                        srcLastCost.put(key, srcLastCost.get(key).subtract(thisCost));
                        if (cost != null) {
                            cost = cost.add(thisCost);
                        } else {
                            cost = thisCost;
                        }
                        srcTotalCost.put(costField, cost);
                    }
                }
                srcLastQty.put(childEntryId, lastQty.subtract(occupiedQty));
                // 源单总数量
                totalSrcQty = totalSrcQty.add(occupiedQty);
            } else {
                // 目标单分录
                destCurrencyId = row.getLocalcurrencyid();
                destAmtPrecision = row.getAmtprecision();
                destExratetable = row.getExratetable();
                convertMode = row.getConvertMode();
                destChildInfo.put(row, childInfo);
                // 目标单总数量
                totalDestQty = totalDestQty.add(row.getBaseqty());
            }
        }

        if (destChildInfo.isEmpty()) {
            // 没有未计算的目标单或者非待处理目标单
            return;
        }
        if (srcCurrencyId == null) {
            // 没有源单
            return;
        }
        if (!srcCurrencyId.equals(destCurrencyId)) {
            exchangeAmt(srcTotalCost, srcCurrencyId, destCurrencyId, destAmtPrecision, destExratetable, convertMode);
        }

        // Example: a completed group with occupied source total 3 and destination quantities 5 and
        // -2 (net 3) turns on the remainder step; a net of 4 leaves it off.
        mutiplyByUnitCost(srcTotalCost, destChildInfo, totalSrcQty, calbycostelement, groupRecord.isCompleted() && totalSrcQty.compareTo(totalDestQty) == 0);
    }

    /**
     * Converts each source total in place into the destination currency, using the rate found in
     * the destination's rate table for the current date. Convert mode "1" multiplies by the rate
     * and any other mode divides; both round half-up (mode 4) to the destination amount precision.
     * Example: cost 100 and rate 7.1 at precision 2 give 710.00 under "1" and 14.08 otherwise.
     */
    protected void exchangeAmt(Map<Object, BigDecimal> srcTotalCost, Long srcCurrencyId, Long destCurrencyId, Integer destAmtPrecision, Long destExratetable, String convertMode) {
        // 获取汇率
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(destExratetable, srcCurrencyId, destCurrencyId, convertMode, new Date());
        // A missing rate is reported with the rate table and currency names loaded from cache:
        // mode "1" reports a missing direct rate, other modes a missing indirect one.
        if (exchangeRate == null) {
            DynamicObject exchangeRateObj = BusinessDataServiceHelper.loadSingleFromCache(destExratetable, "bd_exratetable", "id,number,name");
            Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache(new Object[]{srcCurrencyId, destCurrencyId}, "bd_currency");
            StringBuilder errorInfo = new StringBuilder();
            if (convertMode.equals("1")) {
                errorInfo.append(String.format(ResManager.loadKDString("汇率表“%1$s”中不存在由“%2$s”至“%3$s”的直接汇率。",
                        "GroupBillHolder_7", "fi-calx-algox", new Object[0]), exchangeRateObj.getString("name")
                        , currencyMap.get(srcCurrencyId).getString("name"), currencyMap.get(destCurrencyId).getString("name")));
            } else {
                errorInfo.append(String.format(ResManager.loadKDString("汇率表“%1$s”中不存在由“%2$s”至“%3$s”的间接汇率。",
                        "GroupBillHolder_8", "fi-calx-algox", new Object[0]), exchangeRateObj.getString("name")
                        , currencyMap.get(srcCurrencyId).getString("name"), currencyMap.get(destCurrencyId).getString("name")));
            }
            throw new KDBizException(errorInfo.toString());
        }

        for (Map.Entry<Object, BigDecimal> entry : srcTotalCost.entrySet()) {
            BigDecimal cost = entry.getValue();
            if ("1".equals(convertMode)) {
                cost = cost.multiply(exchangeRate).setScale(destAmtPrecision, 4);
            } else {
                cost = cost.divide(exchangeRate, destAmtPrecision, 4);
            }
            srcTotalCost.put(entry.getKey(), cost);
        }
    }

    /**
     * Adds to each destination's group cost its quantity share of every source total: the total
     * times base qty over totalSrcQty, rounded half-up at the destination's amount precision.
     * Shares are not reconciled to the total afterwards. totalSrcQty is non-zero here because
     * calculateChildGroup sends the zero case to divideByQty.
     */
    private void mutiplyByUnitCost(Map<Object, BigDecimal> srcTotalCost, Map<LocalRow, BillGroupRecord.ChildGroupInfo> destChildInfo, BigDecimal totalSrcQty, boolean calbycostelement) {
        for (LocalRow destRow : destChildInfo.keySet()) {
            for (Map.Entry<Object, BigDecimal> entry : srcTotalCost.entrySet()) {
                Object costField = entry.getKey();
                // 按目标单数量占源单总数量的比例分摊
                BigDecimal groupCost = entry.getValue().multiply(destRow.getBaseqty())
                        .divide(totalSrcQty, destRow.getAmtprecision(), RoundingMode.HALF_UP);
                BigDecimal currentGroupCost = destRow.getGroupCost(costField);
                currentGroupCost = currentGroupCost == null ? BigDecimal.ZERO : currentGroupCost;
                destRow.setGroupCost(costField, currentGroupCost.add(groupCost));
            }
        }
    }

    /**
     * Allocates like the overload above, but only to destinations in or after their current
     * period, and tracks the one with the largest absolute quantity, where a tie goes to the later
     * row because of <=. When isCompleted, each field's difference between the source total and
     * the destinations' total is added to that row. Example: 100 over three destinations of
     * quantity 1 from source quantity 3 gives 33.33 each, then 0.01 goes to the row iterated last.
     */
    private void mutiplyByUnitCost(Map<Object, BigDecimal> srcTotalCost, Map<LocalRow, BillGroupRecord.ChildGroupInfo> destChildInfo, BigDecimal totalSrcQty, boolean calbycostelement, boolean isCompleted) {

        LocalRow maxQtyRow = null;
        BigDecimal destMaxQty = BigDecimal.ZERO;
        for (LocalRow destRow : destChildInfo.keySet()) {
            Long periodId = paramCache.getCurrentPeriod(destRow.getCostaccountid());
            periodId = periodId == null ? 0L : periodId;
            if (destRow.getPeriodid().compareTo(periodId) >= 0) {
                for (Map.Entry<Object, BigDecimal> entry : srcTotalCost.entrySet()) {
                    Object costField = entry.getKey();
                    // 按目标单数量占源单总数量的比例分摊
                    BigDecimal groupCost = entry.getValue().multiply(destRow.getBaseqty())
                            .divide(totalSrcQty, destRow.getAmtprecision(), RoundingMode.HALF_UP);
                    BigDecimal currentGroupCost = destRow.getGroupCost(costField);
                    currentGroupCost = currentGroupCost == null ? BigDecimal.ZERO : currentGroupCost;
                    destRow.setGroupCost(costField, currentGroupCost.add(groupCost));
                }

                if (destMaxQty.compareTo(destRow.getBaseqty().abs()) <= 0) {
                    destMaxQty = destRow.getBaseqty().abs();
                    maxQtyRow = destRow;
                }
            }
        }

        // The destination total counts every destination: allocated rows by their group cost, the
        // others by their own element or column cost.
        if (isCompleted) {
            Map<Object, BigDecimal> destTotalCost = new HashMap<>(srcTotalCost.size());
            for (LocalRow destRow : destChildInfo.keySet()) {
                Long periodId = paramCache.getCurrentPeriod(destRow.getCostaccountid());
                periodId = periodId == null ? 0L : periodId;
                if (destRow.getPeriodid().compareTo(periodId) >= 0) {
                    for (Map.Entry<Object, BigDecimal> entry : destRow.getGroupCostAmtMap().entrySet()) {
                        Object costField = entry.getKey();
                        BigDecimal destCost = destTotalCost.get(costField);
                        destCost = destCost == null ? BigDecimal.ZERO : destCost;
                        destTotalCost.put(costField, destCost.add(entry.getValue()));
                    }
                } else {
                    if(calbycostelement){
                        Map<Long, BigDecimal> costMap = destRow.getElementCostMap();
                        for (Map.Entry<Long, BigDecimal> entry : costMap.entrySet()) {
                            Long costField = entry.getKey();
                            BigDecimal destCost = destTotalCost.get(costField);
                            destCost = destCost == null ? BigDecimal.ZERO : destCost;
                            destTotalCost.put(costField, destCost.add(entry.getValue()));
                        }
                    }else{
                        Map<String, BigDecimal> costMap = destRow.getEntryCostMap();
                        for (Map.Entry<String, BigDecimal> entry : costMap.entrySet()) {
                            String costField = entry.getKey();
                            BigDecimal destCost = destTotalCost.get(costField);
                            destCost = destCost == null ? BigDecimal.ZERO : destCost;
                            destTotalCost.put(costField, destCost.add(entry.getValue()));
                        }
                    }
                }
            }
            for (Map.Entry<Object, BigDecimal> entry : srcTotalCost.entrySet()) {
                Object costField = entry.getKey();
                BigDecimal diffCost = entry.getValue().subtract(destTotalCost.get(costField));
                if (diffCost.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // maxQtyRow stays null only when no destination passed the period test, and then
                // the difference is not placed anywhere.
                if (maxQtyRow != null) {
                    BigDecimal currentGroupCost = maxQtyRow.getGroupCost(costField);
                    currentGroupCost = currentGroupCost == null ? BigDecimal.ZERO : currentGroupCost;
                    maxQtyRow.setGroupCost(costField, currentGroupCost.add(diffCost));
                }
            }
        }
    }

    /**
     * Splits each source total over the sorted destinations by weight, then scales each share by
     * the destination's base quantity over its occupied quantity. All but the last get total times
     * weight over totalDestWeight, rounded half-up and negated when their quantity opposes the
     * source direction; the last gets the signed total minus what the others received, so the
     * unscaled shares add back up to the total. The group cost is set, not added to.
     */
    private void divideByQty(Map<Object, BigDecimal> srcTotalCost, Map<LocalRow, BillGroupRecord.ChildGroupInfo> destChildInfo, BigDecimal totalDestWeight,
                             BillGroupRecord groupRecord, boolean calbycostelement, Map<Long, BigDecimal> destQtyMap, int srcQtySignum) {

        BigDecimal totalDestQty = BigDecimal.ZERO;
        // 目标单总数量
        for (BigDecimal qty : destQtyMap.values()) {
            totalDestQty = totalDestQty.add(qty);
        }

        // destCostSigum is the sign the last destination's remainder starts from: a net
        // destination direction opposite to the sources gives -1, and a zero net gives 0, leaving
        // the remainder as minus the shares already handed out.
        int destCostSigum = totalDestQty.signum() * srcQtySignum;

        Map<Object, BigDecimal> currentTotalCostMap = new HashMap<>();
        int destSize = destChildInfo.size();
        int i = 0;
        for (Map.Entry<LocalRow, BillGroupRecord.ChildGroupInfo> rowEntry : destChildInfo.entrySet()) {
            LocalRow destRow = rowEntry.getKey();
            BillGroupRecord.ChildGroupInfo childInfo = rowEntry.getValue();
            Boolean ischargeoffed = childInfo.ischargeoffed();
            // 目标单数量异方向，直接取负
            int destQtySignum = destQtyMap.get(childInfo.getEntryId()).signum();
            // Example: source direction 1 and destination quantity -4 multiply to -1, so the share
            // is negated; a zero quantity never negates.
            boolean isNegate = (destQtySignum * srcQtySignum) == -1;

            // Example at precision 2, with each quantity equal to its occupied quantity: total
            // 100, weights 1 and 3 over total weight 4, same direction; the first destination gets
            // 25 and the last gets 100 - 25 = 75.
            if (i == destSize - 1) {
                for (Map.Entry<Object, BigDecimal> entry : srcTotalCost.entrySet()) {
                    Object costField = entry.getKey();
                    BigDecimal currentTotalCost = currentTotalCostMap.get(costField);
                    currentTotalCost = currentTotalCost == null ? BigDecimal.ZERO : currentTotalCost;

                    // 最后一行取剩余成本，保证分摊后总成本一致
                    BigDecimal groupCost = entry.getValue().multiply(new BigDecimal(destCostSigum)).subtract(currentTotalCost);
                    // A destination with base qty 4 and occupied qty 2 receives twice its share; a
                    // zero occupied quantity makes the division throw ArithmeticException.
                    destRow.setGroupCost(costField, groupCost.multiply(destRow.getBaseqty().abs())
                            // 按目标单数量与占用数量的比例折算
                            .divide(childInfo.getOccupiedqty().abs(), destRow.getAmtprecision(), RoundingMode.HALF_UP));
                }
            } else {
                for (Map.Entry<Object, BigDecimal> entry : srcTotalCost.entrySet()) {
                    Object costField = entry.getKey();
                    // The zero-weight check runs only for destinations before the last, so a lone
                    // destination never reaches it.
                    if (BigDecimal.ZERO.compareTo(totalDestWeight) == 0) {
                        throw new KDBizException(ResManager.loadKDString("成组关系权重为零，请检查成组关系记录以及成组关系配置。",
                                "GroupBillHolder_6", "fi-calx-algox", new Object[0]));
                    }
                    BigDecimal groupCost = entry.getValue().multiply(childInfo.getWeight())
                            .divide(totalDestWeight, destRow.getAmtprecision(), RoundingMode.HALF_UP);

                    if (isNegate) {
                        groupCost = groupCost.negate();
                    }
                    destRow.setGroupCost(costField, groupCost.multiply(destRow.getBaseqty().abs())
                            // 按目标单数量与占用数量的比例折算
                            .divide(childInfo.getOccupiedqty().abs(), destRow.getAmtprecision(), RoundingMode.HALF_UP));
                    // A charged-off destination still gets its share, but the share is left out of
                    // the running total, so the last destination's remainder covers that amount as
                    // well.
                    if (!ischargeoffed) {
                        BigDecimal currentTotalCost = currentTotalCostMap.get(costField);
                        if (currentTotalCost == null) {
                            currentTotalCost = groupCost;
                        } else {
                            currentTotalCost = currentTotalCost.add(groupCost);
                        }
                        currentTotalCostMap.put(costField, currentTotalCost);
                    }
                }
            }
            i++;
        }
    }

    /**
     * Returns the live map, so callers see entries added later and their changes act on this
     * holder.
     */
    public Map<Long, BillGroupRecord> getDestRowRecordMap() {
        return destRowRecordMap;
    }

    /**
     * Live map from source entry id to every record it feeds, with one element per item naming the
     * entry.
     */
    public Map<Long, List<BillGroupRecord>> getSrcRowRecordMap() {
        return srcRowRecordMap;
    }

    /**
     * Must run before addGroupRecord, since every group-info lookup reads its RowMeta from this
     * object.
     */
    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    /**
     * Holds the standard-cost copies built alongside the rowMap rows. Group calculation here
     * writes only to rowMap rows, so these keep the signed values read from the item.
     */
    public Map<Long, LocalRow> getOldMap() {
        return oldMap;
    }


}
