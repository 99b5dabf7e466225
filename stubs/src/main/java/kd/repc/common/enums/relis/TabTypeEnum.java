// Stand-in for the list module's TabTypeEnum (the tab types of a tender list), with only the members that this project calls.
// "C" (bill of quantities) and "D" (measure cost) are the letters the project's code compares; the
// other letters are the stand-in's; any other stored type reads as OTHER.
package kd.repc.common.enums.relis;

public enum TabTypeEnum {
    MEASURECOST("D"),
    MATERLOSSRATE("E"),
    SPORADICPROJECT("F"),
    TENTATIVEPROJECT("G"),
    OTHER("");

    private final String value;

    TabTypeEnum(String value) {
        this.value = value;
    }

    public static TabTypeEnum getValueByValue(String value) {
        for (TabTypeEnum t : values()) {
            if (t != OTHER && t.value.equals(value)) {
                return t;
            }
        }
        return OTHER;
    }
}
