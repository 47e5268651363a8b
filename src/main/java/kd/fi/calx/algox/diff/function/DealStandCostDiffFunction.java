/*
 * Builds and saves one standard cost difference bill for each group of rows and emits the new bill
 * id. Each row becomes a sub-entry of a single entry, and the row's difference is added to the
 * entry's adjustment total. A bill is saved only when that total is non-zero and a header record
 * can be found in billHeadData. The lookup key is built from the first row's values for the
 * diffAllocDims columns. The "@"-separated header record then fills the organisation, account,
 * currency, storage, material and warehouse fields by position.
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

/**
 * 根据分组数据生成标准成本调差单
 */
public class DealStandCostDiffFunction extends GroupReduceFunction {

    /**
     * Result layout: a single long column holding the id of each saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{
            new Field("stdId", DataType.LongType)
    });

    public RowMeta rowMeta;
    /**
     * Keyed by the diffAllocDims column values joined with "@". Each value is an "@"-separated
     * list of ids that reduce reads by position (0 to 2 for the header, 3 onward for the entry).
     */
    public Map<String, String> billHeadData;
    /**
     * Comma-separated column names, used both to build the billHeadData key and to copy the same
     * dimensions onto the entry.
     */
    public String diffAllocDims;
    public Date endDate;
    public Long periodId;
    public Long billType;

    public DealStandCostDiffFunction(RowMeta rowMeta, Date endDate, Long periodId,
                                     Map<String, String> billHeadData, String diffAllocDims, Long billType) {
        this.rowMeta = rowMeta;
        this.endDate = endDate;
        this.billHeadData = billHeadData;
        this.diffAllocDims = diffAllocDims;
        this.periodId = periodId;
        this.billType = billType;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {

        // Every group gets one bill with exactly one entry, and one id is drawn before any row is
        // read.
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);

        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryEntity.addNew();

        // The first row of the group supplies the lookup key and the dimension values copied onto
        // the entry.
        RowX rowX = null;
        entry.set("seq", 1);
        BigDecimal adjustAmt = BigDecimal.ZERO;
        for (RowX row : rows) {
            if (null == rowX) {
                rowX = row;
            }
            // 每一行生成一条子分录
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();
            subEntry.set("costelement", row.getLong(rowMeta.getFieldIndex("costelement")));
            subEntry.set("costsubelement", row.getLong(rowMeta.getFieldIndex("costsubelement")));
            subEntry.set("costelement_id", row.getLong(rowMeta.getFieldIndex("costelement")));
            subEntry.set("costsubelement_id", row.getLong(rowMeta.getFieldIndex("costsubelement")));

            // Null amounts count as zero. For example, periodstandardcost 10, standardcost 2 and
            // sub_adjustamt 5 give a difference of 7, which is stored on the sub-entry and added
            // to adjustAmt.
            BigDecimal diff = getZeroValue(row, "periodstandardcost").add(
                            getZeroValue(row,"standardcost")).subtract(getZeroValue(row,"sub_adjustamt"));
            subEntry.set("ddiff_t", diff);
            subEntry.set("sub_adjustamt", diff);
            adjustAmt = adjustAmt.add(diff);
        }

        // The check passes only for a non-zero total. An empty group or a zero total returns
        // without saving or collecting anything.
        if (adjustAmt.abs().compareTo(BigDecimal.ZERO) > 0 && null != rowX) {
            String userId = RequestContext.get().getUserId();
            StringBuilder key = new StringBuilder();
            for (String field : diffAllocDims.split(",")) {
                key.append(rowX.getString(rowMeta.getFieldIndex(field))).append("@");
            }

            // Drops the trailing "@". For example, diffAllocDims "material,lot" with values 100
            // and L1 gives the key "100@L1".
            String mapKey = key.substring(0, key.toString().length() - 1);
            String value = billHeadData.get(mapKey);
            // When no header record matches the key, the built bill is discarded and no id is
            // emitted.
            if (null != value) {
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
                stdCostDiffBillObj.set("biztype", "B");
                stdCostDiffBillObj.set("createtype", "G");
                stdCostDiffBillObj.set("isupdatecost", Boolean.TRUE);
                stdCostDiffBillObj.set("srcsys", "A");
                stdCostDiffBillObj.set("creator", userId);
                stdCostDiffBillObj.set("createtime", new Date());
                stdCostDiffBillObj.set("auditdate", new Date());
                stdCostDiffBillObj.set("calstatus", "A");
                stdCostDiffBillObj.set("billtype", billType);
                stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由标准成本调差生成", "DealStandCostDiffFunction_3", "fi-calx-algox", new Object[0]));

                entry.set("storageorgunit", Long.valueOf(values[3]));
                entry.set("material", Long.valueOf(values[4]));
                entry.set("baseunit", Long.valueOf(values[5]));
                entry.set("ecalstatus", "A");
                entry.set("adjustamt", adjustAmt);
                entry.set("diff_t", adjustAmt);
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

                // A dimension is copied only when the entry has a property of that name. "lot" is
                // copied as text and every other dimension as a long.
                for (String field : diffAllocDims.split(",")) {
                    if (entry.containsProperty(field)) {
                        if (field.equals("lot")) {
                            entry.set(field, rowX.getString(rowMeta.getFieldIndex(field)));
                        } else {
                            entry.set(field, rowX.getLong(rowMeta.getFieldIndex(field)));
                        }
                    }
                }

                // The id is collected only after the save call returns, so downstream steps see
                // ids of saved bills.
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

    /**
     * Returns the named BigDecimal column of the row, or zero when it is null.
     */
    private BigDecimal getZeroValue(RowX row, String s) {
        return row.getBigDecimal(rowMeta.getFieldIndex(s)) == null ? BigDecimal.ZERO : row.getBigDecimal(rowMeta.getFieldIndex(s));
    }
}
