package net.syronix.metatrader5.terminal;

import android.os.Handler;
import android.os.Looper;

import net.syronix.metatrader5.types.VerifyInfo;
import net.syronix.stubs.TradeServer;
import net.syronix.tools.Settings;
import net.syronix.ui.Publisher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

    // Verification codes for a new account: the request, the server's reply and the codes' hash.
    private VerifyInfo verifyInfo;

    /**
     * Asks the server to send codes to the phone and/or e-mail that the group confirms. Its reply
     * follows on channel 49 (0 or an error code, the server's hash); after 0
     * accountsGetVerifyInfo holds the hashes of the codes sent.
     */
    public void accountsVerifyRequest(int serverHash, boolean demo, String group, String phone, String email) {
        new Handler(Looper.getMainLooper()).post(() -> {
            VerifyInfo reply = new VerifyInfo();
            int code = TradeServer.get().registration.requestCodes(serverHash, demo, group, phone, email, reply);
            synchronized (this) {
                verifyInfo = code == 0 ? reply : null;
            }
            Publisher.publish(49, code, serverHash, null);
        });
    }

    public synchronized VerifyInfo accountsGetVerifyInfo() {
        return verifyInfo;
    }

    /**
     * The hash the server sends for a code: SHA-256 of "code:contact", the contact reduced to its
     * letters, digits, '@' and '.', lower-cased, so "+1 555-0100" and "+15550100" hash alike.
     */
    public byte[] accountsGetVerifyHash(long code, char[] contact) {
        StringBuilder text = new StringBuilder().append(code).append(':');
        for (char c : contact) {
            if (Character.isLetterOrDigit(c) || c == '@' || c == '.') {
                text.append(Character.toLowerCase(c));
            }
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
