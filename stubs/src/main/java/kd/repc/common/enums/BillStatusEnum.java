// Stand-in for the base module kd.repc.common's BillStatusEnum, with only the members that this project calls.
package kd.repc.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDITED("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
