/*
 * Keeps the allocation execution record in sync with a running allocation. updateAllocRecord
 * writes the status, elapsed seconds and an operation label straight to the record table by SQL.
 * isFail reloads the record and checks its status. The two addAllocRecordEntry overloads append
 * description rows to the record's entry collection and save the whole record. Each method works
 * off the record id carried by DiffAllocParamter.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.util.CommonUtils;

public class AllocRecordHelper {

    /**
     * 更新分摊执行记录
     * @param status 执行状态
     */
    public static void updateAllocRecord(DiffAllocParamter param, String status) {
        String updateSql = "update t_cal_diffallocrc set fstatus = ?,ftime = ?,foperation = ? where fid = ?";
        // Elapsed whole seconds since the parameter's start time; the long division truncates, so
        // 125,900 ms gives 125.
        Long time = (new Date().getTime() - param.getStartTime().getTime()) / 1000;
        String operation = ResManager.loadKDString("详情", "AllocRecordHelper_1", "fi-calx-algox");
        Object[] paramVals = new Object[]{status,time,operation,param.getAllocRecordId()};
        List<Object[]> params = new ArrayList<>(1);
        params.add(paramVals);
        // Runs as a batch holding a single parameter row, on the cost-calculation database route.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(),updateSql,params);
    }

    public static boolean isFail(DiffAllocParamter param) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(param.getAllocRecordId(),"calx_diffallocrc" );
        // The record is reloaded from storage on every call, so a status written by
        // updateAllocRecord is seen; only status "C" counts as failed.
        if("C".equals(record.getString("status"))) {
            return true;
        }
        return false;
    }

    /**
     * 同步执行记录
     */
    public static void addAllocRecordEntry(DiffAllocParamter param, String desc) {
        // A record id of 0 means there is no record to log to, so nothing is loaded or saved.
        if(param.getAllocRecordId() != 0) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(param.getAllocRecordId(),"calx_diffallocrc" );
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("desc",desc);
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }
    /**
     * 同步执行记录
     */
    public static void addAllocRecordEntry(DiffAllocParamter param, List<String> descs) {
        // Unlike the single-description overload, null arguments return quietly; an empty list
        // still loads and saves the record with no new rows.
        if(param == null || descs == null || param.getAllocRecordId() == 0) return;
        DynamicObject record = BusinessDataServiceHelper.loadSingle(param.getAllocRecordId(),"calx_diffallocrc" );
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for(String desc : descs) {
            DynamicObject entry = entrys.addNew();
            entry.set("desc",desc);
        }
        // One save covers all appended rows rather than one save per description.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

}
