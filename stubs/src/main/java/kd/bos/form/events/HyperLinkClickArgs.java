// Stand-in for the host platform's HyperLinkClickArgs (a click on a list row's link), with only the members that this project calls.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
