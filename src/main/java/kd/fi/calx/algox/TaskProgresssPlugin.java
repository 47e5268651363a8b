/*
 * Drives the progress dialog of a calculation task. On binding it hides btn_close, starts the
 * progress bar and colours the step grid. On each progress tick the listener refreshes the form,
 * reads taskid and progress from the model and updates the label; at 100 it stops the bar and
 * swaps btn_close1 for btn_close. The detail operation opens, for the selected step row, either a
 * data check result bill or the cal_showresult form listing that step's errors.
 */
package kd.fi.calx.algox;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskProgresssPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String CALC_PROGRESSBAR = "progressbarap";
    /**
     * Check task ids used as the checktask filter when opening the results of the before-check and
     * after-check steps.
     */
    private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;
    private static final Long CHECKAFTERTASK_ID = 1234050040448761856L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) this.getView().getControl(CALC_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The close button stays hidden until onProgress sees 100 percent.
        this.getView().setVisible(false, "btn_close");
        start();
        updateStatusColor();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The refresh operation runs before taskid and progress are read from the model.
        getView().invokeOperation("refresh");

        int progress = 0;
        long taskId = (long) getModel().getValue("taskid");
        // A task id of 0 is reported as 100, so the dialog goes straight to its finished state.
        if (taskId == 0) {
            progress = 100;// 没有任务时直接视为完成
        } else {
            progress = (int) getModel().getValue("progress");

        }

        progressEvent.setProgress(progress);
        // On completion the bar is stopped, the label shows the finished text and btn_close
        // replaces btn_close1.
        if (progress == 100) {
            ProgressBar progressBar = (ProgressBar) this.getView().getControl(CALC_PROGRESSBAR);
            ((Label) this.getView().getControl("labelap")).setText(ResManager.loadKDString("计算完成", TaskProgresssPlugin.class.getSimpleName() + '_' + '4', "fi-calx-algox", new Object[0]));
            this.getView().setVisible(true, "btn_close");
            this.getView().setVisible(false, "btn_close1");
            progressBar.stop();
        } else {
            ((Label) this.getView().getControl("labelap")).setText(ResManager.loadKDString("计算进行", TaskProgresssPlugin.class.getSimpleName() + '_' + '3', "fi-calx-algox", new Object[0]));
        }
        // Statuses may have changed with the refresh, so the colours are reapplied on every tick.
        updateStatusColor();
    }

    /**
     * Builds one colour style for each row's status cell and one font-size style for its operation
     * column, then applies the whole list to the grid in one call.
     */
    private void updateStatusColor() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entry");
        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        List<CellStyle> csList = new ArrayList<>(16);
        for (DynamicObject row : entry) {
            CellStyle cs = new CellStyle();
            String status = row.getString("status");
            cs.setForeColor(getColorByStatus(status));
            cs.setFieldKey("status");
            // seq counts from 1 while grid rows count from 0, so seq 3 styles row 2.
            cs.setRow(row.getInt("seq") - 1);
            csList.add(cs);
            // Only B and E rows show the operation column at font size 11; every other row gets
            // font size 0 there.
            if ("B".equals(status) || "E".equals(status)) {
                cs = new CellStyle();
                cs.setFieldKey("operationcolumnap");
                cs.setRow(row.getInt("seq") - 1);
                cs.setFontSize(11);
                csList.add(cs);
            } else {
                cs = new CellStyle();
                cs.setFieldKey("operationcolumnap");
                cs.setRow(row.getInt("seq") - 1);
                cs.setFontSize(0);
                csList.add(cs);
            }

        }

        grid.setCellStyle(csList);
    }

    private String getColorByStatus(String status) {
        // Maps the status codes A to E to text colours; any other code gets the same red as B.
        switch (status) {
            case "A":
                return "#1BA854";
            case "B":
                return "#FB2323";
            case "C":
                return "#276FF5";
            case "D":
                return "#666666";
            case "E":
                return "#FF991C";
            default:
                return "#FB2323";
        }
    }

    @SuppressWarnings("nls")
    private void start() {
        ProgressBar progressBar = (ProgressBar) this.getView().getControl(CALC_PROGRESSBAR);
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        String text = ResManager.loadKDString("开始计算","TaskProgresssPlugin_1",  "fi-calx-algox", new Object[0]);
        // Type "1" shows the task search text instead of the start text; the bar is reset to 0
        // before it starts.
        if ("1".equals(type)) {
            text = ResManager.loadKDString("开始查找任务","TaskProgresssPlugin_2", "fi-calx-algox", new Object[0]);
        }
        ((Label) this.getView().getControl("labelap")).setText(text);
        progressBar.setPercent(0);
        progressBar.start();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("detail".equals(key)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entry");
            String status = (String) getModel().getValue("status", rowIndex);
            Long stepId = ((DynamicObject) getModel().getValue("step", rowIndex)).getLong("id");
            // The selected row's step is matched against the two check step ids, and these steps
            // are handled even when their status is not B.
            boolean isBeforeCheckStep = Long.valueOf(1229515981550833664L).compareTo(stepId) == 0;
            boolean isAfterCheckStep = Long.valueOf(1234070852702711808L).compareTo(stepId) == 0;
            // For status D, the check steps explain that no check was run, and other steps say
            // that only failed steps have details.
            if ("D".equals(status)) {
                if (isBeforeCheckStep || isAfterCheckStep) {
                    getView().showTipNotification(ResManager.loadKDString("本次未对出库核算进行合法性检查，没有检查结果。", "TaskProgresssPlugin_5", "fi-calx-algox", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("非失败状态的步骤不支持详情查看。", "TaskProgresssPlugin_0", "fi-calx-algox", new Object[0]));
                }
            } else if ("B".equals(status) || isBeforeCheckStep || isAfterCheckStep) {
                if (isBeforeCheckStep) {
                    // 查看检查结果
                    showCheckResultByTaskId(CHECKBEFORETASK_ID);
                } else if (isAfterCheckStep) {
                    showCheckResultByTaskId(CHECKAFTERTASK_ID);
                } else {
                    // The row's entry id is passed as a string in the entryid custom parameter of
                    // a modal cal_showresult form.
                    long entryId = (long) getModel().getValue("entry.id", rowIndex);
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setAppId("calx");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setFormId("cal_showresult");
                    parameter.setCustomParam("entryid", String.valueOf(entryId));
                    getView().showForm(parameter);
                }

            } else {
                getView().showTipNotification(ResManager.loadKDString("非失败状态的步骤不支持详情查看。", "TaskProgresssPlugin_0", "fi-calx-algox", new Object[0]));
            }
        }

    }

    private void showCheckResultByTaskId(Long checkTaskId) {
        // The plan id comes from the taskId custom parameter and must parse as a long. The result
        // opens read-only in a new main tab only when a cal_datacheck_result row matches both the
        // plan and the check task; otherwise nothing is shown.
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
        QFilter q = new QFilter("checkplan", "=", Long.parseLong(taskId));
        q.and("checktask", "=", checkTaskId);
        DynamicObject checkResult = QueryServiceHelper.queryOne("cal_datacheck_result", "id", q.toArray());
        if (checkResult != null) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(checkResult.getLong("id"));
            showParameter.setFormId("cal_datacheck_result");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
    }


}
