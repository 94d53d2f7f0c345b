package unnamed;

import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Text forms of prices, volumes, money and times, in one locale-independent style. */
public final class Formats {
    private static final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);

    private Formats() {
    }

    /**
     * The price with {@code digits} decimals; {@code mode} extra decimals are shown when they are
     * not zero (an average price such as 1.123456 at digits 5 and mode 3).
     */
    public static String formatPrice(double price, int digits, int mode) {
        String text = fixed(price, digits + Math.max(mode, 0));
        if (mode > 0) {
            int keep = text.indexOf('.') + digits + (digits > 0 ? 1 : 0);
            int end = text.length();
            while (end > keep && text.charAt(end - 1) == '0') {
                end--;
            }
            if (end > 0 && text.charAt(end - 1) == '.') {
                end--;
            }
            text = text.substring(0, end);
        }
        return text;
    }

    /**
     * Splits a price as quotes show it: out[0] the leading part, out[1] the two big figures and,
     * for 3 and 5 digits, out[2] the last (fractional pip) digit. Returns the count of parts.
     */
    public static int splitPrice(double price, int digits, String[] out) {
        String text = formatPrice(price, digits, 0);
        out[0] = out[1] = out[2] = null;
        int end = text.length();
        int count = 1;
        if (digits == 3 || digits == 5) {
            out[2] = text.substring(end - 1);
            end--;
            count = 3;
        }
        int start = end;
        for (int figures = 0; start > 0 && figures < 2; start--) {
            if (Character.isDigit(text.charAt(start - 1))) {
                figures++;
            }
        }
        if (start == 0) {
            out[0] = text.substring(0, end);
            if (count == 3) {
                out[1] = "";
            }
            return count;
        }
        out[0] = text.substring(0, start);
        out[1] = text.substring(start, end);
        return Math.max(count, 2);
    }

    public static void appendDouble(StringBuilder builder, double value) {
        builder.append(trim(fixed(value, 8)));
    }

    /** A volume in lots; {@code compact} drops the trailing zeros. */
    public static String formatVolume(long volume, boolean compact) {
        String text = fixed(VolumeUtils.toDouble(volume), 8);
        return compact ? trim(text) : text.substring(0, text.length() - 6);
    }

    public static void formatVolume(StringBuilder builder, long volume, boolean compact) {
        builder.append(formatVolume(volume, compact));
    }

    public static void appendVolume(StringBuilder builder, long volume, boolean compact) {
        formatVolume(builder, volume, compact);
    }

    /** "current / initial" for a partly filled order. */
    public static CharSequence formatOrderVolume(long initial, long current) {
        return formatVolume(current, true) + " / " + formatVolume(initial, true);
    }

    public static String formatMoney(double value, int digits) {
        return grouped(value, digits);
    }

    public static CharSequence formatProfit(double value, int digits) {
        return grouped(value, digits);
    }

    public static String formatAmount(double value, int digits) {
        return grouped(value, digits);
    }

    public static String formatDouble(double value, int digits) {
        return fixed(value, digits);
    }

    /** Up to {@code digits} decimals and at least {@code minDigits}. */
    public static String formatDecimal(double value, int digits, int minDigits) {
        String text = trim(fixed(value, digits));
        int point = text.indexOf('.');
        int have = point < 0 ? 0 : text.length() - point - 1;
        StringBuilder builder = new StringBuilder(text);
        if (have < minDigits && point < 0) {
            builder.append('.');
        }
        for (; have < minDigits; have++) {
            builder.append('0');
        }
        return builder.toString();
    }

    /** Server time (UTC) as yyyy.MM.dd HH:mm:ss. */
    public static CharSequence formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public static String formatDate(Date date, Context context) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    private static String fixed(double value, int digits) {
        DecimalFormat format = new DecimalFormat(digits > 0 ? "0." + "0".repeat(digits) : "0", symbols);
        return format.format(value);
    }

    private static String grouped(double value, int digits) {
        DecimalFormatSymbols spaced = DecimalFormatSymbols.getInstance(Locale.US);
        spaced.setGroupingSeparator(' ');
        DecimalFormat format = new DecimalFormat(digits > 0 ? "#,##0." + "0".repeat(digits) : "#,##0", spaced);
        return format.format(value);
    }

    private static String trim(String text) {
        if (text.indexOf('.') < 0) {
            return text;
        }
        int end = text.length();
        while (text.charAt(end - 1) == '0') {
            end--;
        }
        if (text.charAt(end - 1) == '.') {
            end--;
        }
        return text.substring(0, end);
    }
}
