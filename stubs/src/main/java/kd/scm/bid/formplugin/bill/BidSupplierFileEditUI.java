// Stand-in for the base bidding module's BidSupplierFileEditUI (plug-in of the supplier file form), with only the members that this project calls.
// An operation whose key is a form type opens the form that getOpenFormId gives for it.
package kd.scm.bid.formplugin.bill;

import kd.bos.form.events.BeforeDoOperationEventArgs;

public class BidSupplierFileEditUI extends kd.bos.form.plugin.AbstractFormPlugin {

    public String getOpenFormId(String formType) {
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        OpenForms.open(getView(), getOpenFormId(OpenForms.type(args)));
    }
}
