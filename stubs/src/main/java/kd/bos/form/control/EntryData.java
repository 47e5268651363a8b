/* Stand-in for the host platform: the data a grid holds. */
package kd.bos.form.control;

import java.util.Map;

public class EntryData {
    private final Map<String, Object> data;

    public EntryData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
