/*
 * Holds the per-run state that account-type cost logic needs to emit cost update rows: a
 * collector, the result row layout, a GroupBillHolder built from the shared CommonInfo, and a
 * lazily created price helper. Callers build a row array with createUpdateInfo, fill its cost
 * slots with setUpdateCost, then pass it to collectCostUpdateInfo. collectCostUpdateInfo wraps the
 * array as a RowX and hands it to the collector. The remaining methods read flags and shared
 * objects straight from the same CommonInfo.
 */
package kd.fi.calx.algox.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.groupbill.GroupBillHolder;
import kd.fi.calx.algox.helper.CostPrice4CalxHelper;

public class AccountTypeContext implements Serializable {
    private static final long serialVersionUID = -6421755584046840053L;
    private GroupBillHolder groupBillHolder;
    private Collector collector;
    private RowMeta resultRowMeta;
    private CommonInfo commonInfo;
    private CostPrice4CalxHelper priceHelper;
    /**
     * Bucket count for the mod value in slot 26, which is the head id's hash modulo 8. Java's %
     * keeps the sign of the hash, so a negative hash gives a negative value and the full range is
     * -7 to 7.
     */
    private final static int avgno=8;

    public CostPrice4CalxHelper getPriceHelper(){
        // Created on the first call; later calls return the same instance.
        if(priceHelper == null) priceHelper = new CostPrice4CalxHelper();
        return priceHelper;
    }

    public AccountTypeContext(Collector collector, RowMeta resultRowMeta, CommonInfo info){
        this.collector = collector;
        this.resultRowMeta = resultRowMeta;
        // The holder gets the element map, running modes, param cache and rework flag from the
        // CommonInfo kept below, and then receives that CommonInfo itself.
        this.groupBillHolder = new GroupBillHolder(info.getElementMap(),info.getRunningModeMap(),info.getParamCache(),info.enableRework());
        this.groupBillHolder.setCommonInfo(info);
        this.commonInfo = info;
    }

    /**
     * Sizes the array to the whole result layout but fills only the key slots; the cost slots stay
     * null until setUpdateCost runs on the same array.
     */
    public Object[] createUpdateInfo(LocalRow row){
        Field[] fields = resultRowMeta.getFields();
        Object[] obj = new Object[fields.length];
        obj[0] = row.getEntryId();
        obj[1] = row.isCalbycostelement();
        // The base quantity is stored with the row's sign applied, so quantity 5 with sign -1 is
        // stored as -5.
        obj[2] = row.getBaseqty().multiply(row.getSignnum());
        obj[3] = 10;
        obj[4] = row.getAmtprecision();
        obj[19] = row.getHeadid();
        return obj;
    }

    /**
     * Amounts in slots 5-10 and in the element columns are multiplied by the sign number, while
     * unit costs are stored unchanged, so a unit cost stays positive when a reversed row's amount
     * turns negative. Slot 19 gets the same head id that createUpdateInfo already wrote.
     */
    public void setUpdateCost(LocalRow row, Object[] obj){
        BigDecimal signnum = row.getSignnum();
        obj[5] = row.getActualCost().multiply(signnum);
        obj[6] = row.getMaterialcost().multiply(signnum);
        obj[7] = row.getFee().multiply(signnum);
        obj[8] = row.getProcesscost().multiply(signnum);
        obj[9] = row.getManufacturecost().multiply(signnum);
        obj[10] = row.getResource().multiply(signnum);
        obj[11] = row.getCostaccountid();
        obj[12] = row.getBizDate();
        obj[13] = row.getUnitActualCost();
        obj[14] = row.getUnitMaterialCost();
        obj[15] = row.getUnitFee();
        obj[16] = row.getUnitProcessCost();
        obj[17] = row.getUnitManufactureCost();
        obj[18] = row.getUnitResource();
        obj[19] = row.getHeadid();
        obj[25] = row.iscalculated();
        obj[26] = row.getHeadid().hashCode()%avgno;
        obj[27] = row.getBilltypenum();
        obj[28] = row.isDesignatedcost();
        obj[29] = row.getCalbilltype();
        obj[30] = row.getCostpricesource();
        obj[31] = row.getCostpriceSourceType();
        obj[32] = row.isEnableJoinCalute();
        // Each element amount goes to the result column named by its element id, and each unit
        // cost goes to the column named by that id plus "unitcost"; both columns are found by name
        // in the result layout.
        for(Map.Entry<Long,BigDecimal> en : row.getElementCostMap().entrySet()){
            obj[resultRowMeta.getFieldIndex(en.getKey().toString())] = en.getValue().multiply(signnum);
        }
        for(Map.Entry<Long,BigDecimal> en : row.getElementUnitCostMap().entrySet()){
            obj[resultRowMeta.getFieldIndex(en.getKey().toString()+"unitcost")] = en.getValue();
        }
    }

    public void collectCostUpdateInfo(Object[] costRecordUpdateInfo){
        // Emits one row per call.
        RowX updateInfoRow = new RowX(costRecordUpdateInfo);
        collector.collect(updateInfoRow);
    }

    public GroupBillHolder getGroupBillHolder() {
        return groupBillHolder;
    }

    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    public boolean isWriteRpt(){
        return this.commonInfo.isWriteRpt();
    }

    public boolean isOnlyWriteErrRpt(){
        return this.commonInfo.isOnlyWriteErrRpt();
    }

    public BalanceCalculator getBalanceCalculator(){
        return this.commonInfo.getBalanceCalculator();
    }

    public Map<Long,CostSubElement> getElementMap(){
        return this.commonInfo.getElementMap();
    }

    public ParamCache getParamCache(){
        return this.commonInfo.getParamCache();
    }

    public boolean enableRework(){
        return this.commonInfo.enableRework();
    }

    public boolean enableBalanceNeg(){
        return this.commonInfo.enableBalanceNeg();
    }

    public boolean enableLoopInBill(){
        return this.commonInfo.enableLoopInBill();
    }

    public boolean enableNoSrcOutReturn(){
        return this.commonInfo.enableNoSrcOutReturn();
    }

    public boolean enableZeroPrice(){
        return this.commonInfo.enableZeroPrice();
    }

    public boolean enableAvgNegPrice(){
        return this.commonInfo.enableAvgNegPrice();
    }

    public List<String> getCalGroupCostImplClasses(){
        return this.commonInfo.getCalGroupCostImplClasses();
    }
    //矩阵参数
    public boolean enableMatrix(){
        return this.commonInfo.isMatrix();
    }

    public boolean enableCostatenddateenable(){
        return this.commonInfo.isCostatenddateenable();
    }

    public Date getCostatenddate(){
        return this.commonInfo.getCostatenddate();
    }

    public boolean enableCoverdesigoutcost(){
        return this.commonInfo.isCoverdesigoutcost();
    }
}
