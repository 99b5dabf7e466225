// Stand-in for the base bidding module's PurTypeConstant, with only the members that this project calls (none: the project subclasses it).
package kd.scm.bid.common.constant.entity;

public class PurTypeConstant {
}
