// Stand-in for the base bidding module's BidOpenEditUI (plug-in of the bid-open bill), with only the members that
// this project calls. An operation whose key is a form type opens the form that getOpenFormId gives; a new bill
// takes the decide way that getDecideWay names.
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class BidOpenEditUI extends AbstractBillPlugIn {

    public String getOpenFormId(String formType) {
        return null;
    }

    public Long getDecideWay() {
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("decideway", getDecideWay());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        OpenForms.open(getView(), getOpenFormId(OpenForms.type(args)));
    }
}
