// Stand-in for the host platform's listener of a list control's query filters, with only the members that this project calls.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
