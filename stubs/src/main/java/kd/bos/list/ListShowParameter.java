/* Stand-in for the host platform: shows the list of an entity with its filter. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /**
     * These three setters drop their flag, while the platform's parameter keeps each one.
     */
    public void setShowApproved(boolean showApproved) {
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }
}
