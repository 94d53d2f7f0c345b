/*
 * Shows the one-time-password screen, whose layout holds the generator. Its change control opens
 * nav_otp_password with an OtpAvailability(true) bundle as the arguments. Toolbar and title are
 * set up again each time the fragment starts.
 */
package net.syronix.metatrader5.ui.otp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;

import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;

import unnamed.OtpAvailability;

/** The unlocked one-time-password generator (nav_otp), with a way to change its keypad code. */
public class OTPFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bundle from OtpAvailability(true) tells the password destination that a code is
        // already available, and the nav controller found from this fragment performs the move.
        view.findViewById(R.id.otp_change).setOnClickListener(v -> NavHostFragment.findNavController(this)
                .navigate(R.id.nav_otp_password, new OtpAvailability(true).toBundle()));
    }

    @Override
    public void onStart() {
        super.onStart();
        setupToolbar();
        setTitle(R.string.otp_title);
    }
}
