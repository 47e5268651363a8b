/*
 * Finds standard cost difference bills and cost adjustment bills booked within one period for a
 * cost account and a set of materials. It narrows them by allocation dimensions, then unaudits,
 * unsubmits and deletes them. Both queries share one filter, and each tags its rows with a literal
 * bill type before the union. The rows are then processed per material by
 * DealAlgoNoUpdateCalFields and filtered by FilterDataSetFunctionNew against the key columns. The
 * surviving ids are split by type and status, and operateBill runs on the audited and submitted
 * ids before every id is deleted in chunks of 5000.
 */
package kd.fi.calx.algox.diff.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.function.DealAlgoNoUpdateCalFields;
import kd.fi.calx.algox.diff.function.FilterDataSetFunctionNew;
import kd.fi.calx.algox.helper.PeriodHelper;

public class DiffAllocDeleteHelper {

    /**
     * Returns without doing anything when the period has no start and end time. A non-null
     * startDate limits the work to bills created after it.
     */
    public static void deleteStdBill(Long costAccountId ,Long periodId,Set<Long> materials,Set<String> allocDimKeyCols,String equationSetDims,String diffAllocDims,Object startDate){
        Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if(periodStartAndEndTime == null){
            return;
        }
        String allDims = DiffAllocHelper.mergDiffAllocDims(equationSetDims,diffAllocDims);
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill",allDims,"");
        // The 'stdbill' literal in billytpe tells the later loop which entity a row came from.
        dySelectFields=  dySelectFields+",entryentity.noupdatecalfields noupdatecalfields,id,billstatus,'stdbill' as billytpe";
        QFilter filter = new QFilter("costaccount","=",costAccountId);
        // Both period bounds are inclusive.
        filter.and("bookdate",">=",periodStartAndEndTime[0]);
        filter.and("bookdate","<=",periodStartAndEndTime[1]);
        filter.and("entryentity.material","in",materials);
        //生单类型
        filter.and("createtype", "in", Sets.newHashSet("W","G","Y","Z"));
        // Both charge-off flags must be false for a bill to be picked up.
        filter.and("ischargeoffed", "=", Boolean.FALSE);
        filter.and("ischargeoff", "=", Boolean.FALSE);
        //单据生成时间
        if(startDate != null){
            filter.and("createtime",">",startDate);
        }
        //先查询是否有数据，这里需要考虑分录
        DataSet stdDataSet = QueryServiceHelper.queryDataSet("DiffAllocDeleteHelper.deleteStdBill","cal_stdcostdiffbill",dySelectFields,new QFilter[]{filter},null);

        dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_costadjustbill",allDims,"");
        dySelectFields=  dySelectFields+",entryentity.noupdatecalfields noupdatecalfields,id,billstatus,'adjustbill' as billytpe";
        // The same filter object is reused here, so cal_costadjustbill has to expose the same
        // field paths.
        DataSet adjustDataSet = QueryServiceHelper.queryDataSet("DiffAllocDeleteHelper.deleteStdBill","cal_costadjustbill",dySelectFields,new QFilter[]{filter},null);

        // Both selects are built from the same dimensions and end in the same four columns, so the
        // union lines up.
        DataSet dataSet = stdDataSet.union(adjustDataSet);
        //按物料分组处理noupdatecalfields
        dataSet = dataSet.groupBy(new String[]{ "material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));

        //先判断是否可以跳过
        DiffAllocParamter param = new DiffAllocParamter();
        param.setEquationSetDims(equationSetDims);
        param.setAllocDims(diffAllocDims);
        DiffAllocParamterEntry entry = new DiffAllocParamterEntry();
        entry.setAllocDimKeyCols(allocDimKeyCols);
        // The row meta is taken from the reduced dataset, because reduceGroup may change the
        // columns.
        dataSet = dataSet.filter(new FilterDataSetFunctionNew(dataSet.getRowMeta(),param,entry,""));
        List<Long> stdAuditBillIds = new ArrayList<>(1000);
        List<Long> stdSubmitBillIds = new ArrayList<>(1000);
        List<Long> stdDeleteBillIds = new ArrayList<>(1000);
        List<Long> adjAuditBillIds = new ArrayList<>(1000);
        List<Long> adjSubmitBillIds = new ArrayList<>(1000);
        List<Long> adjDeleteBillIds = new ArrayList<>(1000);
        // Status C goes to the audit list and B to the submit list; any other status is deleted
        // directly.
        for(Row row : dataSet){
            if("stdbill".equals(row.getString("billytpe"))){
                if("C".equals(row.getString("billstatus"))){
                    stdAuditBillIds.add(row.getLong("id"));
                }else if("B".equals(row.getString("billstatus"))){
                    stdSubmitBillIds.add(row.getLong("id"));
                }else{
                    stdDeleteBillIds.add(row.getLong("id"));
                }
            }else{
                //adjustbill
                if("C".equals(row.getString("billstatus"))){
                    adjAuditBillIds.add(row.getLong("id"));
                }else if("B".equals(row.getString("billstatus"))){
                    adjSubmitBillIds.add(row.getLong("id"));
                }else{
                    adjDeleteBillIds.add(row.getLong("id"));
                }
            }
        }
        //标准成本调整单，反审核，反提交，删除
        operateBill("unaudit","cal_stdcostdiffbill",stdAuditBillIds);
        // operateBill throws on failure, so no standard bill is deleted unless every unaudit and
        // unsubmit above succeeded.
        stdDeleteBillIds.addAll(stdAuditBillIds);
        //先反提交在删除
        operateBill("unsubmit","cal_stdcostdiffbill",stdSubmitBillIds);
        stdDeleteBillIds.addAll(stdSubmitBillIds);
        // Example: 12000 ids delete in three calls of 5000, 5000 and 2000. An empty list issues no
        // delete.
        for(List<Long> list : Lists.partition(stdDeleteBillIds,5000)){
            QFilter delFilter = new QFilter("id","in",list);
            DeleteServiceHelper.delete("cal_stdcostdiffbill",delFilter.toArray());
        }
        //成本调整单，反审核，反提交，删除
        operateBill("unaudit","cal_costadjustbill",adjAuditBillIds);
        // Standard bills are already deleted at this point, and this method does not undo that if
        // the adjustment steps fail.
        adjDeleteBillIds.addAll(adjAuditBillIds);
        //先反提交在删除
        operateBill("unsubmit","cal_costadjustbill",adjSubmitBillIds);
        adjDeleteBillIds.addAll(adjSubmitBillIds);
        //删除
        for(List<Long> list : Lists.partition(adjDeleteBillIds,5000)){
            QFilter delFilter = new QFilter("id","in",list);
            DeleteServiceHelper.delete("cal_costadjustbill",delFilter.toArray());
        }
    }


    /**
     * Runs one operation in chunks of 5000 ids with shared option variables. An empty list makes
     * no call.
     */
    private static void operateBill(String type,String entity,List<Long> ids){
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright","true");
        option.setVariableValue("diffAlloc","true");
        option.setVariableValue("ignoreValidation","true");
        for(List<Long> list : Lists.partition(ids,5000)){
            // Processing stops at the first failing chunk, so chunks before it stay processed.
            OperationResult opeResult =  OperationServiceHelper.executeOperate(type,entity,list.toArray(),option);
            //批量处理
            if(!opeResult.isSuccess()){
                // The message is the list's toString, such as "[info1, info2, overall]": all error
                // and validation messages first, then the result's own message.
                List<String> errors = new ArrayList<>(opeResult.getAllErrorOrValidateInfo().size());
                for(IOperateInfo operatorInfo : opeResult.getAllErrorOrValidateInfo()){
                    errors.add(operatorInfo.getMessage());
                }
                errors.add(opeResult.getMessage());
                throw new KDBizException(errors.toString());
            }
        }
    }
}
