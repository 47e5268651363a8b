/*
 * Defines the cost price source codes and the helpers that keep a comma-wrapped history string of
 * those codes on a cost record row, such as ",A,H,". Each constant pairs a one-letter code with a
 * "1"/"0" designated-cost flag and a localised label. Every string helper splits on commas and
 * drops empty tokens, so the wrapping commas are tolerated. Appending moves a code to the end,
 * deleting removes it, and the readers take the last code, its flag, or the joined labels.
 * setDescribeByCostpricesource combines these for one output row and writes the label text into
 * the report holder.
 */
package kd.fi.calx.algox.constant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.report.CalOutRptHolder;

public enum CostPriceSourceTypeEnum {

    // 指向的成本价不需要出库汇总核算
    DOCUMENT_SPECIFICATION("A","1",getDocumentSpecification()),
    CALCULATE_IN_SPECIFICATION("B","1",getCalculateInSpecification()),
    EXP_BILL_SPECIFICATION("C","1",getExpBillSpecification()),
    PAY_ABLE_SPECIFICATION("D","1",getPayableSpecification()),
    COST_PAY_ABLE_SPECIFICATION("E","1",getCostPayableSpecification()),
    // 指向成本价需要核算
    GROUP_COST_SPECIFICATION("F","0",getGroupCostSpecification()),
    GET_COST_SPECIFICATION("G","0",getCostSpecification()),
    CALCULATE_COST_SPECIFICATION("H","0",getCalculateCostSpecification()),

    FEE_TEMP_SPECIFICATION("I","1",getFeeTempSpecification()),
    FEE_SHARE_SPECIFICATION("J","1",getFeeShareSpecification()),
    STAND_COST_SPECIFICATION("K","1",getStandCostSpecification())
    ;

    /**
     * One-letter code stored in the comma-separated history and matched by getEnumByValue.
     */
    private String value;

    /**
     * "1" when a price from this source counts as designated cost, "0" otherwise;
     * getDesignatedByCostPriceSource returns it.
     */
    private String designated;

    /**
     * Filled from the static loaders below while the enum class initialises, so each label is
     * resolved once per constant.
     */
    private String desc;
    /**
     * The loaders are static methods because the constant initialisers above call them.
     */
    private static String getDocumentSpecification() {
        return ResManager.loadKDString("单据指定", "CostPriceSourceTypeEnum_0", "fi-calx-algox", new Object[0]);
    }

    private static String getCalculateInSpecification() {
        return ResManager.loadKDString("入库汇总核算", "CostPriceSourceTypeEnum_1", "fi-calx-algox", new Object[0]);
    }

    private static String getExpBillSpecification() {
        return ResManager.loadKDString("异常成本处理", "CostPriceSourceTypeEnum_2", "fi-calx-algox", new Object[0]);
    }

    private static String getPayableSpecification() {
        return ResManager.loadKDString("应付反写", "CostPriceSourceTypeEnum_3", "fi-calx-algox", new Object[0]);
    }

    private static String getCostPayableSpecification() {
        return ResManager.loadKDString("成本反写", "CostPriceSourceTypeEnum_4", "fi-calx-algox", new Object[0]);
    }

    private static String getGroupCostSpecification() {
        return ResManager.loadKDString("成组成本", "CostPriceSourceTypeEnum_5", "fi-calx-algox", new Object[0]);
    }

    private static String getCostSpecification() {
        return ResManager.loadKDString("取价成本", "CostPriceSourceTypeEnum_6", "fi-calx-algox", new Object[0]);
    }

    private static String getCalculateCostSpecification() {
        return ResManager.loadKDString("计算成本", "CostPriceSourceTypeEnum_7", "fi-calx-algox", new Object[0]);
    }

    private static String getFeeTempSpecification() {
        return ResManager.loadKDString("费用暂估", "CostPriceSourceTypeEnum_8", "fi-calx-algox", new Object[0]);
    }

    private static String getFeeShareSpecification() {
        return ResManager.loadKDString("费用分摊", "CostPriceSourceTypeEnum_9", "fi-calx-algox", new Object[0]);
    }

    private static String getStandCostSpecification() {
        return ResManager.loadKDString("同步取标准成本", "CostPriceSourceTypeEnum_10", "fi-calx-algox", new Object[0]);
    }
    public String getDesignated() {
        return designated;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    private CostPriceSourceTypeEnum(String value, String designated, String desc){
        this.value = value;
        this.designated = designated;
        this.desc = desc;
    }

    /**
     * Linear scan over all constants; returns null for an unknown code and for a null argument,
     * because equals(null) is false.
     */
    public static CostPriceSourceTypeEnum getEnumByValue(String value){
        for(CostPriceSourceTypeEnum type : CostPriceSourceTypeEnum.values()){
            if(type.getValue().equals(value)){
                return type;
            }
        }
        return null;
    }

    /**
     * 获取最新的的成本价来源类型
     * @param oldCostPriceSource
     * @param newValue
     * @return
     */
    public static String getCostPriceSourceValue(String oldCostPriceSource,String newValue){
        String newCostPriceSource = null;
        // An empty history gives just the wrapped new code, e.g. null plus "A" gives ",A,".
        if(StringUtils.isEmpty(oldCostPriceSource)){
            newCostPriceSource = newValue;
        }else{
            List<String> costPriceSourceList = new ArrayList<>();
            // The wrapping commas yield empty tokens, which the loop below drops, so ",A,F,"
            // becomes [A, F].
            String[] oldCostPriceSources= oldCostPriceSource.split(",");
            if(oldCostPriceSources!=null){
                for (String oldCostPriceSourcestr:oldCostPriceSources){
                    if(!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if(costPriceSourceList.isEmpty()){
                newCostPriceSource = newValue;
            }else{
                StringBuilder pricesourcesb = new StringBuilder();
                for(int i=0;i<costPriceSourceList.size();i++){
                    String priceSource = costPriceSourceList.get(i);
                    // Skipping an existing copy of newValue and then adding it at the end keeps
                    // each code once and makes it the latest; ",A,F," plus "A" gives ",F,A,".
                    // newValue must not be null once the list is non-empty, since equals is called
                    // on it.
                    if(!newValue.equals(priceSource)){
                        pricesourcesb.append(priceSource);
                        pricesourcesb.append(",");
                    }
                }
                pricesourcesb.append(newValue);
                newCostPriceSource = pricesourcesb.toString();
            }
        }
        // The result is always wrapped in commas.
        newCostPriceSource = ","+newCostPriceSource+",";
        return newCostPriceSource;
    }


    /**
     * 删除类型
     * @param oldCostPriceSource
     * @param delete
     * @return
     */
    public static String getDeleteCostPriceSourceValue(String oldCostPriceSource,String delete){
        // Returns null, not an empty string, when the history is empty or when deleting leaves
        // nothing.
        String newCostPriceSource = null;
        if(StringUtils.isEmpty(oldCostPriceSource)){
            return newCostPriceSource ;
        }else{
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources= oldCostPriceSource.split(",");
            if(oldCostPriceSources!=null){
                for (String oldCostPriceSourcestr:oldCostPriceSources){
                    if(!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if(costPriceSourceList.isEmpty()){
                return newCostPriceSource ;
            }
            StringBuilder pricesourcesb = new StringBuilder();
            for(int i=0;i<costPriceSourceList.size();i++){
                String priceSource = costPriceSourceList.get(i);
                if(!delete.equals(priceSource)){
                    pricesourcesb.append(priceSource);
                    pricesourcesb.append(",");
                }
            }
            // The builder is empty only when every token equalled the code being deleted, e.g.
            // ",A," minus "A" gives null.
            if(pricesourcesb.length()==0){
                return newCostPriceSource ;
            }
            // Drops the trailing comma before rewrapping; ",A,F," minus "A" gives ",F,".
            newCostPriceSource = pricesourcesb.substring(0, pricesourcesb.length()-1);
        }
        newCostPriceSource = ","+newCostPriceSource+",";
        return newCostPriceSource;
    }



    /**
     * 根据成本价来源类型获取是否指定成本标识
     * @param oldCostPriceSource
     * @return
     */
    public static String getDesignatedByCostPriceSource(String oldCostPriceSource){
        // Defaults to "0" for an empty history or one with no known code.
        String designated = "0";
        if(StringUtils.isEmpty(oldCostPriceSource)){
            return designated ;
        }else{
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources= oldCostPriceSource.split(",");
            if(oldCostPriceSources!=null){
                for (String oldCostPriceSourcestr:oldCostPriceSources){
                    if(!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if(costPriceSourceList.isEmpty()){
                return designated ;
            }
            // Unknown codes are skipped, and each known code overwrites the result, so the last
            // known code wins; ",A,H," gives "0" from H even though A is "1".
            for(int i=0;i<costPriceSourceList.size();i++){
                String priceSource = costPriceSourceList.get(i);
            	CostPriceSourceTypeEnum costPriceSourceTypeEnum = getEnumByValue(priceSource);
                if(costPriceSourceTypeEnum != null){
                	designated = costPriceSourceTypeEnum.getDesignated();
                }
            }
        }
        return designated;
    }

    /**
     * 获取更新成本价来源及指定成本标识的SQL
     * @return
     */
    public static String getCostpriceSourceSql(){
        // Parameters, in order: the cost price source history, the designated-cost flag, and the
        // entry id of t_cal_calcostrecordentry.
        String  costpriceSourceSql = " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
        return costpriceSourceSql;


    }


    /**
     * 根据成本价来源类型获取最后一个类型
     * @param oldCostPriceSource
     * @return
     */
    public static String getLastByCostPriceSource(String oldCostPriceSource){
        // Returns the last non-empty token without checking that it is a known code; ",A,F," gives
        // "F", and "" or "," gives null.
        if(StringUtils.isEmpty(oldCostPriceSource)){
            return null ;
        }else{
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources= oldCostPriceSource.split(",");
            if(oldCostPriceSources!=null){
                for (String oldCostPriceSourcestr:oldCostPriceSources){
                    if(!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if(costPriceSourceList.isEmpty()){
                return null ;
            }
            return costPriceSourceList.get(costPriceSourceList.size()-1);
        }
    }

    /**
     * 根据成本价来源类型获取名称
     * @param oldCostPriceSource
     * @return
     */
    public static String getAllNameByCostPriceSources(String oldCostPriceSource){
        if(StringUtils.isEmpty(oldCostPriceSource)){
            return null ;
        }else{
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources= oldCostPriceSource.split(",");
            if(oldCostPriceSources!=null){
                for (String oldCostPriceSourcestr:oldCostPriceSources){
                    if(!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if(costPriceSourceList.isEmpty()){
                return null ;
            }
            StringBuilder nameSb = new StringBuilder();
            for(int i=0;i<costPriceSourceList.size();i++){
                String priceSource = costPriceSourceList.get(i);
                // Unknown codes add no label, so ",A,X," gives only A's label; null is returned
                // when no code is known.
                CostPriceSourceTypeEnum costPriceSourceTypeEnum = getEnumByValue(priceSource);
                if(costPriceSourceTypeEnum != null){
                    nameSb.append(costPriceSourceTypeEnum.getDesc());
                    nameSb.append(",");
                }
            }
            if(nameSb.length()>0){
                String str = nameSb.substring(0, nameSb.length()-1);
                return str;
            }else{
                return null;
            }
        }
    }

    /**
     * 设置最新的成本价类型
     * @param row
     * @param coverdesigoutcost
     * @param holder
     * @param index
     * @param exDescription
     */
    public static void setDescribeByCostpricesource(LocalRow row,boolean coverdesigoutcost,CalOutRptHolder holder,int index,String exDescription){
        // The row holds two values: the history string in costpricesource and the latest code in
        // costpriceSourceType.
        String costpricesource = row.getCostpricesource();
        String costpriceSourceType = row.getCostpriceSourceType();
        // When the row has a current type, its flag resets designatedcost and the type is moved to
        // the end of the history before any checks run.
        if(StringUtils.isNotEmpty(costpriceSourceType)){
            String designated = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpriceSourceType);
            row.setDesignatedcost(false);
            if("1".equals(designated)){
                row.setDesignatedcost(true);
            }
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, costpriceSourceType);
            row.setCostpricesource(costpricesource);
        }
        boolean updateEntry = false;
        boolean designatedcost = row.isDesignatedcost();
        String calbilltype = row.getCalbilltype();
        // The last code in the history, used below so a row whose earlier source was F or G is
        // also left unchanged.
        String oldcostpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
        // Equivalent to "not designated, or coverdesigoutcost is set": a designated row is
        // overridden only when the caller asks to cover designated outbound cost.
        boolean desigoutcost = (!designatedcost) || (coverdesigoutcost && designatedcost);
        // A row is marked as calculated cost only if it is an "OUT" bill, not a zero-cost
        // inventory transaction, not already cost-determined, has neither F nor G as its current
        // or last source, and has no exception description.
        if((desigoutcost && "OUT".equals(calbilltype)) && (!row.isInvTxZeroCost()) && !row.isCostDetermined() && !CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costpriceSourceType) && !CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(oldcostpricesource)
        		&& !CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)
        		&& !CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(oldcostpricesource)
        		&& StringUtils.isEmpty(exDescription)){
            updateEntry = true;
        }
        // The flag is stored per row index whether true or false, so the holder holds an entry for
        // every row it processes.
        holder.getUpdateCostPriceMap().put(index, updateEntry);
        if(updateEntry){
            // Switches the row to H and moves H to the end of the history; e.g. ",A," becomes
            // ",A,H,".
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
            String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
            if(StringUtils.isNotEmpty(costPriceSourceStr)){
                // The row's history is updated only when the labels are non-empty, so the stored
                // history and the displayed text change together.
                row.setCostpricesource(costpricesource);
                holder.setDescribe(index, costPriceSourceStr);
            }
        }else{
            // Without an update, the text comes from the row's history, which already includes the
            // current type added above.
            costpricesource = row.getCostpricesource();
            String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
            if(StringUtils.isNotEmpty(costPriceSourceStr)){
                holder.setDescribe(index, costPriceSourceStr);
            }
        }
    }

    /**
     * 获取异常单成本价来源的出入库单据编码
     * @param adjustInfo
     * @return
     */
    public static String getCostAdjuestInvbillNum(CostAdjustInfo adjustInfo){
        // Returns null when the adjustment bill is missing or none of its "entryentity" rows has
        // the adjustment entry id.
        DynamicObject costAdjustBill = adjustInfo.getCostAdjustBill();
        String invbillnum = null;
        if(costAdjustBill !=null){
            DynamicObjectCollection costAdjustBillEntrys = costAdjustBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject costAdjustBillEntry : costAdjustBillEntrys){
                Long entryId = costAdjustBillEntry.getLong("id");
                Long adjustEntryId = adjustInfo.getCostAdjustEntryId();
                // Compares the ids with longValue because == on two boxed Long values checks
                // identity, not the number.
                if (entryId != null && adjustEntryId != null && entryId.longValue() == adjustEntryId.longValue()) {
                    invbillnum = costAdjustBillEntry.getString("invbillnum");
                    break;
                }
            }
        }
        return invbillnum;
    }
}
