/*
 * Carries the outcome of differential allocation for one out-bill entry as a Serializable bean
 * with only getters and setters. It records the diff, out bill, entry and bill type ids, and the
 * cost account, organisation, period and calculation range ids. It also holds storage
 * organisation, owner, warehouse, location, assist and lot values, plus a success flag with an
 * error list and a message.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.util.List;

public class DiffAllocResultInfo implements Serializable {
    private static final long serialVersionUID = -5735504767424501380L;
    /**
     * Id and text fields default to 0L or an empty string, so readers get non-null values for
     * fields never set.
     */
    private Long diffId = 0L;
    private Long outBillId = 0L;
    private Long outBillEntryId = 0L;
    private Long costaccountid = 0L;
    private Long calorg = 0L;
    private Long periodid = 0L;
    private Long calrangeid = 0L;
    private Long storageorgunit = 0L;
    private Long owner = 0L;
    private Long warehouse = 0L;
    private Long location = 0L;
    private Long assist = 0L;
    private String lot = "";
    private String creattype = "";
    private Long outBillTypeId = 0L;
    /**
     * Starts true, so a result counts as successful unless setSuccess(false) is called. Neither
     * setter of error or message changes this flag.
     */
    private boolean isSuccess = true;
    /**
     * error and message have no default and stay null until their setters are called.
     */
    private List<String> error;
    private String message;

    public Long getDiffId() {
        return diffId;
    }

    public void setDiffId(Long diffId) {
        this.diffId = diffId;
    }

    public Long getOutBillId() {
        return outBillId;
    }

    public void setOutBillId(Long outBillId) {
        this.outBillId = outBillId;
    }

    public Long getOutBillEntryId() {
        return outBillEntryId;
    }

    public void setOutBillEntryId(Long outBillEntryId) {
        this.outBillEntryId = outBillEntryId;
    }

    public Long getCostaccountid() {
        return costaccountid;
    }

    public void setCostaccountid(Long costaccountid) {
        this.costaccountid = costaccountid;
    }

    public Long getCalorg() {
        return calorg;
    }

    public void setCalorg(Long calorg) {
        this.calorg = calorg;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getCalrangeid() {
        return calrangeid;
    }

    public void setCalrangeid(Long calrangeid) {
        this.calrangeid = calrangeid;
    }

    public Long getStorageorgunit() {
        return storageorgunit;
    }

    public void setStorageorgunit(Long storageorgunit) {
        this.storageorgunit = storageorgunit;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public Long getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Long warehouse) {
        this.warehouse = warehouse;
    }

    public Long getLocation() {
        return location;
    }

    public void setLocation(Long location) {
        this.location = location;
    }

    public Long getAssist() {
        return assist;
    }

    public void setAssist(Long assist) {
        this.assist = assist;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getCreattype() {
        return creattype;
    }

    public void setCreattype(String creattype) {
        this.creattype = creattype;
    }

    public Long getOutBillTypeId() {
        return outBillTypeId;
    }

    public void setOutBillTypeId(Long outBillTypeId) {
        this.outBillTypeId = outBillTypeId;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    /**
     * Returns the stored list itself, or null when none was set.
     */
    public List<String> getError() {
        return error;
    }

    public void setError(List<String> error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
