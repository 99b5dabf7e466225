// Stand-in for the base bidding module's BidModeHelper, with only the members that this project calls.
package kd.scm.bid.formplugin.bill.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BidModeHelper {

    /** Whether the bill's bid mode is public bidding (its name says 公开招标, as the project reads it). */
    public static boolean isPublicBidding(DynamicObject bill) {
        DynamicObject bidMode = bill.getDynamicObject("bidmode");
        return bidMode != null && bidMode.get("name") != null && bidMode.getString("name").contains("公开招标");
    }
}
