/*
 * Holds the data of one bill entry for the matrix cost calculation: fields that identify it (bill
 * number, entry id, entity, domain, sub-element, queue and matrix type), its dates, and the
 * inbound, outbound and running balance quantity, unit cost and cost. It is a plain mutable
 * holder. Each field is read and written through its own accessor, which stores or returns the
 * value as given, with no checks and no derived values. Keeping quantity, unit cost and cost
 * consistent with each other is therefore left to whoever fills the object.
 */
package kd.fi.calx.algox.matrix.obj;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Only the implicit no-argument constructor exists, so a new instance has every String, Long and
 * Date field null, while the quantity and cost fields start at zero.
 */
public class MatrixBillDtl {
    private String matrixType;//计算引擎类型
    private String billNo;//单据编号
    private Long subEleId;//成本核算要素
    private String queueType;//消息类型
    /**
     * Date is mutable and the setter stores the caller's reference, so changing that Date object
     * later also changes what getBizDate returns.
     */
    private Date bizDate;//业务日期
    private Date auditDate;//审核日期
    /**
     * Amounts start at BigDecimal.ZERO, so an entry that never receives a value reads as 0 instead
     * of null in later arithmetic.
     */
    private BigDecimal inBaseQty = BigDecimal.ZERO;//入库基本数量
    private BigDecimal inCost = BigDecimal.ZERO;//入库成本
    private BigDecimal inUnitCost = BigDecimal.ZERO;//入库单位成本
    private BigDecimal outBaseQty = BigDecimal.ZERO;//出库基本数量
    private BigDecimal outUnitCost = BigDecimal.ZERO;//出库单位成本
    private BigDecimal outCost = BigDecimal.ZERO;//出库成本
    /**
     * Left null until set; nothing here ties this unit to the quantity fields.
     */
    private Long baseUnitId;
    private Long currency;
    private BigDecimal endQty = BigDecimal.ZERO;//累计结存基本数量
    private BigDecimal endUnitCost = BigDecimal.ZERO;//累计结存单位成本
    /**
     * Starts at zero like the other balance amounts; it is not computed from endQty and
     * endUnitCost here.
     */
    private BigDecimal endCost = BigDecimal.ZERO;
    private String domainId;//域信息
    private Long entryId;//分录id
    private String entity;//单据实体
    private String remark;//备注
    private String costPriceSource;
    private String billTypeName;

    public void setMatrixType(String matrixType) {
        this.matrixType = matrixType;
    }

    public String getMatrixType() {
        return matrixType;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setSubEleId(Long subEleId) {
        this.subEleId = subEleId;
    }

    public Long getSubEleId() {
        return subEleId;
    }

    public void setQueueType(String queueType) {
        this.queueType = queueType;
    }

    public String getQueueType() {
        return queueType;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    /**
     * A null argument replaces the zero default, and getInBaseQty then returns null; the same
     * holds for every BigDecimal setter in this class.
     */
    public void setInBaseQty(BigDecimal inBaseQty) {
        this.inBaseQty = inBaseQty;
    }

    public BigDecimal getInBaseQty() {
        return inBaseQty;
    }

    /**
     * Writes the value that getInCost returns, stored as given.
     */
    public void seInCost(BigDecimal inCost) {
        this.inCost = inCost;
    }

    public BigDecimal getInCost() {
        return inCost;
    }

    public void setInUnitCost(BigDecimal inUnitCost) {
        this.inUnitCost = inUnitCost;
    }

    public BigDecimal getInUnitCost() {
        return inUnitCost;
    }

    public void setOutBaseQty(BigDecimal outBaseQty) {
        this.outBaseQty = outBaseQty;
    }

    public BigDecimal getOutBaseQty() {
        return outBaseQty;
    }

    public void setOutUnitCost(BigDecimal outUnitCost) {
        this.outUnitCost = outUnitCost;
    }

    public BigDecimal getOutUnitCost() {
        return outUnitCost;
    }

    public void setOutCost(BigDecimal outCost) {
        this.outCost = outCost;
    }

    public BigDecimal getOutCost() {
        return outCost;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getCurrency() {
        return currency;
    }

    public BigDecimal getEndQty() {
        return endQty;
    }

    /**
     * The balance fields are independent setters, so setting the quantity does not recompute
     * endCost or endUnitCost.
     */
    public void setEndQty(BigDecimal endQty) {
        this.endQty = endQty;
    }

    public BigDecimal getEndUnitCost() {
        return endUnitCost;
    }

    public void setEndUnitCost(BigDecimal endUnitCost) {
        this.endUnitCost = endUnitCost;
    }

    public BigDecimal getEndCost() {
        return endCost;
    }

    public void setEndCost(BigDecimal endCost) {
        this.endCost = endCost;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public void setCostPriceSource(String costPriceSource) {
        this.costPriceSource = costPriceSource;
    }

    public String getCostPriceSource() {
        return costPriceSource;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

}
