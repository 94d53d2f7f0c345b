/*
 * Builds a padded text view in code that names the chosen server and account type from the
 * navigation arguments, and titles the screen as a real account.
 */
package net.syronix.metatrader5.ui.accounts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;

import unnamed.DeviceInfo;
import unnamed.PreliminaryDataArgs;

/** The next step of a real account: the server and the account type chosen. */
public class PreliminaryDataFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PreliminaryDataArgs args = new PreliminaryDataArgs(requireArguments());
        TextView text = new TextView(inflater.getContext());
        text.setId(R.id.preliminary_data);
        int padding = (int) DeviceInfo.dpToPx(16);
        text.setPadding(padding, padding, padding, padding);
        // Both the server and the group must be in the arguments; the group is shown by
        // displayName, not by its internal name.
        text.setText(getString(R.string.preliminary_data_text, args.getServer().name, args.getGroup().displayName));
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        setTitle(R.string.open_real_account_title);
    }
}
