// Stand-in for the host platform's Label (a text control that can be clicked), with only the members that this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Label extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the label. */
    public void click() {
        EventObject e = new EventObject(this);
        clickListeners.forEach(l -> l.click(e));
    }
}
