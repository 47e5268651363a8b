/*
 * Starts an outbound cost calculation from a settings object, either as one asynchronous
 * calculation or as a single realtime scheduled job that splits the work. dispatch stamps a
 * timestamp first, and both paths use it as the calculation number. The single path saves a
 * cal_task record and a cal_progress record, then launches the async service. It then writes the
 * scheduler task id, run location and progress id back onto the task record. Call setQuerySchemeId
 * before dispatch, because both paths read the query scheme id while building parameters.
 * getCalTaskIds and getTimestamp are read afterwards; the concurrent path adds no task id.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.MoveAvgIntimeCalculateOutService;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalculateParamHelper;

public class CalculateOutCostTaskDispatcher {
	private final DynamicObject calOutDyc;
	/**
	 * Null until dispatch runs.
	 */
	private Long timestamp;
	/**
	 * Ids of cal_task records created by the single path, in creation order.
	 */
	private List<String> calTaskIds = new ArrayList<>(16);
	/**
	 * Stays 0 when setQuerySchemeId is never called, and that 0 is passed into the parameters.
	 */
	private Long querySchemeId = 0L;


	public CalculateOutCostTaskDispatcher(DynamicObject calOutDyc) {
		this.calOutDyc = calOutDyc;
	}

	public void dispatch() {
		// Set before branching because createTask stores it as calnumber, and the concurrent job
		// sends it as both timestamp and calnumber.
		this.timestamp = TimeServiceHelper.now().getTime();
		Boolean isConcurrency = calOutDyc.getBoolean("isconcurrency");
		if (isConcurrency) {
			dispatchConcurrencyTask();
		} else {
			dispatchSingleTask();
		}
	}

	private void dispatchSingleTask() {
		// The second flag is false here; the concurrent path builds its main parameters with it
		// true.
		CalCulateOutParams param = CalculateParamHelper.buildDistributedParam(false, false, calOutDyc, getQuerySchemeId());
		DynamicObject taskInfo = createTask(timestamp, param);
		String calTaskId = taskInfo.getString("id");
		// Created after createTask has saved and reloaded the task, so calTaskId is a real stored
		// id that the progress record can point to.
		Object progressId = createProgress(calTaskId);
		String sysTaskId;
		String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
		// The moving-average-in-time service is used only when the calc model parameter is "B" and
		// the running mode for MOVEDAVG_INTIME is non-zero. The map must hold that key, since the
		// cast unboxes the value.
		if ("B".equals(calModel) && 0 != (int) param.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue())) {
			MoveAvgIntimeCalculateOutService service = new MoveAvgIntimeCalculateOutService(calTaskId);
			sysTaskId = service.calCulateOutAsync(param);
		} else {
			CalculateOutService service = new CalculateOutService(calTaskId);
			sysTaskId = service.calCulateOutAsync(param);
		}
		calTaskIds.add(calTaskId);
		// Reads the scheduler record created by the async call so that its runat can be copied
		// onto the task.
		DynamicObject schTask = QueryServiceHelper.queryOne("sch_task", 	"id,runat",
				new QFilter("id", "=", sysTaskId).toArray());
		taskInfo.set("taskid", sysTaskId);
		taskInfo.set("runat", schTask.getString("runat"));
		taskInfo.set("progress",progressId);
		// Second save of the record first saved in createTask, now carrying the scheduler id, run
		// location and progress link.
		SaveServiceHelper.save(new DynamicObject[]{taskInfo});
	}

	private void dispatchConcurrencyTask() {
		CalCulateOutParams param = CalculateParamHelper.buildDistributedParam(false, true, calOutDyc, getQuerySchemeId());
		// Built with both flags false, like the single path, and sent alongside the main
		// parameters as "oldparams".
		CalCulateOutParams oldParam = CalculateParamHelper.buildDistributedParam(false, false, calOutDyc, getQuerySchemeId());
		Integer concurrency = calOutDyc.getInt("concurrency");
		Integer batchmatsize = calOutDyc.getInt("batchmatsize");
		Integer batchrowsize = calOutDyc.getInt("batchrowsize");
		Map<String, Object> jobParams = new HashMap<>();
		try {
			// JSONUtils.toString declares IOException, which is rethrown below as a KDBizException
			// with the same message.
			jobParams.put("params", JSONUtils.toString(param));
			jobParams.put("oldparams", JSONUtils.toString(oldParam));
			jobParams.put("concurrency", concurrency.toString());
			jobParams.put("batchmatsize", batchmatsize.toString());
			jobParams.put("batchrowsize", batchrowsize.toString());
			// The same timestamp travels twice: as a Long under timestamp and as text under
			// calnumber.
			jobParams.put("timestamp", timestamp);
			jobParams.put("calnumber",timestamp.toString());
		}catch (IOException e){
			throw new KDBizException(e.getMessage());
		}

		JobInfo job = new JobInfo();
		// Job name comes from a localized pattern filled with the timestamp and the current user's
		// name.
		String OpName = String.format(ResManager.loadKDString("出库核算主任务“%1$s”，操作人“%2$s”。",
				"CalculateOutCostPlugin_21", "fi-calx-algox", new Object[0]),
				this.timestamp.toString(),
				RequestContext.get().getUserName());
		job.setName(OpName);
		job.setTaskDefineId("2TEFFDM0LS74");
		job.setJobType(JobType.REALTIME);
		job.setParams(jobParams);
		job.setAppId("calx");
		// The scheduler instantiates this class and hands it jobParams.
		job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutPartitionTask");
		// The job runs as the current user and in the current language, so the user id string must
		// parse as a long.
		job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		job.setRunByLang(Lang.get());
		JobClient.dispatch(job);
	}

	/**
	 * Creates the task record with status C and task type A, saves it, then reloads it by primary
	 * key so callers get the stored record.
	 */
	private DynamicObject createTask(Long timestamp, CalCulateOutParams param) {
		DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
		taskInfo.set("name", ResManager.loadKDString("出库核算", "CalculateOutCostPlugin_14", "fi-calx-algox", new Object[0]));
		taskInfo.set("starttime", TimeServiceHelper.now());
		taskInfo.set("creator_id", RequestContext.get().getUserId());
		taskInfo.set("status", "C");
		taskInfo.set("tasktype", "A");
		taskInfo.set("calnumber", timestamp);
		taskInfo.set("queryscheme", param.getQuerySchemeId());
		try {
			taskInfo.set("params_tag", JSONUtils.toString(param));
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
		taskInfo = ((DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{taskInfo}))[0];
		taskInfo = BusinessDataServiceHelper.loadSingle(taskInfo.getPkValue(), "cal_task");
		return taskInfo;
	}

	/**
	 * Builds one progress entry per cal_step with source A, ordered by number. Entries get seq 1,
	 * 2, 3 and so on, and status D. For example, three steps give three entries, seq 1 to 3. With
	 * no matching steps, the record is saved with no entries.
	 */
	private Object createProgress(String taskId) {
		DynamicObject progressInfo = BusinessDataServiceHelper.newDynamicObject("cal_progress");
		QFilter q = new QFilter("source", "=", "A");
		// try-with-resources closes the DataSet even if building an entry throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_step", "id,number", q.toArray(), "number asc")) {
			int i = 1;
			for (Row row : dataSet) {
				DynamicObject entry = progressInfo.getDynamicObjectCollection("entry").addNew();
				entry.set("step", row.getLong("id"));
				entry.set("seq", i);
				entry.set("status", "D");
				i++;
			}
		}
		progressInfo.set("taskid",taskId);
		SaveServiceHelper.save(new DynamicObject[]{progressInfo});
		return progressInfo.getPkValue();
	}



	/**
	 * Returns the live list, so callers see and can change the dispatcher's own list.
	 */
	public List<String> getCalTaskIds() {
		return this.calTaskIds;
	}

	public Long getTimestamp() {
		return this.timestamp;
	}

	public void setQuerySchemeId(Long querySchemeId) {
		this.querySchemeId = querySchemeId;
	}

	public Long getQuerySchemeId() {
		return this.querySchemeId;
	}



}
