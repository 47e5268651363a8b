/*
 * Shows an allocation report entry. In its sub-entry grid, a click on the cost adjustment bill
 * number opens that bill read-only in a new tab. The bill number is read from the grid's row data
 * and matched on "billno" in "cal_stdcostdiffbill". If the grid data is missing or no bill with a
 * nonzero id is found, an error notification is shown instead.
 */
package kd.fi.calx.algox.diff.formplugin;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异分摊结果查看
 */
public class AllocRptEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) getView().getControl("subentryentity");
        // Routes hyperlink clicks from the "subentryentity" grid to hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        if ( StringUtils.equals("costadjbillno", event.getFieldName()) ) {
            // Grid data, its data map or its "rows" list being null is reported as a possibly
            // deleted bill.
            if (((SubEntryGrid) event.getSource()).getEntryData()==null
                    || ((SubEntryGrid) event.getSource()).getEntryData().getData()==null
                    || ((SubEntryGrid) event.getSource()).getEntryData().getData().get("rows")==null)
            {
                getView().showErrorNotification(ResManager.loadKDString("对应成本调整单可能已被删除，请确认。", "AllocRptEditPlugin_0", "fi-calx-algox", new Object[0]));
                return;
            }
            // Takes the clicked row from the grid's "rows" list and reads its sixth value (index
            // 5) as the bill number, so this depends on the column order of the grid data.
            Object costAdjBillNo = ((ArrayList)((ArrayList)((SubEntryGrid) event.getSource()).getEntryData().getData().get("rows")).get(event.getRowIndex())).get(5);
            BillShowParameter showParameter = new BillShowParameter();
            QFilter filter= new QFilter("billno","=", costAdjBillNo);
            DynamicObject adjBill = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "id", filter.toArray());
            // A missing result or a zero id is treated as a deleted bill.
            if (adjBill ==null || adjBill.getLong("id")==0){
                getView().showErrorNotification(ResManager.loadKDString("对应成本调整单可能已被删除，请确认。", "AllocRptEditPlugin_0", "fi-calx-algox", new Object[0]));
                return;
            }
            showParameter.setFormId("cal_stdcostdiffbill");
            showParameter.setPkId(adjBill.getLong("id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
    }

}
