// Stand-in for the base module kd.repc.common's PriceModelEnum, with only the members that this project calls.
package kd.repc.common.enums.relis;

public enum PriceModelEnum {
    PRICE("PRICE"),
    RATE("RATE");

    private final String value;

    PriceModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
