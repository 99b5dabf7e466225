// Stand-in for the host platform's Control (a control of an open form), with only the members that this project calls.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
