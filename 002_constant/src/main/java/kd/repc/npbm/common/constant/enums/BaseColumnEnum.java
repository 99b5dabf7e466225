/*
 * Lists the three base column values a bid-clear setting takes, lowest, lower and average, each
 * paired with an alias string.
 */
package kd.repc.npbm.common.constant.enums;

public enum BaseColumnEnum {

    LOWEST("lowest","最低价"),
    LOWER("lower","次低价"),
    AVERAGE("average","平均价"),
    ;

    private final String value;
    private final String alias;

    BaseColumnEnum(String value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }
}
