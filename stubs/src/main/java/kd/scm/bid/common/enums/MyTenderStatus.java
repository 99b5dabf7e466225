// Stand-in for the base bidding module's MyTenderStatus, with only the members that this project calls.
package kd.scm.bid.common.enums;

public enum MyTenderStatus {
    PRETENDERED("PRETENDERED"),
    INVITED("INVITED"),
    APPLIED("APPLIED");

    private final String value;

    MyTenderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
