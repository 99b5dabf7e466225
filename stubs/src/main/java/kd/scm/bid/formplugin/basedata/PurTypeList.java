// Stand-in for the base bidding module's PurTypeList (plug-in of the purchase-type tree list), with only the members that this project calls.
package kd.scm.bid.formplugin.basedata;

public class PurTypeList extends kd.bos.list.plugin.StandardTreeListPlugin {
}
