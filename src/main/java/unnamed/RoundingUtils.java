package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class RoundingUtils {
    private RoundingUtils() {
    }

    /** Rounds half up to the given number of decimal digits. */
    public static double round(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(Math.max(digits, 0), RoundingMode.HALF_UP).doubleValue();
    }
}
