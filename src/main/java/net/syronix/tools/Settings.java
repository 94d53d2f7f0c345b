/*
 * Wraps one private SharedPreferences file named "settings" in static methods. Every method goes
 * through the preferences field, which stays null until init runs, so init must come first. Writes
 * use apply: later reads in this process see the new value at once, while the disk write happens
 * in the background.
 */
package net.syronix.tools;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in SharedPreferences. TerminalApp calls init at start. */
public final class Settings {
    private static SharedPreferences preferences;

    private Settings() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /** 0 is the simple quotes view, 1 the extended one. */
    public static int getQuotesMode() {
        // Reads as 0 when no mode has been stored.
        return getInt("Quotes.Mode", 0);
    }

    public static void setQuotesMode(int mode) {
        setInt("Quotes.Mode", mode);
    }
}
