// Stand-in for the base bidding module's BidEvalTemplateListPlugin (plug-in of the evaluation template list), with only the members that this project calls.
package kd.scm.bid.formplugin.basedata;

public class BidEvalTemplateListPlugin extends kd.bos.list.plugin.AbstractListPlugin {
}
