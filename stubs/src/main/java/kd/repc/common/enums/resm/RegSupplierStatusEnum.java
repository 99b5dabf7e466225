// Stand-in for the base module kd.repc.common's RegSupplierStatusEnum, with only the members that this project calls.
package kd.repc.common.enums.resm;

public enum RegSupplierStatusEnum {
    PASS_EXAM("PASS_EXAM"),
    OFFICIAL_SUPPLIER("OFFICIAL_SUPPLIER");

    private final String value;

    RegSupplierStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
