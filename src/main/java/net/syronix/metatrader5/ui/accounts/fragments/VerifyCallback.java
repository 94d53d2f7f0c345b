/*
 * Handles the reply to a verification request made by PersonalDataFragment.submitAccount and
 * drives the code confirmation step. onEvent unsubscribes from event 49 and hides the loader. On a
 * nonzero code it shows an error or, in real registration, retries with the broker's next server.
 * On success it reads the verify info from AccountsBase: if neither hash has a nonzero byte, it
 * saves zero codes and proceeds at once; otherwise it shows the code inputs and attaches phone and
 * email watchers, which share the last codes through this object.
 */
package net.syronix.metatrader5.ui.accounts.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.List;

import net.syronix.common.ui.TextInput;
import net.syronix.metatrader5.terminal.AccountsBase;
import net.syronix.metatrader5.types.ServerRecord;
import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Journal;
import net.syronix.ui.Publisher;

import unnamed.PublisherCallback;
import unnamed.Registration;

class VerifyCallback implements PublisherCallback {

    final PersonalDataFragment fragment;
    final String broker;
    final boolean demo;
    final Registration settings;
    final ServerRecord record;
    /**
     * Set in onEvent only for the inputs that need a code; each watcher checks the other one, and
     * a null watcher counts as not valid.
     */
    CodeWatcher emailWatcher;
    CodeWatcher phoneWatcher;
    /**
     * The latest codes typed into each field, matched or not. Both are sent to setVerifyCodes
     * together, and 0 stands for a field never typed into.
     */
    long lastPhoneCode;
    long lastEmailCode;
    VerifyCallback(final PersonalDataFragment aFragment, final String aBroker,
                          final boolean aDemo, final Registration aSettings, final ServerRecord aRecord) {
        fragment = aFragment;
        broker = aBroker;
        demo = aDemo;
        settings = aSettings;
        record = aRecord;
    }

    private void showError(Context context, int id) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setMessage(fragment.getString(id));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", VerifyCallback::dismissDialog);
        dialog.show();
    }

    final char[] readChars(final TextInput aInput) {
        return aInput.getText().toString().toCharArray();
    }

    /**
     * Null and empty arrays both give false, which onEvent reads as no confirmation needed for
     * that channel.
     */
    private boolean hasNonZero(final byte[] aBytes) {
        if (aBytes == null) return false;
        for (byte b : aBytes)
            if (b != 0)
                return true;
        return false;
    }

    final boolean bytesEqual(final byte[] aFirst, final byte[] aSecond) {
        if (aFirst.length != aSecond.length)
            return false;
        for (int i = 0; i < aFirst.length; i++)
            if (aFirst[i] != aSecond[i])
                return false;
        return true;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Demo registrations are submitted straight away; real ones move to the preliminary data
     * screen with the fragment's currently selected group.
     */
    final void proceedAfterVerify() {
        if (demo) {
            fragment.submitRegistration(record, true);
        } else {
            fragment.openPreliminaryData(record, fragment.selectedGroup);
        }
    }

    private void scrollToView(View view) {
        if (fragment.scrollView != null) {
            fragment.scrollView.smoothScrollTo(0, view.getTop());
        }
    }

    @Override
    public void onEvent(int aCode, int hash, Object aDataObject) {
        // The subscription is removed first, so every later request must subscribe again, which
        // submitAccount does.
        Publisher.unsubscribe(49, this);
        fragment.setProgressVisible(false);

        final Context context = fragment.getContext();
        // If the fragment has no context, the reply is dropped after the loader is hidden.
        if (context == null) return;
        if (aCode != 0) {
            if (aCode == 1033) {
                showError(context, R.string.confirmation_code_send_error_phone);
            } else if (aCode == 1032) {
                showError(context, R.string.confirmation_code_send_error_email);
            } else {
                boolean needError = true;
                if (Registration.getInstance().getMode() == Registration.Mode.REAL_REGISTRATION) {
                    final List<ServerRecord> records = fragment.findServers(broker);
                    // verifyRetryIndex starts at 1 and advances on each failed reply. With three
                    // servers, the second and third are tried in turn, and only the third failure
                    // shows the error dialog.
                    if (records.size() > fragment.verifyRetryIndex) {
                        final ServerRecord serverRecord = records.get(fragment.verifyRetryIndex++);
                        Registration.getInstance().setServers(records);
                        fragment.submitAccount(broker, serverRecord, demo);

                        needError = false;
                    }
                }

                if (needError) {
                    showError(context, R.string.confirmation_code_send_error);
                }
            }
            Journal.debug("Verify socket error. Code=" + aCode);
            return;
        }

        final AccountsBase accounts = AccountsBase.getInstance();
        fragment.verifyInfo = accounts.accountsGetVerifyInfo();

        final boolean needPhone = hasNonZero(fragment.verifyInfo.phoneHash);
        final boolean needEmail = hasNonZero(fragment.verifyInfo.emailHash);
        if (!needPhone && !needEmail) {
            settings.setVerifyCodes(0, 0);
            proceedAfterVerify();
        } else {
            final Resources resources = context.getResources() ;
            scrollToView(fragment.confirmationHint);
            fragment.hideView(fragment.confirmationHint);
            fragment.showView(fragment.confirmationBlock);
            fragment.showView(fragment.confirmationSentHint);
            // Both allocation buttons are disabled while codes are awaited, so only the watchers
            // can move on from here.
            fragment.allocDemoButton.setEnabled(false);
            fragment.allocNextButton.setEnabled(false);
            final int stringId;
            if (!needEmail)
                stringId = R.string.confirmation_sent_hint_phone;
            else if (!needPhone)
                stringId = R.string.confirmation_sent_hint_email;
            else
                stringId = R.string.confirmation_sent_hint;
            fragment.confirmationSentHint.setText(stringId);

            final int red = resources.getColor(R.color.verify_error);
            final int green = resources.getColor(R.color.verify_ok);

            // If fragment.getView() returns null, the code inputs aren't set up.
            final View view = fragment.getView();
            if (view == null) return;

            final TextInput phoneConfirm = view.findViewById(R.id.phone_confirmation);
            final TextInput emailConfirm = view.findViewById(R.id.email_confirmation);
            if (needPhone) {
                fragment.showView(phoneConfirm);
                phoneConfirm.setText(null);
                // A repeated reply replaces the old watcher on the same field, so only one
                // listener checks codes against the new verifyInfo.
                if (phoneWatcher != null)
                    phoneConfirm.removeTextChangedListener(phoneWatcher);
                // needEmail tells the phone watcher whether it must also wait for the email
                // watcher; with both hashes set, a matching phone code alone does not proceed.
                phoneWatcher = new PhoneCheckWatcher(this, accounts, phoneConfirm, green, red, needEmail);
                phoneConfirm.addTextChangedListener(phoneWatcher);
            } else {
                fragment.hideView(phoneConfirm);
            }

            if (needEmail) {
                fragment.showView(emailConfirm);
                emailConfirm.setText(null);
                if (emailWatcher != null)
                    emailConfirm.removeTextChangedListener(emailWatcher);
                emailWatcher = new EmailCheckWatcher(this, accounts, emailConfirm, green, red, needPhone);
                emailConfirm.addTextChangedListener(emailWatcher);
            } else {
                fragment.hideView(emailConfirm);
            }
        }
    }

    abstract class CodeWatcher implements TextWatcher {
        /**
         * Reset to false on every change and set to true only when the typed code matches.
         */
        private boolean isValid = false;
        /**
         * Non-numeric text, including numbers beyond the long range, parses to 0.
         */
        private long parseValue(CharSequence aValue) {
            try {
                return Long.parseLong(aValue.toString());
            } catch (NumberFormatException ignored) {
            }
            return 0;
        }

        boolean isValid() {
            return isValid;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * An empty field skips verifyValue and leaves the watcher invalid; any other text is
         * parsed and checked at once.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isValid = false;
            if (s.length() > 0) {
                isValid = verifyValue(parseValue(s));
            }
        }

        public void afterTextChanged(Editable s) {
        }

        protected abstract boolean verifyValue(final long aCode);
    }
}
