/*
 * Runs one batch of difference allocation as a scheduled task and tells the current user the
 * outcome through the message center. A global parameter gates the whole run. When it is enabled,
 * a DiffAllocParamter is deserialized from the cal_taskparam row named by "paramid", copied,
 * stamped with the batch text and handed to DiffAllocService.alloc. Success sets that row's
 * fstatus to 'B'. Any failure is logged and rethrown, and the message is sent in both cases.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.algox.util.JsonUtils;

/**
 * 差异分摊定时任务
 *
 */
public class DiffAllocNewTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(DiffAllocNewTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // Read before the try block, so a non-String value throws ClassCastException and no
        // message is sent.
        String batchInfo = (String) paramMap.get("batchInfo");
        logger.info("task's-currBatch:" + batchInfo + ":DiffAllocNewTask-ALL begin");

        boolean isDoTask;
        // 根据全局参数，对于差异分摊，如果不允许通过后台任务做，则这里是跳过不需要做了
        isDoTask = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DIFFALLOC_BY_TASK);
        // When the parameter is off, the task returns before building a message, so the user is
        // not notified and no end log is written.
        if (!isDoTask) {
            return;
        }

        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<Long>();
        userList.add(ctx.getCurrUserId());
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("差异分摊", "DiffAllocTask_1", "fi-calx-algox"));

        try {
            // 从定时任务的参数表获取参数
            Long paramId = JsonUtils.jsonToObj(paramMap.get("paramid").toString(), Long.class);
            DynamicObject[] params = BusinessDataServiceHelper.load("cal_taskparam", "param_tag",
                    new QFilter[] { new QFilter("id", "=", paramId) });
            final DiffAllocParamter param = (DiffAllocParamter) SerializationUtils
                    .fromJsonString(params[0].getString("param_tag"), DiffAllocParamter.class);

            // 从参数里面获取各种信息
            DiffAllocParamter newParam = param.copy(Boolean.TRUE);
            newParam.setBatchInfo(batchInfo);

            DiffAllocService service = new DiffAllocService();
            service.alloc(newParam);
            // The batch text fills %1$s, so a batchInfo of "3" gives a success message ending in
            // "3批".
            String msg = String.format(ResManager.loadKDString("差异分摊成功,%1$s批", "DiffAllocService_4", "fi-calx-algox"), batchInfo);
            msgInfo.setContent(msg);
            // Runs only after alloc returns. If this update fails, the catch replaces the success
            // content with the error even though the allocation already ran.
            DB.execute(CommonUtils.getCalDBRouteKey(),"update t_cal_taskparam set fstatus = 'B' where fid = "+paramId);
        } catch (Throwable e) {
            msgInfo.setContent(CommonUtils.getLogMessage(e));
            logger.error("差异分摊后台任务出现异常",e);
            // Catching Throwable wraps errors as well as exceptions in a KDBizException with an
            // empty ErrorCode; the finally block still sends the message before the exception
            // propagates.
            throw new KDBizException(e, new ErrorCode("", ""));
        } finally {
            MessageCenterServiceHelper.sendMessage(msgInfo);
            logger.info("task's-currBatch:" + batchInfo + ":DiffAllocNewTask-ALL end");
        }
    }
}
