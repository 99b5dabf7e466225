// Stand-in for the host platform's BeforeF7SelectListener, with only the members that this project calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
