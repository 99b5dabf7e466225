// Stand-in for the base bidding module's BillStatusEnum, with only the members that this project calls.
package kd.scm.bid.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDITED("C"),
    AUDITING("D"),
    DISBEGIN("E"),
    RELEASED("F"),
    INVALID("G"),
    OPEN("O"),
    PARTSIGNED("R"),
    SIGNED("S");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
