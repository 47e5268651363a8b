/*
 * Holds the shared, serializable state for one outbound costing run. This includes report
 * switches, cost sub-elements, the parameter cache, the balance calculator, per-strategy running
 * modes, costing ranges, run time, number, task id, implementation class names and several boolean
 * options, all filled through setters by the caller. The constructor queries the enabled price
 * schemes for entity cal_out_calculate and turns the priceobject codes it finds into six feature
 * flags, so the database must be reachable whenever an instance is created. The price helper is
 * created lazily on first use. invockCostprice4Rework sends cost account to material id groups to
 * a remote cost price service.
 */
package kd.fi.calx.algox.function;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.helper.CostPrice4CalxHelper;

/**
 * 出库核算公共信息
 *
 */
public class CommonInfo implements Serializable {
    private static final long serialVersionUID = 7353741132243721763L;

    /**
     * 是否输出报告
     */
    private boolean isWriteRpt;

    /**
     * 仅输出错误报告
     */
    private boolean onlyWriteErrRpt;

    /**
     * 成本子项
     */
    private Map<Long, CostSubElement> elementMap;

    /**
     * 参数缓存
     */
    private ParamCache paramCache;

    /**
     * 余额计算器
     */
    private BalanceCalculator balanceCalculator;

    /**
     * 不同计价策略的运行模式
     */
    private Map<String, Integer> runningModeMap;
    /**
     * 成本价格
     */
    private CostPrice4CalxHelper priceHelper;

    /**
     * 是否启用了返工成本价格方案
     */
    private Boolean enableRework;

    /**
     * 是否启用零价处理配置
     */
    private Boolean enableZeroPrice;
    /**
     * 是否启用余额负数处理配置
     */
    private Boolean enableBalanceNeg;
    /**
     * 是否启用无源单退货处理配置
     */
    private Boolean enableNoSrcOutReturn;
    /**
     * 是否启用单据中存在闭环处理配置
     */
    private Boolean enableLoopInBill;
    /**
     * 核算范围信息
     */
    private Map<Long, CalRange> calRangeInfoMap;
    /**
     * 出库核算时间
     */
    private Date calOutTime;
    /**
     * 核算编号
     */
    private String calNumber;
    /**
     * 出库任务id
     */

    private String taskId;

    /**
     * 出库核算实现类列表
     */
    private List<String> calGroupCostImplClasses;

    /**
     * Row layout of group information. This class only stores it and returns it through
     * setGroupInfoRowMeta and getGroupInfoRowMeta.
     */
    private RowMeta groupInfoRowMeta;

    /**
     * The boolean switches below start as false and the date starts as null. Each one changes only
     * through its setter, and nothing in this class reads them itself.
     */
    private boolean costatenddateenable = false;

    private Date costatenddate;

    private boolean voucherdutweightedavgat = false;

    private boolean desigoutweightedavgat = false;

    private boolean coverdesigoutcost = false;

    private boolean matrix =false; // 默认不是

    /**
     * Set in the constructor to whether code L was found, like the other scheme flags.
     */
    private Boolean enableAvgNegPrice;//平均值或移动平均含负数

    public boolean isMatrix() {
        return matrix;
    }

    public void setMatrix(boolean matrix) {
        this.matrix = matrix;
    }

    public List<String> getCalGroupCostImplClasses() {
        return calGroupCostImplClasses;
    }

    public void setCalGroupCostImplClasses(List<String> calGroupCostImplClasses) {
        this.calGroupCostImplClasses = calGroupCostImplClasses;
    }

    public Map<Long, CalRange> getCalRangeInfoMap() {
        return calRangeInfoMap;
    }

    public void setCalRangeInfoMap(Map<Long, CalRange> calRangeInfoMap) {
        this.calRangeInfoMap = calRangeInfoMap;
    }

    public boolean isWriteRpt() {
        return isWriteRpt;
    }

    public void setWriteRpt(boolean isWriteRpt) {
        this.isWriteRpt = isWriteRpt;
    }

    public boolean isOnlyWriteErrRpt() {
        return onlyWriteErrRpt;
    }

    public void setOnlyWriteErrRpt(boolean onlyWriteErrRpt) {
        this.onlyWriteErrRpt = onlyWriteErrRpt;
    }

    public Map<Long, CostSubElement> getElementMap() {
        return elementMap;
    }

    public void setElementMap(Map<Long, CostSubElement> elementMap) {
        this.elementMap = elementMap;
    }

    public ParamCache getParamCache() {
        return paramCache;
    }

    public void setParamCache(ParamCache paramCache) {
        this.paramCache = paramCache;
    }

    public BalanceCalculator getBalanceCalculator() {
        return balanceCalculator;
    }

    public void setBalanceCalculator(BalanceCalculator balanceCalculator) {
        this.balanceCalculator = balanceCalculator;
    }

    public Map<String, Integer> getRunningModeMap() {
        return runningModeMap;
    }

    public void setRunningModeMap(Map<String, Integer> runningModeMap) {
        this.runningModeMap = runningModeMap;
    }

    /**
     * Creates the helper on the first call and returns the same instance on every later call.
     */
    public CostPrice4CalxHelper getPriceHelper() {
        if (priceHelper == null) {
            priceHelper = new CostPrice4CalxHelper();
        }
        return priceHelper;
    }

    /**
     * Runs one query per instance. Example: if the enabled schemes carry priceobject values K, E
     * and K, the set becomes {K, E}, so enableRework and enableZeroPrice are true and the other
     * four flags are false. With no enabled scheme, every flag is false.
     */
    public CommonInfo() {
        QFilter priceSchemeFilter = new QFilter("entityobject", "=", "cal_out_calculate");
        priceSchemeFilter.and("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("cal_pricescheme", "id,priceobject",
            priceSchemeFilter.toArray());
        // A set, so a code repeated across schemes counts once; only membership is tested below.
        Set<String> priceObjects = new HashSet<>(16);
        for (DynamicObject object : collection) {
            priceObjects.add(object.getString("priceobject"));
        }
        // contains returns a primitive that is boxed here, so these Boolean fields are never null
        // after construction and the unboxing in enableRework() never meets null.
        this.enableRework = priceObjects.contains("K");
        this.enableZeroPrice = priceObjects.contains("E");
        this.enableBalanceNeg = priceObjects.contains("H");
        this.enableNoSrcOutReturn = priceObjects.contains("I");
        this.enableLoopInBill = priceObjects.contains("D");
        this.enableAvgNegPrice = priceObjects.contains("L");

    }

    public boolean enableRework() {
        return this.enableRework;
    }

    /**
     * Builds a map from cost account id to the distinct material ids of all entries for that
     * account. It then calls updateCostFromCostPrice on the fi/cal CostPrice4CostRecordService
     * with that map and a common parameter map. Example: entries (account 100, materials "1","2"),
     * (100, "2") and (200, empty) give {100=[1, 2], 200=[]}.
     */
    public void invockCostprice4Rework(CalCulateOutParams param) {
        Collection<CalCulateOutParamEntry> entrys = param.getEntrys().values();
        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        for (CalCulateOutParamEntry entry : entrys) {
            Long costaccountId = entry.getCostAccountId();
            Set<Object> materialIds = entry.getMaterialIdSet();
            // The account key is added before the empty check, so an account whose entries have no
            // materials still reaches the service with an empty set.
            Set<Long> materialIdSet = paramMap.computeIfAbsent(costaccountId, k -> new HashSet<>(16));
            if (materialIds == null || materialIds.isEmpty()) {
                continue;
            }
            for (Object materialId : materialIds) {
                // Going through toString lets Long, Integer or numeric String ids all become Long;
                // a non-numeric value throws NumberFormatException.
                materialIdSet.add(Long.valueOf(materialId.toString()));
            }
        }

        // Tells the service which price object and entity the update is for, matching the scheme
        // filter used in the constructor.
        Map<String, Object> commonParam = new HashMap<>(16);
        commonParam.put("priceobject", "K");
        commonParam.put("entityobject", "cal_out_calculate");
        @SuppressWarnings("unchecked")
        Map<Object, Object> result = (Map)DispatchServiceHelper.invokeBizService("fi", "cal",
            "CostPrice4CostRecordService", "updateCostFromCostPrice", new Object[] {paramMap, commonParam});
    }

    /**
     * The Boolean accessors below return the values fixed by the constructor.
     */
    public Boolean enableZeroPrice(){
        return this.enableZeroPrice;
    }

    public Boolean enableAvgNegPrice() {
        return this.enableAvgNegPrice;
    }

    public Boolean enableBalanceNeg(){
        return this.enableBalanceNeg;
    }

    public Boolean enableNoSrcOutReturn(){
        return this.enableNoSrcOutReturn;
    }

    public Boolean enableLoopInBill(){
        return this.enableLoopInBill;
    }

    public void setGroupInfoRowMeta(RowMeta rowMeta){
        this.groupInfoRowMeta = rowMeta;
    }

    public RowMeta getGroupInfoRowMeta(){
        return this.groupInfoRowMeta;
    }

    public void setCalOutTime(Date calOutTime) {
        this.calOutTime = calOutTime;
    }

    public Date getCalOutTime() {
        return this.calOutTime;
    }

    /**
     * Null or empty numbers are stored as an empty string, so after this call getCalNumber never
     * returns null. Before any call it still returns null.
     */
    public void setCalNumber(String calNumber) {
        if (StringUtils.isEmpty(calNumber)) {
            calNumber = "";
        }
        this.calNumber = calNumber;
    }

    public String getCalNumber() {
        return calNumber;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isCostatenddateenable() {
        return costatenddateenable;
    }

    public void setCostatenddateenable(boolean costatenddateenable) {
        this.costatenddateenable = costatenddateenable;
    }

    public Date getCostatenddate() {
        return costatenddate;
    }

    public void setCostatenddate(Date costatenddate) {
        this.costatenddate = costatenddate;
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

    public boolean isCoverdesigoutcost() {
        return coverdesigoutcost;
    }

    public void setCoverdesigoutcost(boolean coverdesigoutcost) {
        this.coverdesigoutcost = coverdesigoutcost;
    }
}
