// Stand-in for the host platform's Button, with only the members that this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the button. */
    public void click() {
        EventObject e = new EventObject(this);
        new ArrayList<>(clickListeners).forEach(l -> l.click(e));
    }
}
