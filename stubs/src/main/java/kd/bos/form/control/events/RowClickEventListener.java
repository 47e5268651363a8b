/* Stand-in for the host platform: listens to the row clicks of a grid. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
