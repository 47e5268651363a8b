/* Stand-in for the host platform: the grid of a list: its selected rows and focused row. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focus;

    public BillList(IFormView view, String key) {
        super(view, key);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The stand-in's own call: selects the rows with these primary keys, the last one focused. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
            focus = pk;
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public Object getFocusRowPkId() {
        return focus;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus == null ? null : new ListSelectedRow(focus);
    }
}
