/*
 * For each group of rows, builds one standard cost difference bill with a single entry and one
 * subentry per row, computing an adjustment amount for each cost element field. The bill is saved
 * only when the total adjustment is nonzero and the first row's dimension values match a key in
 * stdHeadData. That matched value supplies the header and entry reference ids. After saving, the
 * first row's hashed dimension key is added to the shared keyCols set, and the new bill id is sent
 * to the collector.
 */
package kd.fi.calx.algox.diff.function;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * @Description 负单价入库方向调差，生成新的标准成本调差单
 */
public class NegativeUnitPriceCreateInStdBill extends ReduceGroupFunctionWithCollector {

    private static final Log logger = LogFactory.getLog(NegativeUnitPriceCreateInStdBill.class);

    /**
     * One Long column, stdId, holding the id of each saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("stdId", DataType.LongType)});

    // 分录需要处理的要素字段
    private static String[] entryDiffField = {"diff_g", "diff_h", "diff_k", "diff_p", "diff_q",
            "diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

    /**
     * Comma-separated dimension names; in reduce they are read in the given order to build the
     * stdHeadData lookup key, and in getValuesKeyCol they are sorted to build the hash.
     */
    String diffAllocDims;

    /**
     * Filled in place by reduce with one hash per saved bill, so the caller's set grows as groups
     * are processed.
     */
    Set<String> keyCols;

    /**
     * The key is dimension values joined by "@". The value is "@"-separated ids, of which reduce
     * reads indices 0 to 10 and 12 to 14.
     */
    Map<String, String> stdHeadData;

    Date endDate;

    Long periodId;

    Long billType;

    // 金额精度
    int precision;

    public NegativeUnitPriceCreateInStdBill(int precision, Map<String,String> stdHeadData, String diffAllocDims, Set<String> keyCols,
                                            Date endDate, Long periodId, Long billType) {
        this.precision = precision;
        this.stdHeadData = stdHeadData;
        this.diffAllocDims = diffAllocDims;
        this.keyCols = keyCols;
        this.endDate = endDate;
        this.periodId = periodId;
        this.billType = billType;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // The id is generated before it is known whether the bill will be saved; it becomes both
        // the bill id and the number suffix after "CBTZ".
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);
        // 分录
        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryEntity.addNew();
        // All rows share this one entry, whose element fields gather the adjustments of every row.
        entry.set("seq", 1);
        // 总调差
        BigDecimal totalDiff = BigDecimal.ZERO;
        Row row = null;
        String userId = RequestContext.get().getUserId();
        // 每行数据生成一条子分录
        while (iterator.hasNext()) {
            // 分录调差汇总
            BigDecimal subTotalDiff = BigDecimal.ZERO;
            // Each input row adds its own subentry under the single entry.
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();
            Row nextRow = iterator.next();
            // 记录首行，用于取表头和维度值
            if(row == null){
                row = nextRow;
            }
            // 期初数量
            BigDecimal balQty = getZeroValue(nextRow, "balqty");
            // 期初金额
            BigDecimal balCost = getZeroValue(nextRow, "balactcost");
            // 本期收入数量
            BigDecimal qty = getZeroValue(nextRow, "qty");
            String message = ResManager.loadKDString("进入负单价入库方向调差处理,期初数量==>{},本期收入数量==>{},子要素==>{},物料==>{}",
                    "NegativeUnitPriceCreateInStdBill_0", "fi-calx-algox");
            DiffAllocHelper.writeLog(logger, message, balQty, qty, nextRow.getLong("costsubelement"), nextRow.getLong("material"));
            for(String field : entryDiffField){
                // 期初调差金额
                BigDecimal balDiff = getZeroValue(nextRow, field + "_bal");
                // 本期入库调差
                BigDecimal diff = getZeroValue(nextRow, "d" + field);
                // 分摊金额=期初调差/期初数量 * 本期入库数量 - 本期入库调差
                BigDecimal rate = balQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : balDiff.divide(balQty, 10, RoundingMode.HALF_UP);
                BigDecimal adjustDiff = rate.multiply(qty).subtract(diff);
                // 期初在库单价 = 期初金额 / 期初数量，为负时调差 = -(本期入库调差 + 期初调差)
                if (balQty.compareTo(BigDecimal.ZERO) != 0
                        && balCost.divide(balQty, 10, RoundingMode.HALF_UP).compareTo(BigDecimal.ZERO) < 0){
                    // Example: balCost -80 and balQty 40 give a unit price of -2, so with diff 20
                    // and balDiff 100 the adjustment is -(20+100) = -120. The balQty check avoids
                    // dividing by zero.
                    adjustDiff = BigDecimal.ZERO.subtract(diff.add(balDiff));
                }
                // 设置精度
                adjustDiff = adjustDiff.setScale(precision, RoundingMode.HALF_UP);
                subEntry.set("costelement", nextRow.getLong("costelement"));
                subEntry.set("costsubelement", nextRow.getLong("costsubelement"));
                subEntry.set("costelement_id", nextRow.getLong("costelement"));
                subEntry.set("costsubelement_id", nextRow.getLong("costsubelement"));
                subEntry.set("d" + field, adjustDiff);
                totalDiff = totalDiff.add(adjustDiff);
                subTotalDiff = subTotalDiff.add(adjustDiff);
                // 分录要素调差
                entry.set(field, entry.getBigDecimal(field).add(adjustDiff));
            }
            // The row's subtotal is the sum of its rounded element adjustments.
            subEntry.set("sub_adjustamt", subTotalDiff);
        }
        // An empty group or a zero total saves nothing and emits nothing, but keyCols is left
        // unchanged.
        if(row != null && totalDiff.abs().compareTo(BigDecimal.ZERO) > 0){
            // 表头
            StringBuilder key = new StringBuilder();
            // row的核算维度值确定表头
            for(String field : diffAllocDims.split(",")){
                key.append(row.getString(field)).append("@");
            }
            // Drops the trailing "@": dimensions "calorg,material" with values 1 and 2 give
            // "1@2@", then "1@2". Null values appear as "null".
            String mapKey = key.substring(0, key.toString().length() -1);
            String value = stdHeadData.get(mapKey);
            // When no header data matches, the group is discarded without saving or collecting.
            if(value == null){
                return;
            }
            String[] values = value.split("@");
            stdCostDiffBillObj.set("id", ids[0]);
            stdCostDiffBillObj.set("billno", "CBTZ" + ids[0]);
            stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));
            stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));
            stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));
            stdCostDiffBillObj.set("period", periodId);
            stdCostDiffBillObj.set("auditor", userId);
            stdCostDiffBillObj.set("bookdate", endDate);
            stdCostDiffBillObj.set("bizdate", endDate);
            stdCostDiffBillObj.set("billstatus", "C");
            stdCostDiffBillObj.set("biztype", "A");
            stdCostDiffBillObj.set("createtype", "W");
            stdCostDiffBillObj.set("isupdatecost", true);
            stdCostDiffBillObj.set("srcsys", "A");
            stdCostDiffBillObj.set("creator", userId);
            stdCostDiffBillObj.set("createtime", TimeServiceHelper.now());
            stdCostDiffBillObj.set("auditdate", TimeServiceHelper.now());
            stdCostDiffBillObj.set("calstatus", "A");
            stdCostDiffBillObj.set("billtype", billType);
            stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由负单价调整生成。","DealStdBillCreateFunction_2", "fi-calx-algox"));

            // 分录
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
            entry.set("queuetype", "0");
            entry.set("signnum", "1");
            entry.set("entrystatus", "C");
            entry.set("warehouse", Long.valueOf(values[12]));
            entry.set("location", Long.valueOf(values[13]));
            entry.set("stocktype", Long.valueOf(values[14]));
            // 按首行的维度值设置分录维度
            for(String field : diffAllocDims.split(",")){
                // Dimensions that the entry lacks are skipped; lot is stored as a string, and
                // every other dimension as a Long.
                if(!entry.containsProperty(field)){
                    continue;
                }
                if (field.equals("lot")) {
                    entry.set(field, row.getString(field));
                } else {
                    entry.set(field, row.getLong(field));
                }
            }
            // The key is added and the id collected only after the save call, so both refer to a
            // saved bill.
            SaveServiceHelper.save(new DynamicObject[]{stdCostDiffBillObj});
            keyCols.add(getValuesKeyCol(row));
            RowX colRow = new RowX(1);
            colRow.set(0, ids[0]);
            collector.collect(colRow.values());
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    /**
     * 生成一个用来判断单据行数据的核算维度值的关键字key，表格中的列
     */
    private String getValuesKeyCol(Row row) {
        // The dimensions are sorted and filtered by the fixed default set, and each raw value is
        // appended, so a null adds "null". The result is hashed with SHA-256 to Base64.
        HashSet<String> calSysDefaultDims = Sets.newHashSet("configuredcode", "assist",
                "tracknumber", "project", "lot", "costaccount", "material", "calorg");
        StringBuilder costDomainStr = new StringBuilder();
        String dims[] = this.diffAllocDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (calSysDefaultDims.contains(field)) {
                costDomainStr.append((Object) row.get(field));
            }
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }

    private BigDecimal getZeroValue(Row row, String field) {
        // A null amount is treated as zero, so missing columns or values count as 0 in every
        // calculation.
        if (row.getBigDecimal(field) == null) {
            return BigDecimal.ZERO;
        } else {
            return row.getBigDecimal(field);
        }

    }
}
