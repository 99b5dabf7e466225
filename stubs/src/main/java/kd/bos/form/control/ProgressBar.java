// Stand-in for the host platform's ProgressBar, with only the members that this project calls. While it runs,
// the client polls it: each tick (the runner's "tick") tells its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import standin.Client;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent, String text) {
        Client.show("[progress " + percent + "%] " + text);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** One poll of the client while the bar runs; the progress the listeners set. */
    public int tick() {
        ProgressEvent e = new ProgressEvent(this);
        if (running) {
            new ArrayList<>(listeners).forEach(l -> l.onProgress(e));
        }
        return e.getProgress();
    }
}
