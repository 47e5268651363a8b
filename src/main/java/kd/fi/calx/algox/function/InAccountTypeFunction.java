/*
 * Runs one group of rows through the account-type pipeline of the abstract base class. It builds a
 * DataSet from the group and a context bound to the collector. It then derives the distinct record
 * groups, keyed by divide basis, range, dimension, account type and empty-range flag, and orders
 * them by their smallest ingroupseq. It sorts the rows by ingroupseq, bizbillentryid, calbilltype
 * descending and grouptype descending, then caches them in the context. The sorted rows are split
 * per record group, and an IAccountType is made for each split and run by execute. The DataSet is
 * closed by try-with-resources.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.accounttype.IAccountType;

public class InAccountTypeFunction extends AbstractAccountTypeFunction {

    private static final long serialVersionUID = 3755512488177842536L;

    public InAccountTypeFunction (RowMeta rowMeta, CommonInfo commonInfo,Map<Long, CostAccount> costAccountMap) {
        super(rowMeta,commonInfo,costAccountMap);
    }

    public void reduce(Iterable<RowX> iterable, Collector collector) {
        //数据按照单据归组+核算维度+核算范围组织在一起
        try (DataSet dataSet = createDataSet(iterable)) {
            // 创建上下文
            AccountTypeContext ctx = createContext(collector);
            //记录组处理
            DataSet rptSet = dataSet.copy().groupBy(new String[]{
                    "divideBasis", "divideBasisValue", "calRange", "calDimension", "calDimensionValue"
                    , "accountType", "isEmptyRange"
            }).min("ingroupseq").finish()
                    .orderBy(new String[]{"ingroupseq"});
            // 按核算/分摊记录组处理
            List<Map<String, Object>> groupList = getGroupList(rptSet);
            //数据按照单据归组归集排序
            DataSet orderDataSet = dataSet.orderBy(
                    new String[]{"ingroupseq", "bizbillentryid", "calbilltype desc", "grouptype desc"});
            //缓存组内单据
            for (Row row : orderDataSet.copy()) {
                // Every sorted row is cached before splitting, so the account types created below
                // can reach the whole group through the context. Iterating a copy leaves
                // orderDataSet itself available for mergeCalRangeData.
                ctx.getGroupBillHolder().addGroupRecord(row);
            }
            //按记录组拆分单据
            LinkedHashMap<String, AbstractAccountTypeFunction.CalRangeDataSet> calRangeDataMap = mergeCalRangeData(orderDataSet, groupList);
            // 核算范围处理
            List<IAccountType> accountTypeList = new ArrayList<>();
            for (AbstractAccountTypeFunction.CalRangeDataSet data : calRangeDataMap.values()) {
                IAccountType accountType = createAccountType(data.getAccountType(), ctx, data.getDataSet());
                // A null result from createAccountType means that split is left out of execution.
                if (accountType != null) {
                    accountTypeList.add(accountType);
                }
            }
            //执行数据处理
           execute(ctx, accountTypeList);
        }
    }

}
