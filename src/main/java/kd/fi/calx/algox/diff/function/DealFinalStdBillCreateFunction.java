/*
 * Turns one group of merged allocation rows into a saved standard cost difference bill and emits
 * that bill's id. reduce walks the group's rows and keeps, per cost subelement, the in-amounts and
 * the summed out-amounts for the thirteen diff fields. It then builds one entry with one subentry
 * per subelement, each holding in minus out. Header and entry values come from billHeadData,
 * looked up with the first row's values for the diffAllocDims fields joined by @. No bill is saved
 * or emitted when no row is taken, the total difference is zero, or the lookup finds nothing.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 处理合并结果，生成成本调整单
 */
public class DealFinalStdBillCreateFunction extends GroupReduceFunction {
    /**
     * Suffixes of the thirteen difference amount fields. Input columns are read as "d" and "outd"
     * plus each name, and the same names are set on the bill entry and, with "d" prefixed, on each
     * subentry.
     */
    private static String[] entryDiffField = new String[]{"diff_g","diff_h","diff_k","diff_p","diff_q","diff_r",
            "diff_m","diff_s","diff_t","diff_c","diff_x","diff_w","diff_y"};
    /**
     * Output layout: one long column carrying the id of each saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{
            new Field("stdId", DataType.LongType)
    });

    public RowMeta rowMeta;
    //key为核算维度值以@拼接
    public Map<String, String> billHeadData;
    /**
     * Comma-separated field names, used both to build the billHeadData key and to copy those
     * fields from the first row onto the entry when the entry has a property of that name.
     */
    public String diffAllocDims;
    public Set<Long> stdBillIds;
    /**
     * Upper bound for bookdate and bizdate: when the current time is later, endDate is used
     * instead.
     */
    public Date endDate;
    public Long periodId;

    public DealFinalStdBillCreateFunction(RowMeta rowMeta,Date endDate,Long periodId,Map<String, String> billHeadData,String diffAllocDims){
        this.rowMeta = rowMeta;
        this.endDate = endDate;
        this.billHeadData = billHeadData;
        this.diffAllocDims = diffAllocDims;
        this.periodId = periodId;
    }
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The bill, its single entry (seq 1) and the id are created before any row is read; they
        // are saved only at the end, if every check passes.
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);
        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryEntity.addNew();
        entry.set("seq", 1);
        //计算调整金额总数
        BigDecimal totalDiff = BigDecimal.ZERO;
        RowX rowX = null;
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        if(now.after(this.endDate)){
            now = this.endDate;
        }
        //key为costsubelement
        Map<Long,Long> costElementMap = new HashMap(25);
        // Per cost subelement, the amounts for each diff field: in-amounts come from "d"+field
        // columns and out-amounts from "outd"+field columns.
        Map<Long, Map<String, BigDecimal>> inDiffMap = new HashMap(25);
        Map<Long, Map<String, BigDecimal>> outDiffMap = new HashMap(25);

        for(RowX row : rows){
            // The scan stops at the first row whose balqty is null or non-zero, and that row and
            // all after it are ignored, so only a leading run of zero-balance rows feeds the bill.
            // If the first row already fails, rowX stays null and nothing is saved.
            BigDecimal balQty = row.getBigDecimal(rowMeta.getFieldIndex("balqty"));
            if (balQty == null || BigDecimal.ZERO.compareTo(balQty) != 0) {
                break;
            }
            // rowX keeps the first accepted row; its dimension values later build the lookup key
            // and fill the entry.
            if(null == rowX){
                rowX = row;
            }
            Long costSubElement = row.getLong(rowMeta.getFieldIndex("costsubelement"));
            Long costElement = row.getLong(rowMeta.getFieldIndex("costelement"));
            // A later row with the same subelement replaces the stored cost element.
            costElementMap.put(costSubElement,costElement);
            //获取调入分录
            Map<String, BigDecimal> inMap = inDiffMap.get(costSubElement);
            if (inMap == null) {
                Map<String, BigDecimal> map = new HashMap(25);
                inDiffMap.put(costSubElement, map);
                inMap = inDiffMap.get(costSubElement);
            }
            // In-amounts are overwritten, so a subelement seen in several rows keeps the last
            // row's values; null columns become zero through getZeroValue.
            for (String diffField : entryDiffField) {
                inMap.put(diffField, getZeroValue(row,"d" + diffField));
            }
            Map<String, BigDecimal> outMap = outDiffMap.get(costSubElement);
            if (outMap == null) {
                Map<String, BigDecimal> map = new HashMap(25);
                outDiffMap.put(costSubElement, map);
                outMap = outDiffMap.get(costSubElement);
            }
            // Out-amounts are added across rows for the same subelement, so outd values 5 and 3
            // give 8.
            for (String diffField : entryDiffField) {
                BigDecimal diff = outMap.get(diffField);
                if (diff == null) {
                    outMap.put(diffField, getZeroValue(row,"outd"+diffField));
                } else {
                    outMap.put(diffField, diff.add(getZeroValue(row, "outd" + diffField)));
                }
            }
        }
        // Each subelement becomes one subentry. outDiffMap has the same keys as inDiffMap because
        // the loop above fills both maps together.
        for(Map.Entry<Long,Map<String, BigDecimal>>  inMap : inDiffMap.entrySet()){
            Long subElement = inMap.getKey();
            Map<String, BigDecimal> inDiffMapValue = inMap.getValue();
            Map<String, BigDecimal> outDiffMapValue = outDiffMap.get(subElement);
            //构建费用分录
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();
            BigDecimal subTotalDiff = BigDecimal.ZERO;
            // For each diff field, diff = in minus out is added to the subentry total, to the
            // entry's field of the same name and to the bill total. For example, in 10 and out 4
            // put 6 on the subentry's d field.
            for(String diffField : entryDiffField){
                BigDecimal diff = inDiffMapValue.get(diffField).subtract(outDiffMapValue.get(diffField));
                totalDiff = totalDiff.add(diff);
                entry.set(diffField,entry.getBigDecimal(diffField).add(diff));
                subEntry.set("costelement",costElementMap.get(subElement));
                subEntry.set("costsubelement",subElement);
                subEntry.set("costelement_id",costElementMap.get(subElement));
                subEntry.set("costsubelement_id",subElement);
                subEntry.set("d"+diffField,diff);
                subTotalDiff = subTotalDiff.add(diff);
            }
            // sub_adjustamt is the sum of this subentry's thirteen differences.
            subEntry.set("sub_adjustamt",subTotalDiff);
        }

        // totalDiff sums the differences of all fields and subelements, so amounts that cancel
        // out, such as +6 and -6, also leave the group without a bill.
        if(null == rowX || totalDiff.abs().compareTo(BigDecimal.ZERO) <= 0){
            return;
        }
        // Key example: diffAllocDims "material,lot" with row values 7 and L1 builds "7@L1@", which
        // becomes "7@L1" once the last character is dropped.
        StringBuilder key = new StringBuilder();
        for(String dim : this.diffAllocDims.split(",")){
            String keyValue = rowX.getString(rowMeta.getFieldIndex(dim));
            key.append(keyValue).append("@");
        }
        String mapKey = key.substring(0,key.toString().length() - 1);
        // A group whose key has no billHeadData entry produces no bill.
        String value = this.billHeadData.get(mapKey);
        if(value == null){
            return;
        }
        // The head value is @-separated. Positions 0 to 2 fill the bill head and positions 3 to 10
        // and 12 to 14 fill the entry, each parsed as a long.
        String[] values = value.split("@");
        // The bill number is "CBTZ" followed by the generated id, so it matches the id emitted
        // below.
        stdCostDiffBillObj.set("id",ids[0]);
        stdCostDiffBillObj.set("billno","CBTZ" + ids[0]);
        stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));
        stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));
        stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));
        stdCostDiffBillObj.set("period",this.periodId);
        stdCostDiffBillObj.set("auditor", userId);
        stdCostDiffBillObj.set("bookdate",now);
        stdCostDiffBillObj.set("bizdate",now);
        stdCostDiffBillObj.set("billstatus","C");
        stdCostDiffBillObj.set("biztype","B");
        stdCostDiffBillObj.set("createtype","W");
        stdCostDiffBillObj.set("isupdatecost",true);
        stdCostDiffBillObj.set("srcsys","A");
        stdCostDiffBillObj.set("creator", userId);
        stdCostDiffBillObj.set("createtime",new Date());
        stdCostDiffBillObj.set("auditdate",new Date());
        stdCostDiffBillObj.set("calstatus","A");
        stdCostDiffBillObj.set("billtype",452682831861140480L);
        stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由调差生成","DealStdBillCreateFunction_1","fi-calx-algox", new Object[0]));
        entry.set("storageorgunit",Long.valueOf(values[3]));
        entry.set("material",Long.valueOf(values[4]));
        entry.set("baseunit",Long.valueOf(values[5]));
        entry.set("ecalstatus","A");
        entry.set("adjustamt",totalDiff);
        entry.set("invtype",Long.valueOf(values[6]));
        entry.set("ownertype","bos_org");
        entry.set("owner",Long.valueOf(values[8]));
        entry.set("invstatus",Long.valueOf(values[7]));
        entry.set("calrange",Long.valueOf(values[9]));
        entry.set("caldimension",Long.valueOf(values[10]));
        entry.set("accounttype","D");
        entry.set("queuetype","1");
        entry.set("signnum","1");
        entry.set("entrystatus","C");
        entry.set("warehouse",Long.valueOf(values[12]));
        entry.set("location",Long.valueOf(values[13]));
        entry.set("stocktype",Long.valueOf(values[14]));
        // Dimension fields are copied from the first row only where the entry has such a property;
        // lot is set as a string and every other dimension as a long.
        for(String dim : this.diffAllocDims.split(",")){
            if(entry.containsProperty(dim)){
                if(dim.equals("lot")){
                    entry.set(dim,rowX.getString(rowMeta.getFieldIndex(dim)));
                }else{
                    entry.set(dim, rowX.getLong(rowMeta.getFieldIndex(dim)));
                }
            }
        }
        // The save happens per group inside reduce; the saved id is then emitted as the single
        // column of targetRowMeta.
        SaveServiceHelper.save(new DynamicObject[]{stdCostDiffBillObj});
        RowX colRow = new RowX(1);
        colRow.set(0, ids[0]);
        collector.collect(colRow);
    }

    /**
     * Reads a decimal column by name and returns zero instead of null, so the sums above never
     * meet a null.
     */
    private BigDecimal getZeroValue(RowX row,String fieldName){
        if(row.getBigDecimal(rowMeta.getFieldIndex(fieldName)) ==  null){
            return BigDecimal.ZERO;
        }
        return row.getBigDecimal(rowMeta.getFieldIndex(fieldName));
    }

    public RowMeta getResultRowMeta() {
        return DealFinalStdBillCreateFunction.targetRowMeta;
    }
}
