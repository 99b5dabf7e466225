// Stand-in for the host platform's HyperLinkClickListener, with only the members that this project calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
