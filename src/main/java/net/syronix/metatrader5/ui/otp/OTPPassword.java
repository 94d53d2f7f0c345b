/*
 * Runs a numeric passcode screen in two modes, chosen by the fragment arguments. In plain entry
 * the code is checked and the app moves on to nav_otp. In change mode the current code is verified
 * when one is set, then a new code is typed twice and saved. Key presses in onClick feed PassDots,
 * which reports a finished entry through onPasswordEntered. That method drives a small state
 * machine kept in stage, firstCode and confirmCode, and updateHeader maps stage to header and
 * notice texts. onStart resets all three each time the screen starts, so an unfinished flow begins
 * again after the fragment returns to the foreground.
 */
package net.syronix.metatrader5.ui.otp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import java.util.Arrays;

import net.syronix.metatrader5.terminal.AccountsBase;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5.ui.widgets.PassDots;
import net.syronix.metatrader5_plus.R;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import unnamed.OtpAvailability;

public class OTPPassword extends BaseFragment implements View.OnClickListener, PassDots.OnFilledListener {
    /**
     * Holds the verified current code in change mode. It stays null when no code is set or the
     * check failed; a non-null value marks the old-code step as done.
     */
    char[] firstCode = null;
    /**
     * First typing of the new code, waiting for the repeat. It is reset to null on a mismatch, so
     * the next entry starts the new code again.
     */
    char[] confirmCode = null;
    /**
     * Picks the header and notice pair in updateHeader: 0 enter code, 1 wrong code, 2 new code, 3
     * repeat new code, 4 repeats did not match.
     */
    int stage;

    PassDots passDots;

    public OTPPassword() {
        stage = 0;
    }

    @Override
    public void onStart() {
        super.onStart();

        setupToolbar();
        setTitle(R.string.otp_title);

        String text;
        // With no stored code, change mode goes straight to stage 2, since there is no old code to
        // verify.
        if (new OtpAvailability(getArguments()).isChangeMode()) {
            if (AccountsBase.getInstance().accountsOTPIsSet()) {
                stage = 0;
            } else {
                stage = 2;
            }
            text = getString(R.string.otp_change_password);
        } else {
            stage = 0;
            text = getString(R.string.otp_authorization);
        }
        setSubtitle(text);

        // passDots is assigned in onViewCreated, which runs before onStart, so it is non-null
        // here. Clearing both codes drops any half-finished change from an earlier visit.
        passDots.clear();
        firstCode = confirmCode = null;
        updateHeader();

        applyBackground(R.drawable.accounts_background, R.color.nav_bar_background);
    }

    @Override
    public void onStop() {
        super.onStop();
        restoreBackground();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passDots = view.findViewById(R.id.dots);

        view.findViewById(R.id.number_0).setOnClickListener(this);
        view.findViewById(R.id.number_1).setOnClickListener(this);
        view.findViewById(R.id.number_2).setOnClickListener(this);
        view.findViewById(R.id.number_3).setOnClickListener(this);
        view.findViewById(R.id.number_4).setOnClickListener(this);
        view.findViewById(R.id.number_5).setOnClickListener(this);
        view.findViewById(R.id.number_6).setOnClickListener(this);
        view.findViewById(R.id.number_7).setOnClickListener(this);
        view.findViewById(R.id.number_8).setOnClickListener(this);
        view.findViewById(R.id.number_9).setOnClickListener(this);
        view.findViewById(R.id.number_delete).setOnClickListener(this);

        passDots.setOnFilledListener(this);
    }

    void updateHeader() {
        // Returns early when there is no view, so the method has no effect before onCreateView or
        // after the view is destroyed.
        View view = getView();
        if (view == null) {
            return;
        }

        TextView header = view.findViewById(R.id.header);
        TextView message = view.findViewById(R.id.notice);
        // Stage values outside 0–4 leave both views as they were.
        switch (stage) {
            case 0: {
                header.setVisibility(View.VISIBLE);
                message.setVisibility(View.INVISIBLE);
                header.setText(R.string.otp_enter_code);
                break;
            }
            case 1: {
                header.setVisibility(View.VISIBLE);
                message.setVisibility(View.VISIBLE);
                header.setText(R.string.otp_enter_code);
                message.setText(R.string.otp_validation_incorrect);
                break;
            }
            case 2: {
                header.setVisibility(View.VISIBLE);
                message.setVisibility(View.VISIBLE);
                header.setText(R.string.otp_new_code);
                message.setText(R.string.otp_description);
                break;
            }
            case 3: {
                header.setVisibility(View.VISIBLE);
                message.setVisibility(View.VISIBLE);
                header.setText(R.string.otp_repeat_code);
                message.setText(R.string.otp_description);
                break;
            }
            case 4: {
                header.setVisibility(View.VISIBLE);
                message.setVisibility(View.VISIBLE);
                header.setText(R.string.otp_new_code);
                message.setText(R.string.otp_pass_not_equal);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otp_password_wide, container, false);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            // A 10 ms tap vibration on every key, including delete and presses that PassDots
            // rejects.
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(10);
            }
        }

        // valid only decides whether to redraw; a finished code is reported separately through
        // onPasswordEntered.
        boolean valid = false;
        switch (view.getId()) {
            case R.id.number_0: {
                valid = passDots.append('0');
                break;
            }
            case R.id.number_1: {
                valid = passDots.append('1');
                break;
            }
            case R.id.number_2: {
                valid = passDots.append('2');
                break;
            }
            case R.id.number_3: {
                valid = passDots.append('3');
                break;
            }
            case R.id.number_4: {
                valid = passDots.append('4');
                break;
            }
            case R.id.number_5: {
                valid = passDots.append('5');
                break;
            }
            case R.id.number_6: {
                valid = passDots.append('6');
                break;
            }
            case R.id.number_7: {
                valid = passDots.append('7');
                break;
            }
            case R.id.number_8: {
                valid = passDots.append('8');
                break;
            }
            case R.id.number_9: {
                valid = passDots.append('9');
                break;
            }
            case R.id.number_delete: {
                valid = passDots.removeLast();
                break;
            }
        }

        if (valid) {
            passDots.invalidate();
        }
    }

    @Override
    public void onPasswordEntered(char[] passcode) {
        if (passcode == null) {
            return;
        }

        // The mode is read again from the arguments on each entry, not cached from onStart.
        if (new OtpAvailability(getArguments()).isChangeMode()) {

            // Takes the new-code branch once the old code has been verified (firstCode set) or
            // when no code exists; otherwise this entry is the current code to verify.
            if (firstCode != null || !AccountsBase.getInstance().accountsOTPIsSet()) {

                if (confirmCode == null) {
                    // Copied before passDots.clear(), so the stored value does not depend on the
                    // caller's array.
                    confirmCode = Arrays.copyOf(passcode, passcode.length);
                    passDots.clear();

                    stage = 3;
                    updateHeader();
                } else {
                    if (Arrays.equals(confirmCode, passcode)) {
                        //Change password
                        if (AccountsBase.getInstance().accountsOTPPassword(firstCode, passcode)) {
                            // On success the back stack is popped past both the passcode screen
                            // and nav_otp, then nav_otp is opened fresh, so neither screen stays
                            // behind it. firstCode is null here when no code had been set.
                            NavController navController = NavHostFragment.findNavController(this);
                            navController.popBackStack(R.id.nav_otp_password, true);
                            navController.popBackStack(R.id.nav_otp, true);
                            navController.navigate(R.id.nav_otp, null);
                        }
                    } else {
                        // Mismatch drops only the first typing of the new code; firstCode is kept,
                        // so the old code need not be entered again.
                        stage = 4;
                        passDots.clear();
                        confirmCode = null;
                        updateHeader();
                    }
                }
            } else {
                // Copied before clearing, so the verified code can later be passed to
                // accountsOTPPassword.
                firstCode = Arrays.copyOf(passcode, passcode.length);
                passDots.clear();

                if (AccountsBase.getInstance().accountsOTPCheck(firstCode)) {
                    stage = 2;
                    updateHeader();
                } else {
                    // Wrong current code: firstCode is reset, so the next entry is checked again
                    // as the current code.
                    firstCode = null;
                    stage = 1;
                    updateHeader();
                }
            }
        } else {
            if (AccountsBase.getInstance().accountsOTPCheck(passcode)) {
                // Pops this screen, inclusive, while opening nav_otp, so Back does not return to
                // the passcode entry.
                NavOptions.Builder builder = new NavOptions.Builder();
                builder.setPopUpTo(R.id.nav_otp_password, true);
                NavHostFragment.findNavController(this).navigate(R.id.nav_otp, null,
                        builder.build());
            } else {
                // invalidate redraws the emptied dots at once, since no key press follows to
                // trigger a redraw.
                passDots.clear();
                passDots.invalidate();
                stage = 1;

                updateHeader();

                // A longer 100 ms vibration marks a wrong code, against 10 ms for a key tap.
                Activity activity = getActivity();
                if (activity != null) {
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(100);
                    }
                }
            }
        }
    }
}
