// Stand-in for the host platform's ClickListener (told of clicks on controls), with only the members that this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
