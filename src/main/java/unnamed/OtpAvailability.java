package unnamed;

import android.os.Bundle;

/** The arguments of the one-time-password keypad: whether it changes the code or checks it. */
public class OtpAvailability {
    private static final String CHANGE_MODE = "changeMode";
    private final boolean changeMode;

    public OtpAvailability(boolean changeMode) {
        this.changeMode = changeMode;
    }

    public OtpAvailability(Bundle args) {
        this(args != null && args.getBoolean(CHANGE_MODE));
    }

    public boolean isChangeMode() {
        return changeMode;
    }

    public Bundle toBundle() {
        Bundle args = new Bundle();
        args.putBoolean(CHANGE_MODE, changeMode);
        return args;
    }
}
