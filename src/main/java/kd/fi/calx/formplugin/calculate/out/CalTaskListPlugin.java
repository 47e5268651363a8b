/*
 * Drives the cost-calculation task list, turning clicks into drill-through views and narrowing
 * what the list and its filter fields show. A hyperlink on the progress column opens the task's
 * progress record, while two toolbar items open filtered lists of data-check results or materials
 * for exactly one selected task. setFilter adds a fixed task-type condition when the page was
 * opened with pageType "A". registerListener must run first so that beforeF7Select is called for
 * the filter container. That method and filterColumnSetFilter both limit query-scheme fields to
 * the form id from getEntity.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;

/**
 * 成本核算任务列表插件
 *
 */
public class CalTaskListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Only written to when the material drill-through cannot deserialize the task's parameter tag.
     */
    private static final Log logger = LogFactory.getLog(CalTaskListPlugin.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 用于跳转进度页面查看核算进度
        String fieldName = args.getFieldName();
        // Only the progress column is intercepted; other hyperlink columns keep the default
        // behaviour because args is not cancelled for them.
        if (fieldName.equals("progress_progress")) {
            // 任务
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            // Cancels the default hyperlink handling so that only the progress form below is
            // opened.
            args.setCancel(true);
            String entityName = ((ListView) this.getView()).getBillFormId();
            // Reads the progress value of the focused task from the list's own entity, using the
            // focused row's primary key.
            DynamicObject selectRowEntry = QueryServiceHelper.queryOne(entityName, "progress",
                    new QFilter("id", "=", pkId).toArray());
            Long progress = selectRowEntry.getLong("progress");
            // 进度为空直接返回
            if (progress == 0L) {
                return;
            }
            // 显示子表单
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cal_progress");
            // 通过修改此ID 以打开进度表单,同时传入任务ID
            showParameter.setPkId(progress);
            showParameter.setCustomParam("taskId", String.valueOf(pkId));

            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Both toolbar actions need exactly one selection: two or more ids throw a message, zero
        // ids return silently, and one id proceeds.
        Object[] ids = selectedRows.getPrimaryKeyValues();

        // 校验联查数据
        if ("bar_checkresult".equals(key)) {
            if (ids.length > 1) {
                throw new KDBizException(ResManager.loadKDString("请仅选择一条任务联查结果。", "CalculateReStartOP_16", "fi-calx-algox", new Object[0]));
            } else if (ids.length != 1) {
                return;
            }
            // Assumes the list's primary keys are Long values.
            Long taskId = (Long) ids[0];
            // 由任务找检查结果
            QFilter q = new QFilter("checkplan", "=", taskId);
            // Check results are linked to the task through their checkplan field.
            DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_datacheck_result", "id,entryentity.entrystatus", q.toArray(), null);
            if (checkResultDataSet.isEmpty()) {
                // The dataset is closed before any exception is thrown. With no results, the
                // message depends on siblings: if three tasks share this calnumber and the
                // selected one is not the main task, the user is told to query through the main
                // task; otherwise "no check result" is shown.
                checkResultDataSet.close();
                DynamicObject selectTask = QueryServiceHelper.queryOne("cal_task", "calnumber,ismaintask",
                        new QFilter("id", "=", taskId).toArray());
                String calNum = selectTask.getString("calnumber");
                boolean isMainTask = selectTask.getBoolean("ismaintask");
                DynamicObjectCollection tasks = QueryServiceHelper.query("cal_task", "id",
                        new QFilter("calnumber", "=", calNum).toArray());
                // 提示无检查结果
                if (tasks.size() > 1 && !isMainTask) {
                    throw new KDBizException(ResManager.loadKDString("请通过主任务进行联查检查结果。", "CalculateReStartOP_17", "fi-calx-algox", new Object[0]));
                } else {
                    throw new KDBizException(ResManager.loadKDString("无检查结果。", "CalculateReStartOP_18", "fi-calx-algox", new Object[0]));
                }
            }
            Set<Long> resultIds = new HashSet<>(2);
            try {
                // The finally block closes the dataset even if reading a row fails.
                for (Row result : checkResultDataSet) {
                    resultIds.add(result.getLong("id"));
                }
            } finally {
                checkResultDataSet.close();
            }
            // Opens the check-result list restricted to the collected ids in a new main tab.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cal_datacheck_result");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "in", resultIds));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 不显示过滤面板
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            this.getView().showForm(showParameter);
        } else if ("bar_material".equals(key)) {  // 联查对应物料
            if (ids.length > 1) {
                throw new KDBizException(ResManager.loadKDString("请仅选择一条任务联查结果。", "CalculateReStartOP_16", "fi-calx-algox", new Object[0]));
            } else if (ids.length != 1) {
                return;
            }
            Long taskId = (Long) ids[0];
            // 取标签缓存
            DynamicObject taskInfo = QueryServiceHelper.queryOne("cal_task", "params_tag",
                    new QFilter("id", "=", taskId).toArray());
            // params_tag holds the task's calculation parameters as JSON.
            String params_tag = taskInfo.getString("params_tag");
            CalCulateOutParams params = null;
            try {
                // 反序列化
                params = JSONUtils.cast(params_tag, CalCulateOutParams.class);
            } catch (IOException e1) {
                // A deserialization failure is only logged; params stays null, and the method
                // returns without opening anything.
                logger.error("联查物料反序列化报错", e1);
            }
            if (params == null) {
                return;
            }
            // 取出物料
            Collection<CalCulateOutParamEntry> paramsEntry = params.getEntrys().values();
            // Unions the material ids of every entry and skips entries whose set is null. The
            // HashSet drops duplicates, so entries {1,2} and {2,3} give {1,2,3}.
            Set<Object> materialIds = new HashSet<>(16);
            for (CalCulateOutParamEntry calCulateOutParamEntry : paramsEntry) {
                Set<Object> set = calCulateOutParamEntry.getMaterialIdSet();
                if (set != null) {
                    materialIds.addAll(set);
                }
            }
            // With no materials collected, no list is opened.
            if (materialIds.isEmpty()) {
                return;
            }
            // Opens the material list restricted to the collected ids, again with the filter
            // panels hidden.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bd_material");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "in", materialIds));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 不显示过滤面板
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 初始化时，固定过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only pageType "A" adds the condition tasktype = "A"; a missing or different value leaves
        // the list unfiltered by task type.
        String pageType = (String) formShowParameter.getCustomParams().get("pageType");
        if ("A".equals(pageType)) {
            QFilter filter = new QFilter("tasktype", "=", "A");
            e.getQFilters().add(filter);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filtergridview = this.getControl("filtercontainerap");
        // Registering here is what makes beforeF7Select run for F7 fields in the filter container.
        filtergridview.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        //只过滤当前表单过滤方案
        if (fieldName.contains("queryscheme")) {
            // Keeps only query schemes whose formid equals the value from getEntity.
            QFilter entityFilter = new QFilter("formid", "=", this.getEntity());
            args.getQFilters().add(entityFilter);
        }
    }

    /**
     * 只过滤当前表单过滤方案，且为公共方案和自己个人方案
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        String fieldName = e.getFieldName();
        //只过滤当前表单过滤方案
        if (fieldName.contains("queryscheme")) {
            QFilter entityFilter = new QFilter("formid", "=", this.getEntity());
            // Applies the same formid restriction when a query scheme is picked through F7.
            e.getQfilters().add(entityFilter);
            // Also sets the custom parameter nosplituser to "true", but only for query-scheme
            // fields.
            e.getCustomParams().put("nosplituser", "true");
        }
    }

    private String getEntity() {
        // Fixed form id shared by both query-scheme filters, so changing it here changes both
        // together.
        return "cal_out_calculate";
    }
}
