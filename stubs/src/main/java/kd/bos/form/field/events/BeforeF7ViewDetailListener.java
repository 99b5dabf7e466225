// Stand-in for the host platform's BeforeF7ViewDetailListener, with only the members that this project calls.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
