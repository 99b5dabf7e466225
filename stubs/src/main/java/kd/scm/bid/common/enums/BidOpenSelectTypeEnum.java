// Stand-in for the base bidding module's BidOpenSelectTypeEnum, with only the members that this project calls.
package kd.scm.bid.common.enums;

public enum BidOpenSelectTypeEnum {
    UNIONOPEN("UNIONOPEN"),
    BUSSINESSTECH("BUSSINESSTECH"),
    TECHBUSINESS("TECHBUSINESS");

    private final String value;

    BidOpenSelectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
