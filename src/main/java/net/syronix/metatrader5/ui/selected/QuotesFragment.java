/*
 * Keeps the market watch list in step with the terminal's selected symbols. While the fragment is
 * resumed it listens on Publisher channels 1 and 19, and each event reloads every record into one
 * shared list and redraws the adapter. A long press builds a context menu for that row's record.
 * The chosen item comes back through onContextItemSelected, which toggles the display mode, shows
 * the symbol's specification, or navigates to a stats, books, chart or new-order screen for the
 * symbol.
 */
package net.syronix.metatrader5.ui.selected;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5.ui.common.RefreshableContextMenu;
import net.syronix.metatrader5.ui.trade.OrderFragment;
import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Settings;
import net.syronix.ui.Publisher;

import java.util.ArrayList;
import java.util.List;

import unnamed.Formats;
import unnamed.PublisherCallback;

/** The market watch: a row for each selected symbol, following its ticks; the start screen. */
public class QuotesFragment extends BaseFragment {
    /**
     * Observes the view lifecycle, so it can react to the view being destroyed while a menu is
     * built or open.
     */
    private final QuotesContextMenu contextMenu = new QuotesContextMenu();
    /**
     * Shared by refresh, the adapter and the long-press handler; positions in it are the adapter's
     * positions.
     */
    private final List<SelectedRecord> records = new ArrayList<>();
    /**
     * Ignores the event's type, id and data and simply reloads all records.
     */
    private final PublisherCallback listener = (type, id, data) -> refresh();
    private final QuotesAdapter adapter = new QuotesAdapter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quotes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = view.findViewById(R.id.quotes_list);
        list.setAdapter(adapter);
        // Returning true consumes the long press, so no click follows it.
        list.setOnItemLongClickListener((parent, row, position, id) -> {
            RefreshableContextMenu menu = new RefreshableContextMenu(row.getContext());
            contextMenu.buildMenu(getViewLifecycleOwner(), menu, records.get(position));
            menu.show(row, this::onContextItemSelected);
            return true;
        });
        // The view lifecycle owner is used rather than the fragment, so the menu is tied to this
        // view instance, not to the fragment that outlives it.
        getViewLifecycleOwner().getLifecycle().addObserver(contextMenu);
    }

    @Override
    public void onStart() {
        super.onStart();
        setupToolbar();
        setTitle(R.string.quotes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are only received while resumed, so refresh() runs right after subscribing to
        // pick up any ticks missed while paused.
        Publisher.subscribe(1, listener);
        Publisher.subscribe(19, listener);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the two subscriptions in onResume, so no callback reaches a paused fragment.
        Publisher.unsubscribe(1, listener);
        Publisher.unsubscribe(19, listener);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.nav_symbols_folders, Menu.NONE, R.string.add_symbol);
    }

    private void refresh() {
        Terminal terminal = Terminal.getInstance();
        // Without a terminal the old records stay on screen unchanged.
        if (terminal != null) {
            terminal.selectedGet(records);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Every item but the mode toggle needs the row's record, and it travels in the item's
        // intent under "item".
        SelectedRecord record = item.getIntent().getParcelableExtra("item");
        if (id == R.id.menu_mode) {
            // Toggles between 0 and 1; any nonzero mode, for example 2, also becomes 0.
            Settings.setQuotesMode(Settings.getQuotesMode() == 0 ? 1 : 0);
            // A redraw is enough because SelectedView reads the mode when it measures and draws
            // each row.
            adapter.notifyDataSetChanged();
            return true;
        } else if (id == R.id.menu_properties) {
            showInfo(Terminal.getInstance().symbolsInfo(record.symbol));
            return true;
        } else if (id == R.id.menu_stats) {
            open(R.id.nav_market_stats, record);
            return true;
        } else if (id == R.id.menu_books) {
            open(R.id.nav_books, record);
            return true;
        } else if (id == R.id.menu_chart) {
            open(R.id.nav_chart, record);
            return true;
        } else if (id == R.id.menu_selected_new_order) {
            // Opens an order for the symbol with the "Trade.Volume" setting as its volume, or 0
            // when that setting was never stored.
            navigator.navigate(R.id.content, R.id.nav_order, new OrderFragment.Builder()
                    .forOpen(record.symbol, Settings.getLong("Trade.Volume", 0), null).toBundle());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Opens a screen for the record's symbol. */
    private void open(int destination, SelectedRecord record) {
        Bundle args = new Bundle();
        args.putString("symbol", record.symbol);
        navigator.navigate(R.id.content, destination, args);
    }

    private void showInfo(SymbolInfo info) {
        // The format arguments are in the order the symbol_specification string expects, and the
        // contract size, tick size and tick value get 2, the symbol's digits and 8 decimals
        // respectively.
        new AlertDialog.Builder(requireContext())
                .setTitle(info.symbol)
                .setMessage(getString(R.string.symbol_specification, info.description, info.path,
                        info.digits, Formats.formatDecimal(info.tradeContractSize, 2, 0),
                        info.currencyBase, info.currencyProfit,
                        Formats.formatDecimal(info.tradeTickSize, info.digits, 0),
                        Formats.formatDecimal(info.tradeTickValue, 8, 0), info.tradeStopsLevel,
                        Formats.formatVolume(info.volumeMin, true), Formats.formatVolume(info.volumeMax, true),
                        Formats.formatVolume(info.volumeStep, true)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Reads the fragment's records list directly, so it always reflects the latest refresh.
     */
    private class QuotesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public SelectedRecord getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The record's own id, not its position, identifies the row.
            return records.get(position).id;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A recycled row is rebound in full below, so nothing from its previous record stays
            // behind.
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_quote, parent, false);
            }
            SelectedRecord record = records.get(position);
            SelectedView selected = row.findViewById(R.id.selected);
            // SelectedView takes its record from the tag; requestLayout is needed because the
            // row's height depends on the quotes mode.
            selected.setTag(record);
            selected.requestLayout();
            selected.invalidate();
            bindPrice(row.findViewById(R.id.bid), record, record.bid, record.bidDirection);
            bindPrice(row.findViewById(R.id.ask), record, record.ask, record.askDirection);
            return row;
        }

        private void bindPrice(PriceView view, SelectedRecord record, double price, byte direction) {
            view.setDigits(record.digits);
            view.setPrice(price);
            // A positive direction uses the up color, a negative one the down color, and 0 the
            // plain market-watch color.
            view.setTextColor(ContextCompat.getColor(view.getContext(), direction > 0 ? R.color.color_direction_up
                    : direction < 0 ? R.color.color_direction_down : R.color.market_watch_text));
        }
    }
}
