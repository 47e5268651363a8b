/*
 * Serializable holder for the parameters of a balance recalculation run: cost books, owners,
 * storage orgs, warehouses, material scope by ids or code range, period, an account count, a
 * concurrency level and a materials-per-batch size. All fields start as null or zero until a
 * setter is called, and nothing here checks or links them.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.Set;

/**
 * @desc: 平台参数项字段取数实体类
 */
public class BalanceReCalParams implements Serializable {
    /**
     * Fixed version id for serialization; changing it makes instances written under the old value
     * unreadable.
     */
    private static final long serialVersionUID = 6161371177371180330L;
    /**
     * 成本账簿id
     */
    private Set<Long> costAccColl;
    /**
     * 所有者
     */
    private Set<Long> owner;
    /**
     * 库存组织
     */
    private Set<Long> storageOrg;
    /**
     * 仓库
     */
    private Set<Long> warehouse;
    /**
     * 物料开始范围
     */
    private Set<Long> materialFrom;
    /**
     * 物料结束范围
     */
    private Long materialTo;
    /**
     * 核算期间
     */
    private Long period;
    /**
     * 物料开始编码
     */
    private String startMatNum;
    /**
     * 物料结束编码
     */
    private String endMatNum;

    /**
     * 物料id
     */
    private Set<Long> materialIdSet;

    /**
     * 核算账号
     */
    private int accountnum;

    /**
     * 并发进程数
     */
    private int concurrency;

    /**
     * 批量物料数
     */
    private int batchmatsize;

    public Set<Long> getCostAccColl() {
        // Returns the stored set itself, so changes made through it change this object.
        return costAccColl;
    }

    public void setCostAccColl(Set<Long> costAccColl) {
        this.costAccColl = costAccColl;
    }

    public Set<Long> getOwner() {
        return owner;
    }

    public void setOwner(Set<Long> owner) {
        this.owner = owner;
    }

    public Set<Long> getStorageOrg() {
        return storageOrg;
    }

    public void setStorageOrg(Set<Long> storageOrg) {
        this.storageOrg = storageOrg;
    }

    public Set<Long> getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Set<Long> warehouse) {
        this.warehouse = warehouse;
    }

    public Set<Long> getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(Set<Long> materialFrom) {
        this.materialFrom = materialFrom;
    }

    public Long getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(Long materialTo) {
        this.materialTo = materialTo;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public String getStartMatNum() {
        return startMatNum;
    }

    public void setStartMatNum(String startMatNum) {
        this.startMatNum = startMatNum;
    }

    public String getEndMatNum() {
        return endMatNum;
    }

    public void setEndMatNum(String endMatNum) {
        this.endMatNum = endMatNum;
    }

    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        // Keeps the caller's set as given, with no copy.
        this.materialIdSet = materialIdSet;
    }
    public int getAccountnum() {
        return accountnum;
    }

    public void setAccountnum(int accountnum) {
        this.accountnum = accountnum;
    }

    public int getConcurrency() {
        return this.concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public int getBatchmatsize() {
        return this.batchmatsize;
    }

    public void setBatchmatsize(int batchmatsize) {
        this.batchmatsize = batchmatsize;
    }

    /**
     * Static accessor that exposes the serialization id constant.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

}
