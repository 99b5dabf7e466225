// Stand-in for the base bidding module's NumberUtil, with only the members that this project calls. Null counts
// as zero; a division keeps 10 places (half-up) and gives zero for a zero divisor.
package kd.scm.bid.formplugin.bill.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtil {

    private static BigDecimal of(Object v) {
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public static BigDecimal add(Object a, Object b) {
        return of(a).add(of(b));
    }

    public static BigDecimal subtract(Object a, Object b) {
        return of(a).subtract(of(b));
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return of(a).multiply(of(b));
    }

    public static BigDecimal divide(Object a, Object b) {
        return of(b).signum() == 0 ? BigDecimal.ZERO : of(a).divide(of(b), 10, RoundingMode.HALF_UP);
    }
}
