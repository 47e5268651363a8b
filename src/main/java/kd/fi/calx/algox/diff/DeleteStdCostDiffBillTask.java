/*
 * Same unaudit-then-delete flow as the cost adjustment task, applied to cal_stdcostdiffbill. A
 * JSON list of bill ids is read from the cal_taskparam row named by "paramid" and unaudited in one
 * call with ishasright, diffAlloc and ignoreValidation set to true. The ids that unaudit
 * successfully are then deleted. If none succeed, every error message plus the overall result
 * message is thrown as a KDException. The exception is skipped when any message contains the
 * localized voucher text.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.calx.algox.util.JsonUtils;

public class DeleteStdCostDiffBillTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(DeleteStdCostDiffBillTask.class);
	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// taskId is inherited from AbstractTask and tags the begin log line.
		logger.info("taskID:" + taskId + "_DeleteStdCostDiffBillTask begin");
		Long taskParamId = JsonUtils.jsonToObj(map.get("paramid").toString(), Long.class);
		DynamicObject[] params = BusinessDataServiceHelper.load("cal_taskparam", "param_tag",
				new QFilter[] { new QFilter("id", "=", taskParamId) });
		// The stored tag must be a JSON array. Because of the raw List cast, its elements have
		// whatever types the deserializer produced, and they are passed unchanged as primary keys.
		List<Object> billIds = (List) SerializationUtils.fromJsonString(params[0].getString("param_tag"), List.class);
		if (billIds == null || billIds.isEmpty()) {
			return;
		}
		
		long beginTime = System.currentTimeMillis();
		
		final OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		// 把这个变量设置为：true，代表是差异分摊操作，表示调整单的来源
		option.setVariableValue("diffAlloc", "true");
		option.setVariableValue("ignoreValidation", "true");
		
		//执行反审核操作
		OperationResult operResult = OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill",
				billIds.toArray(), option);
		// On partial success only the successful ids are deleted; bills that failed to unaudit are
		// left as they are and raise no error.
		List<Object> idList = operResult.getSuccessPkIds();
		if (idList != null && !idList.isEmpty()) {
			QFilter deleFilter = new QFilter("id", "in", idList);
			DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter.toArray());
		} else {
			List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
			String voucherError = ResManager.loadKDString("单据下已有生成凭证的合并单。", "CalDiffBill4VoucherValidator_0", "fi-cal-opplugin");
			Boolean isIgnore=Boolean.FALSE;
			for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
				if(operatorInfo.getMessage().contains(voucherError)) {
					isIgnore=Boolean.TRUE;
				}
				errors.add(operatorInfo.getMessage());
			}
			errors.add(operResult.getMessage());
			// Reached only when no bill unaudited. The thrown text joins all messages in list
			// order, with the overall message last.
			if(!isIgnore) {
				throw new KDException(errors.toString());
			}
		}
		
		long endTime = System.currentTimeMillis();
		// Logs the number of requested ids, not the number actually deleted.
		logger.info("--------------DeleteStdCostDiffBillTask->delete lot adjBillList size:" + billIds.size());
		logger.info("--------------DeleteStdCostDiffBillTask->delete lot adjBillList time:" + (endTime - beginTime));
		logger.info("DeleteStdCostDiffBillTask end");
	}
}
