/*
 * Drives the difference allocation record list, where the "detail" operation opens the selected
 * record in a new tab. It loads the record from "calx_diffallocrc" and branches on its status.
 * Status "B" opens the allocation report list filtered to that record, but only after the user's
 * permitted organizations are checked against the calculation organizations in the record's
 * serialized parameter. Any other status opens the record form, passing its key as "pkId".
 * Hyperlink clicks in the list are cancelled, so "detail" is the only way these forms are opened
 * here.
 */
package kd.fi.calx.algox.diff.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * @description 差异分摊结果列表页面
 */
public class AllocRecordListPlugin extends AbstractListPlugin implements ListRowClickListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin for toolbar item clicks and for row clicks on the bill list
        // control.
        addItemClickListeners(new String[]{"toolbarap"});
        BillList list = (BillList)this.getControl("billlistap");
        list.addListRowClickListener(this);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("detail".equals(key))
        {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            // With no selected row or no primary key, nothing is opened.
            if(null == row || null == row.getPrimaryKeyValue()){
                return;
            }
            String pk = row.getPrimaryKeyValue().toString();
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, "calx_diffallocrc");
            // Only status "B" leads to the report list; every other value, including an empty one,
            // opens the record form.
            if ("B".equals(record.getString("status"))){
                openAllocRpt(pk, record);
            } else {
                openRecordEdit(pk, record);
            }

        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink navigation, so clicking a link cell does nothing.
        args.setCancel(true);

    }

    private void openRecordEdit(String pk, DynamicObject record){

        BillShowParameter lsp = new BillShowParameter();
        lsp.setFormId("calx_diffallocrc");
        // The key is passed as a Long under "pkId", which AllocRecordEditPlugin reads back and
        // sets as the form's primary key.
        lsp.setCustomParam("pkId", Long.valueOf(pk));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(lsp);
    }

    private void openAllocRpt(String pk, DynamicObject record){
        // Organizations the current user may query the allocation report in; see getAllPermOrgs.
        List<Long> hasPermOrgIds = getAllPermOrgs();
        DiffAllocParamter allocParam = SerializationUtils.fromJsonString(record.getString("param_tag"), DiffAllocParamter.class);
        // 校验数据权限
        Boolean isHasPerm = false;
        // Access is granted if any entry's calculation organization is permitted. For example,
        // entries for orgs 100 and 200 with permitted orgs [200] pass. The loop does not stop at
        // the first match.
        for (Map.Entry<String, DiffAllocParamterEntry> entry : allocParam.getEntityEntry().entrySet()) {
            if(hasPermOrgIds.contains(entry.getValue().getCalOrgId())) {
                isHasPerm = true;
            }
        }
        if(isHasPerm == false) {
            getView().showErrorNotification(ResManager.loadKDString("没该分摊记录对应组织下“差异分摊报告”的查询权限，请确认。", "AllocRecordListPlugin_1", "fi-calx-algox", new Object[0]));
            return;
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm("calx_diffallocrpt", true, 1, false);
        // The raw parameter JSON and the "isFromRrd" marker let AllocRptListPlugin preset its
        // organization filters and switch its setFilter handling.
        lsp.setCustomParam("param", record.getString("param_tag"));
        lsp.setCustomParam("isFromRrd", "true");
        ListFilterParameter filterParam = new ListFilterParameter();
        // Limits the report rows to those produced by this allocation record.
        filterParam.getQFilters().add(new QFilter("allocrecordid", "=", Long.valueOf(pk)));
        lsp.setListFilterParameter(filterParam);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(lsp);
    }

    /**
     * When the user lacks all-organization permission, returns the explicitly permitted
     * organizations for the report entity. Otherwise returns the user's organizations from
     * getUserOrgs.
     */
    private List<Long>  getAllPermOrgs(){
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("calx").getId(); //成本应用
        HasPermOrgResult rs=PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "calx_diffallocrpt", "47150e89000000ac");

        if(!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        else {
            return PermissionServiceHelper.getUserOrgs(userId);
        }
    }
}
