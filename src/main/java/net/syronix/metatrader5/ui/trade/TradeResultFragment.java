/*
 * Shows the text passed as the "result" argument above a single OK button. "finished" reads as
 * false when absent, and in that case the button steps back one screen through the base navigator.
 * Otherwise the button pops the navigation back stack through nav_order.
 */
package net.syronix.metatrader5.ui.trade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.fragment.NavHostFragment;

import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;

/**
 * A trade request's result ("result"). OK goes back to the order screen, or past it when the
 * request "finished" what that screen was opened for.
 */
public class TradeResultFragment extends BaseFragment {
    public TradeResultFragment() {
        super(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trade_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws when the fragment has no arguments, so whoever opens it must
        // always supply a bundle.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.result)).setText(args.getString("result"));
        view.findViewById(R.id.button_ok).setOnClickListener(button -> {
            if (args.getBoolean("finished")) {
                // The true flag pops nav_order itself as well as every destination above it.
                NavHostFragment.findNavController(this).popBackStack(R.id.nav_order, true);
            } else {
                navigator.back(this);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.trade_result);
        // Clears the subtitle so only the title shows.
        setSubtitle(null);
    }
}
