package net.syronix.metatrader5.terminal;

import net.syronix.tools.Settings;

import java.util.Arrays;

/** The accounts the terminal knows, with their verification and one-time-password state. */
public class AccountsBase {
    private static final AccountsBase instance = new AccountsBase();

    public static AccountsBase getInstance() {
        return instance;
    }

    // One-time password: the keypad code that unlocks the generator, kept in Settings.
    private static final String OTP_PASSWORD = "OTP.Password";

    public boolean accountsOTPIsSet() {
        return Settings.getString(OTP_PASSWORD, null) != null;
    }

    public boolean accountsOTPCheck(char[] code) {
        String password = Settings.getString(OTP_PASSWORD, null);
        return password != null && code != null && Arrays.equals(password.toCharArray(), code);
    }

    /** Sets the code to newCode; oldCode must be the current code when one is set. */
    public boolean accountsOTPPassword(char[] oldCode, char[] newCode) {
        if (accountsOTPIsSet() && !accountsOTPCheck(oldCode)) {
            return false;
        }
        Settings.putString(OTP_PASSWORD, new String(newCode));
        return true;
    }
}
