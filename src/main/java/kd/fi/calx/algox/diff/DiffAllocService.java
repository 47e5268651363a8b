/*
 * Starts difference allocation either in the current thread or as a background job. allocByJob
 * turns the parameter into JSON and dispatches a realtime job whose task class is DiffAllocTask;
 * that task reads the JSON back and calls alloc. alloc calls DiffAllocHelper.checkBalModel first
 * and then hands the work to DiffAllocServiceNew, but only for adjustment-only runs or when the
 * allocation mode parameter is B.
 */
package kd.fi.calx.algox.diff;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.AllocRecordHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 差异分摊服务类。
 *
 */
public class DiffAllocService {

	private static final Log logger = LogFactory.getLog(DiffAllocService.class);

	private static final String DLOCK_KEY = "calx_diffalloc#";
	private static final String CBFIELDS =
			"calorg,owner,storageorgunit,warehouse,location,assist,lot,";

	public void allocByJob(DiffAllocParamter param) {
		DiffAllocHelper.checkBalModel();

		// 后台任务执行分摊
		Map<String, Object> jobParams = new HashMap<>();
		try {
			// The parameter travels to the job as a JSON string under the key param, and
			// DiffAllocTask reads it back under the same key.
			jobParams.put("param", JSONUtils.toString(param));
		} catch (IOException e) {
			// If serialization fails, the allocation record is updated with status C before the
			// error is raised, so no job is dispatched.
			AllocRecordHelper.updateAllocRecord(param, "C");
			throw new KDBizException(e.getMessage());
		}

		JobInfo job = new JobInfo();
		String OpName = String
				.format(ResManager.loadKDString("差异分摊 操作人: %1$s", "DiffAllocService_2", "fi-calx-algox"),
						RequestContext.get().getUserName());
		job.setName(OpName);
		job.setTaskDefineId("2TENGYFUC2TA");
		job.setJobType(JobType.REALTIME);
		job.setParams(jobParams);
		job.setAppId("calx");
		job.setRunByLang(Lang.get());
		job.setTaskClassname("kd.fi.calx.algox.diff.DiffAllocTask");
		job.setRunByUserId(RequestContext.get().getCurrUserId());
		// Dispatch does not wait for the job; the user learns the outcome from the message that
		// DiffAllocTask sends.
		JobClient.dispatch(job);

	}

	/**
	 * 差异分摊
	 *
	 * @param param 分摊参数
	 */
	public void alloc(DiffAllocParamter param) {
		DiffAllocHelper.checkBalModel();
		// Adjustment-only runs take this branch whatever the allocation mode parameter holds.
		if (param.isOnlyAdjustDiff()) {// 仅调整差异分摊
			DiffAllocServiceNew service = new DiffAllocServiceNew();
			service.dealAdjustDiff(param);
			return;
		}
		// The default is null, so an unset DIFFALLOC_MODEL behaves like any value other than B:
		// alloc returns without allocating.
		String allocModel = CalDbParamServiceHelper.getString(CalDbParamConstant.DIFFALLOC_MODEL, null);
		// 决定分摊逻辑
		if ("B".equals(allocModel)) {
			logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocModel:B");
			DiffAllocServiceNew service = new DiffAllocServiceNew();
			service.alloc(param);
		} else {
			// 其他分摊模式不处理
			return;
		}

	}

}
