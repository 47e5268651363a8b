/*
 * Runs the allocation dispatched by DiffAllocService.allocByJob and reports to the requesting user
 * through the message center. The JSON under the param key is turned back into a DiffAllocParamter
 * and passed to DiffAllocService.alloc. A message is sent whether the run succeeds or fails,
 * carrying either the success text or the error text.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 差异分摊后台任务。
 *
 */
public class DiffAllocTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DiffAllocTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		MessageInfo msgInfo = new MessageInfo();// 初始化消息体
		List<Long> userList = new ArrayList<>();
		// The message's only recipient is the user the job runs as.
		userList.add(Long.valueOf(requestContext.getUserId()));
		msgInfo.setUserIds(userList);
		msgInfo.setNotifyType(MessageChannels.MC.getNumber());
		msgInfo.setTitle(ResManager.loadKDString("差异分摊", "DiffAllocTask_1", "fi-calx-algox"));

		DiffAllocParamter param = null;
		try {
			param = (DiffAllocParamter) JSONUtils.cast((String) paramMap.get("param"), DiffAllocParamter.class);
			// The success text is set before alloc runs; if alloc throws, the catch block
			// overwrites it, so the sent content matches the real outcome.
			String msg = String.format(ResManager.loadKDString("差异分摊成功:%1$s", "DiffAllocTask_3", "fi-calx-algox"),
					param.getBatchInfo());
			msgInfo.setContent(msg);
			DiffAllocService service = new DiffAllocService();
			service.alloc(param);
		} catch (Throwable e) {
			// 失败时以异常信息作为消息内容
			msgInfo.setContent(CommonUtils.getLogMessage(e));
			logger.error("差异分摊后台任务出现异常", e);
			// The failure propagates to the caller of execute, and the finally block sends the
			// notification before it leaves.
			throw new KDBizException(e, new ErrorCode("", ""));
		} finally {
			MessageCenterServiceHelper.sendMessage(msgInfo);
		}
	}
}
