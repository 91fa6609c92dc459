package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Replacement for the shared supply-chain module's decimal utilities. */
public final class BigDecimalUtil {
    private BigDecimalUtil() {
    }

    public static BigDecimal div100(BigDecimal value, int scale, RoundingMode mode) {
        return value.divide(BigDecimal.valueOf(100), scale, mode);
    }
}
