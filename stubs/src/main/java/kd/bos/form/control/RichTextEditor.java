// Stand-in for the host platform's RichTextEditor (a control that shows HTML), with only the members that this project calls.
package kd.bos.form.control;

import standin.Client;

public class RichTextEditor extends Control {

    /** The client shows the HTML; an empty text shows nothing. */
    public void setText(String text) {
        if (text != null && !text.isEmpty()) {
            Client.show("[" + key + "] " + text);
        }
    }
}
