/* Stand-in for the host platform: listens to the hyperlinks of a grid. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
