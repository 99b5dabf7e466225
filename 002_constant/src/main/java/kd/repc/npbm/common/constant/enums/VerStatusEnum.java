/*
 * Lists three states, validing, novalid and invalid, each pairing a value string with an alias
 * string that the getters return unchanged.
 */
package kd.repc.npbm.common.constant.enums;

public enum VerStatusEnum {

    VALIDING("validing","生效中"),
    NOVALID("novalid","未生效"),
    INVALID("invalid","已失效"),
    ;

    private final String value;
    private final String alias;

    VerStatusEnum(String value, String alias) {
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
