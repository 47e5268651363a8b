/*
 * Splits one source cost across its child records within each group of rows. Rows with write-off
 * status A get a share of the source cost in proportion to child quantity over base quantity. The
 * A row with the largest child id is held back so that the rounding remainder can be loaded onto
 * it once the group ends. Other rows with a child id are stored and later priced by dealB as the
 * bill cost minus the A costs written off no later than their own period. Rows without a child id
 * are not output, and output rows keep the input layout.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;

public class DealSplitRecordFunction extends GroupReduceFunction {

    private final RowMeta rowMeta;
    private final CommonInfo commonInfo;

    public DealSplitRecordFunction(CommonInfo commonInfo,RowMeta rowMeta){
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
    }

    /**
     * Holds back the A row with the highest child id seen so far and emits the others at once.
     * dealDiffA must run before dealB: the held array is the same object stored in
     * childAValuesMap, so dealB subtracts its adjusted actual cost.
     */
    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        Iterator<RowX> it = iter.iterator();
        Map<String,RowX> eIdSubEleIdRowMap = new HashMap<>(16);
        long lastChildAId = 0;
        Object[] lastChildAValues = null;
        int entryIdIndex = rowMeta.getFieldIndex("entryid");
        int headIdIndex = rowMeta.getFieldIndex("id");
        int childBaseQtyIndex = rowMeta.getFieldIndex("childbaseqty");
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        // Stays true unless some row has a write-off end period of exactly 0; a null period does
        // not clear it.
        boolean isWriteoffEnd = true;
        Map<Long,Object[]> childAValuesMap = new HashMap<>(16);
        Map<Long,Object[]> childBValuesMap = new HashMap<>(16);
        int subCostIndex = rowMeta.getFieldIndex("cost");
        int srcBaseQtyIndex = rowMeta.getFieldIndex("baseqty");
        int amtPrecisionIndex = rowMeta.getFieldIndex("amtprecision");
        BigDecimal totalACost = BigDecimal.ZERO;
        BigDecimal totalBillCost = BigDecimal.ZERO;
        while (it.hasNext()){
            RowX row = it.next();
            Long coreEntryId = row.getLong(entryIdIndex);
            Long subEleId = row.getLong(rowMeta.getFieldIndex("subelementid"));
            String key = coreEntryId + "," + subEleId;
            if (!eIdSubEleIdRowMap.containsKey(key)){
                eIdSubEleIdRowMap.put(key,row);
            }
            Long childId = row.getLong(rowMeta.getFieldIndex("childid"));
            Long childHeadId = row.getLong(rowMeta.getFieldIndex("childheadid"));
            Long writeoffendperiod = row.getLong(rowMeta.getFieldIndex("writeoffendperiod"));
            if (null != writeoffendperiod && writeoffendperiod.longValue() == 0){
                isWriteoffEnd = false;
            }
            // Rows without a child id only affect the write-off end flag.
            if (childId == null){
                continue;
            }
            String writeOffStatus = (String) getValue(row,"writeoffstatus");
            // Works on a fresh array, so the child row can be rewritten without changing the
            // incoming row.
            Object[] newValues = Arrays.asList(row.values()).toArray();
            BigDecimal srcCost = row.getBigDecimal(subCostIndex);
            // Not a sum: it keeps the last non-null cost among rows with a child id, and stays
            // zero if there is none.
            totalBillCost = srcCost == null ? totalBillCost:srcCost;
            srcCost = srcCost == null ? BigDecimal.ZERO:srcCost;
            if ("A".equals(writeOffStatus)){
                BigDecimal srcBaseQty = row.getBigDecimal(srcBaseQtyIndex);
                BigDecimal childQty = row.getBigDecimal(childBaseQtyIndex);
                int amtPrecision = row.getInteger(amtPrecisionIndex);
                // Share of the source cost by quantity, rounded half up to the row's amount
                // precision. For example, cost 100, base quantity 3, child quantity 1 and
                // precision 2 give 33.33; srcBaseQty must be non-zero.
                BigDecimal thisCost = srcCost.multiply(childQty).divide(srcBaseQty,amtPrecision, RoundingMode.HALF_UP);
                totalACost = totalACost.add(thisCost);
                newValues[entryIdIndex] = childId;
                newValues[headIdIndex] = childHeadId;
                //计算单位成本
                BigDecimal unitCost = thisCost.divide(childQty,10, RoundingMode.HALF_UP);
                newValues[baseqtyIndex] = childQty;
                setCost(thisCost, newValues, unitCost);
                // A larger child id replaces the held row and releases the previous one. An equal
                // or smaller id, including any id at or below 0 since tracking starts at 0, is
                // emitted at once and never receives the remainder.
                if (childId > lastChildAId){
                    if (lastChildAValues != null){
                        collector.collect(new RowX(lastChildAValues));
                    }
                    lastChildAId = childId;
                    lastChildAValues = newValues;
                }else {
                    collector.collect(new RowX(newValues));
                }
                // A repeated child id overwrites the earlier entry, so dealB sees only the last
                // array for each child.
                childAValuesMap.put(childId,newValues);
            }else {
                // Non-A rows get their child ids and quantity here but are priced only in dealB,
                // once all A costs are known.
                newValues[entryIdIndex] = childId;
                newValues[headIdIndex] = childHeadId;
                newValues[baseqtyIndex] = row.getBigDecimal(childBaseQtyIndex);
                childBValuesMap.put(childId,newValues);
            }
        }
        //处理差额
        dealDiffA(collector, lastChildAValues, isWriteoffEnd, totalACost, totalBillCost);
        dealB(collector,childAValuesMap,childBValuesMap,totalBillCost);
    }

    /**
     * For example, a bill cost of 100 with A rows of 33.33 in period 5 and 33.34 in period 7 gives
     * a B row in period 6 a cost of 66.67. Both write-off periods must be non-null, and
     * childbaseqty must be non-zero.
     */
    private void dealB(Collector collector, Map<Long, Object[]> childAValuesMap, Map<Long, Object[]> childBValuesMap, BigDecimal totalBillCost) {
        //处理B
        int wfPeriodIndex = rowMeta.getFieldIndex("writeoffperiod");
        int actualCostIndex = rowMeta.getFieldIndex("actualcost");
        int childBaseQtyIndex = rowMeta.getFieldIndex("childbaseqty");
        for (Map.Entry<Long,Object[]> entryB : childBValuesMap.entrySet()){
            Object[] valuesB = entryB.getValue();
            valuesB[rowMeta.getFieldIndex("costpricesourcetype")] = "splitbill";
            Long writeOffPeriodB = (Long)valuesB[wfPeriodIndex];
            BigDecimal childQty = (BigDecimal) valuesB[childBaseQtyIndex];
            BigDecimal curTotalCostA = BigDecimal.ZERO;
            for (Map.Entry<Long,Object[]> entryA:childAValuesMap.entrySet()){
                Object[] valuesA = entryA.getValue();
                Long writeOffPeriodA = (Long) valuesA[wfPeriodIndex];
                if (writeOffPeriodA > writeOffPeriodB){
                    continue;
                }
                curTotalCostA = curTotalCostA.add((BigDecimal) valuesA[actualCostIndex]);
            }
            BigDecimal costB = totalBillCost.subtract(curTotalCostA);
            BigDecimal unitCostB = costB.divide(childQty,10,RoundingMode.HALF_UP);
            setCost(costB, valuesB, unitCostB);
            collector.collect(new RowX(valuesB));
        }

    }

    /**
     * When no row blocked the write-off end, the held row's cost column already holds its own
     * share, and the remainder is added to it. For example, three shares of 33.33 against 100
     * leave 0.01, so the held row becomes 33.34. Otherwise it is emitted unchanged.
     */
    private void dealDiffA(Collector collector, Object[] lastChildAValues, boolean isWriteoffEnd, BigDecimal totalACost, BigDecimal totalBillCost) {
        if (lastChildAValues == null){
            return;
        }
        Long lastChildAId = (Long) lastChildAValues[rowMeta.getFieldIndex("childid")];
        lastChildAValues[rowMeta.getFieldIndex("costpricesourcetype")] = "splitbill";
        if (lastChildAId != null){
            if (isWriteoffEnd){
                int subCostIndex = rowMeta.getFieldIndex("cost");
                int childBaseQtyIndex = rowMeta.getFieldIndex("childbaseqty");
                BigDecimal srcCost = (BigDecimal) lastChildAValues[subCostIndex];
                BigDecimal costDiff = totalBillCost.subtract(totalACost);
                BigDecimal thisCost = srcCost.add(costDiff);
                BigDecimal childQty = (BigDecimal) lastChildAValues[childBaseQtyIndex];
                BigDecimal unitCost = thisCost.divide(childQty,10,RoundingMode.HALF_UP);
                setCost(thisCost, lastChildAValues, unitCost);
                collector.collect(new RowX(lastChildAValues));
            }else {
                collector.collect(new RowX(lastChildAValues));
            }
        }
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }


    private Object getValue(RowX row, String field){
        return row.get(rowMeta.getFieldIndex(field));
    }

    /**
     * Writes the total into cost and actualcost and the unit value into both unit columns, then
     * into one extra pair chosen by elementtype codes 001 to 005; any other code leaves those
     * pairs untouched.
     */
    private void setCost(BigDecimal thisCost, Object[] values, BigDecimal unitCost) {
        int subCostIndex = rowMeta.getFieldIndex("cost");
        int subUnitIndex = rowMeta.getFieldIndex("sub_unitactualcost");
        int unitActCostIndex = rowMeta.getFieldIndex("unitactualcost");
        int actualCostIndex = rowMeta.getFieldIndex("actualcost");

        values[subUnitIndex] = unitCost;
        values[actualCostIndex] = thisCost;
        values[unitActCostIndex] = unitCost;
        values[subCostIndex] = thisCost;
        String elementType = (String)values[rowMeta.getFieldIndex("elementtype")];
        if ("001".equals(elementType)){
            values[rowMeta.getFieldIndex("unitmaterialcost")] = unitCost;
            values[rowMeta.getFieldIndex("materialcost")] = thisCost;
        }else if ("002".equals(elementType)){
            values[rowMeta.getFieldIndex("unitfee")] = unitCost;
            values[rowMeta.getFieldIndex("fee")] = thisCost;
        }else if ("003".equals(elementType)){
            values[rowMeta.getFieldIndex("unitmanufacturecost")] = unitCost;
            values[rowMeta.getFieldIndex("manufacturecost")] = thisCost;
        }else if ("004".equals(elementType)){
            values[rowMeta.getFieldIndex("unitresource")] = unitCost;
            values[rowMeta.getFieldIndex("resource")] = thisCost;
        }else if ("005".equals(elementType)){
            values[rowMeta.getFieldIndex("unitprocesscost")] = unitCost;
            values[rowMeta.getFieldIndex("processcost")] = thisCost;
        }
    }


}
