// Stand-in for the base bidding module's BidBustalkOperationServicePlugIn (an operation plug-in), with only the members that this project calls.
package kd.scm.bid.opplugin.bill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class BidBustalkOperationServicePlugIn extends AbstractOperationServicePlugIn {

    /** The app whose entities the business-talk handling works on; subclasses name their own. */
    public String getAppId() {
        return "bid";
    }
}
