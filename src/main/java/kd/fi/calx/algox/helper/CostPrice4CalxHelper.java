/*
 * Finds an outbound unit cost per cost sub-element for one cost record or cost adjustment entry by
 * walking the enabled price scheme configured for a price object. The constructor builds extra
 * dimension select fragments, loads the cost price types with their plugin class names, and
 * collects calculation ranges that have entries. getPriceFromEntryId loads the target row, derives
 * its price dimensions and a cache key, then tries each scheme entry in order. An entry either
 * runs an external plugin or queries cost records or balances and applies price principle A, B or
 * C with the price expression. Results, failures included, are cached per key, and schemes,
 * expressions, earlier periods and period types are cached lazily in instance maps, so repeated
 * calls on one instance reuse them.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.processor.IBizPlugin;
import kd.fi.calx.algox.util.DateUtils;

public class CostPrice4CalxHelper {
    private static Log log = LogFactory.getLog(CostPrice4CalxHelper.class);
    private static final String BOS_FI_CALXALGOX = "fi-calx-algox";
    /**
     * Id of the cal_costprice record whose entries are loaded in the constructor as the cost price
     * types, keyed by entry.pricenum.
     */
    private static final long costPricePageId = 752057291171328000L;
    /**
     * Id of the cal_pricelib record whose detail entries supply the price expressions read by
     * getSrcExp.
     */
    private static final long priceLibPageId = 747819409392815104L;
    /**
     * Sub-element id under which a plugin price is stored, since a plugin returns one price per
     * entry with no sub-element split.
     */
    private static final long resultCostSubElementId = 773175233367685120L;
    /**
     * Splits a price expression on + - * / and parentheses so only operand names remain, e.g.
     * "actualcost/baseqty" yields actualcost and baseqty.
     */
    private static final String splitRegExp = "[\\+\\-\\*\\/\\(\\)]";
    /**
     * Built on first use by getMatchPriceScheme and keyed by priceobject; when two enabled schemes
     * share a price object, the one loaded later replaces the earlier.
     */
    private Map<String, DynamicObject> priceSchemeMap = null;
    /**
     * Built on first use by getPriceLibMap and keyed by price number; only detail entries are
     * loaded.
     */
    private Map<String, DynamicObject> priceLibMap = null;
    /**
     * Comma-joined operand names of each scheme entry's expression, keyed by scheme entry id.
     */
    private Map<Long, String> srcVarsMap = new HashMap<>(16);
    /**
     * Price expression of each scheme entry, keyed by scheme entry id; empty results are not
     * stored, so they are looked up again on every call.
     */
    private Map<Long, String> srcExpMap = new HashMap<>(16);
    /**
     * Cost price type rows keyed by entry.pricenum, filled once in the constructor; these rows
     * supply the source entity, bill filter, previous period count and price principle.
     */
    private Map<String, DynamicObject> costPriceTypeMap = null;
    /**
     * Plugin class name per cost price number; an empty value sends getPriceFromEntryId down the
     * built-in query path.
     */
    private Map<String, String> costPriceExtPluginMap = new HashMap<>(16);
    private Map<String, QFilter> costPriceTypeBaseFilterMap = new HashMap<>(16);
    private Map<Long, DynamicObject> costAccountCurrentPeriodMap = new HashMap<>(16);
    private Map<Long, DynamicObjectCollection> beforePeriodCols = new HashMap<>(16);
    private Map<Long, Long> periodTypeMap = new HashMap<>(16);
    /**
     * Results keyed by getCostPriceDimKey, so entries sharing a scheme and the same dimension
     * values get the same answer. A failure raised before the key is built is stored under the
     * default key errMsg.
     */
    private Map<String, CostPriceResultInfo> costPriceResultInfoMap = new HashMap<>(16);
    /**
     * 其他分摊维度
     */
    private StringBuilder cal_balance_ex = new StringBuilder();
    /**
     * Extra select fragments for the cost record and cost adjustment target queries, built in the
     * constructor and appended in selectFields; each starts with a comma.
     */
    private StringBuilder cal_costrecord_ex = new StringBuilder();
    private StringBuilder cal_costadjustbill_ex = new StringBuilder();
    /**
     * Maps a dimension name to its query path on the cost record, used in
     * getQuerySrcCostRecordFilter so a target value is compared against the matching source
     * column.
     */
    private Map<String, String> costRecordFieldMap = new HashMap<>(16);
    /**
     * Chooses between the cal_bal uncompress service path and the cal_balance plus
     * cal_balance_detail path in getSrcDataSet.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Ids of audited, enabled calculation ranges with at least one entry; getPriceDimensionList
     * uses calrange as the dimension only for these.
     */
    private Set<Long> notEmptyCalRangeIds = new HashSet<>(16);
    /**
     * Sub-element ids allowed per scheme id; a missing or empty set means sources are not
     * restricted by sub-element.
     */
    private Map<Long, Set<Long>> currentSubElementsMap = new HashMap<>();

    /**
     * Setup order matters: the dimension fragments and field map must exist before selectFields
     * and the filter builders run, and the cost price types must be loaded before any scheme entry
     * is priced.
     */
    public CostPrice4CalxHelper() {
        // 出入库的匹配关系
        costRecordFieldMap.put("calorg", "calorg");
        costRecordFieldMap.put("costaccount", "costaccount");
        costRecordFieldMap.put("material", "entry.material");
        costRecordFieldMap.put("owner", "entry.owner");
        costRecordFieldMap.put("storageorgunit", "storageorgunit");
        costRecordFieldMap.put("warehouse", "entry.warehouse");
        costRecordFieldMap.put("location", "entry.location");
        costRecordFieldMap.put("lot", "entry.lot");
        costRecordFieldMap.put("project", "entry.project");
        costRecordFieldMap.put("assist", "entry.assist");
        costRecordFieldMap.put("calrange", "entry.calrange");

        // Joins the divide basis and calculation dimension lists into one array, e.g. "a,b" and
        // "c" give a, b and c.
        String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionStr = CommonSettingHelper.getCalDimensionStr();
        String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");
        MainEntityType costRecordDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        MainEntityType costAdjustDataEntity = EntityMetadataCache.getDataEntityType("cal_costadjustbill");
        // Dimensions already present in the fixed select strings of selectFields; they are skipped
        // so no column is selected twice.
        List<String> calDimList = Arrays.<String>asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));
        for (String dim : calRealDims) {
            if (calDimList.contains(dim)) {
                continue;
            }
            // 期初余额表
            cal_balance_ex.append(',');
            cal_balance_ex.append(dim);
            // 出库成本项
            IDataEntityProperty costRecordEntity = costRecordDataEntity.findProperty(dim);
            if (costRecordEntity != null && costRecordEntity.getParent() instanceof EntryType) {
                String entryName = costRecordEntity.getParent().getName();
                cal_costrecord_ex.append(',');
                cal_costrecord_ex.append(entryName);
                cal_costrecord_ex.append('.');
                cal_costrecord_ex.append(dim);
                cal_costrecord_ex.append(" as ");
                cal_costrecord_ex.append(dim);
                costRecordFieldMap.put(dim, entryName + "." + dim);
            } else {
                cal_costrecord_ex.append(',');
                cal_costrecord_ex.append(dim);
                costRecordFieldMap.put(dim, dim);
            }
            // 成本调整单
            IDataEntityProperty costAdjustEntity = costAdjustDataEntity.findProperty(dim);
            if (costAdjustEntity != null && costAdjustEntity.getParent() instanceof EntryType) {
                String entryName = costAdjustEntity.getParent().getName();
                cal_costadjustbill_ex.append(',');
                cal_costadjustbill_ex.append(entryName);
                cal_costadjustbill_ex.append('.');
                cal_costadjustbill_ex.append(dim);
                cal_costadjustbill_ex.append(" as ");
                cal_costadjustbill_ex.append(dim);
            } else {
                cal_costadjustbill_ex.append(',');
                cal_costadjustbill_ex.append(dim);
            }
        }

        costPriceTypeMap = new HashMap<>(16);
        QFilter costPriceFilter = new QFilter("id", QCP.equals, costPricePageId);
        // Loads every entry of the cost price type record; the plugin column decides per price
        // number whether a plugin or the built-in query prices it.
        DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.entityobject.number,entry.billfilter_tag,entry.priceplugin.plugin,entry.beforeperiod, entry.type"
                , costPriceFilter.toArray());
        for (DynamicObject dynamicObject : costPrices) {
            costPriceTypeMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
            costPriceExtPluginMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject.getString("entry.priceplugin.plugin"));
        }

        // Only audited (status C) and enabled calculation ranges count.
        QFilter filter = new QFilter("status",QCP.equals,"C");
        filter.and("enable",QCP.equals,"1");
        Map<Object,DynamicObject> calrangeMap  = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",filter.toArray());
        for(DynamicObject info : calrangeMap.values()){
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            if(entry!=null && entry.size()>0){
                notEmptyCalRangeIds.add(Long.valueOf(info.getLong("id")));
            }
        }

        // Loaded once here, so sub-element changes made after construction are not seen by this
        // instance.
        currentSubElementsMap = CostPriceSubelementHelper.getSubelementMapByScheme();
    }

    /**
     * Returns a price result for one entry and never lets an exception escape the try: any error
     * becomes a failed result that is cached under the same key. Header entity names are first
     * mapped to their sub-entities because selectFields and getDestFilter only recognise those
     * names.
     */
    public CostPriceResultInfo getPriceFromEntryId(String calEntity, Long id, Long entryId, String priceObject) {
        String errmsg = "";
        String costPriceSchemeNum = "";
        String costPriceSchemeName = "";
        CostPriceResultInfo resultInfo = null;
        // Stays errMsg when the scheme lookup or target query throws, so such failures share one
        // cache slot.
        String costPriceDimKey = "errMsg";
        if ("cal_costrecord".equals(calEntity)) {
            calEntity = "cal_costrecord_subentity";
        } else if ("cal_costadjustbill".equals(calEntity)) {
            calEntity = "cal_costadjust_subentity";
        }
        // The Algo context is closed on every exit, including the early returns on a cache hit or
        // a found price.
        try(AlgoContext context = Algo.newContext()){
            // 获取匹配的取价配置
            DynamicObject matchSchemeInfo = getMatchPriceScheme(priceObject);
            costPriceSchemeNum = matchSchemeInfo.getString("number");
            costPriceSchemeName = matchSchemeInfo.getString("name");
            Long schemeId = matchSchemeInfo.getLong("id");
            // 获取目标对象值
            DynamicObject destDynamicObject =
                    QueryServiceHelper.queryOne(calEntity, selectFields(calEntity + "_dest"), getDestFilter(calEntity, id, entryId).toArray());
            // The dimension list depends on both the scheme's price dimension and the target's own
            // divide basis and calendar of fields, so the key below differs per target even within
            // one scheme.
            List<String> dimensionList = getPriceDimensionList(matchSchemeInfo, destDynamicObject);
            // 需要根据分摊维度及结算表生成缓存key
            costPriceDimKey = getCostPriceDimKey(matchSchemeInfo, dimensionList, destDynamicObject);
            // A cached failure is returned the same way as a cached success.
            resultInfo = costPriceResultInfoMap.get(costPriceDimKey);
            if (resultInfo != null) {
                log.info("分录id"+entryId+"取价结果为"+resultInfo);
                // 存在,直接返回
                return resultInfo;
            }
            // 获取取价配置的配置项信息，依次取价，取到结果即返回
            DynamicObjectCollection entryentitys = matchSchemeInfo.getDynamicObjectCollection("entry");
            for (DynamicObject dynamicObject : entryentitys) {
                String costPriceNum = dynamicObject.getString("costprice");
                String pluginName = costPriceExtPluginMap.get(costPriceNum);
                if (StringUtils.isEmpty(pluginName)) {
                    resultInfo = getCostPriceFormMatchSchemeEntry(dynamicObject, destDynamicObject, dimensionList, priceObject, schemeId);
                    // Null means no source rows, an unknown price principle, or no row with a
                    // non-zero price, so the next entry is tried.
                    if (resultInfo == null) {
                        continue;
                    }
                    resultInfo.setSrcSchemeNum(costPriceSchemeNum);
                    resultInfo.setSrcSchemeName(costPriceSchemeName);
                    // For a built-in result, success and detail are both true, so this call leaves
                    // the result unchanged.
                    processPriceResult(resultInfo);
                    costPriceResultInfoMap.put(costPriceDimKey, resultInfo);
                    log.info("分录id"+entryId+"取价结果为"+resultInfo);
                    // 取到结果，直接退出，不再根据后续配置项取价
                    return resultInfo;
                } else {
                    // 取价插件
                    IBizPlugin plugin = getProcessByName(pluginName);
                    Map<String, Object> tMap = new HashMap<>(4);
                    Set<Long> entryids = new HashSet<>(16);
                    entryids.add(entryId);
                    tMap.put("entryIds", entryids);
                    tMap.put("costRecordIds", new Long[] {id});
                    Map<Long, BigDecimal> entryid2PriceMap = (Map)plugin.doPlugin(tMap, null);
                    log.info("取价插件分录id为"+entryId+"取值结果为"+entryid2PriceMap);
                    Iterator<Entry<Long, BigDecimal>> iters = entryid2PriceMap.entrySet().iterator();
                    if (iters.hasNext()) {
                        Entry<Long, BigDecimal> entryid2Price = iters.next();
                        Long eid = entryid2Price.getKey();
                        BigDecimal price = entryid2Price.getValue();
                        CostPriceResultInfo costPriceResultInfo = new CostPriceResultInfo();
                        costPriceResultInfo.setSrcSchemeNum(costPriceSchemeNum);
                        costPriceResultInfo.setSrcSchemeName(costPriceSchemeName);
                        costPriceResultInfo.setEntryId(eid);
                        costPriceResultInfo.setSuccess(true);
                        costPriceResultInfo.setDetail(true);
                        costPriceResultInfo.putCostSubElementUnitcostMap(resultCostSubElementId, price);
                        costPriceResultInfo.refreshTotalUnitCost();
                        log.info("分录id"+entryId+"取价插件取值结果为"+costPriceResultInfo);
                        return costPriceResultInfo;
                    }
                }
            }
            // Reached only after every scheme entry produced no price.
            errmsg = ResManager.loadKDString("在相应的取价配置下未找到成本价信息。","CostPriceHelper_4",BOS_FI_CALXALGOX,new Object[0]);
        } catch (Exception ex) {
            errmsg = ex.getMessage();
            log.error("CostPrice4CalxHelper->getPriceFromEntryId error", ex);
        }
        // The scheme number is empty when no scheme matched, so processPriceResult then leaves the
        // message without the scheme prefix.
        resultInfo = getErrCostReslutInfo(errmsg, costPriceSchemeNum, costPriceSchemeName);
        processPriceResult(resultInfo);
        costPriceResultInfoMap.put(costPriceDimKey, resultInfo);
        log.info("分录id"+entryId+"取价失败"+resultInfo);
        return resultInfo;
    }

    /**
     * 返回处理逻辑
     */
    public static IBizPlugin getProcessByName(String className) {
        try {
            @SuppressWarnings("unchecked")
            Class<IBizPlugin> process = (Class<IBizPlugin>)Class.forName(className);
            return process.newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        } catch (InstantiationException e) {
            throw new KDBizException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Wraps the reason in the localized "price not found" template and records the scheme so later
     * messages can name it.
     */
    private CostPriceResultInfo getErrCostReslutInfo(String errmsg, String costPriceSchemeNum, String costPriceSchemeName) {
        CostPriceResultInfo resultInfo = new CostPriceResultInfo();
        resultInfo.setSuccess(false);
        StringBuilder msg = new StringBuilder();
        msg.append(String.format(ResManager.loadKDString("未取到价格,原因为：%1$s", "CostPriceHelper_1", BOS_FI_CALXALGOX, new Object[0]), errmsg));
        resultInfo.setSrcSchemeNum(costPriceSchemeNum);
        resultInfo.setSrcSchemeName(costPriceSchemeName);
        resultInfo.setErrMsg(msg.toString());
        return resultInfo;
    }

    /**
     * Three cases: a failure without a scheme number is left as is; a failure with one gets the
     * scheme prefix before its message; a success that is not detail-level is turned into a
     * failure naming the scheme and the price display.
     */
    private void processPriceResult(CostPriceResultInfo priceResult) {
        if (!priceResult.isSuccess() && StringUtils.isEmpty(priceResult.getSrcSchemeNum())) {
            return;
        }
        if (!priceResult.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            String msg = String.format(
                            ResManager.loadKDString("成本取价配置【%1$s】取价异常：", "AbstractAccountType_11", BOS_FI_CALXALGOX, new Object[0]), priceResult.getSrcSchemeNum());
            errorMsg.append(msg);
            errorMsg.append(priceResult.getErrMsg());
            priceResult.setErrMsg(errorMsg.toString());
            return;
        }
        if (!priceResult.isDetail()) {
            StringBuilder errorMsg = new StringBuilder();
            String msg = String.format(ResManager.loadKDString(
                            "成本取价配置“%1$s”中“%2$s”的单价类别不是取子要素成本无法用于出库核算", "AbstractAccountType_81", BOS_FI_CALXALGOX, new Object[0]), priceResult.getSrcSchemeNum(),
                            priceResult.getSrcPriceName());
            errorMsg.append(msg);
            priceResult.setSuccess(false);
            priceResult.setErrMsg(errorMsg.toString());
            return;
        }
    }

    /**
     * Runs one scheme entry end to end: principle, expression, operand list, source rows, then the
     * price. Any exception is logged and replaced by one generic configuration message, which the
     * caller turns into a failed result.
     */
    private CostPriceResultInfo getCostPriceFormMatchSchemeEntry(DynamicObject schemeEntry, DynamicObject destDynamicObject,
                                                                 List<String> dimensionList, String priceObject, Long schemeId) {
        DataSet srcDataSet = null;
        try {
            String priceType = getCostPriceType(schemeEntry);
            String srcExp = getSrcExp(schemeEntry);
            String srcVars = getSrcVars(schemeEntry, srcExp);
            srcDataSet = getSrcDataSet(schemeEntry, destDynamicObject, dimensionList, srcVars, priceObject, schemeId);
            if (srcDataSet == null) {
                return null;
            }
            CostPriceResultInfo resultInfo = getCostPriceFromSrcDataSet(srcDataSet, srcVars, srcExp, priceType);
            if (resultInfo != null && resultInfo.isSuccess()) {
                // The price display is kept so processPriceResult can name the price in its
                // non-detail message.
                resultInfo.setSrcPriceName(schemeEntry.getString("pricedisplay"));
            }
            return resultInfo;
        } catch (Exception e) {
            log.error("CostPrice4CalxHelper->getCostPriceFormMatchSchemeEntry error", e);
            throw new KDBizException(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项。", "CostPriceHelper_0",
                            BOS_FI_CALXALGOX, new Object[0]));
        } finally {
            // The source set is closed even on success, after the result has been read fully into
            // a CostPriceResultInfo.
            if (srcDataSet != null) {
                srcDataSet.close();
            }
        }
    }

    /** 取价原则
     * C:每笔--直接取来源数据
     * B:期间加权平均--按照子要素、单据分组汇总，计算单位成本
     * A:最后一笔--按单据日期、审核日期降序，取第一笔数据
     */
    private CostPriceResultInfo getCostPriceFromSrcDataSet(DataSet srcDataSet, String srcVars, String srcExp, String priceType) {
        // A takes the newest source entry by bookdate then auditdate, and joins it back on entryid
        // so all of that entry's sub-element rows are kept. B sums each operand per sub-element
        // and bill. C uses the rows as they come.
        DataSet ds = null;
        if ("A".equals(priceType)) {
            // 取最后一笔有成本的
           ds = srcDataSet.copy().orderBy(new String[] {"bookdate desc", "auditdate desc"}).top(1).join(srcDataSet, JoinType.LEFT).on("entryid", "entryid")
                            .select(new String[] {"entryid", "billno"}, ("costsubelement," + srcVars).split(",")).finish();
        } else if ("B".equals(priceType)) {
            // Each sum is chained onto the grouping before finish(), so the grouped set carries
            // one summed column per operand.
            GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(new String[] {"costsubelement","billno"});
            for (String var : srcVars.split(",")) {
                groupbyDataSet = groupbyDataSet.sum(var);
            }
            ds = groupbyDataSet.finish();
        } else if ("C".equals(priceType)) {
            ds = srcDataSet;
        }
        // An unknown principle gives no result, so the caller moves to the next scheme entry.
        if (ds == null) {
            return null;
        }

        // Guards division by zero using the text after the first slash as divisor, e.g.
        // "actualcost/baseqty" becomes "case when baseqty == 0 then 0 else actualcost/baseqty
        // end".
        boolean hasDivided = srcExp.contains("/");
        if (hasDivided) {
            String qtyField = srcExp.split("/")[1].trim();
            srcExp = "case when " + qtyField + " == 0 then 0 else " + srcExp + " end";
        }
        // Zero prices are removed here, so a sub-element whose quantity or cost is zero
        // contributes nothing.
        ds = ds.select("billno," + srcExp + " as price,costsubelement").filter("price <> 0");
        CostPriceResultInfo resultInfo = null;
        // The result is created on the first row and takes that row's bill number; with no rows it
        // stays null.
        for (Row row : ds) {
            if (resultInfo == null) {
                resultInfo = new CostPriceResultInfo();
                resultInfo.setSuccess(true);
                resultInfo.setDetail(true);
                resultInfo.setSrcBillno(row.getString("billno"));
            }
            Long costSubElementId = row.getLong("costsubelement");
            BigDecimal costPrice = row.getBigDecimal("price");
            if (costPrice == null || costPrice.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            resultInfo.putCostSubElementUnitcostMap(costSubElementId, costPrice);
        }
        if (resultInfo != null) {
            resultInfo.refreshTotalUnitCost();
        }
        return resultInfo;
    }

    /**
     * 获取配置项对应成本价类别的单价类别
     */
    private String getCostPriceType(DynamicObject schemeEntry) {
        DynamicObject costPriceType = getCostPriceTypeMap().get(schemeEntry.get("costprice"));
        return costPriceType.getString("entry.type");
    }

    /**
     * Builds the source rows for one scheme entry from cost records or balances. Every branch
     * returns columns entryid, billno, bookdate, auditdate and costsubelement plus the cost and
     * quantity fields the expression may use. Any other entity type gives null.
     */
    private DataSet getSrcDataSet(DynamicObject schemeEntry, DynamicObject destDynamicObject, List<String> dimensionList,
                                  String srcVars, String priceObject, Long schemeId) {
        String costPriceNum = schemeEntry.getString("costprice");
        String entityType = getEntityTypeNum(schemeEntry);
        // Restricts sources to the scheme's sub-elements when the scheme lists any.
        Set<Long> costSubElementIdSet = currentSubElementsMap.get(schemeId);
        if ("cal_costrecord_subentity".equals(entityType)) {
            QFilter srcFilter = getQuerySrcCostRecordFilter(costPriceNum, destDynamicObject, dimensionList, priceObject);
            if(costSubElementIdSet!=null && costSubElementIdSet.size()>0){
                srcFilter.and("entry.subentrycostelement.costsubelement",QCP.in,costSubElementIdSet);
            }
            DynamicObject costPriceType = getCostPriceTypeMap().get(costPriceNum);
            int beforePeriod = costPriceType.getInt("entry.beforeperiod");
            String priceType = costPriceType.getString("entry.type");
            Long costAccountId = destDynamicObject.getLong("costaccount");
            Date bookdate = destDynamicObject.getDate("bookdate");
            Long bizbillid = destDynamicObject.getLong("bizbillid");
            // The look-back window may be split into several bookdate ranges; each range becomes
            // its own ORM input, and the inputs are read together as one data set.
            List<QFilter> filters = getCostRecordBeforePeriodFilters(beforePeriod, priceType, costAccountId, srcFilter, bookdate, bizbillid);

            List<OrmInput> ormInputs = new ArrayList<>(16);
            String selectFields =
                "entry.id as entryid,billno,bookdate,auditdate,bizbillid,entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost";
            RowMeta rowMeta = ORM.create().createRowMeta(entityType, selectFields);
            for (QFilter filter : filters) {
                OrmInput input = new OrmInput(getClass().getName() + "-costrecord", entityType, selectFields, filter.toArray(), rowMeta);
                ormInputs.add(input);
            }
            if (!ormInputs.isEmpty()) {
                DataSet srcDataSet =
                        Algo.create(getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
                // For principle A, rows from the target's own business bill are dropped so the
                // last cost is not taken from the bill being priced; cost adjustment targets
                // select bizbillid as 0.
                if ("A".equals(priceType)) {
                    srcDataSet = srcDataSet.where("actualcost <> null and actualcost <> 0 and bizbillid <> " + bizbillid);
                } else {
                    srcDataSet = srcDataSet.where("actualcost <> null and actualcost <> 0");
                }
                return srcDataSet;
            }
        } else if ("cal_balance".equals(entityType) || "cal_bal".equals(entityType)) {
            // The current period is encoded as year times 100 plus number, e.g. year 12 and period
            // 7 give 1207; with no current period it stays -1 and is used unchanged in the filter
            // and the case expressions.
            if (isNewBalance) {
                Long costAccountId = destDynamicObject.getLong("costaccount");
                DynamicObject currentPeriod = getCostAccountCurrentPeriod(costAccountId);
                int period = -1;
                if (currentPeriod != null) {
                    period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
                }
                QFilter srcFilter = getQuerySrcBalanceFilter(costPriceNum, destDynamicObject, dimensionList, period);
                // A balance row of the current period contributes its opening and inflow values; a
                // row from an earlier period contributes its running balance as opening with zero
                // inflow.
                String selectFileds =
                        "id as entryid,'' as billno,0 as bookdate, 0 as auditdate, costsubelement,case when period ==" + period
                                + " then actualcost else actualcost_bal end as periodbeginactualcost, case when period ==" + period
                                + " then baseqty else baseqty_bal end as periodbeginqty, case when period ==" + period
                                + " then actualcost_in else 0 end as periodinactualcost, case when period ==" + period
                                + " then baseqty_in else 0 end as periodinqty";
                // The remote service returns the id of a cached data set, which is then
                // materialized under this class's Algo.
                String srcDataSetCacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal",
                    "CalBalUncompressService", "getBalancDataSetDetail", new Object[] {false, false, null,
                            Collections.singletonList(srcFilter)});
                DataSet srcDataSet =
                    Algo.getCacheDataSet(srcDataSetCacheId).toDataSet(Algo.create(getClass().getName()), true);
                if(costSubElementIdSet!=null && costSubElementIdSet.size()>0){
                    srcDataSet = srcDataSet.where(new QFilter("costsubelement",QCP.in,costSubElementIdSet).toString());
                }
                srcDataSet = srcDataSet.select(selectFileds);
                return srcDataSet;
            }
            else{
                Long costAccountId = destDynamicObject.getLong("costaccount");
                DynamicObject currentPeriod = getCostAccountCurrentPeriod(costAccountId);
                int period = -1;
                if (currentPeriod != null) {
                    period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
                }
                QFilter srcFilter = getQuerySrcBalanceFilter(costPriceNum, destDynamicObject, dimensionList, period);
                // 分子要素的期初余额,获取平衡表ID+期间
                DataSet srcDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-balance", entityType, "id as  entryid,period", srcFilter.toArray(), null);
                // The copy is iterated to collect ids, leaving the original set free for the join
                // below.
                DataSet tempDataSet = srcDataSet.copy();
                // 平衡表 id
                Set<Long> balidSet = new HashSet<>(16);
                for (Row row : tempDataSet) {
                    balidSet.add(row.getLong("entryid"));
                }
                if (balidSet.isEmpty()) {
                    return null;
                }

                QFilter detailFilter = new QFilter("balid", QCP.in, balidSet);
                if(costSubElementIdSet!=null && costSubElementIdSet.size()>0){
                    detailFilter.and("costsubelement",QCP.in,costSubElementIdSet);
                }
                // 期初详情
                DataSet detailDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-balancebegindetail",
                        "cal_balance_detail",
                        "balid,costsubelement,periodbeginactualcost,periodbeginqty,periodinactualcost,periodinqty,periodendactualcost,periodendqty",
                        detailFilter.toArray(), null);
                // Same opening logic as the new-balance branch, but an earlier period's row uses
                // its period-end values as opening; rows where all four values are zero are
                // dropped.
                srcDataSet = srcDataSet.join(detailDataSet, JoinType.LEFT).on("entryid", "balid")
                        .select(new String[] {"entryid", "period"},
                                new String[] {"costsubelement", "periodbeginactualcost", "periodbeginqty", "periodinactualcost",
                                        "periodinqty", "periodendactualcost", "periodendqty"})
                        .finish()
                        .select("entryid,'' as billno,0 as bookdate, 0 as auditdate, costsubelement,case when period ==" + period
                                + " then periodbeginactualcost else periodendactualcost end as periodbeginactualcost, case when period =="
                                + period + " then periodbeginqty else periodendqty end as periodbeginqty, case when period ==" + period
                                + " then periodinactualcost else 0 end as periodinactualcost, case when period ==" + period
                                + " then periodinqty else 0 end as periodinqty")
                        .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                return srcDataSet;
            }

        }
        return null;
    }

    /**
     * Works out the bookdate window for cost record sources, then ANDs the cost account and the
     * source filter onto each split range. The source filter object is shared by every returned
     * filter.
     */
    private List<QFilter> getCostRecordBeforePeriodFilters(int beforePeriod, String priceType, Long costAccountId, QFilter srcFilter, Date bookdate, Long bizbillid) {

        DynamicObject currentPeriod = getCostAccountCurrentPeriod(costAccountId);

        QFilter qFilter = new QFilter("costaccount", QCP.equals, costAccountId);

        Date startDate = null;
        Date endDate = null;
        // Zero previous periods: principle B uses the current period's dates; others look back one
        // year from the target's bookdate.
        if (beforePeriod == 0) {
            // 期间成本价
            if ("B".equals(priceType)) {
                startDate = currentPeriod.getDate("begindate");
                endDate = currentPeriod.getDate("enddate");
            } else {
                endDate = bookdate;
                // 从单据日期往前回溯一年
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                calendar.add(Calendar.YEAR, -1);
                startDate = calendar.getTime();
            }

        } else if (beforePeriod > 0) {
            DynamicObjectCollection beforePeriods = getCurrentPeriodBeforePeriod(currentPeriod);
            if (beforePeriods.size() > 0) {
                endDate = beforePeriods.get(0).getDate("enddate");

                int size = beforePeriods.size();
                if (size >= beforePeriod) {
                    startDate = beforePeriods.get(beforePeriod - 1).getDate("begindate");
                } else {
                    startDate = beforePeriods.get(size - 1).getDate("begindate");
                }
            }
        }
        List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");
        for (QFilter costAccountBookdatefilter : costAccountBookdatefilters) {
            costAccountBookdatefilter.and(qFilter);
            costAccountBookdatefilter.and(srcFilter);
        }
        return costAccountBookdatefilters;
    }

    /**
     * Matches balance rows valid at the period (period no later than it and endperiod after it),
     * the cost price type's bill filter, and each target dimension. Only non-zero Long and
     * non-empty String values add a condition; values of other types are skipped.
     */
    private QFilter getQuerySrcBalanceFilter(String costPriceNum, DynamicObject destDynamicObject, List<String> dimensionList, int period) {
        DynamicObject costPriceType = getCostPriceTypeMap().get(costPriceNum);
        String srcBillType = costPriceType.getString("entry.entityobject.number");
        Long costAccountId = destDynamicObject.getLong("costaccount");
        QFilter baseFilter = new QFilter("costaccount", QCP.equals, costAccountId);
        baseFilter.and("period", QCP.less_equals, period);
        baseFilter.and("endperiod", QCP.large_than, period);
        String billfilter = costPriceType.getString("entry.billfilter_tag");
        baseFilter.and(getBillFilter(srcBillType, billfilter, costPriceNum));
        for (String dim : dimensionList) {
            Object value = destDynamicObject.get(dim);
            if (value == null) {
                continue;
            }
            if ((value instanceof Long && ! ((Long)value).equals(0L)) || ((value instanceof String && StringUtils.isNotEmpty((String)value)))) {
                baseFilter.and(dim, QCP.equals, value);
            }
        }
        return baseFilter;
    }

    /**
     * Principle C prices from the target entry itself, requiring a non-zero unit cost. Otherwise
     * it builds a filter on the bill filter and the target's dimensions, mapped through
     * costRecordFieldMap, plus a non-zero unit cost, the same cost account and audited bills.
     */
    private QFilter getQuerySrcCostRecordFilter(String costPriceNum, DynamicObject destDynamicObject, List<String> dimensionList,
                                                String priceObject) {
        DynamicObject costPriceType = getCostPriceTypeMap().get(costPriceNum);
        String srcBillType = costPriceType.getString("entry.entityobject.number");
        Long costAccountId = destDynamicObject.getLong("costaccount");
        Long entryId = destDynamicObject.getLong("entryid");
        Long id = destDynamicObject.getLong("id");
        String priceType = costPriceType.getString("entry.type");
        if ("C".equals(priceType)) {
            return (new QFilter("entry.id", QCP.equals, entryId)).and("id", QCP.equals, id).and("entry.unitactualcost", QCP.not_equals, 0);
        } else {
            String billfilter = costPriceType.getString("entry.billfilter_tag");
            QFilter baseFilter = getBillFilter(srcBillType, billfilter, costPriceNum);
            for (String dim : dimensionList) {
                Object value = destDynamicObject.get(dim);
                if (value == null) {
                    continue;
                }
                if ((value instanceof Long && ! ((Long)value).equals(0L)) || ((value instanceof String && StringUtils.isNotEmpty((String)value)))) {
                    baseFilter.and(costRecordFieldMap.get(dim), QCP.equals, value);
                }
            }
            // 取价对象为D时排除自身单据
            if ("D".equals(priceObject)) {
                baseFilter.and("id", QCP.not_equals, destDynamicObject.getLong("id"));
            }
            baseFilter.and("entry.unitactualcost", QCP.not_equals, 0);
            baseFilter.and("costaccount", QCP.equals, costAccountId);
            baseFilter.and("billstatus", QCP.equals, "C");
            return baseFilter;
        }
    }

    /**
     * Only the first price number listed in srcprice is used, and its expression is taken from the
     * price library.
     */
    private String getSrcExp(DynamicObject schemeEntry) {
        long schemeEntryId = schemeEntry.getLong("id");
        String srcExp = srcExpMap.get(schemeEntryId);
        if (srcExp != null) {
            return srcExp;
        }
        String srcPrices = schemeEntry.getString("srcprice");
        // ,分割
        if (StringUtils.isNotEmpty(srcPrices)) {
            String[] srcNumbers = srcPrices.split(",");
            DynamicObject price = getPriceLibMap().get(srcNumbers[0]);
            srcExp = price.getString("entry.priceexp_tag");
            srcExpMap.put(schemeEntryId, srcExp);
        }

        srcExp = srcExp == null ? "" : srcExp;
        return srcExp;
    }

    /**
     * Operands are gathered in a HashSet, so duplicates are removed and the comma-joined order is
     * not fixed. E.g. "actualcost/baseqty" gives "actualcost,baseqty" in either order.
     */
    private String getSrcVars(DynamicObject schemeEntry, String srcExp) {
        long schemeEntryId = schemeEntry.getLong("id");
        String srcVars = srcVarsMap.get(schemeEntryId);
        if (srcVars != null) {
            return srcVars;
        }

        String[] vars = srcExp.split(splitRegExp);
        Set<String> varSet = new HashSet<>(16);
        for (String string : vars) {
            if (StringUtils.isNotEmpty(string)) {
                varSet.add(string.trim());
            }
        }
        srcVars = String.join(",", varSet);
        srcVarsMap.put(schemeEntryId, srcVars);
        return srcVars;
    }

    private Map<String, DynamicObject> getPriceLibMap() {
        if (priceLibMap == null) {
            priceLibMap = new HashMap<>(32);
            QFilter priceLibFilter = new QFilter("id", QCP.equals, priceLibPageId);
            priceLibFilter.and("entry.isdetail", QCP.equals, Boolean.TRUE);
            DynamicObjectCollection priceLibs = QueryServiceHelper.query("cal_pricelib",
                            "entry.id,entry.pricenum,entry.pricename,entry.costsubelement,entry.priceexp_tag", priceLibFilter.toArray());
            for (DynamicObject dynamicObject : priceLibs) {
                priceLibMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
            }
        }
        return priceLibMap;
    }

    /**
     * Cost record sources are queried through the sub-entity, because the sub-element columns live
     * there.
     */
    private String getEntityTypeNum(DynamicObject schemeEntry) {
        String costPriceNum = schemeEntry.getString("costprice");
        DynamicObject costPriceType = getCostPriceTypeMap().get(costPriceNum);
        String entityTypeNum = costPriceType.getString("entry.entityobject.number");
        if ("cal_costrecord".equals(entityTypeNum)) {
            entityTypeNum = "cal_costrecord_subentity";
        }
        return entityTypeNum;
    }

    private Map<String, DynamicObject> getCostPriceTypeMap() {
        return costPriceTypeMap;
    }

    /**
     * 取每个子要素价格,需要比较整个分摊维度
     */
    private String getCostPriceDimKey(DynamicObject matchSchemeInfo, List<String> dimensionList, DynamicObject destDynamicObject) {
        StringBuilder dimKey = new StringBuilder();
        dimKey.append(matchSchemeInfo.getPkValue());
        dimKey.append("_");
        for (String string : dimensionList) {
            Object value = destDynamicObject.get(string);
            if (value != null) {
                dimKey.append(value);
            }
            dimKey.append("_");
        }
        return dimKey.toString();
    }

    /**
     * Every principle uses costaccount and material. Price dimension B or C adds calrange when the
     * target's range is in notEmptyCalRangeIds, and otherwise adds the divide basis fields. C also
     * adds the calculation dimension fields.
     */
    private List<String> getPriceDimensionList(DynamicObject matchSchemeInfo, DynamicObject destDynamicObject) {
        String pricedimension = matchSchemeInfo.getString("pricedimension");
        String dividebasis = destDynamicObject.getString("dividebasis");
        String caldimension = destDynamicObject.getString("caldimension");
        Long calRangeid = destDynamicObject.getLong("calrange");
        List<String> dimensionList = new ArrayList<>(16);
        dimensionList.add("costaccount");
        dimensionList.add("material");
        if ("B".equals(pricedimension) || "C".equals(pricedimension)) {
            if (StringUtils.isNotEmpty(dividebasis)) {
                if(notEmptyCalRangeIds.contains(calRangeid)){
                    dimensionList.add("calrange");
                }else{
                    for (String div : dividebasis.split(",")) {
                        dimensionList.add(div);
                    }
                }
            }
        }
        if ("C".equals(pricedimension)) {
            if (StringUtils.isNotEmpty(caldimension)) {
                for (String cal : caldimension.split(",")) {
                    dimensionList.add(cal);
                }
            }
        }
        return dimensionList;
    }

    /**
     * Cost records hold their lines in entry, while adjustment bills hold them in entryentity.
     */
    private QFilter getDestFilter(String calEntity, Long id, Long entryId) {
        if ("cal_costrecord_subentity".equals(calEntity)) {
            return (new QFilter("entry.id", QCP.equals, entryId)).and("id", QCP.equals, id);
        } else {
            return (new QFilter("entryentity.id", QCP.equals, entryId)).and("id", QCP.equals, id);
        }
    }

    /**
     * Loads enabled schemes for outbound calculation once, then fails with a business error when
     * no scheme exists for the price object.
     */
    private DynamicObject getMatchPriceScheme(String priceObject) {
        if (priceSchemeMap == null) {
            priceSchemeMap = new HashMap<>(16);
            QFilter q = new QFilter("entityobject", QCP.equals, "cal_out_calculate");
            q.and("enable", QCP.equals, "1");
            DynamicObject[] matchSchemeInfos = BusinessDataServiceHelper.load("cal_pricescheme",
                "id,number,priceobject,entityobject,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice", q.toArray());
            for (DynamicObject dynamicObject : matchSchemeInfos) {
                priceSchemeMap.put(dynamicObject.getString("priceobject"), dynamicObject);
            }
        }
        DynamicObject matchSchemeInfo = priceSchemeMap.get(priceObject);
        if (matchSchemeInfo == null) {
            throw new KDBizException(ResManager.loadKDString("未找到匹配的成本取价配置。", "CostPriceHelper_2", BOS_FI_CALXALGOX, new Object[0]));
        }
        return matchSchemeInfo;
    }

    /**
     * Starts from the always-true filter 1=1, then parses the stored JSON condition against the
     * source bill's metadata and ANDs each resulting QFilter. With an empty condition, the filter
     * matches every row.
     */
    private QFilter getBillFilter(String billType, String billfilter, String costPriceNum) {
        QFilter baseFilter = costPriceTypeBaseFilterMap.get(costPriceNum);
        if (baseFilter != null) {
            return baseFilter;
        }
        baseFilter = QFilter.of("1=1");
        if (StringUtils.isNotEmpty(billfilter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(billfilter, FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            List<QFilter> qFilters = filterBuilder.getQFilters();
            for (QFilter qFilter : qFilters) {
                baseFilter.and(qFilter);
            }
        }
        return baseFilter;
    }

    /**
     * 获取当前期间之前的期间
     */
    private DynamicObjectCollection getCurrentPeriodBeforePeriod(DynamicObject currentPeriod) {
        Long currentPeriodId = currentPeriod.getLong("id");
        DynamicObjectCollection cols = beforePeriodCols.get(currentPeriodId);
        if (cols != null) {
            return cols;
        }
        QFilter filterType = new QFilter("periodtype", QCP.equals, getPeriodType(currentPeriodId));
        QFilter filterYear = new QFilter("periodyear", QCP.equals, currentPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", QCP.less_than, currentPeriod.getInt("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", QCP.less_than, currentPeriod.getInt("periodyear"));
        pfilter.or(pYear);
        QFilter q = new QFilter("isadjustperiod", QCP.equals, false);
        cols = QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter[] {filterType, pfilter, q},
                "periodyear desc, periodnumber desc");
        beforePeriodCols.put(currentPeriodId, cols);
        return cols;
    }

    /**
     * Caches the period type per period id; when the period row is missing, null is returned and
     * nothing is cached.
     */
    private Object getPeriodType(Long currentPeriodId) {
        Long periodType = periodTypeMap.get(currentPeriodId);
        if (periodType != null) {
            return periodType;
        }
        DynamicObject period =
                        QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter("id", QCP.equals, currentPeriodId).toArray());
        if (period != null) {
            periodType = period.getLong("periodtype");
            periodTypeMap.put(currentPeriodId, periodType);
        }
        return periodType;
    }

    /**
     * Reads the instance map first and falls back to PeriodHelper when it has no entry for the
     * cost account.
     */
    private DynamicObject getCostAccountCurrentPeriod(long costAccountId) {
        DynamicObject currentPeriod = costAccountCurrentPeriodMap.get(costAccountId);
        if (currentPeriod == null) {
            currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        }
        return currentPeriod;
    }

    // 默认取分摊维度的所有字段
    private String selectFields(String s) {
        String resultStr = "";
        switch (s) {
            case "cal_costrecord_subentity_dest":
                resultStr =
                        "id,bookdate,bizbillid,entry.id as entryid,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location "
                                + "as location, entry.lot as lot, entry.project as project, entry.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension.caldimension as caldimension"
                                + cal_costrecord_ex.toString();
                break;
            case "cal_costadjust_subentity_dest":
                resultStr =
                        "id,bookdate,0 as bizbillid,entryentity.id as entryid,calorg,costaccount,entryentity.material as material,entryentity.calrange as calrange,entryentity.owner as owner, entryentity.storageorgunit as "
                                + "storageorgunit, entryentity.warehouse as warehouse, entryentity.location as location, entryentity.lot as lot, entryentity.project as project, entryentity.assist as assist,costaccount"
                                + ".dividebasis.dividebasis as dividebasis,entryentity.caldimension.caldimension as caldimension" + cal_costadjustbill_ex.toString();
                break;
            default:
                break;
        }
        return resultStr;
    }

}
