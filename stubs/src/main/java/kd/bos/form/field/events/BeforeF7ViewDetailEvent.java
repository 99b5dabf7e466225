// Stand-in for the host platform's BeforeF7ViewDetailEvent (the user opens the record shown in a base-data field), with only the members that this project calls.
package kd.bos.form.field.events;

public class BeforeF7ViewDetailEvent {

    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
