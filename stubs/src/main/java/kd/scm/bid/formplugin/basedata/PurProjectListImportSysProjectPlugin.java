// Stand-in for the base bidding module's PurProjectListImportSysProjectPlugin (plug-in of the purchase-project list), with only the members that this project calls.
package kd.scm.bid.formplugin.basedata;

public class PurProjectListImportSysProjectPlugin extends kd.bos.list.plugin.AbstractListPlugin {
}
