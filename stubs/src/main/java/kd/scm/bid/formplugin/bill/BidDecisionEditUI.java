// Stand-in for the base bidding module's BidDecisionEditUI (plug-in of the award-decision bill), with only the
// members that this project calls. An operation whose key is a form type opens the form that getOpenFormId gives;
// the score column is hidden when the bid project's decide way is the one getDecideWayToWhetherHideScore names.
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class BidDecisionEditUI extends AbstractBillPlugIn {

    public String getOpenFormId(String formType) {
        return null;
    }

    public Long getDecideWayToWhetherHideScore() {
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject project = getModel().getDataEntity().getDynamicObject("bidproject");
        DynamicObject way = project == null ? null : project.getDynamicObject("decideway");
        if (way != null && way.getPkValue().equals(getDecideWayToWhetherHideScore())) {
            getView().setVisible(false, "score");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        OpenForms.open(getView(), getOpenFormId(OpenForms.type(args)));
    }
}
