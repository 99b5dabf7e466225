// Stand-in for the host platform's BasedataEdit (a base-data field with its F7 lookup), with only the members that this project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** Tells the listeners that the user opens the record the field shows. */
    public void fireBeforeF7ViewDetail(BeforeF7ViewDetailEvent e) {
        viewDetailListeners.forEach(l -> l.beforeF7ViewDetail(e));
    }

    public String getFieldKey() {
        return key;
    }

    /** Tells the listeners that the F7 is about to open. */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : beforeF7SelectListeners) {
            l.beforeF7Select(e);
        }
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** Tells the listeners that a row was picked in the F7. */
    public void fireAfterF7Select() {
        new ArrayList<>(afterF7SelectListeners).forEach(l -> l.afterF7Select(new AfterF7SelectEvent(this)));
    }
}
