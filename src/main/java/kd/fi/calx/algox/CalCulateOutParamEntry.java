/*
 * Gathers the inputs for outbound costing of one cost book: the book's ids for costing org, system
 * and policy, its current period with id, date range and encoded period, a costing range, and a
 * material scope in which null means all materials. One constructor loads the book and current
 * period by id; the other takes both already loaded. Both refuse a book with no current period.
 * The no-argument constructor and ignoreUnknown allow Jackson to create instances and skip unknown
 * properties.
 */
package kd.fi.calx.algox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalCulateOutParamEntry {
    private Long costAccountId;
    private Long periodId;
    private Long calOrgId;
    private Long calrangeId;
    private Long calPolicyId;
    private Long calSystemId;
    private Date startDate;
    private Date endDate;
    private int period;

    // 存在一个物料为空的情况
    private Set<Object> materialIdSet = null;

    public void setMaterialIdSet(Set<Object> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }

    public CalCulateOutParamEntry() {
    }

    public CalCulateOutParamEntry(Long costAccountId, Long calrangeId, Set<Object> materialIdSet) {
        // Loads only the name and the three referenced objects; the name is used just for the
        // error message.
        DynamicObject costAccount =
            BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount", "name,calorg,calsystem,calpolicy");
        // The id is taken from the loaded object rather than from the argument.
        this.costAccountId = costAccount.getLong("id");
        this.calOrgId = costAccount.getDynamicObject("calorg").getLong("id");
        this.calSystemId = costAccount.getDynamicObject("calsystem").getLong("id");
        this.calPolicyId = costAccount.getDynamicObject("calpolicy").getLong("id");

        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // No current period means the book has not finished initialization, so the constructor
        // throws and no instance is built.
        if (currentPeriod == null) {
            String msg = String.format(
                ResManager.loadKDString("成本账簿“%1$s”尚未结束初始化，无法参与出库核算。", "CalCulateOutParamEntry_3", "fi-calx-algox", new Object[0]),
                costAccount.getString("name"));
            throw new KDBizException(msg);
        }
        this.periodId = currentPeriod.getLong("id");
        this.startDate = currentPeriod.getDate("begindate");
        this.endDate = currentPeriod.getDate("enddate");
        // Encodes the period as year*100 + period number; period 3 of year Y becomes Y*100+3,
        // which sorts in order while period numbers stay below 100.
        this.period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
        this.calrangeId = calrangeId;
        this.materialIdSet = materialIdSet;
    }

    /**
     * Same result as the id-based constructor, with the book and period supplied by the caller;
     * the book must already hold calorg, calsystem, calpolicy and name.
     */
    public CalCulateOutParamEntry(DynamicObject costAccount, Long calrangeId, Set<Object> materialIdSet, DynamicObject currentPeriod) {
        this.costAccountId = costAccount.getLong("id");
        this.calOrgId = costAccount.getDynamicObject("calorg").getLong("id");
        this.calSystemId = costAccount.getDynamicObject("calsystem").getLong("id");
        this.calPolicyId = costAccount.getDynamicObject("calpolicy").getLong("id");
        if (currentPeriod == null) {
            String msg = String.format(
                    ResManager.loadKDString("成本账簿“%1$s”尚未结束初始化，无法参与出库核算。", "CalCulateOutParamEntry_3", "fi-calx-algox", new Object[0]),
                    costAccount.getString("name"));
            throw new KDBizException(msg);
        }
        this.periodId = currentPeriod.getLong("id");
        this.startDate = currentPeriod.getDate("begindate");
        this.endDate = currentPeriod.getDate("enddate");
        this.period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
        this.calrangeId = calrangeId;
        this.materialIdSet = materialIdSet;
    }


    /**
     * 合并物料范围，传入null表示全部物料
     */
    public void joinMaterialIDs(Set<Object> materialIdSet) {
        // Once the scope is all materials it stays that way, whatever is passed in.
        if (isAllMaterial()) {
            return;
        }
        // Joining with null widens the scope to all materials.
        if (materialIdSet == null) {
            this.materialIdSet = null;
            return;
        }
        // Adds into the stored set itself, so a set given to a constructor or setMaterialIdSet is
        // changed as well.
        this.materialIdSet.addAll(materialIdSet);
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public Long getCalPolicyId() {
        return calPolicyId;
    }

    public Long getCalSystemId() {
        return calSystemId;
    }

    public Set<Object> getMaterialIdSet() {
        return materialIdSet;
    }

    public boolean isAllMaterial() {
        // Derived from materialIdSet, so setting it to null through the setter also switches to
        // all materials.
        return this.materialIdSet == null;
    }

    public Long getCalrangeId() {
        return calrangeId;
    }

    public void setCalrangeId(Long calrangeId) {
        this.calrangeId = calrangeId;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
