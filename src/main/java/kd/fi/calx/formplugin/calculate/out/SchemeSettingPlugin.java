/*
 * Drives a calculation scheme settings form. It loads saved schemes into a scheme grid, and when a
 * scheme is selected, added or reset it refreshes the main "entry" rows and rebuilds the
 * "checkentry" check-item list from fixed data-check tasks. Refreshing "entry" means dropping rows
 * with disabled cost accounts, filling current periods and locking material destination. Scheme
 * loading and saving go through a QuerySchemeHolder built fresh over the current view at each
 * event. needCheckPreCost reads each row's accounting organization parameter to decide whether the
 * item numbered CALOUT-ITEM-06 is forced on and greyed out. A page-cache flag "isclose" links the
 * unsaved-changes prompt in beforeClosed with its answer in confirmCallBack.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

public class SchemeSettingPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String SAVE_SCHEME_OP_KEY = "savescheme";
    private static final String DELETE_SCHEME_OP_KEY = "deletescheme";
    private static final String ADD_SCHEME_OP_KEY = "addscheme";
    /**
     * Compared verbatim with the operate key in afterDoOperation, so it must equal the form's
     * operation key exactly as spelled here.
     */
    private static final String RESET_SCHEME_OP_KEY = "resetcheme";

    private String schemeEntryKey = "scheme_entry";

    private static final String BUTTONAP_KEY = "buttonap";

    /**
     * Both reloadCheckItemList and setCheckItem query the data-check tasks with exactly these ids,
     * so changing the set changes both check lists alike.
     */
    private final static Long[] CHECKTASK_ID = {1228995490352290816L,
            1234050040448761856L }; // 数据检查任务ID


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The holder keeps no state of its own between events; each handler builds a new one over
        // the current view.
        QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
        holder.initSchemesList();// 界面初始化载入方案并默认选中一个方案

        // Runs after the scheme list is loaded; needCheckPreCost inside it reads whatever entry
        // rows the model holds at this point.
        reloadCheckItemList();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
        holder.setDefaultScheme();// 界面初始化载入方案并默认选中一个方案
        // Cleans up and fills defaults for the default scheme's rows before the dirty flag is
        // cleared below.
        afterSelScheme();

        // Values written by afterSelScheme would otherwise mark the model dirty and make
        // beforeClosed prompt about unsaved changes the user never made.
        getView().getModel().setDataChanged(false);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entryGrid = this.getView().getControl(this.schemeEntryKey);
        entryGrid.addRowClickListener(this);

        Button defaultBtn = this.getView().getControl(BUTTONAP_KEY);
        // The button's clicks arrive in click below, which must check the source key because other
        // clickable controls may share the handler.
        defaultBtn.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();

        // 适用于以下设置的弹窗
        if (BUTTONAP_KEY.equals(source.getKey())) {

            EntryGrid entryGrid = this.getView().getControl(this.schemeEntryKey);

            // With no scheme row selected the click does nothing; otherwise only the first
            // selected row is selected again.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            entryGrid.selectRows(selectRows[0]);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);

        // A missing operation result is treated like a failure, so no follow-up work runs.
        if (event.getOperationResult() == null || !event.getOperationResult().isSuccess())
            return;

        String opKey = event.getOperateKey();

        if (SAVE_SCHEME_OP_KEY.equals(opKey)) {
            QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
            holder.saveScheme();
        }
        else if (DELETE_SCHEME_OP_KEY.equals(opKey)) {
            // Deleting needs a selected scheme row; without one a tip is shown and the operation's
            // own success message is suppressed, since nothing was deleted.
            int[] selectRows = ((EntryGrid)this.getView().getControl(this.schemeEntryKey)).getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要删除的方案。", "QuerySchemeHolder_0", "fi-calx-algox", new Object[0]));
                event.getOperationResult().setShowMessage(false);
                return;
            }
            QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
            holder.deleteScheme();
        }
        else if (ADD_SCHEME_OP_KEY.equals(opKey)) {
            QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
            holder.addScheme();
            // Adding a scheme rebuilds the check list from task defaults, so ticks from the
            // previous scheme are not carried over.
            reloadCheckItemList();
        }
        else if (RESET_SCHEME_OP_KEY.equals(opKey)) {
            QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
            holder.resetScheme();
            // Reset likewise reloads check items from the tasks, discarding the user's ticks.
            reloadCheckItemList();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        String key = ((EntryGrid)e.getSource()).getKey();

        // Only clicks on the scheme grid switch schemes; the order is load scheme, clean rows and
        // defaults, rebuild check items, clear dirty flag, then set lock states.
        if (this.schemeEntryKey.equals(key)) {
            QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
            holder.setScheme(e.getRow());

            afterSelScheme();

            setCheckItem();
            // Cleared before setCheckItemEnable so the automatic switch does not count as a user
            // edit.
            getView().getModel().setDataChanged(false);

            setCheckItemEnable();

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        // Yes stores true and closes; the close re-enters beforeClosed, which sees the flag and
        // lets it through. Cancel stores false so the next close prompts again; any other result
        // stores true.
        if (e.getCallBackId().equals("close")) {
            boolean isClose = true;
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().getPageCache().put("isclose", String.valueOf(true));
                this.getView().close();
            }
            else if (MessageBoxResult.Cancel.equals(result)) {
                isClose = false;
            }
            // Also runs after a Yes, writing true a second time.
            this.getView().getPageCache().put("isclose", String.valueOf(isClose));
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        boolean isDataChange = this.getModel().getDataChanged();
        // Set only by confirmCallBack; when true, a dirty model no longer blocks closing.
        boolean isClose = "true".equals(this.getView().getPageCache().get("isclose"));
        if (isDataChange && !isClose) {
            // 更改提示
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "BillView_0", "bos-form-mvc"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "BillView_1", "bos-form-mvc"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close", this);
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "BillView_2",
                    "bos-form-mvc");
            this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, callBackListener,
                    btnNameMaps);
            // Always cancels this close attempt; the real close happens only from the Yes branch
            // of confirmCallBack.
            e.setCancel(true);
        }
    }

    /**
     * reload校验条目
     *
     * */
    private void reloadCheckItemList() {
        String entryKey = "checkentry";
        // Returns one flattened row per task entry, ordered by purpose then check-item number, so
        // row positions follow that order.
        DynamicObjectCollection checkItems = QueryServiceHelper.query("cal_datacheck_task",
                "purpose,entryentity.checkitem,entryentity.checkitem.number,entryentity.entryenable,entryentity.level",
                new QFilter("id", "in", CHECKTASK_ID).toArray(), "purpose asc,entryentity.checkitem.number asc");
        // With no task entries, the current check list is left as it is instead of being cleared.
        if (checkItems.isEmpty()) {
            return;
        }
        getModel().deleteEntryData(entryKey);// 清空校验条目
        // Rows are created in one batch and filled by index, keeping each model row aligned with
        // the query row of the same position.
        getModel().batchCreateNewEntryRow(entryKey, checkItems.size());
        int row = 0;
        for (DynamicObject item : checkItems) {
            this.getModel().setValue("purpose", item.getString("purpose"), row);
            this.getModel().setValue("checkitem", item.getLong("entryentity.checkitem"), row);
            this.getModel().setValue("ischeck", item.getBoolean("entryentity.entryenable"), row);
            // 计价检查项目是否需勾选、置灰
            if (needCheckPreCost()) {
                if (hasTargetItem(item)) {
                    this.getModel().setValue("ischeck", Boolean.TRUE, row);
                }
            }
            this.getModel().setValue("level", item.getString("entryentity.level"), row);
            row++;
        }
        // Lock states are applied only after all ticks are set, because setCheckItemEnable reads
        // the final ischeck values.
        setCheckItemEnable();

        this.getView().updateView(entryKey);
    }

    /**
     * 是否为CALOUT-ITEM-06检查项目
     *
     * */
    private boolean hasTargetItem(DynamicObject item) {
        // A missing item number gives false; only an exact match with CALOUT-ITEM-06 gives true.
        return item.getString("entryentity.checkitem.number") == null ? false
                : "CALOUT-ITEM-06".equals(item.getString("entryentity.checkitem.number")) ? true : false;
    }

    /**
     * 计算页面 各行记录对应成本账簿的对应当前会计期间
     *
     */
    private void setCurrentPeriod() {

        int entryRowCount = this.getModel().getEntryRowCount("entry");
        // Caches each cost account's current period. For rows with accounts A, A, B, PeriodHelper
        // is called twice: once for A and once for B.
        Map<Long, Long> accountIdPeriodIdMap = new HashMap<Long, Long>(16);
        // 遍历计算页面数据
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject costAccountDyc = (DynamicObject)this.getModel().getValue("costaccount", i);
            Long periodId = null;
            if (costAccountDyc != null) {
                long costAccountId = costAccountDyc.getLong("id");
                // 从已记录的成本账簿-当前期间中获取
                periodId = accountIdPeriodIdMap.get(costAccountId);
                // A cached 0 is not trusted and causes a fresh lookup.
                if (periodId == null || periodId.equals(0L)) {
                    DynamicObject currentPeriodDyc = PeriodHelper.getCurrentPeriod(costAccountId);
                    if (currentPeriodDyc != null) {
                        periodId = currentPeriodDyc.getLong("id");
                        accountIdPeriodIdMap.put(costAccountId, periodId);
                    }
                }
            }
            // Rows without a cost account, or whose account has no current period, are given a
            // null period (or a previously looked-up 0), replacing any earlier value.
            this.getModel().setValue("period", periodId, i);
        }

    }

    /**
     * 根据物料信息设置物料去向是否可以录入
     *
     * */
    private void setMatToEnable() {
        int entryRowCount = this.getModel().getEntryRowCount("entry");
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            DynamicObject entry = (DynamicObject)getModel().getEntryEntity("entry").get(rowIndex);
            DynamicObjectCollection materialFrom = entry.getDynamicObjectCollection("materialfrom");
            int size = materialFrom.size();
            this.getModel().beginInit();
            // More than one material source disables the material destination cell; zero or one
            // source leaves it editable.
            if (size > 1) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"materialto"});
            }
            else {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"materialto"});
            }
            this.getModel().endInit();
            // Each row's cell is refreshed right after its enable state changes so the grid shows
            // the new state.
            this.getView().updateView("materialto", rowIndex);
        }

    }

    /**
     * 按核算组织的系统参数deleteprecostadj判断是否需要检查
     *
     */
    private boolean needCheckPreCost() {
        boolean needCheckPreCost = false;
        int mainRowCount = this.getModel().getEntryRowCount("entry");
        for (int i = 0; i < mainRowCount; i++) {
            DynamicObject entry = (DynamicObject)getModel().getEntryEntity("entry").get(i);
            // Rows without an accounting organization are skipped and never force the check.
            Long calOrgId =
                    entry.getDynamicObject("calorg") == null ? null : entry.getDynamicObject("calorg").getLong("id");
            // 系统参数
            if (calOrgId == null) {
                continue;
            }
            AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
            Boolean deleteprecostadj =
                    (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(appParam, "deleteprecostadj");
            // A missing parameter counts as true. The first organization whose parameter is null
            // or true ends the loop, so false is returned only when every row with an organization
            // has it explicitly false, or no row has one.
            if (deleteprecostadj == null || deleteprecostadj) {
                needCheckPreCost = true;
                break;
            }

        }

        return needCheckPreCost;

    }

    /**
     * 计价检查项目是否需勾选、置灰
     *
     */
    private void setCheckItemEnable() {
        int entryRowCount = this.getModel().getEntryRowCount("checkentry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entry = (DynamicObject)getModel().getEntryEntity("checkentry").get(i);
            String checkItem =
                    entry.getDynamicObject("checkitem") == null ? null : entry.getDynamicObject("checkitem").getString("number");
            boolean ischeck = entry.getBoolean("ischeck");
            this.getModel().beginInit();
            // Only a ticked CALOUT-ITEM-06 row changes state: it is locked when needCheckPreCost
            // is true and unlocked otherwise. Other rows keep their state but are still refreshed.
            if (checkItem != null && checkItem.length() != 0) {
                if ("CALOUT-ITEM-06".equals(checkItem) && ischeck) {
                    if (needCheckPreCost()) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[] {"ischeck"});
                    }
                    else {
                        this.getView().setEnable(Boolean.TRUE, i, new String[] {"ischeck"});
                    }
                }
            }
            this.getModel().endInit();
            this.getView().updateView("ischeck", i);
        }
    }

    /**
     * 设置校验条目
     *
     */
    private void setCheckItem() {
        DynamicObjectCollection checkItems = getModel().getEntryEntity("checkentry");

        // Decides whether previous ticks are restored (a purpose D row exists) or task defaults
        // are used.
        boolean isHasNewCheck = false;// 当前是否已有用途为D的校验条目
        for (DynamicObject checkItem : checkItems) {
            if ("D".equals(checkItem.getString("purpose"))) {
                isHasNewCheck = true;
                break;
            }
        }

        // Snapshot of current ticks by check-item id, taken before the rows are cleared below; a
        // duplicate id keeps the last row's value.
        Map<Long, Boolean> itemIsCheckMap = new HashMap<Long, Boolean>(16);
        for (DynamicObject item : checkItems) {
            Long itemId = item.getDynamicObject("checkitem").getLong("id");
            Boolean ischeck = item.getBoolean("ischeck");
            itemIsCheckMap.put(itemId, ischeck);
        }

        // Unlike reloadCheckItemList, the rows are cleared before querying, so an empty task
        // result leaves the check list empty.
        getModel().deleteEntryData("checkentry");// 清空校验条目
        DynamicObjectCollection newCheckItems = QueryServiceHelper.query("cal_datacheck_task",
                "purpose,entryentity.checkitem,entryentity.checkitem.number,entryentity.entryenable,entryentity.level",
                new QFilter("id", "in", CHECKTASK_ID).toArray(), "purpose asc,entryentity.checkitem.number asc");
        if (newCheckItems.isEmpty()) {
            return;
        }
        getModel().batchCreateNewEntryRow("checkentry", newCheckItems.size());

        // Without a purpose D row, rows are rebuilt exactly as reloadCheckItemList does, from task
        // defaults.
        if (!isHasNewCheck) {
            int row = 0;
            for (DynamicObject item : newCheckItems) {
                this.getModel().setValue("purpose", item.getString("purpose"), row);
                this.getModel().setValue("checkitem", item.getLong("entryentity.checkitem"), row);
                this.getModel().setValue("ischeck", item.getBoolean("entryentity.entryenable"), row);
                // 计价检查项目是否需勾选、置灰
                if (needCheckPreCost()) {
                    if (hasTargetItem(item)) {
                        this.getModel().setValue("ischeck", Boolean.TRUE, row);
                    }
                }
                this.getModel().setValue("level", item.getString("entryentity.level"), row);
                row++;
            }
        }
        else {
            int row = 0;
            for (DynamicObject item : newCheckItems) {
                Long itemId = item.getLong("entryentity.checkitem");

                this.getModel().setValue("purpose", item.getString("purpose"), row);
                this.getModel().setValue("checkitem", itemId, row);
                this.getModel().setValue("ischeck", item.getBoolean("entryentity.entryenable"), row);
                this.getModel().setValue("level", item.getString("entryentity.level"), row);

                // Items missing from the snapshot keep the task default written just above.
                Boolean ischeck = itemIsCheckMap.get(itemId);
                if (ischeck != null) {
                    this.getModel().setValue("ischeck", ischeck, row);
                }
                // The forced tick is applied last so it overrides any restored false for
                // CALOUT-ITEM-06.
                if (needCheckPreCost()) {
                    if (hasTargetItem(item)) {
                        this.getModel().setValue("ischeck", Boolean.TRUE, row);
                    }
                }

                row++;
            }
        }
        this.getView().updateView("checkentry");

    }

    /**
     * 切换方案后设置当前会计期间，以及切换物料去向状态
     *
     */
    private void afterSelScheme() {
        // Disabled accounts are removed first, so period lookups and material destination states
        // touch only the remaining rows and their final indexes.
        removeUnableAcct();
        setCurrentPeriod();
        setMatToEnable();
        setPartitionTaskParams();
        setFIFOPeriodDefaultValue();
    }

    private void setFIFOPeriodDefaultValue() {
        String fifo_period = (String)getModel().getValue("fifo_period");
        // Only null is replaced with '0'; any stored value, even empty, is kept.
        if (fifo_period == null) {//未找到值时默认为0
            getModel().setValue("fifo_period", Character.valueOf('0'));
        }
    }

    /**
     * 设置分区/任务默认参数
     *
     */
    private void setPartitionTaskParams() {
        Integer concurrency = (Integer)getModel().getValue("concurrency");
        Integer batchmatsize = (Integer)getModel().getValue("batchmatsize");
        Integer batchrowsize = (Integer)getModel().getValue("batchrowsize");
        // Null or 0 falls back to 2000; any other stored value, negatives included, is kept.
        if (concurrency == null || concurrency == 0) {
            getModel().setValue("concurrency", 2000);
        }
        if (batchmatsize == null || batchmatsize == 0) {
            // Null or 0 falls back to 100.
            getModel().setValue("batchmatsize", 100);
        }
        if (batchrowsize == null || batchrowsize == 0) {
            // Null or 0 falls back to 50000.
            getModel().setValue("batchrowsize", 50000);
        }

    }

    /**
     * 移除不可引用成本账簿的数据
     *
     */
    private void removeUnableAcct() {
        int entryRowCount = this.getModel().getEntryRowCount("entry");
        // First pass gathers the distinct account ids present in the rows so one query can find
        // the disabled ones.
        Set<Long> accountIds = new HashSet<Long>(16);
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount", rowIndex);
            if (costAccount != null) {
                Long accountId = (Long)costAccount.getPkValue();
                accountIds.add(accountId);
            }
        }
        QFilter idsF = new QFilter("id", "in", accountIds);
        // Matches only accounts among these ids whose enable flag is false.
        QFilter unableF = new QFilter("enable", "=", Boolean.FALSE);
        List<Object> unableAccontIds =
                QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount", new QFilter[] {idsF, unableF}, null, -1);
        Set<Long> unableAccountIdSet = new HashSet<Long>(16);
        for (Object accountId : unableAccontIds) {
            unableAccountIdSet.add((Long)accountId);
        }
        List<Integer> deleteRowIndexs = new ArrayList<Integer>(16);
        // Second pass records row indexes before anything is deleted. With rows 0 to 3 where rows
        // 1 and 3 use disabled accounts, [1, 3] is collected, and both positions still refer to
        // the original rows.
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount", rowIndex);
            if (costAccount != null) {
                Long curAccountId = (Long)costAccount.getPkValue();
                if (unableAccountIdSet.contains(curAccountId)) {
                    deleteRowIndexs.add(rowIndex);
                }
            }
        }
        if (deleteRowIndexs.size() > 0) {
            int[] newDeleteRows = new int[deleteRowIndexs.size()];
            for (int i = 0; i < deleteRowIndexs.size(); i++) {
                newDeleteRows[i] = deleteRowIndexs.get(i);
            }
            // All flagged rows are deleted in one call, so indexes are not shifted by earlier
            // removals.
            this.getView().getModel().deleteEntryRows("entry", newDeleteRows);
        }
    }

}
