/*
 * Background task that runs one outbound calculation for an existing cal_task record and notifies
 * the calling user through the message center. It reads taskid and calnumber from its parameters
 * and loads the task. It skips tasks in status A, B or E, otherwise marks the task B with a start
 * time and run location. Then it runs one of two calculation services synchronously. On failure
 * the task becomes D and the message carries the error text. The message is sent in finally, so a
 * skipped task also sends one, without content.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.MoveAvgIntimeCalculateOutService;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 出库核算后台任务
 */
public class CalculateOutTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CalculateOutTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        // The context user id is a string and must parse as a Long.
        userList.add(Long.valueOf(ctx.getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("出库核算", "CalculateOutCostPlugin_14", "fi-calx-algox", new Object[0]));

        String taskId = (String) paramMap.get("taskid");
        String calNumber = (String) paramMap.get("calnumber");
        //维护开始时间与运行日志
        DynamicObject calTaskInfo = BusinessDataServiceHelper.loadSingle("cal_task", "id,starttime,runat,taskid,status",
                new QFilter("id", "=", Long.valueOf(taskId)).toArray());
        try {
            //状态为A、B、E的任务不再执行。
            String status = calTaskInfo.getString("status");
            // The task is saved as B below before the calculation starts, so a second run against
            // the same record while it is still running returns here.
            if ("A".equals(status) || "B".equals(status) || "E".equals(status)) {
                return;
            }
            //该参数由出库界面传过来。
            CalCulateOutParams param = JSONUtils.cast((String) paramMap.get("param"), CalCulateOutParams.class);
            // Success text is set before the work runs and is replaced in the catch block if
            // anything fails.
            msgInfo.setContent(ResManager.loadKDString("出库核算计算成功。",
                    "CalculateOutCostPlugin_15", "fi-calx-algox", new Object[0]));
            Long sysTaskId = calTaskInfo.getLong("taskid");
            //根据执行日志id查询调度任务
            DynamicObject schTask = QueryServiceHelper.queryOne("sch_task", "id,runat",
                    new QFilter("id", "=", sysTaskId.toString()).toArray());
            calTaskInfo.set("starttime", TimeServiceHelper.now());
            // runat is copied only when the scheduler record is found; otherwise the stored value
            // is kept.
            if (schTask != null) {
                calTaskInfo.set("runat", schTask.getString("runat"));
            }
            calTaskInfo.set("status", "B");
            SaveServiceHelper.save(new DynamicObject[]{calTaskInfo});
            //计算核心方法
            param.setCalNumber(calNumber);
            String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
            // Same service choice as in the dispatcher: calc model "B" plus a non-zero
            // MOVEDAVG_INTIME running mode selects the moving-average-in-time service.
            if ("B".equals(calModel) && 0 != (int) param.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue())) {
                MoveAvgIntimeCalculateOutService service = new MoveAvgIntimeCalculateOutService(taskId);
                service.calCulateOut(param);
            } else {
                CalculateOutService service = new CalculateOutService(taskId);
                service.calCulateOut(param);
            }
        } catch (Throwable e) {
            String error = e.getLocalizedMessage();
            // Long messages keep only the first 2000 characters; for example, a 2500-character
            // error is cut to 2000. A null message is set as null.
            if(error!=null && error.length()>2000){
                msgInfo.setContent(error.substring(0,2000));
            }else{
                msgInfo.setContent(error);
            }
            logger.error("出库核算后台任务出现异常" ,e);
            // Failure is recorded as status D.
            calTaskInfo.set("status", "D");
            SaveServiceHelper.save(new DynamicObject[]{calTaskInfo});
        } finally {
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }


}
