/* Stand-in for the host platform: a search was clicked on the filter panel of a list. */
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        this.event = event;
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }
}
