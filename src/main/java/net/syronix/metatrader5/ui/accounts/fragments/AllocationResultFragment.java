/*
 * Builds a padded text view in code that reports the registration outcome held by the Registration
 * singleton. The server name comes from the navigation arguments, and the same arguments tell a
 * demo title from a real one.
 */
package net.syronix.metatrader5.ui.accounts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.RegistrationServer;

import unnamed.AllocationResultArgs;
import unnamed.DeviceInfo;
import unnamed.Registration;

/** The account the server opened: its login and password, or the code it was refused with. */
public class AllocationResultFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AllocationResultArgs args = new AllocationResultArgs(requireArguments());
        RegistrationServer.Allocation allocation = Registration.getInstance().getAllocation();
        TextView text = new TextView(inflater.getContext());
        text.setId(R.id.allocation_result);
        int padding = (int) DeviceInfo.dpToPx(16);
        text.setPadding(padding, padding, padding, padding);
        // Only retcode 0 shows the login and password; any other code, or no allocation at all,
        // shows the refusal text.
        if (allocation != null && allocation.retcode == 0) {
            text.setText(getString(R.string.allocation_done, args.getServer().name, allocation.login, allocation.password));
        } else {
            // A missing allocation is reported with code 0 instead of failing on null.
            text.setText(getString(R.string.allocation_refused, allocation == null ? 0 : allocation.retcode));
        }
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        // The demo flag only changes the title; the body text is built the same way for both
        // kinds.
        setTitle(new AllocationResultArgs(requireArguments()).isDemo()
                ? R.string.open_demo_account_title : R.string.open_real_account_title);
    }
}
