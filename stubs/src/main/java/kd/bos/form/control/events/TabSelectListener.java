// Stand-in for the host platform's TabSelectListener, with only the members that this project calls.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
