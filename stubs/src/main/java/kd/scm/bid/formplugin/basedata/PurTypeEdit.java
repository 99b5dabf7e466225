// Stand-in for the base bidding module's PurTypeEdit (plug-in of the purchase-type edit form), with only the members that this project calls.
package kd.scm.bid.formplugin.basedata;

public class PurTypeEdit extends kd.bos.bill.AbstractBillPlugIn {
}
