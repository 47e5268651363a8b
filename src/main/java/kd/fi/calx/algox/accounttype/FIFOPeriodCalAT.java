/*
 * Persists the results of a per-period FIFO (first in, first out) cost calculation, using the
 * balance collections and in/out relation maps filled in by the parent FIFO calculation. Once the
 * end calculation finishes without an error status, it stamps the current period onto new balance
 * rows and saves them. It then batch-updates the period's existing balance rows with end quantity,
 * cost and unit cost, and links balance rows to report ids. After all calculations, it writes
 * inbound-to-outbound links: it creates new relation records for some inbound entries and appends
 * outbound lines to records that already exist for others.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.InOutRelationInfo;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.report.RptStatus;

/**
 * @Description:  先进先出-期间精确
 */
public class FIFOPeriodCalAT extends FIFOCalAT {

    private static final long serialVersionUID = 6400870193574210537L;

    public FIFOPeriodCalAT(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
        super(ctx, dataSet, runningMode);
    }

    @Override
    protected void afterEndCalculated() {
        super.afterEndCalculated();
        // A failed run stops here, after the parent's end step, so no balance rows are inserted or
        // updated for it.
        if (RptStatus.ERROR.getValue().equals(holder.getCalStatusValue())){
            return;
        }
        // The same period id is set on each inserted row and used as the period filter in the
        // end-value update, so both writes target a single period.
        Long periodid = getPeriodId();
        if (!insertBalSet.isEmpty()){
            for (DynamicObject balInfo : insertBalSet) {
                balInfo.set("period",periodid);
            }
            SaveServiceHelper.save(insertBalSet.toArray(new DynamicObject[0]));
        }
        if (!updateBalMap.isEmpty()){
            String sql = "update t_cal_bal_fifo_period set fendqty = ?,fendcost = ?,fendunitcost = ? where fbillentryid = ? and fcostsubelementid = ? and fperiodid = ?";
            List<Object[]> paramList = new ArrayList<>(updateBalMap.size());
            for (Map.Entry<String, Object[]> entry : updateBalMap.entrySet()) {
                // Each key holds two ids joined by a comma, bill entry id then cost subelement id:
                // "1001,7" binds 1001 and 7. The value array's order (end qty, end cost, end unit
                // cost) must match the first three placeholders.
                String[] params = entry.getKey().split(",");
                Object[] o = entry.getValue();
                paramList.add(new Object[]{o[0],o[1],o[2], Long.valueOf(params[0]),Long.valueOf(params[1]),periodid});
            }
            DB.executeBatch(new DBRoute("cal"),sql,paramList);
        }
        if (!updateBalRptMap.isEmpty()){
            // Keys are balance row ids (fid) and values are report ids, which is why the value is
            // bound first.
            String sql = "update t_cal_bal_fifo_period set fcalrptid = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(updateBalRptMap.size());
            for (Map.Entry<Long, Long> entry : updateBalRptMap.entrySet()) {
                paramList.add(new Object[]{entry.getValue(),entry.getKey()});
            }
            DB.executeBatch(new DBRoute("cal"),sql,paramList);
        }
    }

    @Override
    public void afterAllCalculate() {
        // The parent's final steps run first, and the in/out links are written afterwards.
        super.afterAllCalculate();
        flushInOutRelation();
    }

    /**
     * 刷新出入库之间的关系
     *  1. 新出入库关系
     *  2. 已存在出入库关系
     */
    private void flushInOutRelation() {
        if (!addNewRelationMap.isEmpty()){
            Set<DynamicObject> addNewSet = new HashSet<>(addNewRelationMap.size());
            for (Map.Entry<Long, List<InOutRelationInfo>> e : addNewRelationMap.entrySet()) {
                Long inEntryId = e.getKey();
                List<InOutRelationInfo> outRelationList = e.getValue();
                // Inbound bill details come from inRelationMap, keyed by the same inbound entry id
                // as addNewRelationMap.
                InOutRelationInfo inRelationInfo = inRelationMap.get(inEntryId);
                DynamicObject relationInfo = BusinessDataServiceHelper.newDynamicObject("cal_inoutrelation");
                relationInfo.set("inbillnunber",inRelationInfo.getBillNumber());
                relationInfo.set("inbillid",inRelationInfo.getBillId());
                relationInfo.set("inbillentryid",inRelationInfo.getBillEntryId());
                relationInfo.set("inbilldate",inRelationInfo.getBookdate());
                relationInfo.set("inqty",inRelationInfo.getQty());
                relationInfo.set("material_id",inRelationInfo.getMaterialId());
                relationInfo.set("costaccount_id",inRelationInfo.getCostaccountId());
                // The total counts only the outbound lines built for this new record: outbound
                // quantities 3 and 5 give a sumoutqty of 8.
                BigDecimal sumOutQty = BigDecimal.ZERO;
                for (InOutRelationInfo outRelationInfo : outRelationList){
                    DynamicObject relationEntry = relationInfo.getDynamicObjectCollection("entry").addNew();
                    relationEntry.set("outbillnumber",outRelationInfo.getBillNumber());
                    relationEntry.set("outbillid",outRelationInfo.getBillId());
                    relationEntry.set("outbillentryid",outRelationInfo.getBillEntryId());
                    relationEntry.set("outbilldate",outRelationInfo.getBookdate());
                    relationEntry.set("outqty",outRelationInfo.getQty());
                    sumOutQty = sumOutQty.add(outRelationInfo.getQty());
                }
                relationInfo.set("sumoutqty",sumOutQty);
                addNewSet.add(relationInfo);
            }
            if (!addNewSet.isEmpty()){
                SaveServiceHelper.save(addNewSet.toArray(new DynamicObject[0]));
            }
        }
        if (!addEntryRelationMap.isEmpty()){
            // Existing relation records are found by inbound entry id. Only the listed fields are
            // loaded, and the outbound lines are then added to each record's existing entries.
            QFilter q = new QFilter("inbillentryid","in",addEntryRelationMap.keySet());
            DynamicObject[] relationInfos = BusinessDataServiceHelper.load("cal_inoutrelation", "id,inbillentryid,sumoutqty," +
                    "entry.id,entry.outbillnumber,entry.outbillid,entry.outbillentryid,entry.outbilldate,entry.outqty", q.toArray());
            for (DynamicObject relationInfo : relationInfos) {
                // Outbound lines are grouped by inbound entry id, so every loaded record picks up
                // only the lines for its own inbound entry.
                List<InOutRelationInfo> outRelationList = addEntryRelationMap.get(relationInfo.get("inbillentryid"));
                for (InOutRelationInfo outRelationInfo : outRelationList){
                    DynamicObject relationEntry = relationInfo.getDynamicObjectCollection("entry").addNew();
                    relationEntry.set("outbillnumber",outRelationInfo.getBillNumber());
                    relationEntry.set("outbillid",outRelationInfo.getBillId());
                    relationEntry.set("outbillentryid",outRelationInfo.getBillEntryId());
                    relationEntry.set("outbilldate",outRelationInfo.getBookdate());
                    relationEntry.set("outqty",outRelationInfo.getQty());
                }
                // The total is recomputed over all of the record's entry rows, old and new
                // together: an existing 8 plus a new 2 gives 10.
                BigDecimal sumOutQty = BigDecimal.ZERO;
                for (DynamicObject entry : relationInfo.getDynamicObjectCollection("entry")) {
                    sumOutQty = sumOutQty.add(entry.getBigDecimal("outqty"));
                }
                relationInfo.set("sumoutqty",sumOutQty);
            }
            // A single save writes every record loaded above, with its new lines and its updated
            // total.
            if (relationInfos.length > 0){
                SaveServiceHelper.save(relationInfos);
            }
        }
    }

    @Override
    protected String[] getOrderByField() {
        // Rows are sorted by ordercol first, then by business date. Rows that tie are ordered by
        // audit date, row type, entry id, bill number and entry sequence, which gives the FIFO
        // matching a fixed order.
        return new String[] {"ordercol","bizdate","auditdate","rowtype","entryid","billno","entryseq"};
    }

    @Override
    protected String getFIFOBalEntity(){
        return "cal_balance_fifo_period";
    }

    @Override
    protected String getFIFOBalTable(){
        // The table name must match the table used in the SQL updates in afterEndCalculated.
        return "t_cal_bal_fifo_period";
    }

    @Override
    protected String getBalanceRowType(){
        return "4";
    }
}
