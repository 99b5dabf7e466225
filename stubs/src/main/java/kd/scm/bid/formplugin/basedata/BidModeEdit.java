// Stand-in for the base bidding module's BidModeEdit (plug-in of the bid-mode edit form), with only the members that this project calls.
// The preset records that getPreDataId names keep their name: the field is disabled on them.
package kd.scm.bid.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;

public class BidModeEdit extends AbstractBillPlugIn {

    public List<Long> getPreDataId() {
        return new ArrayList<>();
    }

    @Override
    public void afterBindData(EventObject e) {
        if (getPreDataId().contains(DynamicObject.toLong(getModel().getValue("id")))) {
            getView().setEnable(false, "name");
        }
    }
}
