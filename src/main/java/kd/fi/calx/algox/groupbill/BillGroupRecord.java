/*
 * Holds the state of one bill group: its source and target entry ids and, per group number, one
 * ChildGroupInfo per entry carrying weight, occupied quantity and charge-off flag. addSrcEntryId
 * and addDestEntryId feed both the flat id sets and the shared nested child map. Cost fields, cost
 * columns and the completed flag are plain settable values.
 */
package kd.fi.calx.algox.groupbill;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillGroupRecord {

    // 组标识
    private String id;
    // 单据成本域 存储货币id
    private Set<Long> costFields;
    // 是否分组完成
    private boolean isCompleted;

    /**
     * Null until setCostColumn is called, like costFields; the constructor creates only the
     * entry-id sets and the child map.
     */
    private Set<String> costColumn;

    // 所有的源单 单据分录id
    private Set<Long> srcEntryIds;
    // 所有的目标单 分录id
    private Set<Long> destEntryIds;
    // 按照组分录存储的子组账簿数据。
    private Map<Long, Map<Long, ChildGroupInfo>> childGroupMap;

    public BillGroupRecord() {
        super();
        this.srcEntryIds = new HashSet<>();
        this.destEntryIds = new HashSet<>();
        this.childGroupMap = new HashMap<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<Long> getCostFields() {
        return costFields;
    }

    public void setCostFields(Set<Long> costFields) {
        this.costFields = costFields;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public void addSrcEntryId(Long entryId, BigDecimal weight, BigDecimal occupiedqty, Long groupno,
            Boolean ischargeoffed) {
        this.srcEntryIds.add(entryId);
        // computeIfAbsent keeps the first record. Adding the same entry id again under the same
        // group number, from either add method, leaves the original weight, quantity and flag in
        // place, while the id set still records the id.
        Map<Long, ChildGroupInfo> childGroupInfo = childGroupMap.computeIfAbsent(groupno, k -> {
            return new HashMap<>();
        });
        childGroupInfo.computeIfAbsent(entryId, k -> {
            return new ChildGroupInfo(k, occupiedqty, weight, ischargeoffed);
        });
    }

    public void addDestEntryId(Long entryId, BigDecimal weight, BigDecimal occupiedqty, Long groupno,
        Boolean ischargeoffed) {
        this.destEntryIds.add(entryId);
        Map<Long, ChildGroupInfo> childGroupInfo = childGroupMap.computeIfAbsent(groupno, k -> {
            return new HashMap<>();
        });
        childGroupInfo.computeIfAbsent(entryId, k -> {
            return new ChildGroupInfo(k, occupiedqty, weight, ischargeoffed);
        });
    }

    public Set<Long> getSrcEntryIds() {
        return srcEntryIds;
    }

    public Set<Long> getDestEntryIds() {
        return destEntryIds;
    }

    public boolean hasSrcBills() {
        return srcEntryIds != null && !srcEntryIds.isEmpty();
    }

    public Set<String> getCostColumn() {
        return costColumn;
    }

    public void setCostColumn(Set<String> costColumn) {
        this.costColumn = costColumn;
    }

    /**
     * Returns the live values view of the child map, one inner map per group number, so changes
     * made through it reach this record.
     */
    public Collection<Map<Long, ChildGroupInfo>> getChildGroupInfo() {
        return this.childGroupMap.values();
    }

    public static class ChildGroupInfo {

        private Long entryId;
        private BigDecimal occupiedqty;
        private BigDecimal weight;
        /**
         * The false default is overwritten by the constructor, which stores whatever flag is
         * passed, null included.
         */
        private Boolean ischargeoffed = false;

        private ChildGroupInfo(Long entryId, BigDecimal occupiedqty, BigDecimal weight, Boolean ischargeoffed) {
            super();
            this.entryId = entryId;
            this.occupiedqty = occupiedqty;
            this.weight = weight;
            this.ischargeoffed = ischargeoffed;
        }

        public Long getEntryId() {
            return entryId;
        }

        public BigDecimal getOccupiedqty() {
            return occupiedqty;
        }

        public BigDecimal getWeight() {
            return weight;
        }

        public Boolean ischargeoffed() {
            return ischargeoffed;
        }
    }

}
