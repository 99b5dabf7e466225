// Stand-in for the host platform's ProgresssListener (told of a progress bar's ticks), with only the members that this project calls.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}
