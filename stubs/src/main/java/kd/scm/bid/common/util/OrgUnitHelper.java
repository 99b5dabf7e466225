// Stand-in for the base bidding module's OrgUnitHelper, with only the members that this project calls.
package kd.scm.bid.common.util;

public class OrgUnitHelper {

    /** The root organisation: the stand-in's default org (RequestContext org 1). */
    public static final long ROOT_ORG_ID = 1L;
}
