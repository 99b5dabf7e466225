// Stand-in for the host platform's BeforeClosedEvent (a form is about to close), with only the members that this project calls.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
