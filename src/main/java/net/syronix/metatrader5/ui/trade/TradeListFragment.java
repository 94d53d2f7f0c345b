/*
 * Lays out the shared table logic that subclasses fill through load, onRowClick and getTitleRes.
 * reload is the single path that changes the data: it clears the shared rows list, lets the
 * subclass refill it, sorts it by the stored column and direction, then notifies the adapter,
 * which reads that same list. A header tap updates the sort state and calls reload. The fragment
 * subscribes to two Publisher channels in onResume and unsubscribes in onPause, so reloads happen
 * only while it is resumed.
 */
package net.syronix.metatrader5.ui.trade;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5.ui.trade.widgets.TradeTableRowView;
import net.syronix.metatrader5_plus.R;
import net.syronix.ui.Publisher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import unnamed.Formats;
import unnamed.PublisherCallback;

/**
 * A table of trade records under a TradeTableRowView header whose columns (symbol, type, volume,
 * price, profit) sort it: a tap sorts by the column, a second tap reverses. It reloads on ticks and
 * trade results; a tap on a row goes to {@link #onRowClick}.
 */
public abstract class TradeListFragment extends BaseFragment implements TradeTableRowView.OnColumnClickListener {
    /**
     * String resources of the header, in the same order as Row.texts and the adapter's view ids;
     * sortColumn is an index into this order.
     */
    private static final int[] COLUMNS = {R.string.symbol, R.string.type, R.string.volume_trade,
            R.string.price_trade, R.string.profit};

    /** A record and the values of its columns; a NaN profit shows none. */
    protected static class Row {
        /**
         * Returned by the adapter's getItem and handed to onRowClick.
         */
        final Object item;
        /**
         * Display strings in column order; columns 0 and 1 are also sorted by these strings.
         */
        final String[] texts;
        final long volume;
        final double price;
        final double profit;

        public Row(Object item, String symbol, String type, long volume, double price, int digits,
                   double profit, int digitsCurrency) {
            this.item = item;
            // Formatted once here; sorting uses the raw fields below, so for example a volume
            // shown as 10.5 sorts after 9, not before it as the text would.
            this.texts = new String[]{symbol, type, Formats.formatVolume(volume, true),
                    Formats.formatPrice(price, digits, 0),
                    Double.isNaN(profit) ? "" : Formats.formatProfit(profit, digitsCurrency).toString()};
            this.volume = volume;
            this.price = price;
            this.profit = profit;
        }
    }

    /**
     * Shared by reload, the adapter and the item click listener; only reload changes its contents.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Kept in one field so the same reference can be unsubscribed in onPause; the event arguments
     * are ignored and any event triggers a full reload.
     */
    private final PublisherCallback listener = (type, id, data) -> reload();
    private TradeTableRowView header;
    /**
     * -1 means unsorted, leaving the order load produced.
     */
    private int sortColumn = -1;
    private boolean descending;

    private final BaseAdapter adapter = new BaseAdapter() {
        private final int[] ids = {R.id.trade_symbol, R.id.trade_type, R.id.trade_volume, R.id.trade_price,
                R.id.trade_profit};

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position).item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused; a new one is inflated only when the list has none to
            // give.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_trade, parent, false);
            }
            Row row = rows.get(position);
            // ids and row.texts share length and order, so each text lands in its column. The
            // profit colour is set on every call because a recycled view keeps the last row's
            // colour; a NaN profit is not below 0 and so gets blue.
            for (int i = 0; i < ids.length; i++) {
                ((TextView) view.findViewById(ids[i])).setText(row.texts[i]);
            }
            ((TextView) view.findViewById(R.id.trade_profit)).setTextColor(ContextCompat.getColor(
                    parent.getContext(), row.profit < 0 ? R.color.trade_red : R.color.trade_blue));
            return view;
        }
    };

    /** Fills the rows, in their unsorted order. */
    protected abstract void load(List<Row> rows);

    /**
     * Receives the tapped row's record and its view, from the list's item click listener.
     */
    protected abstract void onRowClick(Object item, View row);

    /**
     * String resource set as the toolbar title in onStart.
     */
    protected abstract int getTitleRes();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trade_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = view.findViewById(R.id.trade_header);
        // Symbol and type are left aligned and the numeric columns right aligned. All columns have
        // equal weight, and padding entries 0 and 1 are 4.
        header.setAdapter(new TradeTableRowView.TableAdapter() {
            @Override
            public int getColumnCount() {
                return COLUMNS.length;
            }

            @Override
            public void getColumnPadding(int columnIndex, int[] padding) {
                padding[0] = 4;
                padding[1] = 4;
            }

            @Override
            public String getText(int columnIndex) {
                return getString(COLUMNS[columnIndex]);
            }

            @Override
            public int getAlignment(int columnIndex) {
                return columnIndex < 2 ? Gravity.LEFT : Gravity.RIGHT;
            }

            @Override
            public float getWeight(int columnIndex) {
                return 1;
            }
        });
        header.setOnClickListener(this);
        // Applies the stored sort to the new header, so a recreated view shows the current order.
        header.setSortColumn(sortColumn, descending);
        ListView list = view.findViewById(R.id.trade_list);
        list.setAdapter(adapter);
        // Looks the record up in rows at tap time, so it matches what the adapter last showed.
        list.setOnItemClickListener((parent, row, position, id) -> onRowClick(rows.get(position).item, row));
    }

    @Override
    public void onStart() {
        super.onStart();
        setupToolbar();
        setTitle(getTitleRes());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unsubscribes in onPause; the reload right after brings in any change
        // made while paused.
        Publisher.subscribe(19, listener);
        Publisher.subscribe(27, listener);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        Publisher.unsubscribe(19, listener);
        Publisher.unsubscribe(27, listener);
    }

    protected void reload() {
        // load only appends, so without the clear every reload would duplicate all rows.
        rows.clear();
        load(rows);
        if (sortColumn >= 0) {
            // Columns 2 to 4 compare raw numbers, with a NaN profit counted as 0; columns 0 and 1
            // compare the display text. List.sort is stable, so equal rows keep the order load
            // gave them.
            Comparator<Row> order = sortColumn == 2 ? Comparator.comparingLong(row -> row.volume)
                    : sortColumn == 3 ? Comparator.comparingDouble(row -> row.price)
                    : sortColumn == 4 ? Comparator.comparingDouble(row -> Double.isNaN(row.profit) ? 0 : row.profit)
                    : Comparator.comparing(row -> row.texts[sortColumn]);
            rows.sort(descending ? order.reversed() : order);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onColumnPress(View source, int column, int x, int y) {
        // Takes the press only for a column index of 0 or more.
        return column >= 0;
    }

    @Override
    public boolean onColumnClick(View source, int column) {
        // A tap on the current column flips the direction, and a tap on another column starts
        // ascending. Example: column 3 ascending, tap 3 gives descending, tap 3 again gives
        // ascending, tap 1 gives column 1 ascending.
        descending = column == sortColumn && !descending;
        sortColumn = column;
        header.setSortColumn(column, descending);
        reload();
        return true;
    }
}
