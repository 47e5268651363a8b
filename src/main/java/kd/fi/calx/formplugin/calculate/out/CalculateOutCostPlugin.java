/*
 * Drives a form for outbound cost calculation: it keeps the header switches and the per-row cost
 * book, period, org, calculation range and material fields consistent, starts the background
 * calculation, and opens progress views afterwards. After the "distributcal" operation,
 * afterDoOperation hands the whole data entity to CalculateOutCostTaskDispatcher and leaves either
 * a timestamp or a task id in the page cache. viewProgress later reads that cached key to open
 * either a task list or a single progress page. The bill-number filter is held in two fields that
 * must stay in step: readable text in "billnofilter" and the serialized condition in
 * "billnofilterjson_tag". The text is written by the modal dialog callback and the JSON is cleared
 * whenever the text is emptied.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.helper.PermissionHelper;

/**
 * Registers itself as the F7 listener for the range, cost book and material fields, so one
 * beforeF7Select method filters all five pick lists by field name.
 */
public class CalculateOutCostPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Field key of the per-row calculation range; used both to fetch the control and to match the
     * F7 event.
     */
    private String CAL_RANGE = "calrange";

    /**
     * Only the "distributcal" operation reacts. Dispatching happens after the operation succeeds
     * and uses the full data entity, including its entries, together with the query scheme
     * currently selected in the view.
     */
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String opKey = event.getOperateKey();
        if ("distributcal".equals(opKey)) {
            DynamicObject calOutDyc = (DynamicObject)this.getModel().getDataEntity(true);
            CalculateOutCostTaskDispatcher dispatcher = new CalculateOutCostTaskDispatcher(calOutDyc);
            Long querySchemeId = (new QuerySchemeHolder(this.getView())).getCurSchemeId();
            dispatcher.setQuerySchemeId(querySchemeId);
            dispatcher.dispatch();
            // The concurrency switch decides what is cached for viewProgress. A concurrent run
            // caches only a timestamp, because it may create several tasks. A serial run caches
            // its first task id and opens that task's progress at once.
            Boolean isConcurrency = (Boolean)this.getModel().getValue("isconcurrency");
            if (isConcurrency != null && isConcurrency) {
                Long timestamp = dispatcher.getTimestamp();
                this.getPageCache().put("timestamp", timestamp.toString());
            } else {
                List<String> calTaskIds = dispatcher.getCalTaskIds();
                // Requires the dispatcher to have produced at least one task id; only the first
                // one is kept.
                String calTaskId = (String)calTaskIds.get(0);
                this.getPageCache().put("taskid", calTaskId);
                // Type "0" marks the progress page as opened automatically, and viewProgress
                // reopens it with "1".
                this.showProgress(calTaskId, "0");
            }

            OperationResult result = event.getOperationResult();
            result.setMessage(ResManager.loadKDString("出库核算已进入后台运算，请稍后查看计算结果。", "CalculateOutCostPlugin_7", "fi-calx-algox", new Object[0]));
            // The progress button stays hidden from afterBindData until a calculation has been
            // started on this page.
            this.getView().setVisible(true, new String[]{"bar_viewprogress"});
        }

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, new String[]{"bar_viewprogress"});
        // Marks the freshly bound model as unchanged, so the default values loaded here do not
        // count as user edits.
        this.getView().getModel().setDataChanged(false);
        // The two designated-outbound switches are mutually exclusive: whichever one is on
        // disables the other. propertyChanged enforces the same rule on later edits. Both values
        // must be non-null for the unboxing to work.
        Boolean desigoutweightedavgat = (Boolean)this.getModel().getValue("desigoutweightedavgat");
        Boolean coverdesigoutcost = (Boolean)this.getModel().getValue("coverdesigoutcost");
        if (desigoutweightedavgat.booleanValue()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"coverdesigoutcost"});
        }

        if (coverdesigoutcost.booleanValue()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"desigoutweightedavgat"});
        }

        // The cut-off date can be edited only while its enabling switch is on.
        Boolean costatenddateenable = (Boolean)this.getModel().getValue("costatenddateenable");
        if (!costatenddateenable.booleanValue()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"costatenddate"});
        }

    }

    public void registerListener(EventObject e) {
        BasedataEdit calRange = (BasedataEdit)this.getControl(this.CAL_RANGE);
        calRange.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = (BasedataEdit)this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit materialfrom = (BasedataEdit)this.getControl("materialfrom");
        materialfrom.addBeforeF7SelectListener(this);
        BasedataEdit materialto = (BasedataEdit)this.getControl("materialto");
        materialto.addBeforeF7SelectListener(this);
        BasedataEdit materialgroup = (BasedataEdit)this.getControl("materialgroup");
        materialgroup.addBeforeF7SelectListener(this);
        // Toolbar items feed itemClick, and the plain click on "billnofilter" opens the filter
        // dialog in click.
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addItemClickListeners(new String[]{"itemsbar"});
        this.addClickListeners(new String[]{"billnofilter"});
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String opKey = e.getProperty().getName();
        // Picking a cost book refills that row's period and org from the book. Clearing it blanks
        // them. Either way the row's calculation range is reset, because ranges are filtered by
        // cost book in beforeF7Select.
        if (opKey.equals("costaccount")) {
            ChangeData[] changeSet = e.getChangeSet();
            int rowIndex = changeSet[0].getRowIndex();
            DynamicObject costaccountInfo = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("costaccount");
            // beginInit and endInit wrap the programmatic writes, and the affected fields are
            // refreshed explicitly with updateView afterwards.
            this.getModel().beginInit();
            if (costaccountInfo == null) {
                this.getModel().setValue("period", null, rowIndex);
                this.getModel().setValue("calorg", null, rowIndex);
            } else {
                DynamicObject currentInfo = PeriodHelper.getCurrentPeriod(costaccountInfo.getLong("id"));
                // A book with no current period cannot take part. endInit is called before
                // throwing so the model does not stay in init mode after the exception.
                if (currentInfo == null) {
                    String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”尚未初始化完成，不能参与出库核算。", "CalculateOutCostPlugin_17", "fi-calx-algox", new Object[0]), costaccountInfo.getString("name"));
                    this.getModel().endInit();
                    throw new KDBizException(msg);
                }

                this.getModel().setValue("period", currentInfo.getLong("id"), rowIndex);
                this.getModel().setValue("calorg", costaccountInfo.getDynamicObject("calorg"), rowIndex);
            }

            this.getModel().setValue("calrange", (Object)null, rowIndex);
            this.getView().updateView("calrange", rowIndex);
            this.getView().updateView("period", rowIndex);
            this.getView().updateView("begindate", rowIndex);
            this.getView().updateView("enddate", rowIndex);
            this.getView().updateView("calorg", rowIndex);
            // The cost book decides each row's org, and the org decides needCheckPreCost, so the
            // enable state of the check items is recomputed here.
            this.setCheckItemEnable();

            this.getModel().endInit();
        } else if (opKey.equals("cbxwriterpt")) {
            // Turning the write-report switch on also ticks and enables the error-report switch.
            // Turning it off unticks and locks it.
            boolean cbxwriterpt = this.getModel().getDataEntity().getBoolean("cbxwriterpt");
            this.getModel().beginInit();
            if (cbxwriterpt) {
                this.getModel().getDataEntity().set("cbxwriteerrrpt", Boolean.TRUE);
                this.getView().setEnable(Boolean.TRUE, new String[]{"cbxwriteerrrpt"});
            } else {
                this.getModel().getDataEntity().set("cbxwriteerrrpt", Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, new String[]{"cbxwriteerrrpt"});
            }

            this.getModel().endInit();
            this.getView().updateView("cbxwriteerrrpt");
        } else if (opKey.equals("materialfrom")) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                this.materialFromChange(changeSet[0].getRowIndex());
            }
        } else if (opKey.equals("materialgroup")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().beginInit();
            this.getModel().setValue("materialfrom", null, rowIndex);
            this.getModel().setValue("materialto", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("materialfrom", rowIndex);
            this.getView().updateView("materialto", rowIndex);
        } else if (opKey.equals("materialto")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().beginInit();
            this.getModel().setValue("materialgroup", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("materialgroup", rowIndex);
        } else if (opKey.equals("desigoutweightedavgat")) {
            boolean desigoutweightedavgat = this.getModel().getDataEntity().getBoolean("desigoutweightedavgat");
            this.getModel().beginInit();
            if (desigoutweightedavgat) {
                this.getModel().getDataEntity().set("coverdesigoutcost", Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, new String[]{"coverdesigoutcost"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"coverdesigoutcost"});
            }

            this.getModel().endInit();
            this.getView().updateView("coverdesigoutcost");
        } else if (opKey.equals("coverdesigoutcost")) {
            // Mirror of the branch above. The local name is reused, but it holds the
            // "coverdesigoutcost" value.
            boolean desigoutweightedavgat = this.getModel().getDataEntity().getBoolean("coverdesigoutcost");
            this.getModel().beginInit();
            if (desigoutweightedavgat) {
                this.getModel().getDataEntity().set("desigoutweightedavgat", Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, new String[]{"desigoutweightedavgat"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"desigoutweightedavgat"});
            }

            this.getModel().endInit();
            this.getView().updateView("desigoutweightedavgat");
        } else if (opKey.equals("costatenddateenable")) {
            // Enabling the cut-off date fills an empty date with the previous day. Field 5 is
            // Calendar.DATE, so one day is taken off the current server time. Disabling the date
            // clears any value.
            boolean costatenddateenable = this.getModel().getDataEntity().getBoolean("costatenddateenable");
            this.getModel().beginInit();
            if (costatenddateenable) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"costatenddate"});
                Object costatenddate = this.getModel().getValue("costatenddate");
                if (costatenddate == null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(5, -1);
                    Date previousDay = calendar.getTime();
                    this.getModel().setValue("costatenddate", previousDay);
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"costatenddate"});
                this.getModel().getDataEntity().set("costatenddate", null);
            }

            this.getModel().endInit();
            this.getView().updateView("costatenddate");
        } else if ("billnofilter".equals(opKey)) {
            String filter = (String)this.getModel().getValue(opKey);
            if (StringUtils.isEmpty(filter)) {
                this.getModel().setValue("billnofilterjson_tag", null);
            }
        }

    }

    /**
     * Sets the range end from the multi-select "materialfrom" of one row. With two or more
     * materials the end is cleared and locked, since the start list already names the set. With
     * exactly one, the end defaults to that same material, making a one-item range. With none, the
     * end is cleared. In both of the last two cases the end stays editable. The group is always
     * cleared.
     */
    private void materialFromChange(int rowIndex) {
        DynamicObject entry = (DynamicObject)this.getModel().getEntryEntity("entry").get(rowIndex);
        DynamicObjectCollection materialFrom = entry.getDynamicObjectCollection("materialfrom");
        int size = materialFrom.size();
        this.getModel().beginInit();
        this.getModel().setValue("materialgroup", null, rowIndex);
        if (size > 1) {
            this.getModel().setValue("materialto", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"materialto"});
        } else {
            if (materialFrom.size() == 1) {
                // Each element of the multi-select collection wraps the chosen material under
                // "fbasedataid", and its primary key becomes the range end.
                this.getModel().setValue("materialto", ((DynamicObject)materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue(), rowIndex);
            } else {
                this.getModel().setValue("materialto", (Object)null, rowIndex);
            }

            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"materialto"});
        }

        this.getModel().endInit();
        this.getView().updateView("materialto", rowIndex);
        this.getView().updateView("materialgroup", rowIndex);
    }

    /**
     * Restricts each F7 list before it opens. The row index comes from the event, so the filter
     * uses the values of the row being edited.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        int rowIndex = event.getRow();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // Ranges are offered only for the row's own cost book, with status "C" and enable "1".
        // Without a cost book the pick list is refused with a message.
        if (this.CAL_RANGE.equals(sourceID)) {
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount", rowIndex);
            if (costAccount == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入成本账簿。", "CalculateOutCostPlugin_6", "fi-calx-algox", new Object[0]));
            }

            QFilter qf = new QFilter("costaccount.id", "=", costAccount.getPkValue());
            qf.and(new QFilter("status", "=", "C"));
            qf.and(new QFilter("enable", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qf);
        } else if ("costaccount".equals(sourceID)) {
            // Cost books are taken from "cal_sysctrlentity" entries that are enabled and whose
            // book is enabled. They are limited to the orgs the user holds the given permission on
            // for "cal_out_calculate". A null org list adds no org limit.
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_out_calculate", "47150e89000000ac");
            QFilter q = new QFilter("entry.costaccount.enable", "=", "1");
            q.and("entry.isenabled", "=", true);
            if (list != null) {
                q.and(new QFilter("org", "in", list));
            }

            DynamicObjectCollection sysEntitys = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", q.toArray());
            Set<Long> endInitCostAccountIds = new HashSet(16);
            Iterator iterator = sysEntitys.iterator();

            while(iterator.hasNext()) {
                DynamicObject info = (DynamicObject)iterator.next();
                endInitCostAccountIds.add(info.getLong("entry.costaccount"));
            }

            // When no book qualifies, the filter id = -1 is used, so the list opens empty instead
            // of unfiltered.
            QFilter qf = new QFilter("id", "=", -1L);
            if (!endInitCostAccountIds.isEmpty()) {
                qf = new QFilter("id", "in", endInitCostAccountIds);
            }

            showParameter.getListFilterParameter().setFilter(qf);
        } else if ("materialfrom".equals(sourceID) || "materialto".equals(sourceID)) {
            // Material lists are opened with approved-only display switched off.
            showParameter.setShowApproved(false);
            showParameter.getListFilterParameter();
        }

    }

    /**
     * Handles the toolbar items: "bar_viewprogress" reopens progress, and "openall" or "closeall"
     * tick or untick the check rows and then reapply their enable state.
     */
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        if ("bar_viewprogress".equals(e.getItemKey())) {
            this.viewProgress();
        } else if ("openall".equals(e.getItemKey())) {
            this.changeCheckEntryStatus(true);
            this.setCheckItemEnable();
        } else if ("closeall".equals(e.getItemKey())) {
            this.changeCheckEntryStatus(false);
            this.setCheckItemEnable();
        }

    }

    /**
     * Chooses the progress view from the current concurrency switch. If the switch was changed
     * after starting, the cached key may not match, and the lookup then ends in the not-found tip.
     */
    private void viewProgress() {
        Boolean isConcurrency = (Boolean)this.getModel().getValue("isconcurrency");
        if (isConcurrency) {
            this.showProgressList();
        } else {
            String taskId = (String)this.getPageCache().get("taskid");
            this.showProgress(taskId, "1");
        }

    }

    /**
     * Concurrent runs are found by their shared timestamp, stored as "calnumber", with task type
     * "A". The list opens with the same filter in a new main tab, but only if at least one such
     * task exists.
     */
    private void showProgressList() {
        String timestamp = (String)this.getPageCache().get("timestamp");
        if (timestamp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到计算任务。", "CalculateOutCostPlugin_13", "fi-calx-algox", new Object[0]));
        } else {
            QFilter calTaskFilter = new QFilter("calnumber", "=", timestamp);
            calTaskFilter.and("tasktype", "=", "A");
            DynamicObjectCollection progressInfo = QueryServiceHelper.query("cal_task", "id", calTaskFilter.toArray());
            if (progressInfo != null && !progressInfo.isEmpty()) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cal_task");
                showParameter.getListFilterParameter().setFilter(calTaskFilter);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未找到计算任务。", "CalculateOutCostPlugin_13", "fi-calx-algox", new Object[0]));
            }

        }
    }

    /**
     * Shows the progress record of a single task in view mode. The task id must be numeric,
     * because it is parsed with Long.valueOf. A missing id or a missing progress row produces the
     * same not-found tip.
     */
    private void showProgress(String taskId, String type) {
        if (taskId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到计算任务。", "CalculateOutCostPlugin_13", "fi-calx-algox", new Object[0]));
        } else {
            DynamicObject progressInfo = QueryServiceHelper.queryOne("cal_progress", "id", new QFilter("taskid", "=", Long.valueOf(taskId)).toArray());
            if (progressInfo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到计算任务。", "CalculateOutCostPlugin_13", "fi-calx-algox", new Object[0]));
            } else {
                BillShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("cal_progress");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setPkId(progressInfo.get("id"));
                // The type and task id travel as custom parameters, so the progress form knows
                // whether it was opened automatically ("0") or on request ("1").
                showParameter.setCustomParam("type", type);
                showParameter.setCustomParam("taskId", taskId);
                this.getView().showForm(showParameter);
            }

        }
    }

    /**
     * Sets "ischeck" on every check row, with one exception. Rows whose check item number is empty
     * or equal to "CALOUT-ITEM-06" are changed only when needCheckPreCost is false, so those rows
     * keep their current tick while the pre-cost check is required. The model rows are edited
     * directly, so the entry is refreshed once at the end.
     */
    private void changeCheckEntryStatus(boolean isOpen) {
        DynamicObjectCollection checkEntry = this.getModel().getEntryEntity("checkentry");
        Iterator iterator = checkEntry.iterator();

        while(true) {
            while(true) {
                while(iterator.hasNext()) {
                    DynamicObject item = (DynamicObject)iterator.next();
                    String number = item.getString("checkitem.number");
                    if (!StringUtils.isEmpty(number) && !"CALOUT-ITEM-06".equals(number)) {
                        item.set("ischeck", isOpen);
                    } else if (!this.needCheckPreCost()) {
                        item.set("ischeck", isOpen);
                    }
                }

                this.getView().updateView("checkentry");
                return;
            }
        }
    }

    /**
     * Returns true as soon as any entry row has an org whose cached "deleteprecostadj" parameter
     * is true or unset. Rows without an org are skipped, and an empty entry gives false. For
     * example, with two rows whose orgs have false and true, the loop stops at the second row and
     * returns true.
     */
    private boolean needCheckPreCost() {
        boolean needCheckPreCost = false;
        int mainRowCount = this.getModel().getEntryRowCount("entry");

        for(int i = 0; i < mainRowCount; ++i) {
            DynamicObject entry = (DynamicObject)this.getModel().getEntryEntity("entry").get(i);
            Long calOrgId = entry.getDynamicObject("calorg") == null ? null : entry.getDynamicObject("calorg").getLong("id");
            if (calOrgId != null) {
                AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
                Boolean deleteprecostadj = (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(appParam, "deleteprecostadj");
                if (deleteprecostadj == null || deleteprecostadj) {
                    needCheckPreCost = true;
                    break;
                }
            }
        }

        return needCheckPreCost;
    }

    /**
     * Only the "CALOUT-ITEM-06" row has its enable state changed. It is locked while
     * needCheckPreCost is true and unlocked otherwise. Every row is still refreshed.
     */
    private void setCheckItemEnable() {
        int entryRowCount = this.getModel().getEntryRowCount("checkentry");

        for(int i = 0; i < entryRowCount; ++i) {
            DynamicObject entry = (DynamicObject)this.getModel().getEntryEntity("checkentry").get(i);
            String checkItemNumber = entry.getDynamicObject("checkitem") == null ? null : entry.getDynamicObject("checkitem").getString("number");
            this.getModel().beginInit();
            if (checkItemNumber != null && checkItemNumber.length() != 0 && "CALOUT-ITEM-06".equals(checkItemNumber)) {
                if (this.needCheckPreCost()) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"ischeck"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"ischeck"});
                }
            }

            this.getModel().endInit();
            this.getView().updateView("ischeck", i);
        }

    }

    /**
     * Opens the bill filter dialog as a modal form for the "cal_costrecord_subentity" entity,
     * seeded with the previously saved JSON. The callback's action id is the field key, which is
     * how closedCallBack recognises the reply.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if (source instanceof TextEdit && "billnofilter".equals(fieldKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cal_billfilter");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            String filterstr = (String)this.getModel().getValue(fieldKey + "json_tag");
            showParameter.getCustomParams().put("entityNumber", "cal_costrecord_subentity");
            showParameter.getCustomParams().put("billfilterstr", filterstr);
            showParameter.getCustomParams().put("filtertype", "billnofilter");
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * A null return, as when the dialog closes without data, leaves both fields unchanged. An
     * empty "filter" clears both fields. Otherwise the JSON is deserialized into a FilterCondition
     * and turned into readable text.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String fieldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            if ("billnofilter".equals(fieldKey)) {
                Map<String, Object> returnDataMap = (Map)returnData;
                if (returnData != null && !StringUtils.isEmpty((String)returnDataMap.get("filter"))) {
                    String filter = (String)returnDataMap.get("filter");
                    FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filter, FilterCondition.class);
                    CRCondition condition = new CRCondition();
                    condition.setFilterCondition(filterCondition);
                    String exprTran = this.tranFormula(condition, "cal_costrecord_subentity");
                    // The display text is capped at 500 characters plus "...". For example, a
                    // 620-character description is stored as its first 500 characters followed by
                    // "...", 503 in all. The full condition is kept untruncated in the JSON field.
                    exprTran = exprTran.length() > 500 ? exprTran.substring(0, 500) + "..." : exprTran;
                    this.getModel().setValue(fieldKey, exprTran);
                    this.getModel().setValue(fieldKey + "json_tag", filter);
                } else {
                    this.getModel().setValue(fieldKey, "");
                    this.getModel().setValue(fieldKey + "json_tag", "");
                }
            }

        }
    }

    /**
     * Builds the readable form of a condition with FilterBuilder against the entity's metadata,
     * using the second script element as the description. Only that one element is ever added, so
     * the join leaves it unchanged. The argument must be a CRCondition, and a condition with no
     * filter rows yields an empty string.
     */
    private String tranFormula(CRFormula formulaObj, String entityNumber) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList();
            if (StringUtils.isNotEmpty(scripts[1])) {
                descs.add(scripts[1]);
            }

            return String.join(ResManager.loadKDString("且", "CalculateOutCostPlugin_27", "fi-calx-algox", new Object[0]), descs);
        } else {
            return "";
        }
    }
}
