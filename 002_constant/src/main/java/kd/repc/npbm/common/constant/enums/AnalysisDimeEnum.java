/*
 * Maps each analysis-dimension code string to an enum constant and its display label; both lookups
 * scan the constants in declaration order and return null when no code matches.
 */
package kd.repc.npbm.common.constant.enums;

public enum AnalysisDimeEnum {

    TOTALCOST("totalcost","工程总价对比"),
    SUMMARYDETAIL("summarydetail","汇总明细对比"),
    LISTUNITPRICE("listunitprice","清单单价对比"),
    MEASURESFEE_PRICE("measuresfee_price","措施费对比"),
    /**
     * This constant and MEASURESFEE_PRICE share one alias, so the alias alone does not identify a
     * constant; use the value instead.
     */
    MEASURESFEE_RATE("measuresfee_rate","措施费对比"),
    SPORADICUNITPRICE("sporadicunitprice","零星项目单价对比"),
    TENTATIVEUNITPRICE("tentativeunitprice","暂定工程单价对比"),
    INDIRECTCOSTSRATE("indirectcostsrate","费率对比"),
    MATERIALLOSSRATE("materiallossrate","甲供材损耗率对比"),
    ;

    private final String value;
    private final String alias;

    AnalysisDimeEnum(String value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Compares with equals on each constant's value, so a null argument matches nothing and yields
     * null; "totalcost" returns TOTALCOST's alias, while "TotalCost" returns null because matching
     * is case-sensitive.
     */
    public static String getAliasByValue(String value) {
        for (AnalysisDimeEnum analysisDimeEnum : AnalysisDimeEnum.values()) {
            if (analysisDimeEnum.getValue().equals(value)) {
                return analysisDimeEnum.getAlias();
            }
        }
        return null;
    }

    /**
     * Same scan as getAliasByValue but returns the constant itself, so callers must handle null
     * for unknown codes.
     */
    public static AnalysisDimeEnum getAnalysisDimeEnumByValue(String value) {
        for (AnalysisDimeEnum analysisDimeEnum : AnalysisDimeEnum.values()) {
            if (analysisDimeEnum.getValue().equals(value)) {
                return analysisDimeEnum;
            }
        }
        return null;
    }
}
