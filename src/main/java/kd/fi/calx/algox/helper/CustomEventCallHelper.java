/*
 * Notifies subscribers of the outbound-accounting cost update event after a costing run, but only
 * when the event and at least one of its subscriptions are enabled. When isDetail is false it
 * sends one message per cost account found in the run's ranges, keeps only main accounts and
 * leaves the detail sets empty. Otherwise it loads the given cost records of sales outbound bills
 * on main accounts, groups them by accounting org and account, splits each group into batches and
 * sends one message per batch. Every failure after the activity check is logged and swallowed, so
 * the caller's run continues.
 */
package kd.fi.calx.algox.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 自定义事件调用帮助类
 */
public class CustomEventCallHelper {

    /**
     * Event code used both to look up the event definition and to trigger its subscriptions.
     */
    private static final String calDeliveryAccountingCode = "cal_delivery_accounting_notice";

    private static final Log logger = LogFactory.getLog(CustomEventCallHelper.class);

    public static void calDeliveryAccEventCall(CalOutDataRangeHolder calOutDataRangeHolder, boolean isDetail,
                                               Set<Long> costRecodeSet) {
        logger.info("出库核算成本更新通知事件进入");
        // Checked first so that no cost-record or cost-account query runs when nobody listens.
        if (!getEvenIsActive(calDeliveryAccountingCode)) {
            logger.info("出库核算成本更新通知，当前事件已禁用或无活跃的订阅事件。");
            return;
        }
        try {
            if (!isDetail) {
                logger.info("出库核算核算成本记录达到阀值，按核算组织维度发送消息");
                // 写入核算组织、成本账本、时间范围信息。
                Map<Long, CalOutDataRangeHolder.CalOutRange> map = new HashMap<>(16);
                for (CalOutDataRangeHolder.CalOutRange calOutRange : calOutDataRangeHolder.getCalOutRangeList()) {
                    // putIfAbsent keeps the first range seen for each cost account; a later range
                    // with the same account but another org or date range is dropped, so one
                    // account yields at most one message.
                    map.putIfAbsent(calOutRange.getCostAccountId(), calOutRange);
                }
                Set<Long> idSet = map.keySet();
                QFilter filter = new QFilter("id", "in", idSet);
                filter.and("ismainaccount", "=", true);
                DynamicObjectCollection dynamicObjects =
                        QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{filter});
                // Accounts that are not main accounts are absent from ids and so are filtered out
                // below.
                Set<Long> ids = dynamicObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                // 按核算组织+成本账本+日期范围，推送消息。
                // 消息参数：
                // org : org,
                // account : account,
                // startDate : startDate,
                // endDate : endDate,
                // entityNumber : number,
                // materialId : materialIds,
                // bizObject : bizObject,
                // bizBillId : bizBillId,
                // bizBillEntryId : bizBillEntryId
                List<Map<String, Object>> param = new ArrayList<>();
                for (CalOutDataRangeHolder.CalOutRange value : map.values()) {
                    if (ids.contains(value.getCostAccountId())) {
                        Map<String, Object> valueMap = new HashMap<>(3);
                        valueMap.put("org", value.getCalOrgId());
                        valueMap.put("account", value.getCostAccountId());
                        valueMap.put("startDate", value.getStartDate());
                        valueMap.put("endDate", value.getEndDate());
                        valueMap.put("entityNumber", "cal_costrecord");
                        // The detail sets stay empty in this mode, so the message keeps the same
                        // keys as the detail-mode messages.
                        valueMap.put("materialId", Sets.newHashSet());
                        valueMap.put("bizObject", Sets.newHashSet());
                        valueMap.put("bizBillId", Sets.newHashSet());
                        valueMap.put("bizBillEntryId", Sets.newHashSet());
                        param.add(valueMap);
                    }
                }
                for (Map<String, Object> paramMap : param) {
                    // One trigger per org and account; each map is serialized to a JSON string as
                    // the event payload.
                    EventServiceHelper.triggerEventSubscribe(calDeliveryAccountingCode, JSONUtils.toString(paramMap));
                }
            } else {
                // 按成本记录id，推送消息。
                QFilter filter = new QFilter("id", "in", costRecodeSet);
                // Only cost records whose bill type form is the sales outbound bill are notified.
                filter.and("billtype.billformid", "=", "im_saloutbill");
                filter.and("costaccount.ismainaccount", "=", true);
                logger.info("出库核算核算成本记录未达到阀值，按明细维度发送消息，成本记录条数==>{}", costRecodeSet.size());
                Map<String, Map<String, Object>> recodedList = getRecodedList(filter);
                // Nothing matched the filter, so no event is sent.
                if (recodedList.isEmpty()) {
                    logger.info("出库核算成本通知查询核算成本记录为空，过滤条件==>{}", filter);
                    return;
                }
                for (Map.Entry<String, Map<String, Object>> recodeEntry : recodedList.entrySet()) {
                    String key = recodeEntry.getKey();
                    Map<String, Object> valueParam = recodeEntry.getValue();
                    logger.info("出库核算成本通知根据核算组织+账薄传递参数，参数key==>{}", key);
                    // Each value is one batch payload built by getRecodedList.
                    EventServiceHelper.triggerEventSubscribe(calDeliveryAccountingCode, JSONUtils.toString(valueParam));
                }
            }
        } catch (Exception e) {
            // The exception is logged rather than rethrown, so a notification failure does not
            // fail the calling accounting step.
            logger.info("自定义事件调用失败,事件编码==>{},失败信息==>{}", calDeliveryAccountingCode, e);
        }
    }

    /**
     * Groups the queried cost-record rows by accounting org and cost account and builds one
     * payload per batch of rows. The query selects entry-level fields, so a record with several
     * entries contributes several rows. Each result key is org@account@batchIndex; for example,
     * 250 rows for org 1 and account 2 with a batch size of 100 give keys 1@2@0, 1@2@1 and 1@2@2,
     * holding 100, 100 and 50 rows.
     */
    private static Map<String, Map<String, Object>> getRecodedList(QFilter filter) {
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("cal_costrecord",
                        "calorg,costaccount,period.begindate as begindate,period.enddate as enddate," +
                                "billtype.billformid as billtype,bizbillid,entry.material as material," +
                                "entry.bizbillentryid as bizbillentryid", new QFilter[]{filter});

        // 返回结果
        Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
        // 临时记录。
        Map<String, List<DynamicObject>> dynamicMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 核算组织+账簿
            String key = dynamicObject.getString("calorg") + "@" + dynamicObject.getString("costaccount");
            dynamicMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dynamicObject);
        }
        // 分片数量。
        Integer patchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_BATCHSIZE);
        for (Map.Entry<String, List<DynamicObject>> entry : dynamicMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            // 将数据按照一定数量进行分片。
            List<List<DynamicObject>> patchList = Lists.partition(value, patchSize);
            for (int i = 0; i < patchList.size(); i++) {
                Map<String, Object> param = new HashMap<>();
                List<DynamicObject> list = patchList.get(i);
                // Partitions are never empty, so the first row exists; org, account and period
                // dates are taken from it for the whole batch.
                DynamicObject dynamicObject = list.get(0);
                param.put("org", dynamicObject.getLong("calorg"));
                param.put("account", dynamicObject.getLong("costaccount"));
                param.put("startDate", dynamicObject.getDate("begindate"));
                param.put("endDate", dynamicObject.getDate("enddate"));
                param.put("entityNumber", "cal_costrecord");
                Set<Object> materialIds = new HashSet<>(list.size());
                Set<Object> bizObject = new HashSet<>(list.size());
                Set<Object> bizBillId = new HashSet<>(list.size());
                Set<Object> bizBillEntryId = new HashSet<>(list.size());
                // The sets drop repeated ids, so several entries of the same bill add its bill id
                // only once.
                for (DynamicObject object : list) {
                    materialIds.add(object.getLong("material"));
                    bizObject.add(object.getString("billtype"));
                    bizBillId.add(object.getLong("bizbillid"));
                    bizBillEntryId.add(object.getLong("bizbillentryid"));
                }
                param.put("materialId", materialIds);
                param.put("bizObject", bizObject);
                param.put("bizBillId", bizBillId);
                param.put("bizBillEntryId", bizBillEntryId);

                resultMap.put(entry.getKey() + "@" + i, param);
            }
        }
        return resultMap;
    }

    /**
     * Returns true only when an enabled event with this number exists and at least one enabled
     * subscription points to it.
     */
    private static boolean getEvenIsActive(String eventCode) {
        QFilter filter = new QFilter("numberview", "=", eventCode);
        filter.and("status", "=", true);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("evt_event", "id", new QFilter[]{filter});
        if (dynamicObject == null) {
            return false;
        }
        QFilter subFilter = new QFilter("event", "=", dynamicObject.getLong("id"));
        subFilter.and("status", "=", true);
        return QueryServiceHelper.exists("evt_subscription", new QFilter[]{subFilter});
    }
}
