/*
 * Holds the outcome of finding a cost price for one source entry: a success flag or error text,
 * the source scheme, price and bill, and unit costs. The unit costs are keyed either by cost
 * sub-element id or by cost name. The detail flag decides which of the two maps
 * refreshTotalUnitCost sums into totalUnitCost. getCostPriceLog renders the object as text and
 * also serves as toString.
 */
package kd.fi.calx.algox;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CostPriceResultInfo {
    private boolean success;
    private String errMsg;
    // 源单分录id
    private Long entryId = -1L;
    // 是否明细计算方案
    private boolean detail;
    // 成本价格名称
    private String srcPriceName;
    // 计算方案
    private String srcSchemeNum;
    private String srcSchemeName;
    /**
     * Unit cost per cost sub-element id; these are the values summed when detail is true.
     */
    private Map<Long, BigDecimal> costSubElementUnitcostMap = new HashMap<>();
    /**
     * Unit cost per cost name; these are the values summed when detail is false.
     */
    private Map<String, BigDecimal> entryUnitcostMap = new HashMap<>();
    // 总单价
    private BigDecimal totalUnitCost = null;
    // 源单编码
    private String srcBillno = "";

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getSrcSchemeNum() {
        return srcSchemeNum;
    }

    public void setSrcSchemeNum(String srcSchemeNum) {
        this.srcSchemeNum = srcSchemeNum;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public String getSrcPriceName() {
        return srcPriceName;
    }

    public void setSrcPriceName(String srcPriceName) {
        this.srcPriceName = srcPriceName;
    }

    public Map<Long, BigDecimal> getCostSubElementUnitcostMap() {
        return costSubElementUnitcostMap;
    }

    public void setCostSubElementUnitcostMap(Map<Long, BigDecimal> costSubElementUnitcostMap) {
        this.costSubElementUnitcostMap = costSubElementUnitcostMap;
    }

    /**
     * Writes into whatever map is current, so after setCostSubElementUnitcostMap it adds to the
     * map that was passed in; the same holds for putEntryUnitcostMap.
     */
    public void putCostSubElementUnitcostMap(Long costSubElementId, BigDecimal unitCost) {
        this.costSubElementUnitcostMap.put(costSubElementId, unitCost);
    }

    public Map<String, BigDecimal> getEntryUnitcostMap() {
        return entryUnitcostMap;
    }

    public void setEntryUnitcostMap(Map<String, BigDecimal> entryUnitcostMap) {
        this.entryUnitcostMap = entryUnitcostMap;
    }

    public void putEntryUnitcostMap(String costName, BigDecimal unitCost) {
        this.entryUnitcostMap.put(costName, unitCost);
    }

    /**
     * Always starts with the scheme number. On success it adds the price name, the entry id (-1 if
     * never set), the bill number and both maps, otherwise only the error text. Each line ends
     * with CRLF.
     */
    public String getCostPriceLog() {
        StringBuilder sb = new StringBuilder();
        sb.append("Price Scheme:【");
        sb.append(this.srcSchemeNum);
        sb.append("】\r\n");
        if (this.success) {
            sb.append("Cost Price:【");
            sb.append(this.srcPriceName);
            sb.append("】\r\n");
            sb.append("EntryId:【");
            sb.append(this.entryId);
            sb.append("】\r\n");
            sb.append("SrcBillno:【");
            sb.append(this.srcBillno);
            sb.append("】\r\n");
            sb.append("detail:【");
            sb.append(this.costSubElementUnitcostMap.toString());
            sb.append("】\r\n");
            sb.append("entry:【");
            sb.append(this.entryUnitcostMap.toString());
            sb.append("】\r\n");
        } else {
            sb.append("error:【");
            sb.append(this.errMsg);
            sb.append("】\r\n");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getCostPriceLog(); 
    }

    /**
     * Null until refreshTotalUnitCost or setTotalUnitCost is called.
     */
    public BigDecimal getTotalUnitCost() {
        return totalUnitCost;
    }

    public void setTotalUnitCost(BigDecimal totalUnitCost) {
        this.totalUnitCost = totalUnitCost;
    }

    /**
     * Recomputes from zero instead of adding to the old total, so repeated calls give the same
     * value. With detail true and sub-element costs 1.5 and 2.0 the total is 3.5, whatever
     * entryUnitcostMap holds, and an empty map gives zero. Puts do not update the total, so call
     * this after the last one.
     */
    public void refreshTotalUnitCost(){
        this.totalUnitCost = BigDecimal.ZERO;
        if (this.detail){
            for (BigDecimal decimal : costSubElementUnitcostMap.values()) {
                this.totalUnitCost = this.totalUnitCost.add(decimal);
            }
        } else {
            for (BigDecimal decimal : entryUnitcostMap.values()) {
                this.totalUnitCost = this.totalUnitCost.add(decimal);
            }
        }
    }

    public String getSrcBillno() {
        return srcBillno;
    }

    public void setSrcBillno(String srcBillno) {
        this.srcBillno = srcBillno;
    }

    public void setSrcSchemeName(String srcSchemeName) {
        this.srcSchemeName = srcSchemeName;
    }

    public String getSrcSchemeName() {
        return srcSchemeName;
    }
}
