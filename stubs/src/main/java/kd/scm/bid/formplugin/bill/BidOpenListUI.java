// Stand-in for the base bidding module's BidOpenListUI (plug-in of the bid-open list), with only the members that this project calls.
// An operation whose key is a form type opens the form that getOpenFormId gives for it.
package kd.scm.bid.formplugin.bill;

import kd.bos.form.events.BeforeDoOperationEventArgs;

public class BidOpenListUI extends kd.bos.list.plugin.AbstractListPlugin {

    public String getOpenFormId(String formType) {
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        OpenForms.open(getView(), getOpenFormId(OpenForms.type(args)));
    }
}
