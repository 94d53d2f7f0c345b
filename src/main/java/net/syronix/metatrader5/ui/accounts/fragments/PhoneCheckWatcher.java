/*
 * Checks a phone confirmation code as it is typed. The parsed code and the phone field's
 * characters are hashed through AccountsBase and compared with the phone hash in the fragment's
 * verifyInfo, and the code field is coloured by the result. When the email check is absent or
 * already valid, the codes are saved and the owner proceeds.
 */
package net.syronix.metatrader5.ui.accounts.fragments;

import net.syronix.common.ui.TextInput;
import net.syronix.metatrader5.terminal.AccountsBase;

class PhoneCheckWatcher extends VerifyCallback.CodeWatcher {
    final VerifyCallback owner;
    final AccountsBase accounts;
    final TextInput input;
    final int okColor, errorColor;
    final boolean hasEmailCheck;

    PhoneCheckWatcher(final VerifyCallback aOwner, final AccountsBase aAccounts, final TextInput aInput, final int aOkColor,
                      final int aErrorColor, final boolean aHasEmailCheck) {
        // CodeWatcher is an inner class of VerifyCallback, so the owner instance must qualify the
        // super call.
        aOwner.super();
        owner = aOwner;
        accounts = aAccounts;
        input = aInput;
        okColor = aOkColor;
        errorColor = aErrorColor;
        hasEmailCheck = aHasEmailCheck;
    }

    @Override
    protected boolean verifyValue(long aCode) {
        final char[] phone = owner.readChars(owner.fragment.phoneInput);
        final byte[] hash = accounts.accountsGetVerifyHash(aCode, phone);
        final boolean valid = owner.bytesEqual(owner.fragment.verifyInfo.phoneHash, hash);
        input.setValueColor(valid ? okColor : errorColor);
        // The code is recorded whether or not it matched, so lastPhoneCode always holds the latest
        // attempt.
        owner.lastPhoneCode = aCode;
        final boolean anotherValid = owner.emailWatcher != null && owner.emailWatcher.isValid();
        if (valid && (!hasEmailCheck || anotherValid)) {
            owner.settings.setVerifyCodes(owner.lastPhoneCode, owner.lastEmailCode);
            owner.proceedAfterVerify();
        }
        return valid;
    }
}
