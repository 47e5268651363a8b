/*
 * Holds the settings of one differential-allocation run and a map of per-account entries, and
 * derives the dimension lists the run groups by. Settings are plain fields with defaults, read and
 * written through accessors. allocDims is normalised on the way in by setAllocDims and filtered on
 * the way out by getAllocDims and getCostSysAllocDims. addEntry fills entityEntry one key at a
 * time: it creates a DiffAllocParamterEntry the first time a key appears and merges into that
 * entry afterwards. copy builds a new instance from the settings and copies every entry through
 * DiffAllocParamterEntry.copy.
 */
package kd.fi.calx.algox.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiffAllocParamter implements Serializable {
    private static final long serialVersionUID = -5819809524434321337L;
    /**
     * Dimension names that getCostSysAllocDims keeps from allocDims, matched as exact strings; it
     * is built as an anonymous HashSet subclass, which is why it declares its own
     * serialVersionUID.
     */
    private static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("configuredcode");
            add("assist");
            add("tracknumber");
            add("project");
            add("lot");
        }
    };
    private Long operatorId = 0L;
    private String allocModel = "A";
    private String carryRule = "A";
    private boolean isWriterpt = true;
    private boolean isWriteErrRpt = true;
    private boolean isRunJob = true;
    private boolean isParallel = false;
    private int precision = 2;
    private int calPrecision = 10;
    private Long allocRecordId = 0L;
    private Date startTime;
    private Long alloctor;
    private String matSortType = "noSort";
    private String matConditionType = "A";
    private boolean isAllocSuccess = true;
    private boolean isLastLevel = false;
    private boolean isAllocByCostSys = false;
    /**
     * rateMap and crossRecordEntryIds reach copies by reference, because their setters store the
     * given instance, so a change made through either object is seen by both.
     */
    private Map<String, BigDecimal> rateMap = new HashMap<>();
    private Set<Long> crossRecordEntryIds = new HashSet<>();
    /**
     * Entries are keyed by the string passed to addEntry; once created there, an entry is never
     * replaced by addEntry, only merged into.
     */
    private Map<String, DiffAllocParamterEntry> entityEntry = new HashMap<>();
    private boolean isNewBalance = false;
    /**
     * Holds comma-separated dimension names; with these defaults getAllocDims yields "calorg",
     * since "calorg" does not occur in "costaccount,material".
     */
    private String allocDims = "calorg";
    private String equationSetDims = "costaccount,material";
    private String costSysAllocDims = "";
    private Boolean isCircle = Boolean.FALSE;
    private String batchInfo = "";
    private Boolean isRework = Boolean.FALSE;
    private Boolean negativeCalc = Boolean.FALSE;
    /**
     * stdBillIds and adjBillIds have no setters, so callers fill the live sets returned by their
     * getters.
     */
    private Set<Long> stdBillIds = new HashSet<>(16);
    private Set<Long> adjBillIds = new HashSet<>(16);
    private boolean exeOutNegative = true;
    private String nestPreDiffDsCache = "";
    private String nestMatUseQtyDsCache = "";


    private boolean onlyAdjustDiff = false;

    private Long reportId = 0L;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public boolean isExeOutNegative() {
        return exeOutNegative;
    }


    public void setExeOutNegative(boolean exeOutNegative) {
        this.exeOutNegative = exeOutNegative;
    }

    public Set<Long> getAdjBillIds() {
        return adjBillIds;
    }


    public Set<Long> getStdBillIds() {
        return stdBillIds;
    }

    public Boolean getNegativeCalc() {
        return negativeCalc;
    }

    public void setNegativeCalc(Boolean negativeCalc) {
        this.negativeCalc = negativeCalc;
    }

    public String getEquationSetDims() {
        return equationSetDims;
    }

    public void setEquationSetDims(String equationSetDims) {
        this.equationSetDims = equationSetDims;
    }

    /**
     * Splits allocDims on commas and keeps each name whose text does not occur anywhere in
     * equationSetDims; this is a substring test on the whole string, not a match against its
     * items. The kept names are rejoined with commas and the trailing comma is cut. Example:
     * "calorg,costaccount,lot" with the default equationSetDims gives "calorg,lot". If every name
     * is dropped the builder is empty and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public String getAllocDims() {
        String[] allocDimStrs = allocDims.split(",");
        StringBuilder newAllocDims = new StringBuilder();
        for (String allocDim : allocDimStrs) {
            if (!equationSetDims.contains(allocDim)) {
                newAllocDims.append(allocDim).append(",");
            }
        }
        return newAllocDims.substring(0, newAllocDims.length() - 1);
    }

    public boolean isOnlyAdjustDiff() {
        return onlyAdjustDiff;
    }


    public void setOnlyAdjustDiff(boolean onlyAdjustDiff) {
        this.onlyAdjustDiff = onlyAdjustDiff;
    }

    /**
     * Keeps, in allocDims order, only the names in CAlSYS_DIFFALLOC_DIMS and then always appends
     * costaccount and material. It stores the result in costSysAllocDims, which has no setter, and
     * returns it. Example: "calorg,lot,project" gives "lot,project,costaccount,material", and
     * "calorg" alone gives "costaccount,material".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public String getCostSysAllocDims() {
        String[] allocDimStrs = allocDims.split(",");
        StringBuilder newAllocDims = new StringBuilder();
        for (String allocDim : allocDimStrs) {
            if (CAlSYS_DIFFALLOC_DIMS.contains(allocDim)) {
                newAllocDims.append(allocDim).append(",");
            }
        }
        newAllocDims.append("costaccount").append(",");
        newAllocDims.append("material");
        costSysAllocDims = newAllocDims.toString();
        return costSysAllocDims;
    }

    /**
     * Removes one leading and one trailing comma, so ",calorg,lot," is stored as "calorg,lot",
     * while ",,calorg" still keeps one leading comma. A null argument throws NullPointerException
     * at startsWith.
     */
    public void setAllocDims(String allocDims) {
        if (allocDims.startsWith(",")) {
            allocDims = allocDims.substring(1);
        }
        if (allocDims.endsWith(",")) {
            allocDims = allocDims.substring(0, allocDims.length() - 1);
        }
        this.allocDims = allocDims;
    }

    public Set<Long> getCrossRecordEntryIds() {
        return crossRecordEntryIds;
    }

    public void setCrossRecordEntryIds(Set<Long> crossRecordEntryIds) {
        this.crossRecordEntryIds = crossRecordEntryIds;
    }

    public Map<String, BigDecimal> getRateMap() {
        return rateMap;
    }


    public void setRateMap(Map<String, BigDecimal> rateMap) {
        this.rateMap = rateMap;
    }

    public boolean isLastLevel() {
        return isLastLevel;
    }

    public boolean isAllocByCostSys() {
        return isAllocByCostSys;
    }

    public void setAllocByCostSys(boolean isAllocByCostSys) {
        this.isAllocByCostSys = isAllocByCostSys;
    }

    public void setLastLevel(boolean isLastLevel) {
        this.isLastLevel = isLastLevel;
    }

    public boolean isAllocSuccess() {
        return isAllocSuccess;
    }

    public void setAllocSuccess(boolean isAllocSuccess) {
        this.isAllocSuccess = isAllocSuccess;
    }

    public String getMatConditionType() {
        return matConditionType;
    }

    public void setMatConditionType(String matConditionType) {
        this.matConditionType = matConditionType;
    }

    public String getMatSortType() {
        return matSortType;
    }

    public void setMatSortType(String matSortType) {
        this.matSortType = matSortType;
    }

    public Long getAlloctor() {
        return alloctor;
    }

    public void setAlloctor(Long alloctor) {
        this.alloctor = alloctor;
    }

    public Long getAllocRecordId() {
        return allocRecordId;
    }

    public void setAllocRecordId(Long allocRecordId) {
        this.allocRecordId = allocRecordId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    public String getAllocModel() {
        return allocModel;
    }

    public void setAllocModel(String allocModel) {
        this.allocModel = allocModel;
    }

    public String getCarryRule() {
        return carryRule;
    }

    public void setCarryRule(String carryRule) {
        this.carryRule = carryRule;
    }

    public boolean isWriterpt() {
        return isWriterpt;
    }

    public void setWriterpt(boolean isWriterpt) {
        this.isWriterpt = isWriterpt;
    }

    public boolean isWriteErrRpt() {
        return isWriteErrRpt;
    }

    public void setWriteErrRpt(boolean isWriteErrRpt) {
        this.isWriteErrRpt = isWriteErrRpt;
    }

    public boolean isRunJob() {
        return isRunJob;
    }

    public void setRunJob(boolean isRunJob) {
        this.isRunJob = isRunJob;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Returns the live map; addEntry and copy write into it directly.
     */
    public Map<String, DiffAllocParamterEntry> getEntityEntry() {
        return entityEntry;
    }

    public int getCalPrecision() {
        return calPrecision;
    }

    public void setCalPrecision(int calPrecision) {
        this.calPrecision = calPrecision;
    }

    public boolean isNewBalance() {
        return  true;
    }

    public String getBatchInfo() {
        return batchInfo;
    }

    public void setBatchInfo(String batchInfo) {
        this.batchInfo = batchInfo;
    }

    public void setNewBalance(boolean isNewBalance) {
        this.isNewBalance = isNewBalance;
    }

    public boolean isParallel() {
        return isParallel;
    }

    public void setParallel(boolean isParallel) {
        this.isParallel = isParallel;
    }

    public Boolean isRework() {
        return isRework;
    }

    public void setRework(Boolean isRework) {
        this.isRework = isRework;
    }

    public Boolean isCircle() {
        return this.isCircle;
    }

    public void setCircle(Boolean circle) {
        this.isCircle = circle;
    }

    public String getNestPreDiffDsCache() {
        return nestPreDiffDsCache;
    }

    public void setNestPreDiffDsCache(String nestPreDiffDsCache) {
        this.nestPreDiffDsCache = nestPreDiffDsCache;
    }

    public String getNestMatUseQtyDsCache() {
        return nestMatUseQtyDsCache;
    }

    public void setNestMatUseQtyDsCache(String nestMatUseQtyDsCache) {
        this.nestMatUseQtyDsCache = nestMatUseQtyDsCache;
    }

    /**
     * For a new key this builds a DiffAllocParamterEntry, which loads the cost account and its
     * current period and may throw KDBizException. For a key already present, the ids, key columns
     * and dimension rows are merged into the existing entry; a null matIdSet makes that merge do
     * nothing.
     */
    public void addEntry(String key, Set<Object> matIdSet, Set<String> allocDimKeyCols,
                         List<Map<String, Object>> allocDimsList) {
        DiffAllocParamterEntry entry = entityEntry.get(key);
        if (entry == null) {
            entry = new DiffAllocParamterEntry(key, matIdSet, allocDimKeyCols, allocDimsList);
            entityEntry.put(key, entry);
        } else {
            entry.addMatIds(matIdSet, allocDimKeyCols, allocDimsList);
        }
    }

    /**
     * Keys with no entry are ignored; otherwise the list is passed to that entry's
     * addCircleMatIds.
     */
    public void addEntryCircleMatIds(String key, List<Set<Long>> circleMatIdsList) {
        DiffAllocParamterEntry entry = entityEntry.get(key);
        if (entry == null) {
            return;
        }
        entry.addCircleMatIds(circleMatIdsList);
    }

    /**
     * Copies the settings through the setters, so allocDims passes through setAllocDims again.
     * Fields with no call here, such as negativeCalc, stdBillIds, adjBillIds and exeOutNegative,
     * keep their defaults in the new object. Each entry is copied under its original key with the
     * same isDeepCopy flag; a null flag throws NullPointerException on unboxing inside
     * DiffAllocParamterEntry.copy once at least one entry exists.
     */
    public DiffAllocParamter copy(Boolean isDeepCopy) {
        DiffAllocParamter param = new DiffAllocParamter();
        param.setAllocModel(allocModel);
        param.setCalPrecision(calPrecision);
        param.setCarryRule(carryRule);
        param.setOperatorId(operatorId);
        param.setPrecision(precision);
        param.setRunJob(isRunJob);
        param.setParallel(isParallel);
        param.setWriteErrRpt(isWriteErrRpt);
        param.setWriterpt(isWriterpt);
        param.setStartTime(startTime);
        param.setAlloctor(alloctor);
        param.setAllocRecordId(allocRecordId);
        param.setMatConditionType(matConditionType);
        param.setMatSortType(matSortType);
        param.setLastLevel(isLastLevel);
        param.setRateMap(rateMap);
        param.setAllocByCostSys(isAllocByCostSys);
        param.setCrossRecordEntryIds(crossRecordEntryIds);
        param.setAllocDims(allocDims);
        param.setEquationSetDims(equationSetDims);
        param.setNewBalance(isNewBalance);
        param.setBatchInfo(batchInfo);
        param.setCircle(isCircle);
        param.setRework(isRework);
        param.setOnlyAdjustDiff(onlyAdjustDiff);
        param.setNestMatUseQtyDsCache(nestMatUseQtyDsCache);
        param.setNestPreDiffDsCache(nestPreDiffDsCache);
        param.setReportId(reportId);
        for (Iterator iterator = entityEntry.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, DiffAllocParamterEntry> entry = (Map.Entry) iterator.next();
            param.getEntityEntry().put(entry.getKey(), entry.getValue().copy(isDeepCopy));
        }
        return param;
    }


}
