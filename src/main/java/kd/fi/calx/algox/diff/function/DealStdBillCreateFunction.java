/*
 * Builds one standard cost difference bill per group from the per-cost-element differences of its
 * rows, saves it, and emits the bill id. Rows are read only while their balance quantity is zero.
 * For each row, each of thirteen difference columns is written to a sub-entry and summed into the
 * matching entry field and into a grand total. As in the cost variant, the header record is found
 * in billHeadData by the first row's dimension values. The book and business dates are the current
 * time, capped at the period end date.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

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

public class DealStdBillCreateFunction extends GroupReduceFunction {

    /**
     * Thirteen difference field names. The row column read for each is "d" plus the name, while
     * the entry field uses the bare name.
     */
    private static String[] entryDiffField = new String[]{"diff_g", "diff_h", "diff_k",
            "diff_p", "diff_q", "diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

    public static RowMeta targetRowMeta = new RowMeta(new Field[]{
            new Field("stdId", DataType.LongType)
    });

    public RowMeta rowMeta;
    public Map<String, String> billHeadData;
    public String diffAllocDims;
    public Date endDate;
    public Long periodId;

    public DealStdBillCreateFunction(RowMeta rowMeta, Date endDate, Long periodId,
                                                    Map<String, String> billHeadData, String diffAllocDims) {
        this.rowMeta = rowMeta;
        this.endDate = endDate;
        this.billHeadData = billHeadData;
        this.diffAllocDims = diffAllocDims;
        this.periodId = periodId;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {

        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);

        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryEntity.addNew();

        entry.set("seq", 1);
        BigDecimal totalDiff = BigDecimal.ZERO;
        RowX rowX = null;

        // Dates are capped at the period end. If the job runs after endDate, both book and
        // business date become endDate; otherwise the current time is used.
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        if (now.after(endDate)) {
            now = endDate;
        }

        for (RowX row : rows) {
            BigDecimal balQty = row.getBigDecimal(rowMeta.getFieldIndex("balqty"));
            // Processing stops at the first row whose balqty is null or non-zero, and all later
            // rows are ignored. For example, balqty 0, 0, 5, 0 processes only the first two rows.
            if (balQty == null || (balQty != null && BigDecimal.ZERO.compareTo(balQty) != 0)) {
                break;
            }
            if (null == rowX) {
                rowX = row;
            }

            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();

            BigDecimal subTotalDiff = BigDecimal.ZERO;
            for (String field : entryDiffField) {
                // A missing difference column value counts as zero.
                BigDecimal diff = row.getBigDecimal(rowMeta.getFieldIndex("d" + field)) == null ? BigDecimal.ZERO : row.getBigDecimal(rowMeta.getFieldIndex("d" + field));
                totalDiff = totalDiff.add(diff);
                // Keeps a running per-field sum on the entry across all processed rows. This needs
                // the entry field to hold a value before the first add.
                entry.set(field, entry.getBigDecimal(field).add(diff));

                subEntry.set("costelement", row.getLong(rowMeta.getFieldIndex("costelement")));
                subEntry.set("costsubelement", row.getLong(rowMeta.getFieldIndex("costsubelement")));
                subEntry.set("costelement_id", row.getLong(rowMeta.getFieldIndex("costelement")));
                subEntry.set("costsubelement_id", row.getLong(rowMeta.getFieldIndex("costsubelement")));
                subEntry.set("d" + field, diff);
                subTotalDiff = subTotalDiff.add(diff);
            }
            // The row's sub-entry amount is the sum of its thirteen differences. totalDiff sums
            // the same values over all processed rows and becomes the entry's adjustamt.
            subEntry.set("sub_adjustamt", subTotalDiff);
        }

        // Nothing is saved when no row passed the balance check or when the total difference is
        // zero.
        if (null != rowX && totalDiff.abs().compareTo(BigDecimal.ZERO) > 0) {

            StringBuilder key = new StringBuilder();
            for (String field : diffAllocDims.split(",")) {
                key.append(rowX.getString(rowMeta.getFieldIndex(field))).append("@");
            }

            // The key is the first row's dimension values joined by "@", without the trailing
            // separator.
            String mapKey = key.substring(0, key.toString().length() - 1);
            String value = billHeadData.get(mapKey);
            if (null != value) {
                String[] values = value.split("@");

                stdCostDiffBillObj.set("id", ids[0]);
                stdCostDiffBillObj.set("billno", "CBTZ" + ids[0]);
                stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));
                stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));
                stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));
                stdCostDiffBillObj.set("period", periodId);
                stdCostDiffBillObj.set("auditor", userId);
                stdCostDiffBillObj.set("bookdate", now);
                stdCostDiffBillObj.set("bizdate", now);
                stdCostDiffBillObj.set("billstatus", "C");
                stdCostDiffBillObj.set("biztype", "B");
                stdCostDiffBillObj.set("createtype", "W");
                stdCostDiffBillObj.set("isupdatecost", Boolean.TRUE);
                stdCostDiffBillObj.set("srcsys", "A");
                stdCostDiffBillObj.set("creator", userId);
                stdCostDiffBillObj.set("createtime", new Date());
                stdCostDiffBillObj.set("auditdate", new Date());
                stdCostDiffBillObj.set("calstatus", "A");
                // Fixed bill type id, unlike the cost variant, which takes it from its
                // constructor.
                stdCostDiffBillObj.set("billtype", 452682831861140480L);
                stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由调差生成", "DealStdBillCreateFunction_1", "fi-calx-algox", new Object[0]));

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

                // Dimension columns are copied onto the entry only where the entry has that
                // property, with "lot" stored as text and the rest as longs.
                for (String field : diffAllocDims.split(",")) {
                    if (entry.containsProperty(field)) {
                        if (field.equals("lot")) {
                            entry.set(field, rowX.getString(rowMeta.getFieldIndex(field)));
                        } else {
                            entry.set(field, rowX.getLong(rowMeta.getFieldIndex(field)));
                        }

                    }
                }

                // The bill is saved before its id is collected. A missing header record leaves the
                // group without output.
                SaveServiceHelper.save(new DynamicObject[]{stdCostDiffBillObj});

                RowX colRow = new RowX(1);
                colRow.set(0, ids[0]);

                collector.collect(colRow);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }
}
