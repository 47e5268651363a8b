/*
 * Scheduled task that runs outbound-calculation check items by calling the CalOutDataCheckService
 * microservice. It parses the params JSON and picks the check task id and item group from
 * checktasktype. It then flattens each calculation range into per-attribute maps keyed by range
 * index and passes them with the main task id. Any exception is logged at info level and
 * swallowed, so the job itself does not fail.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;

public class CalculateOutDataCheckTask extends AbstractTask {


    private static final Log logger = LogFactory.getLog(CalculateOutDataCheckTask.class);
    //出库核算前检查项任务
    private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;
    //出库核算后检查项任务
    private static final Long CHECKAFTERTASK_ID = 1234050040448761856L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            CalCulateOutParams originParam = JSONUtils.cast((String) map.get("params"), CalCulateOutParams.class);
            // Must be present, because toString is called on it when building the service
            // arguments.
            Long mainTaskId = (Long) map.get("maintaskid");
            String checkTaskType = (String) map.get("checktasktype");

            //获取不同任务的检查项
            Long checkTaskid;
            Map<Long, String> checkItems;
            // "A" selects the before-calculation task and item group "D"; any other value, null
            // included, selects the after-calculation task and group "E".
            if ("A".equals(checkTaskType)) {
                checkTaskid = CHECKBEFORETASK_ID;
                checkItems = originParam.getCheckItems().get("D");
            } else {
                checkTaskid = CHECKAFTERTASK_ID;
                checkItems = originParam.getCheckItems().get("E");
            }

            //获得当前范围信息
            CalOutDataRangeHolder holder = new CalOutDataRangeHolder(originParam);
            // Converts the holder's range list into the map shape the service receives.
            Map<String, Map<Integer, Object>> calOutRangeMap = this.getCalOutRangeMap(holder, originParam);
            // Passed to the service method as its arguments in exactly this order: ranges, check
            // items, main task id as text, check task id.
            Object[] obj = new Object[]{calOutRangeMap, checkItems, mainTaskId.toString(), checkTaskid};

            //调用检查项微服务
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService", "doCalOutDataCheck", obj);
        } catch (Exception e) {
            // Logged at info level and not rethrown, so a failed check never marks this scheduled
            // task as failed.
            logger.info("出库核算主任务调用检查项微服务出错:", e);
        }
    }


    /**
     * 将范围Holder里的信息封装入Map
     */
    private Map<String, Map<Integer, Object>> getCalOutRangeMap(CalOutDataRangeHolder holder, CalCulateOutParams originParam) {
        Map<String, Map<Integer, Object>> calOutRangeMap = new HashMap<>(16);
        int index = 0;
        boolean isNeedCalculatedLater = holder.isNeedCalculatedLater();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            List<Set<Object>> materialSetList = range.getMaterialSetList();
            Long calOrgId = range.getCalOrgId();
            Long calRangeId = range.getCalRangeId();
            Long costAccountId = range.getCostAccountId();
            Date startDate = range.getStartDate();
            Date endDate = range.getEndDate();
            Integer period = range.getPeriod();
            Long periodId = range.getPeriodId();
            boolean isAllMaterial = range.isAllMaterial();

            this.setRangeMapValue(calOutRangeMap, "materialSetListMap", materialSetList, index);
            this.setRangeMapValue(calOutRangeMap, "calOrgIdMap", calOrgId, index);
            this.setRangeMapValue(calOutRangeMap, "calRangeIdMap", calRangeId, index);
            this.setRangeMapValue(calOutRangeMap, "costAccountIdMap", costAccountId, index);
            this.setRangeMapValue(calOutRangeMap, "startDateMap", startDate, index);
            this.setRangeMapValue(calOutRangeMap, "endDateMap", endDate, index);
            this.setRangeMapValue(calOutRangeMap, "periodMap", period, index);
            this.setRangeMapValue(calOutRangeMap, "periodIdMap", periodId, index);
            this.setRangeMapValue(calOutRangeMap, "isAllMaterialMap", isAllMaterial, index);
            this.setRangeMapValue(calOutRangeMap, "isNeedCalculatedLaterMap", isNeedCalculatedLater, index);
            this.setRangeMapValue(calOutRangeMap, "voucherdutweightedavgat", originParam.isVoucherdutweightedavgat(), index);
            index++;
        }
        return calOutRangeMap;
    }

    /**
     * Creates the inner map the first time a key is seen, then stores the value at the given
     * index. Null values are stored as they are. Putting an existing inner map back under its key
     * leaves the outer map unchanged.
     */
    private void setRangeMapValue(Map<String, Map<Integer, Object>> calOutRangeMap, String key, Object value, int index) {
        Map<Integer, Object> dimMap;
        if (calOutRangeMap.get(key) == null) {
            dimMap = new HashMap<>(16);
            dimMap.put(index, value);
        } else {
            dimMap = calOutRangeMap.get(key);
            dimMap.put(index, value);
        }
        calOutRangeMap.put(key, dimMap);
    }
}
