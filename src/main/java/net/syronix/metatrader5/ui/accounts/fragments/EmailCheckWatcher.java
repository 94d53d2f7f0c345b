/*
 * Checks an email confirmation code as it is typed. The parsed code and the email field's
 * characters are hashed through AccountsBase and compared with the email hash in the fragment's
 * verifyInfo, and the code field is coloured by the result. When the phone check is absent or
 * already valid, the codes are saved and the owner proceeds.
 */
package net.syronix.metatrader5.ui.accounts.fragments;

import net.syronix.common.ui.TextInput;
import net.syronix.metatrader5.terminal.AccountsBase;

class EmailCheckWatcher extends VerifyCallback.CodeWatcher {
    final VerifyCallback owner;
    final AccountsBase accounts;
    final TextInput input;
    final int okColor, errorColor;
    final boolean hasPhoneCheck;

    EmailCheckWatcher(final VerifyCallback aOwner, final AccountsBase aAccounts, final TextInput aInput, final int aOkColor,
                      final int aErrorColor, final boolean aHasPhoneCheck) {
        // CodeWatcher is an inner class of VerifyCallback, so the owner instance must qualify the
        // super call.
        aOwner.super();
        owner = aOwner;
        accounts = aAccounts;
        input = aInput;
        okColor = aOkColor;
        errorColor = aErrorColor;
        hasPhoneCheck = aHasPhoneCheck;
    }

    @Override
    protected boolean verifyValue(long aCode) {
        final char[] email = owner.readChars(owner.fragment.emailInput);
        final byte[] hash = accounts.accountsGetVerifyHash(aCode, email);
        final boolean valid = owner.bytesEqual(owner.fragment.verifyInfo.emailHash, hash);
        input.setValueColor(valid ? okColor : errorColor);
        // The code is recorded whether or not it matched, so lastEmailCode always holds the latest
        // attempt.
        owner.lastEmailCode = aCode;
        final boolean anotherValid = owner.phoneWatcher != null && owner.phoneWatcher.isValid();
        if (valid && (!hasPhoneCheck || anotherValid)) {
            owner.settings.setVerifyCodes(owner.lastPhoneCode, owner.lastEmailCode);
            owner.proceedAfterVerify();
        }
        return valid;
    }
}
