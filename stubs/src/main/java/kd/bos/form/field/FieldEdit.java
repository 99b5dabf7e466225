// Stand-in for the host platform's FieldEdit (the control of a field), with only the members that this project calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String entryKey;
    private boolean mustInput;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
