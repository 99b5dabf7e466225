// Stand-in for the base bidding module's BidProjectAnnouncementEditUI (plug-in of the announcement bill), with only the members that this project calls.
// An operation whose key is a form type opens the form that getOpenFormId gives for it.
package kd.scm.bid.formplugin.bill;

import kd.bos.form.events.BeforeDoOperationEventArgs;

public class BidProjectAnnouncementEditUI extends kd.bos.bill.AbstractBillPlugIn {

    public String getOpenFormId(String formType) {
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        OpenForms.open(getView(), getOpenFormId(OpenForms.type(args)));
    }
}
