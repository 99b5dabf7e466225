// Stand-in for the base bidding module's TemplateMangeList (plug-in of the template list), with only the members that this project calls.
package kd.scm.bid.formplugin.basedata;

public class TemplateMangeList extends kd.bos.list.plugin.AbstractListPlugin {
}
