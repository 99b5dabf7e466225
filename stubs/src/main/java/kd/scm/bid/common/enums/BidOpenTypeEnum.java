// Stand-in for the base bidding module's BidOpenTypeEnum, with only the members that this project calls.
package kd.scm.bid.common.enums;

public enum BidOpenTypeEnum {
    BUSSINESS("BUSSINESS"),
    TECHNICAL("TECHNICAL"),
    MULTI("MULTI");

    private final String value;

    BidOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
