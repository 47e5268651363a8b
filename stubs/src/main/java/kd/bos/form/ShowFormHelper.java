/* Stand-in for the host platform: builds the show parameter of a list. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        return p;
    }
}
