/* Stand-in for the host platform: a progress bar; while started, each tick asks its listeners for the progress. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean running;

    public ProgressBar(IFormView view, String key) {
        super(view, key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** One tick of a started bar (the stand-in's own call). */
    public void tick() {
        if (running) {
            ProgressEvent e = new ProgressEvent(this);
            for (ProgresssListener l : listeners) {
                l.onProgress(e);
            }
            percent = e.getProgress();
        }
    }

    @Override
    public String toString() {
        return percent + "%" + (running ? " (running)" : "");
    }
}
