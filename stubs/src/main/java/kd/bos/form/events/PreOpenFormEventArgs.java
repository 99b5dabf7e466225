// Stand-in for the host platform's PreOpenFormEventArgs, with only the members that this project calls.
package kd.bos.form.events;

public class PreOpenFormEventArgs {

    private boolean cancel;
    private String cancelMessage;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
