// Stand-in for the base module kd.repc.common's NumberUtil (null-safe decimal arithmetic), with only the members that this project calls.
package kd.repc.common.util;

import java.math.BigDecimal;

public class NumberUtil {

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).subtract(b == null ? BigDecimal.ZERO : b);
    }

    /** dividend / divisor at the scale and rounding mode given; zero when the divisor is null or zero. */
    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int scale, int roundingMode) {
        if (divisor == null || divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return (dividend == null ? BigDecimal.ZERO : dividend).divide(divisor, scale, java.math.RoundingMode.valueOf(roundingMode));
    }
}
