/* Stand-in for the host platform: listens to the F7 selections of reference fields. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
