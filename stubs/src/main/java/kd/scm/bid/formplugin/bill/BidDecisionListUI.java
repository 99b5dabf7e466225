// Stand-in for the base bidding module's BidDecisionListUI (plug-in of the award-decision list), with only the
// members that this project calls. An operation whose key is a form type opens the form that getOpenFormId
// gives; the result of signing through a belong-project form (callback "sign") is told and the list refreshed.
package kd.scm.bid.formplugin.bill;

import java.util.Map;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class BidDecisionListUI extends AbstractListPlugin {

    public String getOpenFormId(String formType) {
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        OpenForms.open(getView(), getOpenFormId(OpenForms.type(args)));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("sign".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Object success = ((Map<?, ?>) e.getReturnData()).get("success");
            if ("signSuccess".equals(success)) {
                getView().showSuccessNotification("合同推送成功。");
            } else if ("signFailed".equals(success)) {
                getView().showErrorNotification("合同推送失败。");
            }
            ((IListView) getView()).refresh();
        }
    }
}
