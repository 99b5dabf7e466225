// Stand-in for the base bidding module's BidPublishEditUI (plug-in of the bid-document issue bill), with only the
// members that this project calls: a new bill takes the decide way that getDecideWay names.
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class BidPublishEditUI extends AbstractBillPlugIn {

    public Long getDecideWay() {
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("decideway", getDecideWay());
    }
}
