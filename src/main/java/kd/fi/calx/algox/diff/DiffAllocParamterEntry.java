/*
 * Describes one cost account within one calculation range for a differential-allocation run: the
 * account, organisation, system, policy and book-type ids, the current period, and the material
 * ids, key columns and dimension value rows gathered for it. The keyed constructor reads the
 * account record and its current period through platform services and stops with KDBizException
 * when no current period exists. The no-argument constructor leaves every field at its default and
 * is what copy uses. addMatIds merges later batches for the same key, and copy produces a separate
 * instance whose dimension rows are carried over only on request.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

public class DiffAllocParamterEntry implements Serializable {
    private static final long serialVersionUID = 7467278066392608469L;

    /**
     * Id and period fields default to zero so their getters return non-null before anything is
     * set; the name and dates stay null until assigned.
     */
    private Long costAccountId = 0L;
    private Long costAccountTypeId = 0L;
    private String costAccountName;
    private Long calOrgId = 0L;
    private Long calSystemId = 0L;
    private Long calPolicyId = 0L;
    private Long periodId = 0L;
    private int period = 0;
    private Long calRangeId = 0L;
    private Date startDate;
    private Date endDate;
    /**
     * The keyed constructor replaces matIdSet, allocDimKeyCols and allocDimValsList with the
     * caller's instances, so addMatIds later adds into collections the caller handed over.
     */
    private Set<Object> matIdSet = new HashSet<>(16);
    private List<Map<String, Object>> allocDimValsList = new ArrayList<>(16);
    private Set<Long> sortMatIdSet = new HashSet<>(16);
    private Set<String> allocDimKeyCols = new HashSet<>(16);
    private Set<Object> initMatIdSet = new HashSet<>(16);

    public Set<Object> getInitMatIdSet() {
        return initMatIdSet;
    }

    public void setInitMatIdSet(Set<Object> initMatIdSet) {
        this.initMatIdSet = initMatIdSet;
    }

    private Set<String> negativeAllocDimKeyCols = new HashSet<>(16);

    public DiffAllocParamterEntry() {}

    public Set<String> getNegativeAllocDimKeyCols() {
        return negativeAllocDimKeyCols;
    }

    public void setNegativeAllocDimKeyCols(Set<String> negativeAllocDimKeyCols) {
        this.negativeAllocDimKeyCols = negativeAllocDimKeyCols;
    }

    /**
     * Splits the key on "@" and loads the cost account whose id is keys[0], reading only the
     * listed fields. It takes the account's id and name and the ids of its book type,
     * organisation, system and policy. keys[1] must parse as a long for calRangeId, or
     * NumberFormatException is thrown.
     */
    public DiffAllocParamterEntry(String key, Set<Object> matIdSet, Set<String> allocDimKeyCols,
                                  List<Map<String, Object>> allocDimValsList) {
        // key is "<costAccountId>@<calRangeId>"
        String[] keys = key.split("@");
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(keys[0], "cal_bd_costaccount",
                "name,calorg,calsystem,calpolicy,booktype");
        costAccountId = costAccount.getLong("id");
        costAccountTypeId = costAccount.getDynamicObject("booktype").getLong("id");
        costAccountName = costAccount.getString("name");
        calOrgId = costAccount.getDynamicObject("calorg").getLong("id");
        calSystemId = costAccount.getDynamicObject("calsystem").getLong("id");
        calPolicyId = costAccount.getDynamicObject("calpolicy").getLong("id");
        calRangeId = Long.valueOf(keys[1]);
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // Without a current period a localized KDBizException naming the account is thrown before
        // any period field or collection is assigned.
        if (currentPeriod == null) {
            String msg = String.format(
                            ResManager.loadKDString("成本账簿“%1$s”尚未结束初始化，无法参与出库核算。", "CalCulateOutParamEntry_3", "fi-calx-algox",
                                    new Object[0]), costAccount.getString("name"));
            throw new KDBizException(msg);
        }
        periodId = currentPeriod.getLong("id");
        startDate = currentPeriod.getDate("begindate");
        endDate = currentPeriod.getDate("enddate");
        // Encodes the period as year * 100 + number, so period 7 of year Y becomes Y07. The values
        // sort in period order as long as period numbers stay below 100.
        period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");

        // The given collections are stored by reference, not copied.
        this.matIdSet = matIdSet;
        this.allocDimKeyCols = allocDimKeyCols;
        this.allocDimValsList = allocDimValsList;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public void setCostAccountName(String costAccountName) {
        this.costAccountName = costAccountName;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCalRangeId() {
        return calRangeId;
    }

    public void setCalRangeId(Long calRangeId) {
        this.calRangeId = calRangeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Object> getMatIdSet() {
        return matIdSet;
    }

    public Set<String> getAllocDimKeyCols() {
        return allocDimKeyCols;
    }

    public void setAllocDimKeyCols(Set<String> allocDimKeyCols) {
        this.allocDimKeyCols = allocDimKeyCols;
    }

    public List<Map<String, Object>> getAllocDimValsList() {
        return allocDimValsList;
    }

    public void setAllocDimValsList(List<Map<String, Object>> allocDimValsList) {
        this.allocDimValsList = allocDimValsList;
    }

    /**
     * A null matIdSet skips the whole merge, including key columns and dimension rows. Otherwise
     * ids and key columns are unioned as sets, while dimension rows are appended to the list, so a
     * row passed twice appears twice.
     */
    public void addMatIds(Set<Object> matIdSet, Set<String> allocDimKeyCols, List<Map<String, Object>> allocDimValsList) {
        if (matIdSet == null) {
            return;
        }
        this.matIdSet.addAll(matIdSet);
        this.allocDimKeyCols.addAll(allocDimKeyCols);
        this.allocDimValsList.addAll(allocDimValsList);
    }

    public void addCircleMatIds(List<Set<Long>> circleMatIdsList) {
        if (circleMatIdsList != null && !circleMatIdsList.isEmpty()) {
            return;
        }
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCalSystemId() {
        return calSystemId;
    }

    public void setCalSystemId(Long calSystemId) {
        this.calSystemId = calSystemId;
    }

    public Long getCalPolicyId() {
        return calPolicyId;
    }

    public void setCalPolicyId(Long calPolicyId) {
        this.calPolicyId = calPolicyId;
    }

    public void setMatIdSet(Set<Object> matIdSet) {
        this.matIdSet = matIdSet;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public Set<Long> getSortMatIdSet() {
        return sortMatIdSet;
    }

    public void setSortMatIdSet(Set<Long> sortMatIdSet) {
        this.sortMatIdSet = sortMatIdSet;
    }

    public Long getCostAccountTypeId() {
        return costAccountTypeId;
    }

    public void setCostAccountTypeId(Long costAccountTypeId) {
        this.costAccountTypeId = costAccountTypeId;
    }

    /**
     * Builds the copy through the no-argument constructor, so no service lookup runs. Scalar
     * fields and dates are assigned, and the Date objects are shared. Each id and key-column set
     * is copied into the new object's own set, so adding to one object's sets leaves the other's
     * unchanged.
     */
    public DiffAllocParamterEntry copy(Boolean isDeepCopy) {
        DiffAllocParamterEntry paramEntry = new DiffAllocParamterEntry();
        paramEntry.setCalOrgId(this.calOrgId);
        paramEntry.setCalPolicyId(this.calPolicyId);
        paramEntry.setCalRangeId(this.calRangeId);
        paramEntry.setCalSystemId(this.calSystemId);
        paramEntry.setCostAccountId(this.costAccountId);
        paramEntry.setCostAccountTypeId(this.costAccountTypeId);
        paramEntry.setEndDate(this.endDate);
        paramEntry.setPeriodId(this.periodId);
        paramEntry.setStartDate(this.startDate);
        paramEntry.setPeriod(this.period);
        paramEntry.setCostAccountName(this.costAccountName);
        // initMatIdSet and negativeAllocDimKeyCols can be set to null through their setters; a
        // null source leaves the copy's set empty.
        if (this.initMatIdSet != null) {
            paramEntry.getInitMatIdSet().addAll(this.initMatIdSet);
        }
        if (this.negativeAllocDimKeyCols != null) {
            paramEntry.getNegativeAllocDimKeyCols().addAll(this.negativeAllocDimKeyCols);
        }
        if(this.sortMatIdSet.size() > 0) {
            for (Long matId : this.sortMatIdSet) {
                paramEntry.getSortMatIdSet().add(matId);
            }
        }
        if(this.matIdSet != null && this.matIdSet.size() > 0) {
            for (Object matId : this.matIdSet) {
                paramEntry.getMatIdSet().add(matId);
            }
        }
        for (String keyCol : this.allocDimKeyCols) {
            paramEntry.getAllocDimKeyCols().add(keyCol);
        }
        // Only a deep copy carries the dimension rows, each as a new HashMap holding the same
        // values; otherwise the copy's allocDimValsList stays empty. A null isDeepCopy throws
        // NullPointerException on unboxing.
        if(isDeepCopy) {
            for (Map<String, Object> allocDimVals : this.allocDimValsList) {
                Map<String, Object> currAllocDimVals = new HashMap<>(16);
                for (Map.Entry<String, Object> val : allocDimVals.entrySet()) {
                    currAllocDimVals.put(val.getKey(), val.getValue());
                }
                paramEntry.allocDimValsList.add(currAllocDimVals);
            }
        }
        return paramEntry;
    }

}
