/* Stand-in for the host platform: listens to the F7 selections of filter panel fields. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
