/*
 * Splits the cost of a source cost record across the child records that write it off, then emits
 * one update row per record. Each reduce group holds rows for one source entry, optionally joined
 * to a child. The first row supplies the source's quantity, six standard costs, unit costs and
 * per-element amounts. Children with status "A" get a share in proportion to their quantity.
 * Children with status "B" get what is left after the "A" shares whose write-off period is not
 * later than their own. buildAndSaveUpdateInfos then flattens each record's cost maps into the
 * fixed layout from buildResultMeta, storing the extra elements as JSON text.
 */
package kd.fi.calx.algox.function;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CostSubElement;

public class BuildCostRecordUpdateInfoFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 463091442032589099L;
    private RowMeta rowMeta;
    private RowMeta resultMeta;
    private Map<Long,CostSubElement> elementMap;
    /**
     * Overwritten by the first row of each group before any division, so the value 2 holds only
     * until the first group is reduced.
     */
    private int amtprecision = 2;
    /**
     * Bucket count for the mod column: the head id's hash modulo 8, in the range -7 to 7 because %
     * keeps the sign.
     */
    private final static int avgno=8;

    public BuildCostRecordUpdateInfoFunction(RowMeta rowMeta, Map<Long,CostSubElement> elementMap){
        this.rowMeta = rowMeta;
        this.elementMap = elementMap;
        this.resultMeta = this.buildResultMeta();
    }

    private RowMeta buildResultMeta(){
        // buildAndSaveUpdateInfos fills output slots by these positions, so reordering the fields
        // here means changing the indexes there as well.
        Field[] resultFields = new Field[26];
        resultFields[0] = new Field("entryid",DataType.LongType);
        resultFields[1] = new Field("baseqty", DataType.BigDecimalType);
        resultFields[2] = new Field("actualcost", DataType.BigDecimalType);
        resultFields[3] = new Field("materialcost", DataType.BigDecimalType);
        resultFields[4] = new Field("fee", DataType.BigDecimalType);
        resultFields[5] = new Field("processcost", DataType.BigDecimalType);
        resultFields[6] = new Field("manufacturecost", DataType.BigDecimalType);
        resultFields[7] = new Field("resource", DataType.BigDecimalType);
        // Holds the per-element amounts outside the six standard columns, as JSON text keyed by
        // element id; elementunitinfo does the same for unit costs.
        resultFields[8] = new Field("elementinfo", DataType.StringType);
        resultFields[9] = new Field("mod", DataType.IntegerType);
        resultFields[10] = new Field("costAccount", DataType.LongType);
        resultFields[11] = new Field("bizdate", DataType.DateType);
        resultFields[12] = new Field("unitactualcost", DataType.BigDecimalType);
        resultFields[13] = new Field("unitmaterialcost", DataType.BigDecimalType);
        resultFields[14] = new Field("unitfee", DataType.BigDecimalType);
        resultFields[15] = new Field("unitprocesscost", DataType.BigDecimalType);
        resultFields[16] = new Field("unitmanufacturecost", DataType.BigDecimalType);
        resultFields[17] = new Field("unitresource", DataType.BigDecimalType);
        resultFields[18] = new Field("elementunitinfo", DataType.StringType);
        resultFields[19] = new Field("headid", DataType.LongType);
        resultFields[20] = new Field("billtypenum", DataType.StringType);
        resultFields[21] = new Field("designatedcost", DataType.BooleanType);
        resultFields[22] = new Field("calbilltype", DataType.StringType);
        resultFields[23] = new Field("costpricesource", DataType.StringType);
        resultFields[24] = new Field("costpricesourcetype", DataType.StringType);
        resultFields[25] = new Field("enablejoincalute", DataType.BooleanType);
        return new RowMeta(resultFields);
    }


    public RowMeta getResultRowMeta() {
        return this.resultMeta;
    }

    /**
     * All maps are keyed by record id, meaning the source entry id or a child id, and are filled
     * in one pass over the group. The method relies on every row sharing one entryid, because the
     * totals are stored under the first row's id but looked up later under the last row's id.
     */
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Map<Long, Map<String, BigDecimal>> elementUpdateMap = new HashMap<>(16);
        Map<Long, Long> childAPeriodMap = new HashMap<>(16);
        Iterator<RowX> it = iterable.iterator();
        BigDecimal totalQty = null;
        Long coreEntryId = null;
        boolean isFirstRow = true;
        Map<String, BigDecimal> totalElementCost = new HashMap<>(16);
        Map<Long, Long> costAccountAndEntryIdMap = new HashMap<>(16);
        Map<Long, Date> bizDateAndEntryIdMap = new HashMap<>(16);
        BigDecimal currentTotalQty = BigDecimal.ZERO;
        Map<Long, BigDecimal> qtyMap = new HashMap<>(16);
        Map<Long, String> billTypeMap = new HashMap<>(16);
        Map<Long, Map<String, BigDecimal>> unitCostUpdateMap = new HashMap<>(16);
        Map<String,BigDecimal> totalElementUnitCost  = new HashMap<>(16);
        Map<Long, Long> childBPeriodMap = new HashMap<>(16);
        Map<Long,Long> entryidAndHeadIdMap =new HashMap<>(16);
        // Stays true unless some row has a writeoffendperiod equal to 0; a null period leaves it
        // true.
        boolean isWriteoffEnd = true;
        // Largest "A" child id seen, which later takes the rounding remainder; 0 means the group
        // has no "A" child.
        long lastChildAId = 0L;
        long sourceEntryId = 0L;
        // Running sum of the rounded "A" shares for each cost key, used to work out the rounding
        // remainder.
        Map<String, BigDecimal> totalElementCostMapA = new HashMap<>(16);
        Map<Long, String> costpricesourceMap = new HashMap<>(16);
        Map<Long, String> costPriceSourceTypeMap = new HashMap<>(16);
        Map<Long, Boolean> enableJoinCaluteMap = new HashMap<>(16);

        while (it.hasNext()) {
            RowX row = it.next();
            coreEntryId = row.getLong(rowMeta.getFieldIndex("entryid"));
            String costpricesource = row.getString(rowMeta.getFieldIndex("costpricesource"));
            String calbilltype = row.getString(rowMeta.getFieldIndex("calbilltype"));
            Boolean designatedcost = row.getBoolean(rowMeta.getFieldIndex("designatedcost"));
            // Source, bill type and a 0/1 designated flag are packed into one "_"-separated
            // string, so source s, bill type t and designated true give "s_t_1". A null part
            // becomes the text "null", which buildAndSaveUpdateInfos treats as absent.
            String designatedcoststr = "0";
            if(designatedcost){
                designatedcoststr = "1";
            }
            costpricesourceMap.put(coreEntryId, costpricesource + "_"  + calbilltype + "_" + designatedcoststr);
            String costpricesourcetype = row.getString(rowMeta.getFieldIndex("costpricesourcetype"));
            Boolean enablejoincalute = row.getBoolean(rowMeta.getFieldIndex("enablejoincalute"));
            costPriceSourceTypeMap.put(coreEntryId,costpricesourcetype);
            enableJoinCaluteMap.put(coreEntryId, enablejoincalute);

            sourceEntryId = coreEntryId;
            costAccountAndEntryIdMap.put(coreEntryId, row.getLong(rowMeta.getFieldIndex("costaccount")));
            bizDateAndEntryIdMap.put(coreEntryId, row.getDate(rowMeta.getFieldIndex("bizdate")));
            entryidAndHeadIdMap.put(coreEntryId, row.getLong(rowMeta.getFieldIndex("headid")));
            // Source totals are read only once. Later rows in the group repeat the same source
            // columns and only add child data.
            if (isFirstRow) {
                amtprecision = (Integer) this.getValue(row, "amtprecision");
                totalQty = (BigDecimal) this.getValue(row, "baseqty");

                totalElementCost.put("actualcost", (BigDecimal) this.getValue(row, "actualcost"));
                totalElementCost.put("materialcost", (BigDecimal) this.getValue(row, "materialcost"));
                totalElementCost.put("fee", (BigDecimal) this.getValue(row, "fee"));
                totalElementCost.put("processcost", (BigDecimal) this.getValue(row, "processcost"));
                totalElementCost.put("manufacturecost", (BigDecimal) this.getValue(row, "manufacturecost"));
                totalElementCost.put("resource", (BigDecimal) this.getValue(row, "resource"));

                totalElementUnitCost.put("unitactualcost", (BigDecimal) this.getValue(row, "unitactualcost"));
                totalElementUnitCost.put("unitmaterialcost", (BigDecimal) this.getValue(row, "unitmaterialcost"));
                totalElementUnitCost.put("unitfee", (BigDecimal) this.getValue(row, "unitfee"));
                totalElementUnitCost.put("unitprocesscost", (BigDecimal) this.getValue(row, "unitprocesscost"));
                totalElementUnitCost.put("unitmanufacturecost", (BigDecimal) this.getValue(row, "unitmanufacturecost"));
                totalElementUnitCost.put("unitresource", (BigDecimal) this.getValue(row, "unitresource"));


                // Only elements with a non-null value on the row are kept, so the maps hold the
                // standard keys plus the elements that are present.
                for (Long elementId : this.elementMap.keySet()) {
                    BigDecimal elementCost = (BigDecimal) this.getValue(row, elementId.toString());
                    BigDecimal elementUnitCost = (BigDecimal) this.getValue(row , elementId.toString()+"unitcost");
                    if (elementCost != null) {
                        totalElementCost.put(elementId.toString(), elementCost);
                    }
                    if(elementUnitCost != null){
                        totalElementUnitCost.put(elementId.toString()+"unitcost" , elementUnitCost);
                    }
                }
                qtyMap.put(coreEntryId, totalQty);
                billTypeMap.put(coreEntryId, row.getString(rowMeta.getFieldIndex("billtypenum")));
                // The source record's own update uses these full-total maps, and the same maps
                // serve as the base for the child splits below.
                elementUpdateMap.put(coreEntryId, totalElementCost);
                unitCostUpdateMap.put(coreEntryId, totalElementUnitCost);
                isFirstRow = false;
            }
            Long childId = row.getLong(rowMeta.getFieldIndex("childid"));

            Long writeoffendperiod = row.getLong(rowMeta.getFieldIndex("writeoffendperiod"));
            if(null != writeoffendperiod && writeoffendperiod==0){
                isWriteoffEnd = false;
            }

            // A row without a child still contributes its source data and the write-off end check
            // above.
            if (childId == null) {
                continue;
            }
            costAccountAndEntryIdMap.put(childId, row.getLong(rowMeta.getFieldIndex("costaccount")));
            bizDateAndEntryIdMap.put(childId, row.getDate(rowMeta.getFieldIndex("bizdate")));
            // The child's own head id is used, so the child's mod bucket and headid slot follow
            // its own bill.
            entryidAndHeadIdMap.put(childId, row.getLong(rowMeta.getFieldIndex("childheadid")));

            BigDecimal childQty = (BigDecimal) this.getValue(row, "childbaseqty");
            qtyMap.put(childId, childQty);
            String writeOffStatus = (String) this.getValue(row, "writeoffstatus");
            Long writeOffPeriod = row.getLong(rowMeta.getFieldIndex("writeoffperiod"));
            // Each share is total × childQty ÷ totalQty, rounded half up to amtprecision. For
            // example, a total of 100, a source quantity of 3, a child quantity of 1 and precision
            // 2 give 33.33. A zero source quantity makes divide throw ArithmeticException.
            if ("A".equals(writeOffStatus)) {
                if(childId > lastChildAId){
                    lastChildAId=childId;
                }
                childAPeriodMap.put(childId, writeOffPeriod);
                Map<String, BigDecimal> costMap = new HashMap<>(16);
                currentTotalQty = currentTotalQty.add(childQty);
                for (Map.Entry<String, BigDecimal> entry : totalElementCost.entrySet()) {
                    String elementId = entry.getKey();
                    BigDecimal totalCost = entry.getValue();
                    BigDecimal thisCost = totalCost.multiply(childQty).divide(totalQty,this.amtprecision, RoundingMode.HALF_UP);
                    costMap.put(elementId, thisCost);
                    if(!totalElementCostMapA.containsKey(elementId)){
                        totalElementCostMapA.put(elementId, thisCost);
                        continue;
                    }
                    BigDecimal elementCost = totalElementCostMapA.get(elementId);
                    totalElementCostMapA.put(elementId, elementCost.add(thisCost));
                }
                elementUpdateMap.put(childId, costMap);
                // Each child gets its own copy of the source unit costs because
                // buildAndSaveUpdateInfos removes keys from these maps in place.
                unitCostUpdateMap.put(childId,new HashMap<>(totalElementUnitCost));
            } else if ("B".equals(writeOffStatus)) {
                childBPeriodMap.put(childId,writeOffPeriod);
            }
        }
        // Once the write-off is complete, the "A" child with the largest id takes the rounding
        // remainder, which is the source total minus the sum of the "A" shares. With three shares
        // of 33.33 out of 100, the sum is 99.99, so that child becomes 33.34.
        if(isWriteoffEnd && lastChildAId != 0L){
            Map<String, BigDecimal> sourceCostMap = elementUpdateMap.get(sourceEntryId);
            Map<String, BigDecimal> lastChildACostMap = elementUpdateMap.get(lastChildAId);
            Map<String, BigDecimal> newCostMapA = new HashMap<>(lastChildACostMap.size());
            for(Map.Entry<String, BigDecimal> entry : lastChildACostMap.entrySet()){
                String elementId = entry.getKey();
                BigDecimal totalCost = entry.getValue();
                BigDecimal costDiff = sourceCostMap.get(elementId).subtract(totalElementCostMapA.get(elementId));
                newCostMapA.put(elementId, totalCost.add(costDiff));
            }
            elementUpdateMap.put(lastChildAId, newCostMapA);
        }
        // Each "B" child gets the source total minus every "A" share whose period is not later
        // than its own. With a total of 100 and "A" shares of 30 in period 1 and 70 in period 3, a
        // "B" child in period 2 gets 70. This step runs after the remainder step, so it subtracts
        // the adjusted shares.
        for(Map.Entry<Long, Long> entryB : childBPeriodMap.entrySet()){
            Long childIdB = entryB.getKey();
            Long writeOffPeriodB = entryB.getValue();
            Map<String, BigDecimal> totalCostMap = elementUpdateMap.get(coreEntryId);
            Map<String, BigDecimal> costMapB = new HashMap<>(totalCostMap.size());
            for(Map.Entry<String, BigDecimal> entry : totalCostMap.entrySet()){
                String elementId = entry.getKey();
                BigDecimal totalCost = entry.getValue();
                for(Map.Entry<Long,Long> e : childAPeriodMap.entrySet()){
                    Long childIdA = e.getKey();
                    Long writeOffPeriodA = e.getValue();
                    if(writeOffPeriodA > writeOffPeriodB) continue;
                    Map<String, BigDecimal> costMapA = elementUpdateMap.get(childIdA);
                    totalCost = totalCost.subtract(costMapA.get(elementId));
                }
                costMapB.put(elementId, totalCost);
            }
            elementUpdateMap.put(childIdB, costMapB);
            unitCostUpdateMap.put(childIdB, new HashMap<>(totalElementUnitCost));
        }
        this.buildAndSaveUpdateInfos(qtyMap, unitCostUpdateMap, elementUpdateMap, collector, costAccountAndEntryIdMap, bizDateAndEntryIdMap, entryidAndHeadIdMap, billTypeMap, costpricesourceMap,
                costPriceSourceTypeMap, enableJoinCaluteMap);
    }

    private void buildAndSaveUpdateInfos(Map<Long,BigDecimal> qtyMap ,Map<Long, Map<String, BigDecimal>> unitCostUpdateMap,
                                         Map<Long, Map<String, BigDecimal>> elementUpdateMap, Collector collector, Map<Long, Long> costAccountAndEntryIdMap, Map<Long, Date> bizDateAndEntryIdMap, Map<Long,Long> entryidAndHeadIdMap, Map<Long,String> billTypeMap,
                                         Map<Long, String> costpricesourceMap, Map<Long, String> costPriceSourceTypeMap, Map<Long, Boolean> enableJoinCaluteMap) {
        // Emits one row for the source record and one for each "A" or "B" child; children with any
        // other status get no row.
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : elementUpdateMap.entrySet()) {
            Long recordId = entry.getKey();
            Long costAccount = costAccountAndEntryIdMap.get(recordId);
            Date bizDate = bizDateAndEntryIdMap.get(recordId);
            BigDecimal qty = qtyMap.get(recordId);
            String billTypeNum = billTypeMap.get(recordId);

            Map<String, BigDecimal> costMap = entry.getValue();
            Map<String, BigDecimal> unitCostMap = unitCostUpdateMap.get(recordId);
            Object[] row = new Object[this.resultMeta.getFields().length];
            // Removing the six standard keys leaves only the per-element entries, which are then
            // serialized into elementinfo. The maps are changed in place, so this must happen
            // after all splitting is done.
            BigDecimal manufacturecost = costMap.remove("manufacturecost");
            BigDecimal resource = costMap.remove("resource");
            BigDecimal actualcost = costMap.remove("actualcost");
            BigDecimal materialCost = costMap.remove("materialcost");
            BigDecimal fee = costMap.remove("fee");
            BigDecimal processcost = costMap.remove("processcost");

            BigDecimal unitactualcost = unitCostMap.remove("unitactualcost");
            BigDecimal unitmaterialcost = unitCostMap.remove("unitmaterialcost");
            BigDecimal unitfee = unitCostMap.remove("unitfee");
            BigDecimal unitprocesscost = unitCostMap.remove("unitprocesscost");
            BigDecimal unitmanufacturecost = unitCostMap.remove("unitmanufacturecost");
            BigDecimal unitresource = unitCostMap.remove("unitresource");

            row[0] = recordId;
            row[1] = qty;
            row[2] = actualcost;
            row[3] = materialCost;
            row[4] = fee;
            row[5] = processcost;
            row[6] = manufacturecost;
            row[7] = resource;


            try {
                row[8] = JSONUtils.toString(costMap);
            } catch (IOException e) {
                // A serialization failure ends the reduce with a business exception that carries
                // the original message.
                throw new KDBizException(e.getMessage());
            }

            Long headId = entryidAndHeadIdMap.get(recordId);

            row[9] =headId.hashCode()%avgno; //mod

            row[10] = costAccount;
            row[11] = bizDate;

            row[12] = unitactualcost;
            row[13] = unitmaterialcost;
            row[14] = unitfee;
            row[15] = unitprocesscost;
            row[16] = unitmanufacturecost;
            row[17] = unitresource;
            try {
                row[18] = JSONUtils.toString(unitCostMap);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            row[19] = headId;
            row[20] = billTypeNum;
            boolean designatedcost = false;
            row[21] = designatedcost;
            // Blank defaults for bill type and price source, used when no packed price-source
            // string supplies them.
            row[22] = " ";
            row[23] = " ";

            String costpricesource = costpricesourceMap.get(recordId);
            // Only source entries have a packed string: index 2 is the designated flag, index 1
            // the bill type and index 0 the source. Child records skip this block and take the
            // branch below.
            if(!StringUtils.isEmpty(costpricesource)){
                String[] costpricesources = costpricesource.split("_");
                if("1".equals(costpricesources[2])){
                    designatedcost = true;
                }
                row[21] = designatedcost;

                if(costpricesources[1] != null && !"null".equals(costpricesources[1])){
                    row[22] = costpricesources[1];
                }
                if(costpricesources[0] != null && !"null".equals(costpricesources[0])){
                    row[23] = costpricesources[0];
                }
            }
			row[24] = costPriceSourceTypeMap.get(recordId);
			// Every child record reaches this branch, since the price-source maps are filled only
			// for source entries; it also forces the designated flag to false.
			if(costpricesource == null){ //无取价来源的记录按拆单取值
				row[21] = false;
				row[23] = " ";
				row[24] = "splitbill";
			}
            row[25] = enableJoinCaluteMap.get(recordId);
            collector.collect(new RowX(row));

        }
    }

    /**
     * Looks up a column of the input layout by name.
     */
    private Object getValue(RowX row, String field) {
        return row.get(rowMeta.getFieldIndex(field));
    }

}
