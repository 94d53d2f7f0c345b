/*
 * Shows a table of market statistics for the symbol named in the fragment's "symbol" argument and
 * keeps it current while the fragment is started. onStart resolves the selected record, closing
 * the fragment if there is none, subscribes to publisher event 19, draws the table and starts a 50
 * ms timer. Events only raise a flag, and the timer redraws on its next tick, repeating until a
 * draw succeeds. Each draw walks the statistics in a fixed order through the add*Row helpers,
 * which fill reusable row views by position and hide rows with no value. onStop undoes the
 * subscription and the timer.
 */
package net.syronix.metatrader5.ui.symbols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.terminal.TerminalSymbols;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.SymbolStats;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;
import net.syronix.ui.Publisher;

import unnamed.PublisherCallback;
import unnamed.Formats;
import unnamed.RoundingUtils;
import unnamed.IconTinter;

/**
 * Fragment shows Market data.
 */
public class MarketStatsFragment extends BaseFragment implements PublisherCallback {
    // selected symbol
    private SelectedRecord selectedRecord = null;
    /**
     * Null before the first onStart, and Uri.EMPTY when the symbol has no info; in either case the
     * menu item is not added.
     */
    private Uri pageUri = null;

    // Layout
    private ViewGroup infoContainer = null;
    /**
     * A single instance that symbolsStats refills in place on each draw. Its directionUp and
     * directionDown masks are read by applyDirection.
     */
    private final SymbolStats stats = new SymbolStats();
    private CountDownTimer refreshTimer;
    /**
     * Starts true. Events set it, and it is cleared only when updateStats returns true.
     */
    private boolean needsUpdate = true;
    /**
     * Slot of the next row during a draw; it is 0 between draws.
     */
    private int rowIndex = 0;
    private Drawable growthIcon;
    private Drawable unchangedIcon;
    private Drawable fallingIcon;
    /**
     * Grow-only cache of inflated rows in table order, indexed by rowIndex.
     */
    private ArrayList<StatRow> rows = new ArrayList<>();

    /**
     * Any of these views may be null if the row layout lacks that id; every use checks for null.
     */
    private static class StatRow {
        View view = null;
        TextView title = null;
        TextView value = null;
        ImageView direction = null;
    }

    public MarketStatsFragment() {
        super(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_symbol_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Cached rows belong to the previous view hierarchy, so they are dropped and the container
        // is emptied before new rows are inflated into it.
        rows.clear();

        this.infoContainer = view.findViewById(R.id.info);
        if (infoContainer != null) {
            infoContainer.removeAllViews();
        }

        // Icons are tinted once per view and then shared by every row.
        IconTinter iconTinter = new IconTinter(view.getContext());
        growthIcon = iconTinter.getTintedDrawable(R.drawable.ic_growth, R.color.value_growth);
        fallingIcon = iconTinter.getTintedDrawable(R.drawable.ic_falling, R.color.value_falling);
        unchangedIcon = iconTinter.getTintedDrawable(R.drawable.ic_unchanged, R.color.gray_5);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is added only when a page URI is known. refreshMenu is called at the end of
        // onStart, after pageUri is set.
        if (pageUri == null || Uri.EMPTY.equals(pageUri))
            return;
        MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_symbol_page, 1, R.string.symbol_more_info);
        IconTinter iconTinter = new IconTinter(getContext());
        menuItem.setIcon(iconTinter.tint(R.drawable.ic_symbol_fullinfo));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Menu item was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_symbol_page) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(pageUri);
            // If no app can handle the URI, startActivity throws ActivityNotFoundException, a
            // RuntimeException. It is swallowed here, and the item still counts as handled.
            try {
                startActivity(intent);
            } catch (RuntimeException e) {
                // ignore
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        resetToolbar();

        final Terminal terminal = Terminal.getInstance();
        final Bundle args = getArguments();
        String symbol = args == null ? null : args.getString("symbol");
        // Without a terminal or a symbol argument there is nothing to show, so the fragment closes
        // itself below.
        if (terminal == null || symbol == null) {
            selectedRecord = null;
        } else {
            selectedRecord = terminal.selectedGet(symbol);
        }

        if (selectedRecord == null) {
            navigator.close(this);
            return;
        }

        // terminal is non-null here, because selectedRecord can only be non-null when terminal
        // was.
        final SymbolInfo symbolInfo = terminal.symbolsInfo(selectedRecord.id);
        pageUri = symbolInfo == null ? Uri.EMPTY : Uri.parse(symbolInfo.page);
        setToolbarTitle(selectedRecord.symbol);

        // This subscription to event 19 is paired with the unsubscribe in onStop.
        Publisher.subscribe(19, this);
        // The table is drawn right away, and scheduleRefresh draws it once more as it starts the
        // timer.
        updateStats();
        scheduleRefresh();

        refreshMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe(19, this);

        // The timer is cancelled and cleared so no tick touches the view after stop; the next
        // onStart creates a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onEvent(int type, int id, Object data) {
        // The event's type, id and data are ignored. Only the flag is raised, so a burst of events
        // leads to at most one redraw per 50 ms tick.
        needsUpdate = true;
    }

    // Update Market Info
    private void beginTable() {
        // rowIndex must be 0 at the start of a draw; endTable resets it when a draw finishes.
        if (rowIndex != 0)
            throw new AssertionError("recursive beginTable call detected");
    }

    private void endTable() {
        // The next draw starts filling again from the first slot.
        rowIndex = 0;
    }

    // Add one row to info table
    private void addLongRow(long value, long direction, int titleRes) {
        // A zero value still calls addRow with null, which hides the row but keeps its slot, so
        // every statistic stays at the same position across draws.
        if (value == 0) {
            addRow(null, direction, titleRes);
            return;
        }
        String formattedValue = String.valueOf(value);
        addRow(formattedValue, direction, titleRes);
    }

    // Add one row to info table
    private void addDoubleRow(double value, long direction, int titleRes, int digits) {
        // Zero is tested on the value rounded to the display digits, and such values are passed to
        // addRow as null so the row is hidden.
        if (RoundingUtils.round(value, digits) == 0) {
            addRow(null, direction, titleRes);
            return;
        }
        String formattedValue = Formats.formatDouble(value, digits);
        addRow(formattedValue, direction, titleRes);
    }

    // Add one row to info table
    private void addAmountRow(double value, long direction, int titleRes, int digits) {
        if (RoundingUtils.round(value, digits) == 0) {
            addRow(null, direction, titleRes);
            return;
        }
        String formattedValue = Formats.formatAmount(value, digits);
        addRow(formattedValue, direction, titleRes);
    }

    // Add one row to info table
    private void addPriceRow(double value, long direction, int titleRes) {
        // Prices use the symbol's own digit count. selectedRecord is non-null during updateStats.
        addFormattedRow(value, direction, titleRes, selectedRecord.digits);
    }

    // Add one row to info table
    private void addFormattedRow(double value, long direction, int titleRes, int digits) {
        if (RoundingUtils.round(value, digits) == 0) {
            addRow(null, direction, titleRes);
            return;
        }
        String formattedValue = Formats.formatDecimal(value, digits, 0);
        addRow(formattedValue, direction, titleRes);
    }

    private void addRow(String value, long direction, int titleRes) {
        // Makes sure a slot exists at rowIndex, inflating new rows when the table is first drawn.
        ensureRows(rowIndex + 1);
        StatRow row = rows.get(rowIndex);

        // Text is set only when a value is present. A hidden row keeps its old text.
        if (row.value != null && value != null) {
            row.value.setText(value);
        }
        if (row.title != null) {
            row.title.setText(titleRes);
        }
        if (row.view != null) {
            // A null or empty value hides the whole row; otherwise it is shown.
            row.view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        }
        applyDirection(row, direction);

        // The index advances for hidden rows too, which keeps the slot-per-statistic order fixed.
        rowIndex++;
    }

    private void addVolumeRow(long value, long direction, int titleRes) {
        if (value == 0) {
            addRow(null, direction, titleRes);
            return;
        }
        // formatVolume appends into the builder, which is then converted to a string for the row.
        StringBuilder formattedValue = new StringBuilder();
        Formats.formatVolume(formattedValue, value, true);
        addRow(formattedValue.toString(), direction, titleRes);
    }

    private void scheduleRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // A duration of Long.MAX_VALUE makes the timer run on indefinitely, ticking every 50 ms;
        // onFinish restarts it if it ever ends. Any previous timer is cancelled first so only one
        // ticks at a time.
        refreshTimer = new CountDownTimer(Long.MAX_VALUE, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (needsUpdate) {
                    // While updateStats fails, for example because no statistics are available
                    // yet, the flag stays true and the draw is retried on every tick.
                    needsUpdate = !updateStats();
                }
            }

            @Override
            public void onFinish() {
                scheduleRefresh();
            }
        }.start();
        // Draws at once instead of waiting for the first tick.
        needsUpdate = !updateStats();
    }

    private void ensureRows(int count) {
        // Each pass inflates one row, adds it to the container and caches it. It stops early if
        // the view, activity or container is gone.
        while (this.rows.size() < count) {
            View view = getView();
            if (view == null)
                break;
            Activity activity = getActivity();
            if (activity == null || infoContainer == null)
                break;

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View item = inflater.inflate(R.layout.record_marketstat_line, infoContainer, false);

            StatRow row = new StatRow();
            row.view = item;
            row.title = item.findViewById(R.id.title);
            row.value = item.findViewById(R.id.value);
            row.direction = item.findViewById(R.id.direction);

            infoContainer.addView(item, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            this.rows.add(row);

            // New rows start hidden; addRow then shows them once they get a value.
            row.view.setVisibility(View.GONE);
        }
    }

    /**
     * displays increase/decrease arrows near a value based on the flags
     * @param row target row view
     * @param direction contains up and down flags
     */
    private void applyDirection(StatRow row, long direction) {
        if (row.direction == null)
            return;
        // Each row passes its own flag bit, which is tested against the stats masks, with up
        // checked first. For example, the bid row passes 1, so the growth icon is shown when bit 1
        // is set in directionUp.
        if ((stats.directionUp & direction) != 0) {
            row.direction.setImageDrawable(growthIcon);
            row.direction.setVisibility(View.VISIBLE);
        } else if ((direction & stats.directionDown) != 0) {
            row.direction.setImageDrawable(fallingIcon);
            row.direction.setVisibility(View.VISIBLE);
        } else {
            row.direction.setImageDrawable(unchangedIcon);
        }
    }

    private boolean updateStats() {
        final View view = this.getView();
        final TerminalSymbols terminalSymbols = Terminal.getInstance();
        // Returning false keeps needsUpdate set, so the timer retries.
        if (terminalSymbols == null || selectedRecord == null || view == null)
            return false;

        // Fills stats for the symbol. If it fails, the table and progress indicator are left as
        // they are.
        if (!terminalSymbols.symbolsStats(selectedRecord.symbol, stats))
            return false;

        // The progress indicator is hidden once the first statistics arrive.
        final View progress = view.findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        beginTable();

        // Tick size and tick value rows are added only for non-forex symbols. Titles are set again
        // on every draw, so slots relabel correctly if this condition changes.
        if (!stats.isForex()) {
            addPriceRow(stats.tickSize, 0, R.string.tick_size);
            addDoubleRow(stats.tickValue, 0, R.string.tick_value, 8);
        }
        addPriceRow(stats.faceValue, 0, R.string.face_value);
        addPriceRow(stats.accruedInterest, 0, R.string.accrued_interest);

        // When tradeCalcMode is 34, the same two margin values are labelled as buy and sell
        // margins instead.
        if (stats.tradeCalcMode != 34) {
            addDoubleRow(stats.marginInitial, 0, R.string.margin_initial, 8);
            addDoubleRow(stats.marginMaintenance, 0, R.string.margin_maintenance, 8);
        } else {
            addDoubleRow(stats.marginInitial, 0, R.string.margin_initial_buy, 8);
            addDoubleRow(stats.marginMaintenance, 0, R.string.margin_initial_sell, 8);
        }

        addPriceRow(stats.priceMin, 0, R.string.price_limit_min);
        addPriceRow(stats.priceMax, 0, R.string.price_limit_max);
        addPriceRow(stats.priceSettle, 0, R.string.price_settle);

        // The direction arguments are distinct single bits, one per statistic, so each row reacts
        // only to its own bit in the stats masks.
        addPriceRow(stats.bidLast, 1L, R.string.price_bid);
        addPriceRow(stats.bidHigh, 2L, R.string.price_bid_high);
        addPriceRow(stats.bidLow, 4L, R.string.price_bid_low);

        addPriceRow(stats.askLast, 8L, R.string.price_ask);
        addPriceRow(stats.askHigh, 16L, R.string.price_ask_high);
        addPriceRow(stats.askLow, 32L, R.string.price_ask_low);

        addPriceRow(stats.lastLast, 64L, R.string.price_last);
        addPriceRow(stats.lastHigh, 128L, R.string.price_last_high);
        addPriceRow(stats.lastLow, 256L, R.string.price_last_low);

        // Price change and the three volume rows are shown only when the selected record has a
        // book depth above zero.
        if (selectedRecord.bookDepth > 0) {
            final double changeVal = stats.priceChange;
            // Formatted with two decimals and a percent sign, using the English locale so the
            // decimal point is always '.'. For example, 1.234 becomes "1.23%", and 0 becomes null,
            // which hides the row.
            final String change = changeVal == 0 ? null : String.format(Locale.ENGLISH, "%.2f%%", changeVal);
            addRow(change, 8388608L, R.string.price_change);

            addVolumeRow(stats.volume, 512L, R.string.stat_volume);
            addVolumeRow(stats.volumeHigh, 1024L, R.string.stat_volume_high);
            addVolumeRow(stats.volumeLow, 2048L, R.string.stat_volume_low);
        }

        addLongRow(stats.deals, 65536L, R.string.deals);
        addVolumeRow(stats.dealsVolume, 131072L, R.string.deals_volume);
        addAmountRow(stats.turnOver, 262144L, R.string.turnover, 0);
        addLongRow(stats.interest, 524288L, R.string.interest);

        addLongRow(stats.buyOrders, 16384L, R.string.buy_orders);
        addVolumeRow(stats.buyVolume, 4096L, R.string.buy_volume);
        addLongRow(stats.sellOrders, 32768L, R.string.sell_orders);
        addVolumeRow(stats.sellVolume, 8192L, R.string.sell_volume);

        addPriceRow(stats.priceOpen, 1048576L, R.string.price_open);
        addPriceRow(stats.priceClose, 2097152L, R.string.price_close);
        addPriceRow(stats.priceAverage, 4194304L, R.string.price_average);
        // Volatility is shown with three decimals, independent of the symbol's digit count.
        addFormattedRow(stats.priceVolatility, 16777216L, R.string.price_volatility, 3);

        addPriceRow(stats.priceTheo, 33554432L, R.string.price_theoretical);

        // The Greek flags lie above bit 31 (17179869184 is 2^34), so they need long literals and a
        // long direction parameter.
        addFormattedRow(stats.priceGreeksDelta, 17179869184L, R.string.price_delta, 5);
        addFormattedRow(stats.priceGreeksTheta, 34359738368L, R.string.price_theta, 5);
        addFormattedRow(stats.priceGreeksGamma, 68719476736L, R.string.price_gamma, 5);
        addFormattedRow(stats.priceGreeksVega, 137438953472L, R.string.price_vega, 5);
        addFormattedRow(stats.priceGreeksRho, 274877906944L, R.string.price_rho, 5);
        addFormattedRow(stats.priceGreeksOmega, 549755813888L, R.string.price_omega, 5);
        addFormattedRow(stats.priceSensitivity, 1099511627776L, R.string.price_sensitivity, 5);

        // Ends the draw, so the next one starts again at the first slot.
        endTable();

        return true;
    }
}
