/*
 * Opens the difference allocation record form read-only, loading the record whose primary key the
 * opener passed in the "pkId" custom parameter.
 */
package kd.fi.calx.algox.diff.formplugin;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 差异分摊结果查看
 */
public class AllocRecordEditPlugin extends  AbstractFormPlugin {

    @Override
    public void initialize(){
        BillShowParameter param =  (BillShowParameter)this.getView().getFormShowParameter();
        Object entryId = this.getView().getFormShowParameter().getCustomParam("pkId");
        param.setPkId(entryId);
        param.setStatus(OperationStatus.VIEW);
        // The key and view status are put on the show parameter before base initialization runs,
        // so the form loads that record in view state.
        super.initialize();
    }
}
