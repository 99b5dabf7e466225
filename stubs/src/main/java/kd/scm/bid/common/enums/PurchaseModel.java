// Stand-in for the base bidding module's PurchaseModel, with only the members that this project calls.
package kd.scm.bid.common.enums;

public enum PurchaseModel {
    ProjectProcurement("01"),
    StrategySourcing("02"),
    ConsortiumPurchasing("03");

    private final String value;

    PurchaseModel(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
