/* Stand-in for the host platform: a search on the filter panel: the values of the searched column. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues, Map<String, List<Object>> currentCommonFilter) {
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
