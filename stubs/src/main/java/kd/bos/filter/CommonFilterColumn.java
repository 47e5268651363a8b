/* Stand-in for the host platform: a common filter column: its default values and drop-down items. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<Object> defaultValues = new ArrayList<>();
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    /**
     * The multi-select flag is ignored in this stub, unlike the platform's column, which keeps it.
     */
    public void setMulti(boolean multi) {
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        defaultValues.add(defaultValue);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String toString() {
        return getFieldName() + " = " + defaultValues + (comboItems.isEmpty() ? "" : " of " + comboItems);
    }
}
