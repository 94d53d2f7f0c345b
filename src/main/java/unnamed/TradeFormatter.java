package unnamed;

/** Texts of chart values: periods and indicator levels. */
public final class TradeFormatter {
    private TradeFormatter() {
    }

    /** A period in minutes as M5, H4, D1, W1 or MN1. */
    public static String formatPeriod(int period) {
        if (period >= 43200 && period % 43200 == 0) {
            return "MN" + period / 43200;
        }
        if (period >= 10080 && period % 10080 == 0) {
            return "W" + period / 10080;
        }
        if (period >= 1440 && period % 1440 == 0) {
            return "D" + period / 1440;
        }
        if (period >= 60 && period % 60 == 0) {
            return "H" + period / 60;
        }
        return "M" + period;
    }

    /** The level rounded to digits; with trim, without trailing zeros. */
    public static String formatLevel(double level, int digits, boolean trim) {
        return trim ? Formats.formatDecimal(level, digits, 0) : Formats.formatDouble(level, digits);
    }
}
