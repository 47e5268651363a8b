/*
 * Restarts cost-out calculation tasks: for each selected task it rebuilds the saved calculation
 * parameters, raises the run count, sets status C and launches an asynchronous calculation,
 * storing the returned system task id on the record. After the loop the task records are saved,
 * then the progress records they reference are loaded, reset to zero with every entry row set to
 * status D and time 0, and saved. Fields used in beginOperationTransaction must be requested in
 * onPreparePropertys to be loaded.
 */
package kd.fi.calx.opplugin.calculate.out;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.MoveAvgIntimeCalculateOutService;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 成本计算平台-差异计算出库任务 重新计算
 */
public class CalculateReExecuteOP extends AbstractOperationServicePlugIn {

    /**
     * Lists the task fields loaded for the operation; a field read or set later but missing here
     * is not available on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("calnumber");
        e.getFieldKeys().add("taskid");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("creator");
        // 状态
        e.getFieldKeys().add("status");
        // 执行次数
        e.getFieldKeys().add("times");
        // 任务进度条id
        e.getFieldKeys().add("progress");
        // 参数标签
        e.getFieldKeys().add("params_tag");
    }

    /**
     * Both saves come after the loop, so a KDBizException thrown inside it ends the operation
     * before any task or progress record is saved.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] taskInfos = e.getDataEntities();
        // Collects distinct progress ids, so tasks sharing one progress record reset it only once.
        Set<Long> progressIds = new HashSet<>(16);
        int size = taskInfos.length;
        int curBatch = 0;
        for (DynamicObject taskInfo : taskInfos) {
            String calTaskId = taskInfo.getString("id");
            String calnumber = taskInfo.getString("calnumber");
            String params_tag = taskInfo.getString("params_tag");
            // Id of the referenced progress record, used only to find the records reset at the
            // end.
            Long progressId = taskInfo.getLong("progress_id");
            int times = taskInfo.getInt("times");
            progressIds.add(progressId);
            CalCulateOutParams params = null;
            try {
                // 参数反序列化
                params = JSONUtils.cast(params_tag, CalCulateOutParams.class);
            } catch (IOException exception) {
                // A params_tag that cannot be parsed stops the operation with the parser's
                // message.
                throw new KDBizException(exception.getMessage());
            }
            // 执行次数累加
            taskInfo.set("times", times + 1);
            // 状态设置 C
            taskInfo.set("status", "C");
            // 开始重算
            String sysTaskId;
            // 判断是否高低模式
            String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
            // The high-speed path runs only when the calc model parameter is "B" and the running
            // mode for moving-average-in-time accounts is nonzero; model "B" with mode 0, or any
            // other model, uses the ordinary service.
            if("B".equals(calModel) && 0 != params.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue())){
                //日记账加权-即时法 高模高速计算
                MoveAvgIntimeCalculateOutService service = new MoveAvgIntimeCalculateOutService(calTaskId);
                // curBatch and size give this task's position in the batch: three selected tasks
                // run as 0, 1 and 2 of 3.
                sysTaskId = service.calCulateOutAsync(params, curBatch, size, calnumber);

            }else{
                // 普通
                CalculateOutService service = new CalculateOutService(calTaskId);
                sysTaskId = service.calCulateOutAsync(params, curBatch, size, calnumber);
            }
            // Stores the new asynchronous system task id, replacing the one from the previous run.
            taskInfo.set("taskid", sysTaskId);
            curBatch++;
        }
        // 保存下数据变更
        SaveServiceHelper.save(taskInfos);
        // 重置进度条
        DynamicObject[] progressInfos = BusinessDataServiceHelper.load("cal_progress", "progress,entry.status,entry.time", new QFilter("id", "in", progressIds).toArray());
        // Clears each progress record so the restarted runs start from zero.
        for (DynamicObject progressInfo : progressInfos) {
            progressInfo.set("progress", 0);
            DynamicObjectCollection entry = progressInfo.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                // Every entry row is reset whatever its previous status.
                entryRow.set("status", "D");
                entryRow.set("time", 0);
            }
        }
        // 保存下数据变更
        SaveServiceHelper.save(progressInfos);
    }

}
