package net.syronix.tools;

import android.util.Log;

/** The app's log: messages go to logcat under the given tag. */
public final class Journal {
    private Journal() {
    }

    public static void add(String tag, String format, Object... args) {
        Log.i(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d("Journal", args.length == 0 ? format : String.format(format, args));
    }
}
