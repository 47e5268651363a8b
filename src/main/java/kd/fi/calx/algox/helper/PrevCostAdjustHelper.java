/*
 * Works out how much of each inbound cost adjustment booked before the current period must also
 * reduce outbound cost. It writes the amounts, keyed by cost record entry id, into a map the
 * caller supplies. dealAllDataSet gates on the organisation's prevcostadjustparam setting, then
 * filters and enriches the adjustment rows. It compares their source quantity with the opening
 * balance quantity, then either spreads the amount proportionally or passes it through whole.
 * joinOnSelectDims is a small helper that adds same-name join keys to a join.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PrevCostAdjustHelper {
    //处理 追溯调整及 期初数据
    public void dealAllDataSet(DataSet allDataSet, Long calOrgId, Long costAccountId,Map<Long, BigDecimal> outAdjustCostMap ,int amtPrecision) {
        // The parameter lookup is scoped to the calculation organisation. The value 'no' switches
        // the whole treatment off, while 'proportion' and 'all' pick the allocation mode further
        // down.
        AppParam appParam = new AppParam("/KIUHEXROK3D","10",calOrgId,0L);
        String prevCostAdjustParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
        if("no".equals(prevCostAdjustParam)){
            return;
        }
        //数据集先复制一份
        DataSet allCopyDataSet = allDataSet.copy();

        //过滤处理本期入库调整数据
        DataSet inAdjustSet = allCopyDataSet.copy().filter("createtype in ('B','U','I','J','D','B-A1') and calbilltype = 'IN' and rowtype = '2'");
        //处理本期期初以前的入库调整数据（在早期period中处理的入库调整数据），不处理本期入库调整数据
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // The begin date of the cost account's current period fixes the cut-off: only adjustments
        // dated before it are handled here.
        Date beginDate = currentPeriod.getDate("begindate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is formatted into the filter expression, so the pattern given to to_date must
        // match the SimpleDateFormat pattern.
        inAdjustSet = inAdjustSet.filter("bizdate < to_date('"+sdf.format(beginDate)+"','yyyy-MM-dd HH:mm:ss')");

        if (inAdjustSet.isEmpty()) {
            return;
        }

        //入库调整单对应的分录id
        Set<Long> recordEntryIds = new HashSet<>();
        // Iterating a DataSet consumes it, so this walks a copy and leaves inAdjustSet usable for
        // the join.
        for (Row row : inAdjustSet.copy()) {
            recordEntryIds.add(row.getLong("costrecordentryid"));
        }
        QFilter recordF = new QFilter("entry.id", "in", recordEntryIds);
        String recordFields = "entry.id as entryid,entry.baseqty as recordbaseqty";
        DataSet recordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", recordFields, recordF.toArray(), null);
        // The left join keeps each adjustment row and adds recordbaseqty, the quantity of the cost
        // record entry the row points at; entryid comes from the right side.
        inAdjustSet = inAdjustSet.leftJoin(recordSet)
                .on("costrecordentryid", "entryid")
                .select(new String[]{"costrecordentryid", "entryid","actualcost", "baseqty"}, new String[]{"recordbaseqty"})
                .finish();

        //处理allDataSet数据==============================================步骤1：计算需要参数

        //1.1 处理入库调整记录的 总数量和总金额
        DataSet inSumAdjustSet = inAdjustSet.copy()
                .groupBy()
                .sum("recordbaseqty")
                .sum("actualcost")
                .finish();

        //2 入库调整单对应的分录 总数量【recordbaseqty】（调整单对应的入库单数量之和）、总金额【actualcost】（调整金额之和）
        BigDecimal inRecordSumbaseqty = BigDecimal.ZERO;
        BigDecimal inAdjustSumAmt = BigDecimal.ZERO;
        BigDecimal beginBalanceSumQty = BigDecimal.ZERO;//期初数量
        // A groupBy without keys yields a single row of totals; if no row arrives, both sums stay
        // zero.
        if (inSumAdjustSet.hasNext()) {
            Row row = inSumAdjustSet.next();
            inRecordSumbaseqty = row.getBigDecimal("recordbaseqty");
            inAdjustSumAmt = row.getBigDecimal("actualcost");
        }

        if(inAdjustSumAmt.compareTo(BigDecimal.ZERO) == 0 ){
            //入库调整金额为 0,不需要处理
            return;
        }

        //1.2 处理期初数据的 数量合计
        DataSet balanceSet = allCopyDataSet.filter("rowtype = '0'");
        // The opening balance quantity is the sum of baseqty over the rowtype '0' rows of the
        // original data.
        balanceSet = balanceSet.groupBy().sum("baseqty").finish();
        if (balanceSet.hasNext()) {
            Row row = balanceSet.next();
            beginBalanceSumQty = row.getBigDecimal("baseqty");
        }

        //1.2校验 如果 beginBalanceSumQty <= 0，说明期初就没有数量，所有总金额需要分摊
        //1.3 如果 inRecordSumbaseqty <= beginBalanceSumQty 则不处理
        if(inRecordSumbaseqty.compareTo(beginBalanceSumQty)>0){
            // Reached only when the adjusted source quantity exceeds the opening quantity;
            // otherwise the map is left untouched. A positive opening quantity allows proportional
            // or full treatment, while a zero or negative one passes the full amounts through.
            if(beginBalanceSumQty.compareTo(BigDecimal.ZERO) > 0){
                //期初有数量的处理========如果   prevCostAdjustParam == proportion 开始 分摊处理
                if("proportion".equals(prevCostAdjustParam)) {
                    //需要处理出库总成本
                    BigDecimal allOutCostAmt = inAdjustSumAmt.divide(inRecordSumbaseqty, 10, BigDecimal.ROUND_HALF_UP)
                            .multiply(inRecordSumbaseqty.subtract(beginBalanceSumQty))
                            .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);

                    //调整出库总成本 分摊到 每个分录上去
                    BigDecimal allOutActualCostAmt = BigDecimal.ZERO;
                    // Example: adjustments of 30 and 70 on source quantity 10 with opening
                    // quantity 4 give 100 / 10 = 10 per unit, times 6 = 60 to spread. The rows
                    // then get 60 × 0.3 = 18 and 60 × 0.7 = 42.
                    Long lastEntryId = 0L;
                    for (Row row : inAdjustSet) {
                        Long entryId = row.getLong("entryid");
                        BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                        //调整出库成本 = 总出库调整成本 x 该入库调整单/所有入库调整单之和
                        BigDecimal outAdjustAmt = allOutCostAmt.multiply(inAdjustAmt.divide(inAdjustSumAmt, 10, BigDecimal.ROUND_HALF_UP)).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                        // Keyed by entry id, so amounts of rows sharing an entry id are summed.
                        outAdjustCostMap.merge(entryId, outAdjustAmt, BigDecimal::add);
                        lastEntryId = entryId;
                        allOutActualCostAmt = allOutActualCostAmt.add(outAdjustAmt);
                    }

                    //误差金额补到最后一个分录上
                    BigDecimal diffAmt = allOutCostAmt.subtract(allOutActualCostAmt);
                    // Rounding each share can leave a remainder against the total, so it is added
                    // to the entry seen last and the shares sum exactly to the total.
                    if(diffAmt.compareTo(BigDecimal.ZERO)!=0){
                        BigDecimal outAdjustAmt = outAdjustCostMap.get(lastEntryId);
                        outAdjustCostMap.put(lastEntryId,outAdjustAmt.add(diffAmt));
                    }
                }else if("all".equals(prevCostAdjustParam)){//期初有数量的处理========如果   prevCostAdjustParam == all 开始 全部处理处理

                    //调整出库总成本 全部分摊到 每个分录上去
                    for (Row row : inAdjustSet) {
                        // Each entry gets its full amount; put overwrites, so unlike the
                        // proportional branch, a repeated entry id keeps only the last row's
                        // amount.
                        Long entryId = row.getLong("entryid");
                        BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                        //调整出库成本 = 该入库调整金额
                        outAdjustCostMap.put(entryId, inAdjustAmt);
                    }
                }

            }else{//期初没有数量或者期初小于0的处理方式一样============当期初<=0，说明期初没有数量，调整金额全部减少出库成本
                //调整出库总成本 全部分摊到 每个分录上去
                for (Row row : inAdjustSet) {
                    // The same pass-through as the 'all' mode, applied for any parameter value
                    // other than 'no' once the opening quantity is not positive.
                    Long entryId = row.getLong("entryid");
                    BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                    //调整出库成本 = 该入库调整金额
                    outAdjustCostMap.put(entryId, inAdjustAmt);
                }
            }
        }


    }


    /**
     * Adds an equality condition per dimension, joining each field to the field of the same name
     * on the other side. It returns the same join so the caller can keep building it.
     */
    public JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
        for (String joinDim : joinDims) {
            joinDataSet.on(joinDim, joinDim);
        }
        return joinDataSet;
    }
}
