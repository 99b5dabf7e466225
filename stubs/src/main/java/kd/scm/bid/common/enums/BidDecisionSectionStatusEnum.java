// Stand-in for the base bidding module's BidDecisionSectionStatusEnum, with only the members that this project calls.
package kd.scm.bid.common.enums;

public enum BidDecisionSectionStatusEnum {
    SIGNED("signed");

    private final String value;

    BidDecisionSectionStatusEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
