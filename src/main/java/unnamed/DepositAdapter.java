/*
 * Feeds a list the deposit amounts a new account can start with, each row showing a grouped whole
 * number beside the currency text. The list starts as the fixed choices. setDefaultDeposit narrows
 * it to one amount, and resetDeposits restores the fixed set. Each of these changes, like
 * setCurrency, notifies the list so it redraws.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.syronix.metatrader5_plus.R;

import java.util.ArrayList;
import java.util.List;

/** The deposits to choose from, in the group's currency. */
public class DepositAdapter extends BaseAdapter {
    /**
     * The fixed choices in ascending order, which resetDeposits restores.
     */
    private static final int[] DEPOSITS = {1000, 3000, 5000, 10000, 25000, 50000, 100000, 500000};
    private final LayoutInflater inflater;
    private final List<Integer> deposits = new ArrayList<>();
    /**
     * Empty until setCurrency is called, so rows show no currency before then.
     */
    private String currency = "";

    public DepositAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        resetDeposits();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
        notifyDataSetChanged();
    }

    /** The group allows this one amount. */
    public void setDefaultDeposit(int deposit) {
        deposits.clear();
        deposits.add(deposit);
        notifyDataSetChanged();
    }

    public void resetDeposits() {
        deposits.clear();
        for (int deposit : DEPOSITS) {
            deposits.add(deposit);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return deposits.size();
    }

    @Override
    public Integer getItem(int position) {
        return deposits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position stands as the id, so an id names a row and not an amount.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Only a fresh row is inflated; a recycled one is reused, and both texts are set again
            // below in either case.
            view = inflater.inflate(R.layout.record_deposit, parent, false);
        }
        ((TextView) view.findViewById(R.id.deposit_amount)).setText(Formats.formatMoney(deposits.get(position), 0));
        ((TextView) view.findViewById(R.id.deposit_currency)).setText(currency);
        return view;
    }
}
