// Stand-in for the host platform: a progress bar. While started, each timer tick (the console's
// `tick`) asks its listeners for the progress; the bar shows the percent and text they set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    /** Whether the bar's timer runs (true) or rests. */
    public void run(boolean run) {
        running = run;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** One timer tick: the listeners hear it, and the bar shows what they set. */
    public void tick() {
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        setPercent(e.getProgress(), e.getText() == null ? text : e.getText());
    }

    @Override
    public String describe() {
        return super.describe() + (running ? " running " : " stopped ") + percent + "%" + (text == null ? "" : " " + text);
    }
}
