// Stand-in for the base bidding module's OperationConstant, with only the members that this project calls (none: the project subclasses it).
package kd.scm.bid.common.constant;

public class OperationConstant {
}
