/*
 * Reduces one group of rows, one per cost sub-element, into a single standard cost difference bill
 * with one outbound entry. The adjustment is chosen so that the ending difference stays in
 * proportion to the ending quantity. reduce adds up the adjustment of each field into sub-entries
 * and into the entry. It then looks up header data in stdHeadData by the joined
 * allocation-dimension values, saves the bill and emits the new id as a one-column row. A group
 * with no rows, a zero total adjustment or no header match saves nothing and emits nothing.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 负单价出库方向调差，生成新的标准成本调差单（出库分录）
 */
public class NegativeUnitPriceCreateOutStdBill extends ReduceGroupFunctionWithCollector {

    /**
     * Each emitted row carries only the id of the bill just saved.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("stdId", DataType.LongType)});

    // 分录需要处理的要素字段
    private static String[] entryDiffField = {"diff_g", "diff_h", "diff_k", "diff_p", "diff_q",
            "diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

    /**
     * Comma-separated row field names. Their values, in this order, form the stdHeadData key, and
     * they are also copied onto the entry wherever the entry has a property of that name.
     */
    String diffAllocDims;

    /**
     * Maps "@"-joined dimension values to an "@"-joined header string. reduce reads that string by
     * position (calorg, costaccount, currency, storage org, material, unit and so on), so it needs
     * at least 15 parts.
     */
    Map<String, String> stdHeadData;

    Date endDate;

    Long periodId;

    Long billType;

    // 金额精度
    int precision;

    /**
     * keyCols 只有入库方向用来重新分摊，出库方向不回填
     */
    public NegativeUnitPriceCreateOutStdBill(int precision, Map<String, String> stdHeadData, String diffAllocDims, Set<String> keyCols,
                                             Date endDate, Long periodId, Long billType) {
        this.precision = precision;
        this.stdHeadData = stdHeadData;
        this.diffAllocDims = diffAllocDims;
        this.endDate = endDate;
        this.periodId = periodId;
        this.billType = billType;
    }

    /**
     * 期末 = 期初 + 本期入库 - 本期出库。出库按可发存货（期初 + 本期入库）的单位差异出：
     * 出库调差 = (期初调差 + 本期入库调差) / (期初数量 + 本期收入数量) * 本期发出数量 - 本期出库调差，
     * 调后期末差异与期末数量同比例。每行（子要素）一条子分录，整组一张单一条出库分录。
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // The bill and its single entry are built before any row is read. If the group is skipped
        // later, this object is never saved.
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        DynamicObject entry = stdCostDiffBillObj.getDynamicObjectCollection("entryentity").addNew();
        entry.set("seq", 1);
        BigDecimal totalDiff = BigDecimal.ZERO;
        Row row = null;
        while (iterator.hasNext()) {
            Row nextRow = iterator.next();
            // Only the first row's dimension values are used below, for both the header key and
            // the entry's dimension fields.
            if (row == null) {
                row = nextRow;
            }
            DynamicObject subEntry = entry.getDynamicObjectCollection("subentryentity").addNew();
            subEntry.set("costelement", nextRow.getLong("costelement"));
            subEntry.set("costsubelement", nextRow.getLong("costsubelement"));
            // 可发数量 = 期初数量 + 本期收入数量
            BigDecimal availQty = getZeroValue(nextRow, "balqty").add(getZeroValue(nextRow, "qty"));
            // 本期发出数量
            BigDecimal outQty = getZeroValue(nextRow, "outqty");
            BigDecimal subTotalDiff = BigDecimal.ZERO;
            // Example for one field: balance qty 10 plus inbound qty 30 gives availQty 40. Balance
            // diff 8 plus inbound diff 12 gives 20, so the rate is 0.5. With outqty 20 that is 10,
            // and subtracting the booked outbound diff 6 leaves an adjustment of 4, rounded to the
            // amount precision.
            for (String field : entryDiffField) {
                BigDecimal availDiff = getZeroValue(nextRow, field + "_bal").add(getZeroValue(nextRow, "d" + field));
                // Zero available quantity gives rate 0, which avoids dividing by zero; the
                // adjustment then becomes the negative of the booked outbound difference.
                BigDecimal rate = availQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : availDiff.divide(availQty, 10, RoundingMode.HALF_UP);
                BigDecimal adjustDiff = rate.multiply(outQty).subtract(getZeroValue(nextRow, "out" + field))
                        .setScale(precision, RoundingMode.HALF_UP);
                subEntry.set("d" + field, adjustDiff);
                subTotalDiff = subTotalDiff.add(adjustDiff);
                // For each field, the entry total is the sum of that field over all sub-entries of
                // the group.
                entry.set(field, entry.getBigDecimal(field).add(adjustDiff));
            }
            subEntry.set("sub_adjustamt", subTotalDiff);
            totalDiff = totalDiff.add(subTotalDiff);
        }
        // The test is on the grand total, so per-field adjustments that cancel to zero also
        // produce no bill.
        if (row == null || totalDiff.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 表头：按维度值取单头数据，与入库方向相同
        StringBuilder key = new StringBuilder();
        // Example: dims "material,lot" with values 101 and A build "101@A@". The trailing "@" is
        // cut on the next line, giving the lookup key "101@A".
        for (String field : diffAllocDims.split(",")) {
            key.append(row.getString(field)).append("@");
        }
        String value = stdHeadData.get(key.substring(0, key.length() - 1));
        if (value == null) {
            return;
        }
        String[] values = value.split("@");
        // A fresh id is drawn for the bill table, and the bill number is derived from it.
        long id = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1)[0];
        String userId = RequestContext.get().getUserId();
        stdCostDiffBillObj.set("id", id);
        stdCostDiffBillObj.set("billno", "CBTZ" + id);
        stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));
        stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));
        stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));
        stdCostDiffBillObj.set("period", periodId);
        stdCostDiffBillObj.set("auditor", userId);
        stdCostDiffBillObj.set("bookdate", endDate);
        stdCostDiffBillObj.set("bizdate", endDate);
        stdCostDiffBillObj.set("billstatus", "C");
        stdCostDiffBillObj.set("biztype", "B");
        stdCostDiffBillObj.set("createtype", "W");
        stdCostDiffBillObj.set("isupdatecost", true);
        stdCostDiffBillObj.set("srcsys", "A");
        stdCostDiffBillObj.set("creator", userId);
        stdCostDiffBillObj.set("createtime", new Date());
        stdCostDiffBillObj.set("auditdate", new Date());
        stdCostDiffBillObj.set("calstatus", "A");
        stdCostDiffBillObj.set("billtype", billType);
        stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由负单价调整生成。", "DealStdBillCreateFunction_2", "fi-calx-algox"));

        entry.set("storageorgunit", Long.valueOf(values[3]));
        entry.set("material", Long.valueOf(values[4]));
        entry.set("baseunit", Long.valueOf(values[5]));
        entry.set("ecalstatus", "A");
        entry.set("adjustamt", totalDiff);
        entry.set("invtype", Long.valueOf(values[6]));
        entry.set("ownertype", "bos_org");
        entry.set("owner", Long.valueOf(values[8]));
        entry.set("invstatus", Long.valueOf(values[7]));
        entry.set("calrange", Long.valueOf(values[9]));
        entry.set("caldimension", Long.valueOf(values[10]));
        entry.set("accounttype", "D");
        entry.set("queuetype", "1");
        entry.set("signnum", "1");
        entry.set("entrystatus", "C");
        entry.set("warehouse", Long.valueOf(values[12]));
        entry.set("location", Long.valueOf(values[13]));
        entry.set("stocktype", Long.valueOf(values[14]));
        // lot is copied as text and every other dimension as a long id. Dimensions the entry has
        // no property for are skipped.
        for (String field : diffAllocDims.split(",")) {
            if (entry.containsProperty(field)) {
                entry.set(field, "lot".equals(field) ? row.getString(field) : row.getLong(field));
            }
        }
        // One bill is saved per group, and its id is collected only after the save returns.
        SaveServiceHelper.save(new DynamicObject[]{stdCostDiffBillObj});
        collector.collect(new Object[]{id});
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    /**
     * A null amount counts as zero, so the sums and divisions above never see null.
     */
    private BigDecimal getZeroValue(Row row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
