/*
 * Turns the calc-type stop-sync settings in cal_stopsyncbillset on or off for a set of accounting
 * orgs. The request can be narrowed by storage org, valuation scheme, warehouse and materials. To
 * stop, it loads every existing calc-type setting into keyed maps and builds the keys the request
 * asks for. It then resets overlapping finished settings, creates the missing ones, saves both and
 * writes one app log. To start, it refuses while cost update apply bills in status A or B exist
 * for those orgs, then runs the startservice operation on the matching unfinished settings.
 */
package kd.fi.calx.algox.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.util.CalLogUtils;

/**
 * 停止同步设置帮助类
 */
public class StopSyncSettingModifyHelper {

    /**
     * Keys of existing settings, each orgId_storageOrg_accountType_warehouse_material; after
     * retainAll in stopSynceService it holds only the keys the request also asks for.
     */
    private Set<String> currentSettingStr = new HashSet<>();
    /**
     * Maps an existing setting key to its record id, used to load the finished settings that must
     * be reset.
     */
    private Map<String, Object> currentSettingIdMap = new HashMap<>();
    /**
     * Maps an existing setting key to its isfinish text; only "1" marks a setting for reset.
     */
    private Map<String, String> finishMap = new HashMap<>();
    /**
     * Keys the stop request asks for; stopSynceService shrinks it to the keys that have no
     * existing record before creating new ones.
     */
    private Set<String> newSettingStr = new HashSet<>();
    /**
     * Material id per requested key; keys built without a material list get no entry, so the
     * material of their new record stays null.
     */
    private Map<String, Object> materialMap = new HashMap<>();
    /**
     * Accounting org id per requested key, written to calorg on each new record.
     */
    private Map<String, Object> calOrgMap = new HashMap<>();
    /**
     * The request parameters are kept in fields so the start and stop steps can build filters and
     * new records from them.
     */
    private Set<Long> calOrgSet = null;
    private Long storageorgunit = null;
    private String accountType = null;
    private Long warehouse = null;
    private Set<Long> materialIdSet = null;

    /**
     * 修改同步设置
     * 
     * @param calOrgSet
     *            核算组织
     * @param storageorgunit
     *            库存组织
     * @param accountType
     *            发出成本计价方案
     * @param warehouse
     *            仓库
     * @param materialIdSet
     *            物料
     * @param isstopsync
     *            是否停止同步
     */
    public void modifySetting(Set<Long> calOrgSet, Long storageorgunit, String accountType, Long warehouse,
        Set<Long> materialIdSet, boolean isstopsync) {
        // Parameters are stored before the empty check, so an empty org set still overwrites them
        // but triggers no query or save.
        this.calOrgSet = calOrgSet;
        this.accountType = accountType;
        this.storageorgunit = storageorgunit;
        this.warehouse = warehouse;
        this.materialIdSet = materialIdSet;

        if (calOrgSet == null || calOrgSet.isEmpty()) {
            return;
        }
        // Order matters: existing keys must be loaded and requested keys built before
        // stopSynceService compares the two sets.
        if (isstopsync) {
            // 停止同步

            // 1.获取当前的同步设置
            getCurrentSetting();

            // 2.获取新的同步设置
            getNewSetting(calOrgSet, storageorgunit, accountType, warehouse, materialIdSet);

            // 3.修改同步设置
            stopSynceService();
        } else {
            // 启动同步
            // 先检查是否存在未审核的成本调整申请单
            canStartSyncService();
            // Runs only if the check above did not throw, so no setting is started while an
            // unaudited apply bill exists.
            startSyncService();
        }
    }

    /**
     * Each optional condition is dropped when its value is missing: null or 0 storage org or
     * warehouse, empty scheme, empty material set. So orgs {100} alone matches every unfinished
     * calc setting of org 100.
     */
    private void startSyncService() {
        QFilter q = new QFilter("calorg", "in", calOrgSet);
        if (storageorgunit != null && storageorgunit != 0) {
            q.and("storageorgunit", "=", storageorgunit);
        }
        if (warehouse != null && warehouse != 0) {
            q.and("warehouse", "=", warehouse);
        }
        if (StringUtils.isNotEmpty(accountType)) {
            q.and("accounttype", "=", accountType);
        }
        if (materialIdSet != null && !materialIdSet.isEmpty()) {
            q.and("material", "in", materialIdSet);
        }
        // Only unfinished settings are passed to the start operation.
        q.and("isfinish", "=", '0');
        q.and("stoptype", "=", "cal");
        // 查询设置
        DynamicObject[] settingLogs =
            BusinessDataServiceHelper.load("cal_stopsyncbillset", "id,calorg,material,stoptype,isfinish", q.toArray());
        // 启动服务
        OperateOption op = OperateOption.create();
        op.setVariableValue("ishasright", "true");
        OperationServiceHelper.executeOperate("startservice", "cal_stopsyncbillset", settingLogs, op);
    }

    /**
     * Guard for starting: any cost update apply bill of the given orgs with billstatus A or B
     * blocks the start. When materials are given, the bill must also have an entry with one of
     * those materials.
     */
    private void canStartSyncService() {
        QFilter q = new QFilter("billstatus", "in", new String[] {"A", "B"});
        q.and("calorg", "in", calOrgSet);
        if (materialIdSet != null && !materialIdSet.isEmpty()) {
            q.and("entryentity.material", "in", materialIdSet);
        }
        // 判断有无未审核的单据
        DataSet applyBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "cal_costupdateapplybill", "billno", q.toArray(), null);
        // Bill numbers are gathered into a set so a bill matched by several entry rows appears
        // once in the message.
        Set<String> billNos = new HashSet<>();
        try {
            for (Row row : applyBillDataSet) {
                billNos.add(row.getString("billno"));
            }
        } finally {
            // The DataSet is closed in finally so the query resource is released even if reading a
            // row fails.
            applyBillDataSet.close();
        }
        // All blocking bill numbers are joined by commas into {0}; for example, two bills give
        // "B1,B2".
        if (!billNos.isEmpty()) {
            String message = ResManager.loadKDString("当前核算组织下存在未审核的成本调整申请单：{0}，不能启动服务，请稍后再试。",
                "StopSyncSettingModifyHelper_0", "fi-cal-common", new Object[] {});
            message = MessageFormat.format(message, String.join(",", billNos));
            throw new KDBizException(message);
        }

    }

    /**
     * Applies a stop by set arithmetic on keys. The overlap with existing keys selects records to
     * reset, and the rest of the requested keys selects records to create. Example: existing {k1,
     * k2}, requested {k2, k3}. The overlap is {k2}, which is reset only if its isfinish is "1",
     * and k3 is created.
     */
    private void stopSynceService() {

        // 1. 获取与新设置重叠的设置:对已完成的设置重置停止人、停止时间及完成标志
        currentSettingStr.retainAll(newSettingStr);
        String userId = RequestContext.get().getUserId();
        Set<Object> needFinishSettingIds = new HashSet<>();
        for (String settingStr : currentSettingStr) {
            String finish = finishMap.get(settingStr);
            // Only finished ("1") overlapping settings are reset; an overlapping setting still
            // stopped is neither saved nor logged.
            if ("1".equals(finish)) {
                needFinishSettingIds.add(currentSettingIdMap.get(settingStr));
            }
        }
        DynamicObject[] needModifySettings = null;
        if (!needFinishSettingIds.isEmpty()) {
            QFilter q = new QFilter("id", "in", needFinishSettingIds);
            needModifySettings = BusinessDataServiceHelper.load("cal_stopsyncbillset",
                "id,stoptime,stoper,starter,starttime,isfinish,failbill_tag", q.toArray());
            if (needModifySettings != null) {
                for (DynamicObject dynamicObject : needModifySettings) {
                    // The reset reopens the setting as stopped now by the current user, clears the
                    // start data and the earlier failure text, and sets isfinish back to "0".
                    dynamicObject.set("stoptime", TimeServiceHelper.now());
                    dynamicObject.set("stoper", userId);
                    dynamicObject.set("starter", null);
                    dynamicObject.set("starttime", null);
                    dynamicObject.set("isfinish", "0");
                    dynamicObject.set("failbill_tag", "");// 重置之前的错误原因
                }
            }
        }
        // 2.获取需要新增的设置
        newSettingStr.removeAll(currentSettingStr);
        Set<DynamicObject> newSettings = null;
        if (!newSettingStr.isEmpty()) {
            newSettings = new HashSet<>(newSettingStr.size());
            for (String newSetting : newSettingStr) {
                DynamicObject syncBillSetting = BusinessDataServiceHelper.newDynamicObject("cal_stopsyncbillset");
                syncBillSetting.set("stoptype", "cal");
                // Org and material come from the per-key maps filled in getNewSetting. Storage
                // org, scheme and warehouse are the request fields as given, so a null request
                // value stays null here rather than the 0 used in the key.
                syncBillSetting.set("calorg", calOrgMap.get(newSetting));
                syncBillSetting.set("storageorgunit", storageorgunit);
                syncBillSetting.set("accounttype", accountType);
                syncBillSetting.set("warehouse", warehouse);
                syncBillSetting.set("material", materialMap.get(newSetting));
                syncBillSetting.set("stoptime", TimeServiceHelper.now());
                syncBillSetting.set("stoper", userId);
                syncBillSetting.set("starter", null);
                syncBillSetting.set("starttime", null);
                syncBillSetting.set("isfinish", "0");
                newSettings.add(syncBillSetting);
            }
        }
        // Each save returns the saved records, whose ids feed the log query.
        Object[] stopSetting1 = null;
        Object[] stopSetting2 = null;
        // 重置设置
        if (needModifySettings != null) {
            stopSetting1 = SaveServiceHelper.save(needModifySettings);
        }
        // 新增设置
        if (newSettings != null) {
            stopSetting2 = SaveServiceHelper.save(newSettings.toArray(new DynamicObject[0]));
        }
        // 添加日志
        Set<Object> stopSetIds = new HashSet<>();
        // Ids from reset and new records are merged so one query and one log entry cover the whole
        // stop.
        if (stopSetting1 != null) {
            for (Object object : stopSetting1) {
                DynamicObject dynamicObject = (DynamicObject)object;
                stopSetIds.add(dynamicObject.getPkValue());
            }
        }
        if (stopSetting2 != null) {
            for (Object object : stopSetting2) {
                DynamicObject dynamicObject = (DynamicObject)object;
                stopSetIds.add(dynamicObject.getPkValue());
            }
        }
        // Names are read back by id after saving, so the log shows the stored records with the
        // stopper's name.
        if (!stopSetIds.isEmpty()) {
            DynamicObjectCollection query = QueryServiceHelper.query("cal_stopsyncbillset",
                "stoper.name,calorg.name,storageorgunit.name,warehouse.name,accounttype,material.name",
                new QFilter("id", "in", stopSetIds).toArray());
            addLogs(query, true);
        }

    }

    /**
     * Builds one key per org and material, or one key per org with material 0 when no materials
     * are given; null or 0 orgs are skipped. Example: orgs {100}, null storage org and scheme,
     * warehouse 7 and materials {5,6} give "100_0__7_5" and "100_0__7_6".
     */
    private void getNewSetting(Set<Long> calOrgSet, Long storageorgunit, String accountType, Long warehouse,
        Set<Long> materialIdSet) {
        // Nulls become 0 or "" only in these local copies, so every key has the same shape; the
        // fields used for new records keep their original values.
        storageorgunit = storageorgunit == null ? 0 : storageorgunit;
        accountType = accountType == null ? "" : accountType;
        warehouse = warehouse == null ? 0 : warehouse;
        for (Long calOrg : calOrgSet) {
            if (calOrg == null || calOrg == 0) {
                continue;
            }
            if (materialIdSet != null && !materialIdSet.isEmpty()) {
                for (Long materialId : materialIdSet) {
                    // A null material id in the set becomes 0 in both the key and materialMap.
                    materialId = materialId == null ? 0 : materialId;
                    String key =
                        calOrg + "_" + storageorgunit + "_" + accountType + "_" + warehouse + "_" + materialId;
                    newSettingStr.add(key);
                    materialMap.put(key, materialId);
                    calOrgMap.put(key, calOrg);
                }
            } else {
                String key = calOrg + "_" + storageorgunit + "_" + accountType + "_" + warehouse + "_" + 0;
                newSettingStr.add(key);
                calOrgMap.put(key, calOrg);
            }
        }
    }

    /**
     * Writes a single app log for all given rows, one CRLF-terminated line each, headed by the
     * stopper's or starter's name depending on isStop. A null or empty collection writes nothing.
     */
    public void addLogs(DynamicObjectCollection array, boolean isStop) {
        if (array == null || array.size() <= 0) {
            return;
        }
        StringBuilder logdes = new StringBuilder();
        for (DynamicObject dynamicObject : array) {
            String userName = "";
            if (isStop) {
                userName = dynamicObject.getString("stoper.name");
            } else {
                userName = dynamicObject.getString("starter.name");
            }
            if (StringUtils.isNotEmpty(userName)) {
                // Each line reads as 【user】, then the non-empty parts joined by commas, then the
                // success text; parts with an empty name are omitted.
                logdes.append('【').append(userName).append('】');
            }
            String calorg = dynamicObject.getString("calorg.name");
            String storageorgunit = dynamicObject.getString("storageorgunit.name");
            String warehouse = dynamicObject.getString("warehouse.name");
            String accounttype = dynamicObject.getString("accounttype");
            String material = dynamicObject.getString("material.name");
            List<String> msg = new ArrayList<>(8);
            if (StringUtils.isNotEmpty(calorg)) {
                String msgPart = MessageFormat.format(
                    ResManager.loadKDString("配置：核算组织【{0}】", "StopSyncSettingModifyHelper_1", "fi-cal-common", new Object[] {}),
                    calorg);
                msg.add(msgPart);
            }
            if (StringUtils.isNotEmpty(storageorgunit)) {
                String msgPart =
                    MessageFormat.format(ResManager.loadKDString("库存组织【{0}】", "StopSyncSettingModifyHelper_2", "fi-cal-common",
                        new Object[] {}), storageorgunit);
                msg.add(msgPart);
            }
            if (StringUtils.isNotEmpty(warehouse)) {
                String msgPart = MessageFormat.format(
                    ResManager.loadKDString("仓库【{0}】", "StopSyncSettingModifyHelper_3", "fi-cal-common", new Object[] {}),
                    warehouse);
                msg.add(msgPart);
            }
            if (StringUtils.isNotEmpty(accounttype)) {
                // The stored scheme code is turned into its display name through AccountTypeEnum
                // before going into the message.
                String accountTypeName = AccountTypeEnum.getName(accounttype);
                String msgPart =
                    MessageFormat.format(ResManager.loadKDString("计价方法【{0}】", "StopSyncSettingModifyHelper_4",
                        "fi-cal-common", new Object[] {}), accountTypeName);
                msg.add(msgPart);
            }
            if (StringUtils.isNotEmpty(material)) {
                String msgPart =
                    MessageFormat.format(
                        ResManager.loadKDString("物料【{0}】", "StopSyncSettingModifyHelper_5", "fi-cal-common",
                            new Object[] {}),
                        material);
                msg.add(msgPart);
            }
            if (!msg.isEmpty()) {
                logdes.append(String.join(",", msg));
            }
            if (isStop) {
                logdes.append(ResManager.loadKDString("核算单同步进程停止，状态：成功。", "StopSyncSettingModifyHelper_6",
                    "fi-cal-common", new Object[] {}));
                logdes.append("\r\n");
            } else {
                logdes.append(ResManager.loadKDString("核算单同步进程启动，状态：成功。", "StopSyncSettingModifyHelper_7",
                    "fi-cal-common", new Object[] {}));
                logdes.append("\r\n");
            }
        }
        // All lines go into one log entry titled with the stop or start text and recorded against
        // the org of the current request context.
        if (isStop) {
            CalLogUtils.addLog(CalLogUtils.buildCalAppLog("cal_stopsyncbillset",
                ResManager.loadKDString("停止同步", "StopSyncSettingModifyHelper_8", "fi-cal-common", new Object[] {}),
                logdes.toString(), RequestContext.get().getOrgId()));
        } else {
            CalLogUtils.addLog(CalLogUtils.buildCalAppLog("cal_stopsyncbillset",
                ResManager.loadKDString("启动同步", "StopSyncSettingModifyHelper_9", "fi-cal-common", new Object[] {}),
                logdes.toString(), RequestContext.get().getOrgId()));
        }
    }

    /**
     * Loads every calc-type stop setting, with no org filter, into the three current maps, keyed
     * the same way getNewSetting builds keys.
     */
    private void getCurrentSetting() {
        QFilter filter = new QFilter("stoptype", "=", "cal");
        DataSet currentSetting = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stopsyncbillset",
            "id,calorg,storageorgunit,accounttype,warehouse,material,failbill_tag,isfinish", filter.toArray(), null);
        try {
        for (Row row : currentSetting) {
            String calOrgId = row.getString("calorg");
            String storageorgunit = row.getString("storageorgunit");
            // The scheme is trimmed so padding in the stored value does not keep the key from
            // equalling a requested key.
            String accountType = row.getString("accounttype").trim();
            String warehouse = row.getString("warehouse");
            String materialId = row.getString("material");
            Object settingId = row.get("id");
            String finish = row.getString("isfinish");
            // Matching relies on these column values rendering as the same text as the values
            // joined in getNewSetting. A duplicate key keeps the id and isfinish of the last row
            // read.
            String settingStr = calOrgId + "_" + storageorgunit + "_" + accountType + "_" + warehouse + "_" + materialId;
            currentSettingStr.add(settingStr);
            currentSettingIdMap.put(settingStr, settingId);
            finishMap.put(settingStr, finish);
        }
        } finally {
            currentSetting.close();
        }
    }

}
