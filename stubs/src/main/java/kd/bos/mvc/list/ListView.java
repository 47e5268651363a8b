/* Stand-in for the host platform: the view of a list: the form of the listed entity with its list plug-ins. */
package kd.bos.mvc.list;

import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;

public abstract class ListView extends FormView {
    protected ListView(ListShowParameter param) {
        super(param, param.getBillFormId(), "listPlugins");
    }

    public String getBillFormId() {
        return getEntityId();
    }
}
