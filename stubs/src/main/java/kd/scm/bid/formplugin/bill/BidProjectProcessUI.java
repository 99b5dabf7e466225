// Stand-in for the base bidding module's BidProjectProcessUI (plug-in of the bidding-process page), with only the
// members that this project calls: it listens to the clicks on the process nodes.
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BidProjectProcessUI extends AbstractFormPlugin implements ClickListener {

    @Override
    public void click(EventObject evt) {
    }

    public String getRespBusinessNo(String formId) {
        return "null";
    }
}
