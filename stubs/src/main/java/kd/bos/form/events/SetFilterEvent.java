/* Stand-in for the host platform: the filters a list (or a filter column) queries with; plug-ins change them. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final String fieldName;
    private final List<QFilter> qFilters;
    private List<QFilter> customQFilters;

    public SetFilterEvent(String fieldName, List<QFilter> qFilters, List<QFilter> customQFilters) {
        this.fieldName = fieldName;
        this.qFilters = new ArrayList<>(qFilters);
        this.customQFilters = customQFilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
