/*
 * Holds the options a cost-calculation run needs, filled by setters before the run reads them back
 * through getters. Work units live in a map keyed "costAccountId#calRangeId". The addEntry
 * overloads either expand one cost account into all of its audited, enabled calculation ranges or
 * take the ranges from the caller. A repeated key merges material ids into the existing entry
 * instead of replacing it. A second map holds each account type's running mode, 0 for real-time
 * and 1 for period, with defaults set in the constructor.
 */
package kd.fi.calx.algox;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;

/**
 * 成本核算算法参数：根据用户选项进行相应的设定，算法需要这些参数
 * matrix 矩阵
 *
 */

public class CalCulateOutParams {
  
    // 需要检查项目
    private Map<String, Map<Long,String>> checkItems = new HashMap<>(16);
    // 是否写日志
    private boolean writeRpt = true;
    // 是否只写错误日志
    private boolean writeErrRpt = false;

    // 子任务
    private boolean subTask = false;


    // 当前期间加权平均（账户类型）
    private boolean voucherdutweightedavgat = false;

    // 当前期间加权平均（指定出库成本）
    private boolean desigoutweightedavgat = false;

    // 是否覆盖指定价格出库单据的成本
    private boolean coverdesigoutcost = false;


    /**
     * Defaults to false.
     */
    public boolean isCoverdesigoutcost() {
        return coverdesigoutcost;
    }

    public void setCoverdesigoutcost(boolean coverdesigoutcost) {
        this.coverdesigoutcost = coverdesigoutcost;
    }

    /**
     * Defaults to true because the field initializer sets it.
     */
    public boolean isInvockCostprice4Rework() {
        return invockCostprice4Rework;
    }

    public void setInvockCostprice4Rework(boolean invockCostprice4Rework) {
        this.invockCostprice4Rework = invockCostprice4Rework;
    }

    // 返工时是否调用此算法更新成本价
    private boolean invockCostprice4Rework = true;

    /**
     * Replaces the whole entry map, so later addEntry calls write into the map passed here.
     */
    public void setEntrys(Map<String, CalCulateOutParamEntry> entrys) {
        this.entrys = entrys;
    }

    public boolean isSubTask() {
        return subTask;
    }

    /**
     * Stored in the field subTask, which defaults to false.
     */
    public void setIsSubTask(boolean isSubTask) {
        this.subTask = isSubTask;
    }

    public CalCulateOutParams() {
      
        // Field initializers run before this body, so runningModeMap already exists here even
        // though it is declared further down. Weighted average, specified price, period FIFO and
        // standard cost default to period mode (1), while moving average and FIFO default to
        // real-time (0).
        runningModeMap.put(AccountTypeEnum.WEIGHTAVG.getValue(), 1);
        runningModeMap.put(AccountTypeEnum.SPPRICE.getValue(), 1);
        runningModeMap.put(AccountTypeEnum.MOVEDAVG_INTIME.getValue(), 0);
        runningModeMap.put(AccountTypeEnum.FIFO.getValue(), 0);
        runningModeMap.put(AccountTypeEnum.FIN_FOUT_PERIOD.getValue(), 1);
        runningModeMap.put(AccountTypeEnum.STANDARDCOST.getValue(), 1);
    }

    // 算法用到的数据 key:costAccountId#calRangeId
    private Map<String, CalCulateOutParamEntry> entrys = new HashMap<>();
    
    // 账户类型的计算方式 key: 账户类型value  value: 0：实时计算 1：期间计算
    private Map<String, Integer> runningModeMap = new HashMap<>();

    //查询方案ID
    private  Long querySchemeId = 0L;

    //是否矩阵
    private boolean matrix;

    //是否勾选算账日期跨期间
    private boolean costatenddateenable;
    //算账日期
    private Date costatenddate;
    
    /**
     * Returns the live map, so callers see and can change the entries that addEntry builds.
     */
    public Map<String, CalCulateOutParamEntry> getEntrys() {
        return entrys;
    }

    public Map<String, Map<Long, String>> getCheckItems() {
        return checkItems;
    }

    /**
     * Replaces the map rather than merging into it.
     */
    public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
        this.checkItems = checkItems;
    }

    /**
     * Report writing defaults to on, and error-only writing (writeErrRpt) defaults to off.
     */
    public boolean isWriteRpt() {
        return writeRpt;
    }

    public void setWriteRpt(boolean writeRpt) {
        this.writeRpt = writeRpt;
    }

    public boolean isWriteErrRpt() {
        return writeErrRpt;
    }

    public void setWriteErrRpt(boolean writeErrRpt) {
        this.writeErrRpt = writeErrRpt;
    }

    /**
     * @param costAccountId
     * @param calrangeId null 成本账户下的所有范围
     * @param materialIdSet
     */
    public void addEntry(Long costAccountId, Long calrangeId, Set<Object> materialIdSet) {
        // A null range id means the whole cost account. Only ranges with status "C" and enable
        // true are queried, and only their ids are read.
        if (calrangeId == null) {
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            filter = filter.and("status", "=", "C");
            filter = filter.and("enable", "=", Boolean.TRUE);
            DynamicObjectCollection rangeCol = QueryServiceHelper.query("cal_bd_calrange", "id", filter.toArray());
            // If no range qualifies, the account is loaded only to put its name into the exception
            // message, and nothing is added.
            if (rangeCol.isEmpty()) {
                DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId,
                        "cal_bd_costaccount", "number,name");
                // 请检查成本账簿【%1$s】下是否存在已审核且可用的核算范围
                String msg = String.format(ResManager.loadKDString(
                        "请检查成本账簿【%1$s】下是否存在已审核且可用的核算范围",
                        "CostAccount_3", "fi-calx-algox", new Object[0]), costAccount.getString("name"));
                throw new KDBizException(msg);
            }
            for (DynamicObject calRange : rangeCol) {
                // Each range gets its own copy of the material set, so merging ids into one entry
                // cannot change another. A null set stays null.
                joinEntry(costAccountId, calRange.getLong("id"),
                        materialIdSet == null ? null : new HashSet<>(materialIdSet));
            }
        } else {
            // With an explicit range id, the caller's set is passed on without copying.
            joinEntry(costAccountId, calrangeId, materialIdSet);
        }
    }
    /**
     *@Description: 按传入的核算范围添加，不自动查找核算范围
     *@return: void
     */
    public void addEntry(DynamicObject costAccount, DynamicObjectCollection rangeCol, Set<Object> materialIdSet,DynamicObject currentperiod) {
        // Every range gets the same materialIdSet instance, with no copy and no null-range
        // expansion. An empty rangeCol adds nothing.
        for (DynamicObject calRange : rangeCol) {
            joinEntry(costAccount, calRange.getLong("id"), materialIdSet,currentperiod);
        }
    }

    /**
     * @param costAccountId
     * @param calrangeId
     * @param materialIdSet
     */
    public void addEntryNoHandle(Long costAccountId, Long calrangeId, Set<Object> materialIdSet) {

        // Unlike addEntry, a null range id is not expanded and is keyed as "id#null", for example
        // "100#null".
        joinEntry(costAccountId, calrangeId, materialIdSet);
    }

    private void joinEntry(Long costAccountId, Long calrangeId, Set<Object> materialIdSet) {
        // For example, account 100 and range 7 give key "100#7". A second call with the same pair
        // merges its materials into the existing entry through joinMaterialIDs.
        String key = costAccountId + "#" + calrangeId;
        CalCulateOutParamEntry entry = entrys.get(key);

        if (entry == null) {
            entry = new CalCulateOutParamEntry(costAccountId, calrangeId, materialIdSet);
            entrys.put(key, entry);
        } else {
            entry.joinMaterialIDs(materialIdSet);
        }
    }

    private void joinEntry(DynamicObject costAccount, Long calrangeId, Set<Object> materialIdSet,DynamicObject currentperiod) {
        // The key format matches the other overload, so entries from both paths merge under the
        // same key.
        Long costAccountId = costAccount.getLong("id");
        String key = costAccountId + "#" + calrangeId;
        CalCulateOutParamEntry entry = entrys.get(key);
        if (entry == null) {
            entry = new CalCulateOutParamEntry(costAccount, calrangeId, materialIdSet,currentperiod);
            entrys.put(key, entry);
        } else {
            entry.joinMaterialIDs(materialIdSet);
        }
    }

    /********************************************** 账户类型计算方式 **********************************************/
  
    public void setWeightavgRunningMode(int runningMode) {
        // Overrides the constructor default. No setter exists for standard cost, so that mode
        // stays at 1 unless the map returned by getRunningModeMap is edited.
        runningModeMap.put(AccountTypeEnum.WEIGHTAVG.getValue(), runningMode);
    }

    public void setSppriceRunningMode(int runningMode) {
        runningModeMap.put(AccountTypeEnum.SPPRICE.getValue(), runningMode);
    }

    public void setMovedavgRunningMode(int runningMode) {
        runningModeMap.put(AccountTypeEnum.MOVEDAVG_INTIME.getValue(), runningMode);
    }

    public void setFifoRunningMode(int runningMode) {
        runningModeMap.put(AccountTypeEnum.FIFO.getValue(), runningMode);
    }

    public void setFifoPeriodRunningMode(int runningMode) {
        runningModeMap.put(AccountTypeEnum.FIN_FOUT_PERIOD.getValue(), runningMode);
    }

    /**
     * Returns the live map, so direct puts here change what the setters and
     * hasCalInTimeAccountType see.
     */
    public Map<String, Integer> getRunningModeMap() {
        return runningModeMap;
    }

    /**
     * 是否有实时的移动平均或者实时的先进先出
     */
    public boolean hasCalInTimeAccountType() {
        // Both values are unboxed, so a key removed from the map would throw here. With the
        // defaults both are 0 and the result is false. After setFifoRunningMode(1) the result
        // becomes true.
        return  runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) !=0
                || runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0;
    }

  
    /********************************************** 核算报告相关信息 **********************************************/

    /**
     * 成本计算单号
     */
    private String calNumber = "";

    /**
     * 开始物料编码
     */
    private String startMatNumber = "";

    /**
     * 结束物料编码
     */
    private String endMatNumber = "";

    /**
     * 并发
     */
    private int concurrency = 5;

    /**
     *@设置查询方案ID
     */
    public void setQuerySchemeId(Long  querySchemeId) {
        // Defaults to 0L, and a null set here is stored as null.
        this.querySchemeId =  querySchemeId;
    }

    /**
     *@return Long
     */
    public Long getQuerySchemeId() {
        return querySchemeId;
    }

    public String getCalNumber() {
        return calNumber;
    }

    /**
     *@Description:设置
     *@Param: 设置成本计算单号
     */
    public void setCalNumber(String calNumber) {
        this.calNumber = calNumber;
    }

    public void setMatrix(boolean matrix){ this.matrix = matrix; }

    /**
     * Defaults to false.
     */
    public boolean getMatrix(){ return this.matrix; }
  
    public String getStartMatNumber() {
        return startMatNumber;
    }

    public void setStartMatNumber(String startMatNumber) {
        this.startMatNumber = startMatNumber;
    }

    public String getEndMatNumber() {
        return endMatNumber;
    }

    public void setEndMatNumber(String endMatNumber) {
        this.endMatNumber = endMatNumber;
    }

    /**
     * Defaults to 5.
     */
    public int getConcurrency() {
        return concurrency;
    }

    /**
     * No range check is applied, so zero or negative values are stored as given.
     */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public boolean isCostatenddateenable(){
        return costatenddateenable;
    }
    public void setCostatenddateenable(boolean costatenddateenable){
        this.costatenddateenable = costatenddateenable;
    }

    /**
     * Stores the caller's Date reference rather than a copy, so later changes to that object show
     * through the getter.
     */
    public void setCostatenddate(Date costatenddate){
        this.costatenddate = costatenddate;
    }
    public Date getCostatenddate(){
        return costatenddate;
    }

    public boolean isVoucherdutweightedavgat() {
        return voucherdutweightedavgat;
    }

    public void setVoucherdutweightedavgat(boolean voucherdutweightedavgat) {
        this.voucherdutweightedavgat = voucherdutweightedavgat;
    }

    public boolean isDesigoutweightedavgat() {
        return desigoutweightedavgat;
    }

    public void setDesigoutweightedavgat(boolean desigoutweightedavgat) {
        this.desigoutweightedavgat = desigoutweightedavgat;
    }

    private String billNoFilterStr;//单号过滤条件

    /**
     * Defaults to null, unlike the report strings such as calNumber, which start as empty strings.
     */
    public String getBillNoFilterStr() {
        return billNoFilterStr;
    }

    public void setBillNoFilterStr(String billNoFilterStr) {
        this.billNoFilterStr = billNoFilterStr;
    }
}
