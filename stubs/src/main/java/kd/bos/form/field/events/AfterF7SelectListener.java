// Stand-in for the host platform's AfterF7SelectListener (told after a pick in an F7 lookup), with only the members that this project calls.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent e);
}
