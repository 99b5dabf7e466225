// Stand-in for the base bidding module's BidProjectOperationServicePlugin (the bid project's operation plug-in), with only the members that this project calls.
// The project's subclass does all the bid project's work; the base's hooks do nothing here.
package kd.scm.bid.opplugin.bill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class BidProjectOperationServicePlugin extends AbstractOperationServicePlugIn {
}
