/*
 * Scheduled task that unaudits and then deletes cal_costadjust_subentity bills whose ids are
 * stored as a JSON list in a cal_taskparam row. The row id comes from the "paramid" map entry. The
 * list is unaudited in one batch call with option flags, and only the ids reported as successful
 * are passed to the delete. When no bill unaudits, the collected messages are thrown as a
 * KDException, unless one carries the localized voucher message, in which case the task ends
 * quietly.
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

public class DeleteCostAdjustBillTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(DeleteStdCostDiffBillTask.class);
	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info("DeleteCostAdjustBillTask begin");
		// A missing "paramid" entry throws NullPointerException here, and an id that matches no
		// row leaves params empty, so params[0] throws.
		Long taskParamId = JsonUtils.jsonToObj(map.get("paramid").toString(), Long.class);
		DynamicObject[] params = BusinessDataServiceHelper.load("cal_taskparam", "param_tag",
				new QFilter[] { new QFilter("id", "=", taskParamId) });
		List<Object> billIds = (List<Object>)SerializationUtils.fromJsonString(params[0].getString("param_tag"), List.class);
		// A null or empty list returns before timing starts, so none of the closing log lines are
		// written.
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
		OperationResult operResult = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity",
				billIds.toArray(), option);
		
		// If at least one bill unaudited, only those bills are deleted and the messages for the
		// failed ones are never examined.
		List<Object> idList = operResult.getSuccessPkIds();
		if (idList != null && !idList.isEmpty()) {
			QFilter deleFilter = new QFilter("id", "in", idList);
			DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
		} else {
			List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
			String voucherError = ResManager.loadKDString("单据下已有生成凭证的合并单。", "CalDiffBill4VoucherValidator_0", "fi-cal-opplugin");
			Boolean isIgnore=Boolean.FALSE;
			for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
				// One matching message is enough to suppress the exception for the whole batch.
				if(operatorInfo.getMessage().contains(voucherError)) {
					isIgnore=Boolean.TRUE;
				}
				errors.add(operatorInfo.getMessage());
			}
			errors.add(operResult.getMessage());
			if(!isIgnore) {
				// For example, two failures with messages A and B and overall message M, none
				// matching, throw with the text [A, B, M].
				throw new KDException(errors.toString());
			}
		}
		long endTime = System.currentTimeMillis();
		
		logger.info("--------------CAL_COSTADJUST_SUBENTITY->delete lot adjBillList size:"+billIds.size());
		logger.info("--------------CAL_COSTADJUST_SUBENTITY->delete lot adjBillList time:"+(endTime-beginTime));
		logger.info("CAL_COSTADJUST_SUBENTITY end");
	}
}
