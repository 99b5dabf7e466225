// Stand-in for the host platform's HyperLinkClickEvent (a click on a list's link), with only the members that this project calls.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
