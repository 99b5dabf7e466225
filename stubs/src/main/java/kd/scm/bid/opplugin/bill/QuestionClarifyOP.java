// Stand-in for the base bidding module's QuestionClarifyOP (an operation plug-in), with only the members that this project calls.
// The project's subclass adds nothing, so the base runs no work of its own here.
package kd.scm.bid.opplugin.bill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class QuestionClarifyOP extends AbstractOperationServicePlugIn {
}
