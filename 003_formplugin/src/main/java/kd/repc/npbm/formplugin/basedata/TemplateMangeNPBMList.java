/*
 * Registers a subclass of the template-management list that adds no behavior.
 */
package kd.repc.npbm.formplugin.basedata;

import kd.scm.bid.formplugin.basedata.TemplateMangeList;

public class TemplateMangeNPBMList extends TemplateMangeList {
}
