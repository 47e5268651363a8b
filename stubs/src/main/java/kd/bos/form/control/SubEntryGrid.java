/* Stand-in for the host platform: the grid of a sub-entry; its data rows are those under the parent entry's current row. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;

public class SubEntryGrid extends EntryGrid {
    public SubEntryGrid(IFormView view, String key) {
        super(view, key);
    }

    /** Rows as value lists: the row index, the parent row's id, then the row's values in property order. */
    public EntryData getEntryData() {
        ArrayList<Object> rows = new ArrayList<>();
        int i = 0;
        for (DynamicObject row : view.getModel().getEntryEntity(getKey())) {
            ArrayList<Object> values = new ArrayList<>();
            values.add(i++);
            values.add(((DynamicObject) row.getParent()).getPkValue());
            DynamicObjectType t = row.getDynamicObjectType();
            for (int p = 0; p < t.getProperties().size(); p++) {
                values.add(row.getRefId(p));
            }
            rows.add(values);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        return new EntryData(data);
    }
}
