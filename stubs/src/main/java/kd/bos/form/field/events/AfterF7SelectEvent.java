// Stand-in for the host platform's AfterF7SelectEvent (rows were picked in an F7 lookup), with only the members that this project calls.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
