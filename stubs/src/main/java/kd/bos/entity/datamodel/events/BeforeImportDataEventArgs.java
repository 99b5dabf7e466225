// Stand-in for the host platform's BeforeImportDataEventArgs (the standard import is about to run), with only the members that this project calls.
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs {

    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
