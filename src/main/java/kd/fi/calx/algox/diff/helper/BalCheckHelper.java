/*
 * Checks that the opening difference balances in cal_bal match those in cal_standcost_bal for one
 * cost account and period. If they differ, it throws a business exception that lists the affected
 * material numbers. The check runs only when a database parameter turns it on. Each private query
 * reads the periods before the current one in batches and puts its own balance in one column and
 * zero in the other. It then unions the batches and groups them by the merged allocation
 * dimensions. The public method unions the two results, groups them again and keeps the rows where
 * the two sums differ.
 */
package kd.fi.calx.algox.diff.helper;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

public class BalCheckHelper {
    private static final Log logger = LogFactory.getLog(BalCheckHelper.class);

    /**
     * The merged dimensions are used as the grouping keys, and rows are later read by "material",
     * so that column has to be among them.
     */
    public static void checkCalBalAndStdBalIsSame(DiffAllocParamter param,DiffAllocParamterEntry paramEntry){
        Boolean balCheck = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CHECK_CALBAL_STABAL);
        // When the parameter is off, the method returns without running any query.
        if(balCheck){
            //合并的分配维度
            String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(),param.getEquationSetDims());
            //获取小于当前期间的之前会计期间
            List<Integer> historyPeriodNumbers = PeriodHelper.getHistoryPeriodNumbers(paramEntry.getCostAccountId(),paramEntry.getPeriodId(),"<");
            //开始期初
            DataSet balDataSet = getBalPeriodData(diffAllocDims,historyPeriodNumbers,paramEntry);
            DataSet stdBalDataSet = getStdBalPeriodData(diffAllocDims,historyPeriodNumbers,paramEntry);

            // Either result is null when there is no earlier period, because the batch loop then
            // runs zero times, and the comparison is skipped.
            if(balDataSet != null && stdBalDataSet != null){
                // The union lines up because both sides select the same dimensions under the same
                // aliases and then stddiffbal, diffbal in that order.
                DataSet dataSet = balDataSet.union(stdBalDataSet);
                try {
                // Example: material 1001 has the row (stddiffbal 0, diffbal 50) from cal_bal and
                // (30, 0) from the standard side; grouping sums them to (30, 50), which the next
                // filter keeps, while 50 against 50 would be dropped.
                dataSet =dataSet.groupBy(diffAllocDims.split(",")).sum("stddiffbal").sum("diffbal").finish();
                dataSet = dataSet.filter("stddiffbal<>diffbal");
                //如果有问题则抛出异常必须修复
                if(!dataSet.isEmpty()){
                    // The set removes duplicates when one material appears in several rows that
                    // differ in other dimensions.
                    Set<Long> materials = new HashSet<>(16);
                    for(Row row : dataSet){
                        // The set is checked before each add, so it holds at most 51 ids (51 is
                        // added when the size is 50, then the loop stops).
                        if(materials.size() > 50){
                            break;
                        }
                        materials.add(row.getLong("material"));
                    }
                    DataSet materialDs = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.helper.BalCheckHelper.checkCalBalAndStdBalIsSame","bd_material","number",
                            new QFilter[]{new QFilter("id","in",materials)},null);
                    // The prefix is empty and the localized message is the suffix, so the text
                    // reads "num1,num2" followed directly by the message, with no separator before
                    // it.
                    StringJoiner stringJoiner = new StringJoiner(",","",
                            ResManager.loadKDString("物料对应的期初核算余额与差异余额不一致", "BalCheckHelper_1", "fi-calx-algox", new Object[0]));
                    for(Row row : materialDs){
                        stringJoiner.add(row.getString("number"));
                    }
                    // This dataset is closed before the throw, and the finally block below closes
                    // the grouped one.
                    materialDs.close();
                    throw new KDBizException(stringJoiner.toString());
                }
                } finally {
                    dataSet.close();
                }
            }
        }
    }



    /**
     * Reads cal_bal balances for the given earlier period numbers. It returns null when that list
     * is empty. period_batch_size must be positive, because Lists.partition rejects a size of zero
     * or less.
     */
    private static DataSet getBalPeriodData(String diffAllocDims,List<Integer> historyPeriodNumbers,DiffAllocParamterEntry paramEntry) {
        //周期期间批量
        int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");

        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_bal",diffAllocDims,"");
        // costdiff_bal goes into diffbal and stddiffbal is fixed at zero, so after the union with
        // the standard side each source stays in its own column.
        String selectStr = dySelectStr+",0.00 as stddiffbal,costdiff_bal as diffbal";
        DataSet dataSet = null;
        // Example: 25 period numbers with a batch size of 10 run three queries, of 10, 10 and 5
        // periods.
        for(List<Integer> periods : Lists.partition(historyPeriodNumbers,periodBatchSize)){
            QFilter filter = new QFilter("period","in",periods);
            // Together with the period list, this keeps rows that start in an earlier period and
            // whose end period reaches paramEntry.getPeriod().
            filter.and("endperiod",">=",paramEntry.getPeriod());
            filter.and("costaccount","=",paramEntry.getCostAccountId());
            // Only this side filters on account type; the standard-balance query has no such
            // condition.
            filter.and("accounttype","=","D");
            //物料过滤
            if(paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()){
                filter.and("material","in",paramEntry.getMatIdSet());
            }
            // The first batch becomes the result and each later batch is unioned onto it.
            if(dataSet == null){
                dataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.helper.BalCheckHelper.getBalPeriodData",
                        "cal_bal",selectStr,filter.toArray(),(String)null);
            }else{
                DataSet result = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.helper.BalCheckHelper.getBalPeriodData",
                        "cal_bal",selectStr,filter.toArray(),(String)null);
                dataSet = dataSet.union(result);
            }
        }
        if(dataSet != null){
            // Grouping merges rows from different batches and periods into one row for each
            // combination of dimensions.
            return dataSet.groupBy(diffAllocDims.split(",")).sum("stddiffbal").sum("diffbal").finish();
        }
        return null;
    }


    /**
     * Mirrors getBalPeriodData against cal_standcost_bal, without the account-type condition, and
     * also returns null for an empty period list.
     */
    private static DataSet getStdBalPeriodData(String diffAllocDims,List<Integer> historyPeriodNumbers,DiffAllocParamterEntry paramEntry){
        //周期期间批量
        int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");

        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_standcost_bal",diffAllocDims,"");
        // Here costdiff_bal fills stddiffbal and diffbal is zero, the reverse of the cal_bal side.
        String selectStr = dySelectStr+",costdiff_bal as stddiffbal,0.00 as diffbal";

        DataSet dataSet = null;
        // Uses the same batching rule, so a non-positive period_batch_size fails here as well.
        for(List<Integer> periods : Lists.partition(historyPeriodNumbers,periodBatchSize)) {
            QFilter filter = new QFilter("period", "in", periods);
            filter.and("endperiod",">=",paramEntry.getPeriod());
            filter.and("costaccount", "=",  paramEntry.getCostAccountId());
            //物料过滤
            if(paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()){
                filter.and("material","in",paramEntry.getMatIdSet());
            }
            if(dataSet == null){
                dataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.helper.BalCheckHelper.getStdBalPeriodData",
                        "cal_standcost_bal",selectStr,filter.toArray(),(String)null);
            }else{
                DataSet result = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.helper.BalCheckHelper.getStdBalPeriodData",
                        "cal_standcost_bal",selectStr,filter.toArray(),(String)null);
                dataSet = dataSet.union(result);
            }
        }
        if(dataSet != null){
            return dataSet.groupBy(diffAllocDims.split(",")).sum("stddiffbal").sum("diffbal").finish();
        }
        return null;
    }
}
