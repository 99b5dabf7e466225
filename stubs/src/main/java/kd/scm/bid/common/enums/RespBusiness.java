// Stand-in for the base bidding module's RespBusiness, with only the members that this project calls.
package kd.scm.bid.common.enums;

public enum RespBusiness {
    TechnicalOpen("11"),
    BusinessOpen("12"),
    BusinessEval("14");

    private final String value;

    RespBusiness(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
