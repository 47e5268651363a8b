/*
 * Pivots the cost rows of one group into a single wide row, as a group-reduce step, with one
 * BigDecimal column per cost sub-element. The constructor turns the element map's Long keys into
 * string column names and builds the result meta once. reduce seeds the output from the group's
 * first row and fills each element column from the cost of the matching row. Only when the second
 * meta is given does it also carry base quantity and sum the element columns into actualcost.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostSubElement;

public class SubElementCostDealFunction extends GroupReduceFunction {
    private static final long serialVersionUID = -123814144988948840L;
    private RowMeta srcMeta;
    private RowMeta resultMeta;
    /**
     * String forms of the element map keys. Because this is a HashSet, its iteration order, not
     * the map's, fixes the order of the element columns.
     */
    private Set<String> elementIdSet;
    private Set<String> elementUnitCostIdSet;
    /**
     * Meta of the incoming rows when they differ from srcMeta. When set, it also turns on the
     * base-quantity copy, by-name copying in createEmptyRow and the actualcost total.
     */
    private RowMeta rowMeta;

    public SubElementCostDealFunction(RowMeta srcMeta, Map<Long, CostSubElement> elementMap) {
        this.srcMeta = srcMeta;
        elementIdSet = new HashSet<>(elementMap.size());
        for (Long s : elementMap.keySet()) {
            elementIdSet.add(s.toString());
        }
        this.resultMeta = buildResultMeta();
    }

    public SubElementCostDealFunction(RowMeta srcMeta, RowMeta rowMeta, Map<Long, CostSubElement> elementMap) {
        this(srcMeta, elementMap);
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> paramIterable, Collector paramCollector) {
        Iterator<RowX> iterator = paramIterable.iterator();
        RowX row = null;
        RowMeta meta = srcMeta;
        if (rowMeta != null) {
            meta = rowMeta;
        }
        while (iterator.hasNext()) {
            RowX srcRow = iterator.next();
            if (row == null) {
                // Only the first row of the group supplies the non-element columns; later rows add
                // only their element cost and base quantity.
                row = createEmptyRow(srcRow, resultMeta);
            }
            // 将基本计量单位数量赋值
            dealBalCompressBaseQty(row, srcRow);
            Long elementid = (Long) getRowValue(srcRow, meta, "elementid");
            // Rows whose elementid is null or outside the map are skipped. A second row with the
            // same elementid overwrites the earlier cost instead of adding to it.
            if (elementid != null && elementIdSet.contains(elementid.toString())) {
                BigDecimal cost = (BigDecimal) getRowValue(srcRow, meta, "cost");
                setRowValue(row, resultMeta, elementid.toString(), cost);
            }
        }
        if (rowMeta != null) {
            BigDecimal actualCost = BigDecimal.ZERO;
            // Every element column starts at zero in createEmptyRow, so the sum never meets an
            // unset element; e.g. costs 3.50 and 1.20 on two elements give actualcost 4.70. The
            // result meta must hold an actualcost column copied from srcMeta.
            for (String elementKey : elementIdSet) {
                actualCost = actualCost.add((BigDecimal) getRowValue(row, resultMeta, elementKey));
            }
            setRowValue(row, resultMeta, "actualcost", actualCost);
        }
        paramCollector.collect(row);
    }

    /**
     *  将要素按列构建结果数据集
     * @return
     */
    private RowMeta buildResultMeta() {
        Field[] srcFields = srcMeta.getFields();
        List<Field> resultFieldList = new ArrayList<>(10);
        for (Field srcField : srcFields) {
            String srcFieldName = srcField.getName();
            // elementid and cost are dropped because their values come back as the per-element
            // columns; all other source fields keep their order. For keys 1001 and 1002 the
            // appended columns are 1001, 1001unitcost, 1002 and 1002unitcost, in set order.
            if (!"elementid".equals(srcFieldName) && !"cost".equals(srcFieldName)) {
                resultFieldList.add(srcField);
            }
        }
        elementUnitCostIdSet = new HashSet<>(16);
        for (String elementKey : elementIdSet) {
            Field field = new Field(elementKey, DataType.BigDecimalType);
            Field unitCostField = new Field(elementKey + "unitcost", DataType.BigDecimalType);
            resultFieldList.add(field);
            resultFieldList.add(unitCostField);
            elementUnitCostIdSet.add(elementKey + "unitcost");
        }
        return new RowMeta(resultFieldList.toArray(new Field[resultFieldList.size()]));
    }

    /**
     * 根据新数据集创建空row
     *
     * @param row
     * @param rowMeta
     * @return
     */
    private RowX createEmptyRow(RowX row, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Element and unit-cost columns start at zero. Nothing in this function writes the
            // unit-cost columns later, so they leave reduce as zero.
            if (elementIdSet.contains(fields[i].getName()) || elementUnitCostIdSet.contains(fields[i].getName())) {
                values[i] = BigDecimal.ZERO;
            } else {
                // With rowMeta, each value is looked up by field name. Without it, result position
                // i is read straight from source position i.
                if (this.rowMeta != null) {
                    values[i] = row.get(this.rowMeta.getFieldIndex(fields[i].getName()));
                } else {
                    values[i] = row.get(i);
                }
            }
        }
        return new RowX(values);
    }

    private Object getRowValue(RowX row, RowMeta rowMeta, String field) {
        return row.get(rowMeta.getFieldIndex(field));
    }

    private void setRowValue(RowX row, RowMeta rowMeta, String field, Object value) {
        row.set(rowMeta.getFieldIndex(field), value);
    }

    /**
     * 将基本计量单位数量赋值
     * @param row
     * @param srcRow
     */
    private void dealBalCompressBaseQty(RowX row,RowX srcRow){
        if (rowMeta == null){
            return;
        }
        int baseQtyIndex = rowMeta.getFieldIndex("baseqty",false);
        if (baseQtyIndex > -1){
            BigDecimal baseQty = srcRow.getBigDecimal(baseQtyIndex);
            // A zero base quantity leaves the value already in the result row, so the last nonzero
            // baseqty in the group wins.
            if (BigDecimal.ZERO.compareTo(baseQty) != 0){
                setRowValue(row,resultMeta,"baseqty",baseQty);
            }
        }
    }

}
