/* Stand-in for the host platform: the F7 selection of a filter panel field is about to open. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
