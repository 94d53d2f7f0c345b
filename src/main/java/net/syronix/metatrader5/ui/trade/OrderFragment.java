/*
 * Runs an order screen for one symbol. It reads a mode and a TradeAction from the fragment
 * arguments that the nested Builder writes, and keeps that shared tradeAction in step with every
 * spinner edit. applySymbol sets volume limits, digits and fill types, then applyActionItem
 * decides which rows and bars show for the current action and type. updateButtons checks a clone
 * of the action against the terminal to enable each button, and onClick sends the action through
 * the send* helpers to submitAction. For a quote request, results come in on Publisher channel 27
 * from onResume until onPause, and a Handler-posted timeout ends the quote window; listeners are
 * attached in onResume and removed in onStop.
 */
package net.syronix.metatrader5.ui.trade;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.terminal.TerminalSelected;
import net.syronix.metatrader5.terminal.TerminalSymbols;
import net.syronix.metatrader5.terminal.TerminalTrade;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.types.TradeResult;
import net.syronix.metatrader5.types.TradeTime;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5.ui.trade.widgets.AmountSpinner;
import net.syronix.metatrader5.ui.trade.widgets.PriceSpinner;
import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Journal;
import net.syronix.tools.Settings;
import net.syronix.ui.Publisher;

import unnamed.PublisherCallback;
import unnamed.Formats;
import unnamed.OnValueChangeListener;
import unnamed.ActionAdapter;
import unnamed.VolumeUtils;
import unnamed.ExpirationDialog;
import unnamed.SymbolMenu;
import unnamed.TimeAdapter;
import unnamed.FontProvider;
import unnamed.DeviceInfo;
import unnamed.FillAdapter;
import unnamed.IconTinter;
import unnamed.FifoHelper;
import unnamed.SymbolAdapter;

/**
 * The fragment is itself the listener for clicks, spinner selections, value changes, price spinner
 * initial values and expiration dialog results. onClick, onItemSelected and onValueChanged
 * therefore dispatch on the id of the view that fired, so a new control needs its id added to the
 * matching switch.
 */
public class OrderFragment extends BaseTradeFragment implements
        AdapterView.OnItemSelectedListener, OnValueChangeListener,
        PriceSpinner.InitValueProvider, View.OnClickListener, ExpirationDialog.Listener
{
    /**
     * View references are filled in onViewCreated and stay null before it; if any one of them is
     * missing from the layout, onViewCreated closes the screen, so the other methods use them
     * without null checks.
     */
    private MetaTraderSpinner orderTypeSpinner = null;
    private AmountSpinner volumeSpinner = null;
    private PriceSpinner stopLossSpinner = null;
    private PriceSpinner takeProfitSpinner = null;
    private PriceSpinner triggerPriceSpinner = null;
    private PriceSpinner deviationSpinner = null;
    private PriceSpinner priceSpinner = null;
    private MetaTraderSpinner expirationSpinner = null;
    private Button buyButton = null;
    private Button sellButton = null;
    private Button closeButton = null;
    private View placeButton = null;
    private View modifyButton = null;
    private View requestButton = null;

    /**
     * Set to true in onCreateView, so the first orderTypeSpinner selection after the view is built
     * still runs applyActionItem but skips resetControls. Prices preloaded from the arguments
     * survive; every later selection zeroes them.
     */
    private boolean skipNextSelection;
    /**
     * A fresh clone of tradeAction is made at the start of each updateButtons call. The button
     * probes overwrite its type and price without touching the real action, and updateCloseButton
     * reads it to decide whether a position profit label applies.
     */
    private TradeAction validationAction;
    /**
     * Read from the "action" argument in onCreateView, defaulting to 0. Its values are the ones
     * Builder.toBundle writes: 0 open, 1 close, 4 modify, 5 copy. It selects volume limits, title,
     * button set and which fields are editable.
     */
    private int orderMode = 0;
    /**
     * symbolAdapter is loaded in onCreateView, while timeAdapter is replaced in applySymbol on
     * each symbol change because its items come from that symbol's SymbolInfo.
     */
    private SymbolAdapter symbolAdapter;
    private FillAdapter fillAdapter;
    private MetaTraderSpinner fillPolicySpinner;
    private ActionAdapter actionAdapter;
    private TimeAdapter timeAdapter;
    /**
     * Posts and cancels timeoutRunnable; created with the fragment, so the runnable runs on the
     * thread that constructed it.
     */
    private final Handler handler = new Handler();

    // Stored prices for instant execution
    private double bid;
    /**
     * bid and ask are both 0 when no quote is held. onResume and applyActionItem run
     * timeoutRunnable only when both are non-zero, and sendClosePosition prices the final order
     * from them.
     */
    private double ask;
    /**
     * Holds the id returned by tradeRequestSend; tradeListener drops results carrying any other
     * id. A negative return is shown as an error and the field is set back to 0.
     */
    private int requestId;
    /**
     * Copied from the symbol in applySymbol and multiplied by 1000 when posted, so a value of 5
     * keeps a quote open for 5000 ms.
     */
    private int instantTimeout;
    /**
     * 0 means no expiration has been chosen yet. onExpirationSelected opens the dialog when a
     * timed type is picked while this is 0, and onExpirationTimeChanged ignores a 0 once a time is
     * set.
     */
    private long expirationTime = 0;

    /**
     * Ends the quote window of an instant request. It clears the stored quotes, unlocks the
     * controls locked by applyTradeResult and shows the status text for 10020, which
     * getRetcodeText maps to request_price_changed. applyActionItem and onResume also run it directly to
     * reset the instant controls while old quotes remain.
     */
    private final Runnable timeoutRunnable = () -> {
        // updateQuotes returns early unless tradeAction.action is 1, so the stored quotes are
        // cleared only while the instant layout is active.
        updateQuotes(0, 0, false);
        // The view-bound steps need a live view, but the pending flag, menu and request bar below
        // are reset either way, so a later view starts from unlocked state.
        if (getView() != null) {
            requestButton.setEnabled(true);
            volumeSpinner.setEnabled(true);
            orderTypeSpinner.setEnabled(true);
            showRequestError(10020);
        }
        requestPending = false;
        invalidateMenu();
        setRequestVisible(true);
    };

    /**
     * True from a successful sendRequest until an error, the timeout, or a switch to a non-instant
     * action. sendClosePosition submits nothing while it is false, and onCreateMenu disables the
     * symbol item while it is true.
     */
    private boolean requestPending = false;

    /**
     * Handles trade results published on channel 27 while subscribed in onResume. Results whose id
     * differs from the one sendRequest stored are dropped.
     */
    private final PublisherCallback tradeListener = (retcode, id, data) -> {
        // The same channel also carries results for requests made elsewhere, so the id check keeps
        // them from changing this screen.
        if (id != requestId) {
            return;
        }
        final TerminalTrade trade = Terminal.getInstance();
        if (trade != null) {
            // tradeResultGet is called with the id for every accepted result, before the retcode
            // decides what the screen shows.
            trade.tradeResultGet(id);
        }
        switch (retcode) {
            // Only 10005 carries a TradeResult payload here; its bid and ask start the quote
            // window in applyTradeResult. The cast relies on that pairing.
            case 10005:
                applyTradeResult((TradeResult) data);
                break;
            // 10001 and 10008 leave the screen as it is; the waiting status set by sendRequest
            // stays visible.
            case 10001:
            case 10008:
                break;
            case 10002:
                showRequestAccepted();
                break;
            case 10003:
                showRequestInProcess();
                break;
            // Any other code, including unknown ones, goes to showRequestError, which shows
            // request_common_error for codes getRetcodeText does not list.
            default:
                showRequestError(retcode);
                break;
        }
    };

    /**
     * onClick calls this before buy/sell, place and modify submissions, but not on the close
     * button path.
     */
    private void resetSpinners()
    {
        stopLossSpinner.reset();
        takeProfitSpinner.reset();
        volumeSpinner.reset();
    }

    /**
     * Action values 2, 3 and 4 are the ones sendPositionOrder, sendOppositeClose and
     * sendMarketClose write, so a true result means the last validated action would act on a
     * position. A null action gives false.
     */
    private boolean isPositionAction(TradeAction action)
    {
        return action != null && (action.action == 2 ||
                action.action == 3 ||
                action.action == 4);

    }

    /**
     * Only a result of exactly 0 from tradeCheckAction counts as allowed; any other value disables
     * the button that asked.
     */
    private boolean isActionAllowed(Terminal terminal, TradeAction action)
    {
        return terminal.tradeCheckAction(action, false) == 0;
    }

    /**
     * Collects the arguments this fragment reads in onCreateView. Exactly one of forOpen,
     * forClose, forModify or forCopy must be called before toBundle, because toBundle reads
     * tradeAction.symbol and switches on actionType.
     */
    public static class Builder
    {
        /**
         * Written to the bundle under "parent_fragment" as given; nothing in this class reads it
         * back.
         */
        private int parentFragment;

        /**
         * Possible transaction types
         */
        private enum ActionType
        {
            /**
             * Each constant maps to one "action" value in toBundle, which onCreateView stores as
             * orderMode.
             */
            OPEN, MODIFY, CLOSE, COPY
        }

        private TradeAction tradeAction = null;
        private ActionType actionType = null;

        @NonNull
        public Bundle toBundle()
        {
            // The symbol is written both on its own and inside the parcelled action, because
            // onCreateView checks only the plain "symbol" string for emptiness before accepting
            // the arguments.
            Bundle bundle = new Bundle();
            bundle.putString("symbol", tradeAction.symbol);
            bundle.putParcelable("trade_transaction", tradeAction);
            bundle.putInt("parent_fragment", parentFragment);
            // The numbers written here (OPEN 0, CLOSE 1, MODIFY 4, COPY 5) are the orderMode cases
            // the fragment switches on, and getScreenName maps them back to names.
            switch (actionType) {
                case OPEN:
                    bundle.putInt("action", 0);
                    break;
                case CLOSE:
                    bundle.putInt("action", 1);
                    break;
                case MODIFY:
                    bundle.putInt("action", 4);
                    break;
                case COPY:
                    bundle.putInt("action", 5);
                    break;
                default:
                    break;
            }

            return bundle;
        }

        @NonNull
        public Builder forClose(@NonNull TradeAction trade)
        {
            // The action passed in becomes the bundle's "trade_transaction" and later the screen's
            // working action, so its action, type and prices decide the initial layout.
            tradeAction = trade;
            actionType = ActionType.CLOSE;
            return this;
        }

        @NonNull
        public Builder forCopy(@NonNull TradeAction trade)
        {
            tradeAction = trade;
            actionType = ActionType.COPY;
            return this;
        }

        @NonNull
        public Builder forModify(@NonNull TradeAction trade)
        {
            tradeAction = trade;
            actionType = ActionType.MODIFY;
            return this;
        }

        /**
         * Builds a new action with action 6 and the given symbol and volume. When clonePosition is
         * given, only its stop loss and take profit are carried over, not its price or type.
         */
        @NonNull
        public Builder forOpen(@NonNull String symbol, long volume, TradePosition clonePosition)
        {
            tradeAction = new TradeAction();
            tradeAction.action = 6;
            tradeAction.symbol = symbol;
            tradeAction.volume = volume;

            if (clonePosition != null) {
                tradeAction.sl = clonePosition.sl;
                tradeAction.tp = clonePosition.tp;
            }

            actionType = ActionType.OPEN;
            return this;
        }

        @NonNull
        public Builder setParentFragment(int parentFragment)
        {
            this.parentFragment = parentFragment;
            return this;
        }
    }

    /**
     * Maps a trade retcode to its status text. Codes 10008 and 10009 share request_done, and 10017
     * and 10032 share request_tarde_disabled. Any unlisted code, 10005 included, falls through to
     * request_common_error. sendRequest negates a negative send result before passing it in, so
     * -10031 shows request_no_connection.
     */
    @NonNull
    private String getRetcodeText(Context context, int retcode)
    {
        switch (retcode) {
            case 10001:
                return context.getString(R.string.request_in_way);
            case 10002:
                return context.getString(R.string.request_accepted);
            case 10003:
                return context.getString(R.string.request_in_process);
            case 10004:
                return context.getString(R.string.request_requoted);
            case 10006:
                return context.getString(R.string.request_rejected);
            case 10007:
                return context.getString(R.string.request_cancel);
            case 10008:
            case 10009:
                return context.getString(R.string.request_done);
            case 10012:
                return context.getString(R.string.request_timeout);
            case 10013:
                return context.getString(R.string.request_invalid);
            case 10014:
                return context.getString(R.string.request_invalid_volume);
            case 10015:
                return context.getString(R.string.request_invalid_price);
            case 10016:
                return context.getString(R.string.request_invalid_stops);
            case 10017:
                return context.getString(R.string.request_tarde_disabled);
            case 10018:
                return context.getString(R.string.request_market_close);
            case 10019:
                return context.getString(R.string.request_no_money);
            case 10020:
                return context.getString(R.string.request_price_changed);
            case 10021:
                return context.getString(R.string.request_price_off);
            case 10022:
                return context.getString(R.string.request_invalid_expiration);
            case 10023:
                return context.getString(R.string.request_order_changed);
            case 10024:
                return context.getString(R.string.request_too_many);
            case 10029:
                return context.getString(R.string.request_frozen);
            case 10030:
                return context.getString(R.string.request_invalid_fill);
            case 10031:
                return context.getString(R.string.request_no_connection);
            case 10032:
                return context.getString(R.string.request_tarde_disabled);
            case 10033:
                return context.getString(R.string.request_order_limit);
            case 10034:
                return context.getString(R.string.request_volume_limit);
            case 10035:
                return context.getString(R.string.request_invalid_order);
            case 10042:
                return context.getString(R.string.request_long_only);
            case 10043:
                return context.getString(R.string.request_short_only);
            case 10044:
                return context.getString(R.string.request_close_only);
            case 10045:
                return context.getString(R.string.request_prohibited_by_fifo);
            case 10046:
                return context.getString(R.string.request_hedge_prohibited);
            default:
                break;
        }

        return context.getString(R.string.request_common_error);
    }

    /**
     * The order of the list matters because updateFillPolicy takes item 0 as the default fill
     * type. Exec mode 3 puts 2 first, then flag bit 1 adds 0 and bit 2 adds 1: mode 3 with flags 3
     * gives [2, 0, 1], and flags 2 alone gives [1]. A null symbol gives an empty list.
     */
    @NonNull
    private List<Integer> getFillTypes(@Nullable SymbolInfo symbolInfo)
    {
        List<Integer> fillTypes = new ArrayList<>();
        if (symbolInfo == null) {
            return fillTypes;
        }

        if (symbolInfo.tradeExecMode == 3) {
            fillTypes.add(2);
        }
        if ((symbolInfo.tradeFillFlags & 1) != 0) {
            fillTypes.add(0);
        }
        if ((symbolInfo.tradeFillFlags & 2) != 0) {
            fillTypes.add(1);
        }

        return fillTypes;
    }

    /**
     * Works in UTC from TradeTime.now(), drops seconds and milliseconds, then adds ten minutes:
     * 14:37:52.400 becomes 14:47:00.000. showExpirationDialog uses it both as the initial date and
     * as the earliest date.
     */
    @NonNull
    private Date getDefaultExpiration()
    {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(TradeTime.now());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 10);
        return calendar.getTime();
    }

    /**
     * The range check turns the spinner's -1 for no selection, or a stale position after the
     * adapter shrinks, into null, and applyActionItem and resetControls return early on null.
     */
    @Nullable
    private ActionAdapter.ActionItem getActionItem(@Nullable ActionAdapter adapter, int position)
    {
        if (adapter == null) {
            return null;
        }
        if (position < 0 || position >= adapter.getCount()) {
            return null;
        }
        return adapter.getItem(position);
    }

    /**
     * Looks the symbol up in the terminal at click time instead of using the cached
     * selectedRecord, so sendOppositeClose prices from the record the terminal holds now. Null
     * symbol or missing terminal gives null, and the send is then skipped.
     */
    @Nullable
    private SelectedRecord getSelectedRecord(@Nullable String symbol)
    {
        if (symbol == null) {
            return null;
        }

        TerminalSelected terminalSelected = Terminal.getInstance();
        if (terminalSelected == null) {
            return null;
        }

        return terminalSelected.selectedGet(symbol);
    }

    /**
     * Called from onResume and undone by clearListeners in onStop. The volume spinner gets a
     * lambda instead of this, so volume edits go through setVolume rather than the id switch in
     * onValueChanged. orderTypeSpinner's listener is set once in onViewCreated and is not touched
     * here.
     */
    private void setListeners()
    {
        buyButton.setOnClickListener(this);
        sellButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        placeButton.setOnClickListener(this);
        requestButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        stopLossSpinner.setOnValueChangeListener(this);
        stopLossSpinner.setInitValueProvider(this);
        takeProfitSpinner.setOnValueChangeListener(this);
        takeProfitSpinner.setInitValueProvider(this);
        priceSpinner.setOnValueChangeListener(this);
        priceSpinner.setInitValueProvider(this);
        triggerPriceSpinner.setOnValueChangeListener(this);
        triggerPriceSpinner.setInitValueProvider(this);
        deviationSpinner.setOnValueChangeListener(this);
        volumeSpinner.setOnValueChangeListener((view, value) -> onVolumeChanged(view, value));
        expirationSpinner.setOnItemSelectedListener(this);
        fillPolicySpinner.setOnItemSelectedListener(this);
    }

    /**
     * Check whether expiration row is allowed to show
     */
    private boolean isExpirationVisible(int action)
    {
        // && binds tighter than ||, so action 5 shows the row for any type, while actions 6 and 7
        // show it only for types 2 to 7. For example, action 6 with type 1 hides it and action 7
        // with type 4 shows it. The test matches showPrice in applyActionItem.
        return action == 5 ||
                tradeAction.type > 1 && tradeAction.type <= 7 &&
                        (action == 7 || action == 6);
    }

    /**
     * The view argument is not used; every volume change goes to setVolume.
     */
    private void onVolumeChanged(View view, double volume)
    {
        setVolume(volume);
    }

    /**
     * Types 0 and 1 lock the time field. They clear timeValue except in modify mode (4), where the
     * order's stored expiration is kept. Other types copy expirationTime, and if none was chosen
     * yet the dialog opens so the user must pick one. Without a timeAdapter only updateButtons
     * runs.
     */
    private void onExpirationSelected(int position)
    {
        if (timeAdapter != null) {
            final int timeType = timeAdapter.getItem(position);
            timeAdapter.setTimeEditable(timeType != 0 && timeType != 1);
            timeAdapter.setTimeValue(expirationTime);

            tradeAction.timeType = timeType;
            if (timeType == 0 || timeType == 1) {
                if (orderMode != 4) {
                    tradeAction.timeValue = 0;
                }
            } else {
                tradeAction.timeValue = expirationTime;
            }

            if (timeType != 0 && timeType != 1 && expirationTime == 0) {
                showExpirationDialog(tradeAction);
            }
        }
        updateButtons();
    }

    /**
     * Fill type 1 sends the expiration spinner's logic back to item 0 through
     * onExpirationSelected(0), so timeType and timeValue are reset to match. The expiration row
     * visibility is recomputed in any case, since it depends on the current action.
     */
    private void onFillPolicySelected(int position)
    {
        if (fillAdapter != null) {
            final int type = fillAdapter.getItem(position);
            tradeAction.fillType = type;
            if (type == 1) {
                onExpirationSelected(0);
            }
        }
        setRowVisible(R.id.expiration_row, isExpirationVisible(tradeAction.action));
    }

    /**
     * tradeAction and the saved "Trade.Volume" setting get the rounded volume, while actionAdapter
     * receives the value before rounding. The close label is redrawn because its profit figure
     * scales with volume.
     */
    private void setVolume(double volume)
    {
        tradeAction.volume = VolumeUtils.roundVolume(volume);
        actionAdapter.setVolume(volume);
        Settings.putLong("Trade.Volume", tradeAction.volume);
        updateCloseButton();
    }

    /**
     * Shown for retcode 10002; it changes only the status text and row, leaving controls locked
     * until a later result, the error path or the timeout unlocks them.
     */
    private void showRequestAccepted()
    {
        final View view = getView();
        if (view == null) {
            return;
        }

        TextView statusView = view.findViewById(R.id.request_state);
        if (statusView != null) {
            statusView.setText(R.string.request_accepted);
        }
        setRowVisible(R.id.request_status_row, true);
    }

    /**
     * Shows request error message.
     * @param retcode request result code
     */
    private void showRequestError(int retcode)
    {
        final View view = getView();
        if (view == null) {
            return;
        }

        // Captured before any row changes. Only for instant requests (action 1) does the status
        // row stay and the nav bar hide, so the error text takes the place of the request
        // controls.
        final boolean instant = tradeAction.action == 1;
        volumeSpinner.setEnabled(true);
        orderTypeSpinner.setEnabled(true);

        // Apply request status
        final TextView statusView = view.findViewById(R.id.request_state);
        if (statusView != null) {
            // Show an error
            statusView.setText(getRetcodeText(requireContext(), retcode));
            statusView.setGravity(Gravity.CENTER);
            statusView.setVisibility(View.VISIBLE);

            // Hide request row
            setRowVisible(R.id.request_row, false);

            // Status row stays visible for instant requests only
            setRowVisible(R.id.request_status_row, instant);
        }

        // Hide progress spinner if needed
        final View progressView = view.findViewById(R.id.spinner_progress);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }

        // Remove flag and enable controls
        requestPending = false;
        // Unlocks the request button even when the status view is missing, so a failed request can
        // always be retried.
        requestButton.setEnabled(true);

        if (instant) {
            setRowVisible(R.id.nav_bar, false);
        }
        invalidateMenu();
    }

    /**
     * Sets only the status text; sendRequest has already made the status row and progress spinner
     * visible.
     */
    private void showRequestInWay()
    {
        final View view = getView();
        if (view == null) {
            return;
        }

        // Apply request status
        final TextView statusView = view.findViewById(R.id.request_state);
        if (statusView != null) {
            statusView.setText(R.string.request_in_way);
        }
    }

    /**
     * Applies resulting bid/ask prices.
     * @param result result of request
     */
    private void applyTradeResult(TradeResult result)
    {
        final View view = getView();
        if (view == null) {
            return;
        }

        // The assignments inside the arguments store the result's quotes in the fields before
        // updateQuotes runs, and sendClosePosition later prices the order from them.
        updateQuotes(bid = result.bid, ask = result.ask, true);

        // Update progress and layout
        final View progressView = view.findViewById(R.id.spinner_progress);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        setRowVisible(R.id.request_status_row, false);

        // Disable volume and order type until timeout
        volumeSpinner.setEnabled(false);
        orderTypeSpinner.setEnabled(false);

        // Update request status
        setRequestVisible(false);
        // Removing first restarts the full window if another quote arrives, instead of leaving an
        // earlier deadline. With instantTimeout 3 the quote expires after 3000 ms; with 0 it
        // expires on the next message loop pass.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 1000L * instantTimeout);
    }

    private void showRequestInProcess()
    {
        final View view = getView();
        if (view == null) {
            return;
        }

        final TextView status = view.findViewById(R.id.request_state);
        if (status != null) {
            status.setText(R.string.request_in_process);
        }
    }

    /**
     * Sends price request for instant execution.
     * @param buy <b>true</b> for buy,
     *            <b>false</b> for sell
     */
    private void sendRequest(boolean buy)
    {
        // Works on a new TradeAction rather than tradeAction, copying only symbol and volume and
        // setting action 0 with type 0 for buy or 1 for sell, so the user's stops and prices are
        // not part of the quote request.
        final View view = getView();
        final TerminalTrade terminal = Terminal.getInstance();
        if (terminal == null || view == null) {
            return;
        }

        // Reset stored prices
        bid = ask = 0;

        // Create trade request
        final TradeAction transaction = new TradeAction();
        transaction.symbol = tradeAction.symbol;
        transaction.volume = tradeAction.volume;
        transaction.action = 0;
        transaction.type = buy ? 0 : 1;

        // Send request
        requestId = terminal.tradeRequestSend(transaction);
        if (requestId < 0) {
            // Request was not sent, apply fail
            showRequestError(-requestId);
            requestId = 0;
        } else {
            // Request was sent successfully, apply waiting status
            requestPending = true;
            setRowVisible(R.id.request_status_row, true);
            setRowVisible(R.id.request_row, false);
            volumeSpinner.setEnabled(false);
            orderTypeSpinner.setEnabled(false);
            requestButton.setEnabled(false);
            final View statusView = view.findViewById(R.id.request_status);
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
            }
            final View progressView = view.findViewById(R.id.spinner_progress);
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            final View hint = view.findViewById(R.id.hint);
            if (hint != null) {
                // Hide hint
                hint.setVisibility(View.GONE);
            }
            showRequestInWay();
            invalidateMenu();
        }
    }

    /**
     * Called after the user picks a different order type. Pending placement (action 5) keeps its
     * prices; any other type zeroes price, stops and trigger price. Deviation and expiration are
     * reset for all types, then every spinner is rewritten from the action, with volume kept as it
     * was.
     */
    private void resetControls(@Nullable ActionAdapter.ActionItem actionItem, @Nullable TradeAction transaction, int digits)
    {
        if (actionItem == null) {
            return;
        }
        if (transaction == null) {
            return;
        }

        if (actionItem.action != 5) {
            transaction.price = 0;
            transaction.sl = 0;
            transaction.tp = 0;
            transaction.triggerPrice = 0;
        }
        transaction.deviation = 0;
        transaction.timeType = 0;
        transaction.timeValue = 0;

        priceSpinner.setValueFromDouble(transaction.price, digits);
        volumeSpinner.setValue(transaction.volume);
        stopLossSpinner.setValueFromDouble(transaction.sl, digits);
        takeProfitSpinner.setValueFromDouble(transaction.tp, digits);
        triggerPriceSpinner.setValueFromDouble(transaction.triggerPrice, digits);
        deviationSpinner.setValueFromDouble(transaction.deviation, digits);
        expirationSpinner.setSelection(transaction.timeType);
        timeAdapter.setTimeValue(transaction.timeValue);
    }

    /**
     * Sends request for immediate close of position by market.
     * @param buy <b>true</b> for buy (closing sell position),
     *            <b>false</b> for sell (closing buy position)
     */
    private void sendMarketClose(boolean buy)
    {
        if (tradeAction == null) {
            return;
        }
        // Copy values from existed position
        tradeAction.action = 4;

        if (orderMode == 1) {
            tradeAction.sl = 0;
            tradeAction.tp = 0;
        }
        if (buy) {
            tradeAction.type = 0;
        } else {
            tradeAction.type = 1;
        }
        tradeAction.price = (tradeAction.type == 0) ? selectedRecord.getAsk() : selectedRecord.getBid();
        submitAction(tradeAction);
    }

    /**
     * Mirrors the action 2 probe in updateButtons: same type, same ask/bid price and the same
     * normalizeAction call. What the button check approved is therefore what gets submitted.
     */
    private void sendPositionOrder(boolean buy)
    {
        if (tradeAction == null || selectedRecord == null) {
            return;
        }
        // Copy values from existed position
        tradeAction.action = 2;

        if (orderMode == 1) {
            tradeAction.sl = 0;
            tradeAction.tp = 0;
        }
        if (buy) {
            tradeAction.type = 0;
        } else {
            tradeAction.type = 1;
        }
        tradeAction.price = (tradeAction.type == 0) ? selectedRecord.getAsk() : selectedRecord.getBid();
        normalizeAction(tradeAction);
        submitAction(tradeAction);
    }

    /**
     * Sends request for open opposite position.
     * @param buy <b>true</b> for buy,
     *            <b>false</b> for sell
     */
    private void sendOppositeClose(boolean buy, @Nullable TradeAction order, @Nullable SelectedRecord record)
    {
        // Both arguments come from onClick, which passes tradeAction and a fresh terminal record;
        // a null record, such as for a symbol the terminal no longer holds, sends nothing.
        if (order == null || record == null) {
            return;
        }

        // Copy values from existed position
        order.action = 3;
        if (orderMode == 1) {
            order.sl = 0;
            order.tp = 0;
        }
        // Buy is priced at the record's ask and sell at its bid, the same pairing the other send
        // helpers use.
        order.type = buy ? 0 : 1;
        order.price = buy ? record.getAsk() : record.getBid();
        submitAction(order);
    }

    /**
     * Sends instant execution request with the quoted prices.
     * @param buy <b>true</b> for buy,
     *            <b>false</b> for sell
     */
    private void sendClosePosition(boolean buy)
    {
        // The timeout is cancelled before the pending check, so tapping while no request is
        // pending still stops a running timer.
        handler.removeCallbacks(timeoutRunnable);
        if (!requestPending) {
            return;
        }

        // In close mode the side is inverted: buy=true sends type 1 priced at the stored bid,
        // because onClick passes type==0 for a position of type 0. In other modes buy sends type 0
        // at the stored ask and sell sends type 1 at the stored bid.
        if (orderMode == 1) {
            // Copy values from existed position
            tradeAction.sl = 0;
            tradeAction.tp = 0;
            // Send close request
            tradeAction.action = 1;
            tradeAction.type = buy ? 1 : 0;
            tradeAction.price = buy ? bid : ask;
        } else {
            tradeAction.action = 1;
            if (buy) {
                tradeAction.type = 0;
                tradeAction.price = ask;
            } else {
                tradeAction.type = 1;
                tradeAction.price = bid;
            }
        }
        submitAction(tradeAction);
    }

    /**
     * Turns a chosen order-type item into the working action and the visible layout. The early
     * return skips work when the spinner reports the item already applied, unless init forces a
     * full refresh as applySymbol and onViewCreated do.
     */
    private void applyActionItem(@Nullable ActionAdapter.ActionItem actionItem, boolean init)
    {
        if (actionItem == null) {
            return;
        }
        if (tradeAction.action == actionItem.action &&
                tradeAction.type == actionItem.type &&
                !init) {
            return;
        }

        // Update trade action
        if (orderMode == 4) {
            // Modifying pending order or position
            if (tradeAction.order == 0) {
                tradeAction.action = 6;
            } else {
                tradeAction.action = 7;
            }
        } else {
            tradeAction.action = actionItem.action;
        }
        if (orderMode != 1 &&
                orderMode != 4) {
            tradeAction.type = actionItem.type;
        }

        TerminalSymbols terminal = Terminal.getInstance();
        // Reads selectedRecord.symbol, so applySymbol must have set selectedRecord before this
        // runs.
        final SymbolInfo symbolInfo = terminal == null ? null :
                terminal.symbolsInfo(selectedRecord.symbol);

        // > Update controls state
        // Detect action type and needed controls visibility
        final boolean showPrice = tradeAction.action == 5 ||
                (tradeAction.type > 1 &&
                        tradeAction.type <= 7 &&
                        (tradeAction.action == 7 || tradeAction.action == 6));
        final boolean showTriggerPrice = tradeAction.type == 6 ||
                tradeAction.type == 7;
        final boolean showDeviation = tradeAction.action == 2;
        final boolean showPlace = tradeAction.action == 5;
        final boolean showRequest = tradeAction.action == 1;
        final boolean showModify = tradeAction.action == 7 ||
                tradeAction.action == 6;
        // Apply controls visibility
        setRowVisible(R.id.price_row, tradeAction.action == 5 || showPrice);
        setRowVisible(R.id.trigger_price_row, showTriggerPrice);
        updateFillPolicy(tradeAction.action, symbolInfo);
        setRowVisible(R.id.expiration_row, isExpirationVisible(tradeAction.action));
        setRowVisible(R.id.place_bar, showPlace);
        setRowVisible(R.id.deviation_row, showDeviation);
        setRowVisible(R.id.nav_bar, !showPlace && !showModify);
        setRowVisible(R.id.request_bar, showRequest);
        setRowVisible(R.id.request_row, showRequest);
        setRowVisible(R.id.quotes, !showRequest);
        setRowVisible(R.id.modify_bar, showModify);

        // Entering the instant layout while a quote from before is still stored runs the timeout
        // at once, which clears the quote and resets the controls. Leaving it redraws live prices
        // and drops the pending flag.
        if (showRequest) {
            // Request status
            setRowVisible(R.id.request_row, true);
            setRequestVisible(true);

            // Check quotes exist
            if (bid != 0 && ask != 0) {
                timeoutRunnable.run();
            }
            requestButton.setEnabled(true);
        } else {
            updateRecord(selectedRecord);
            requestPending = false;
        }
        setRowVisible(R.id.request_status_row, false);
        updateHints(symbolInfo);
        updateButtons();
        invalidateMenu();
        updateButtonLabels();
    }

    /**
     * Update quotes
     * @param bidPrice bid price
     * @param askPrice ask price
     * @param visible is visible
     */
    private void updateQuotes(double bidPrice, double askPrice, boolean visible)
    {
        // Only the instant layout (action 1) shows requested quotes; other layouts keep live
        // prices, and the stored bid and ask stay untouched.
        final boolean instant = tradeAction.action == 1;
        if (!instant) {
            // We are already not in waiting mode
            return;
        }
        if (getView() == null) {
            return;
        }

        bid = bidPrice;
        ask = askPrice;
        if (visible) {
            // The record built here carries only the current digits and the quoted bid and ask,
            // with every other field zero, so updateRecord draws the quote instead of the live
            // prices. Hiding redraws the cached selectedRecord.
            updateRecord(new SelectedRecord(0, "", "", selectedRecord.digits,
                    bidPrice, askPrice, (byte) 0, (byte) 0, 0, 0, 0, 0, 0, 0.0, 0, 0,
                    0, 0, 0.0, (byte) 0, 0));
        } else {
            updateRecord(selectedRecord);
        }
        setRowVisible(R.id.quotes, visible);
    }

    /**
     * Select symbol by index.
     * @param i symbol index in adapter
     */
    private void selectSymbol(int i)
    {
        // Out-of-range indexes from the symbol menu are ignored, leaving the current symbol in
        // place.
        if (symbolAdapter != null && i >= 0 && i < symbolAdapter.getCount()) {
            applySymbol(symbolAdapter.getItem(i));
        }
    }

    private void applySymbol(SymbolInfo symbolInfo)
    {
        // Update trade action
        Terminal terminal = Terminal.getInstance();
        // When the terminal has no record for the symbol, the method returns before any control
        // changes, and selectedRecord keeps the previous symbol.
        if (terminal == null || symbolInfo == null) {
            return;
        }
        SelectedRecord record = terminal.selectedGet(symbolInfo.symbol);
        if (record != null) {
            selectedRecord = record;
        }
        if (record == null) {
            return;
        }

        // Fill types are rebuilt before anything reads the fill spinner, because updateFillPolicy
        // (reached through applyActionItem below) takes item 0 from it.
        fillAdapter.setFillTypes(getFillTypes(symbolInfo));

        // Stop loss, take profit
        stopLossSpinner.setEnabled((symbolInfo.tradeOrderFlags & 0x10) != 0);
        takeProfitSpinner.setEnabled((symbolInfo.tradeOrderFlags & 0x20) != 0);

        // A new TimeAdapter is built for each symbol, because the expiration choices come from its
        // SymbolInfo.
        timeAdapter = new TimeAdapter(getActivity(), symbolInfo, this);
        expirationSpinner.setAdapter(timeAdapter);

        // Stored for instant order execution
        instantTimeout = symbolInfo.tradeInstantTimeout;

        // Apply volume limits
        long minVolume = symbolInfo.volumeMin;
        if (minVolume < symbolInfo.volumeStep) {
            minVolume = symbolInfo.volumeStep;
        }
        switch (orderMode) {
            case 0:
                volumeSpinner.setMaxValue(symbolInfo.volumeMax);
                volumeSpinner.setMinValue(minVolume);
                break;
            // In close mode the limit is the position's own volume: with min 1000 and a position
            // of 500, both max and min become 500, so the close can only be for the whole
            // position.
            case 1:
                // For position close, limit volume to existing position
                volumeSpinner.setMaxValue(tradeAction.volume);
                // Minimal volume must not exceed position's volume
                if (minVolume > tradeAction.volume) {
                    volumeSpinner.setMinValue(tradeAction.volume);
                } else {
                    volumeSpinner.setMinValue(minVolume);
                }
                break;
            case 4:
            case 5:
                volumeSpinner.setMaxValue(symbolInfo.volumeMax);
                volumeSpinner.setMinValue(minVolume);
                break;
        }
        volumeSpinner.setStep(symbolInfo.volumeStep);

        // Stops
        stopLossSpinner.setDigits(symbolInfo.digits);
        takeProfitSpinner.setDigits(symbolInfo.digits);
        priceSpinner.setDigits(symbolInfo.digits);
        triggerPriceSpinner.setDigits(symbolInfo.digits);
        double tick = symbolInfo.tradeTickSize;
        stopLossSpinner.setDeferCorrectEnabled(true);
        takeProfitSpinner.setDeferCorrectEnabled(true);
        priceSpinner.setDeferCorrectEnabled(true);
        volumeSpinner.setDeferCorrectEnabled(true);
        triggerPriceSpinner.setDeferCorrectEnabled(true);

        stopLossSpinner.setStepValue(tick, symbolInfo.digits);
        takeProfitSpinner.setStepValue(tick, symbolInfo.digits);
        priceSpinner.setStepValue(tick, symbolInfo.digits);

        // Prices and stops are reset only when the symbol actually changes, so reapplying the same
        // symbol keeps the user's values.
        if (tradeAction.symbol == null || !tradeAction.symbol.equals(selectedRecord.symbol)) {
            // Reset current price
            tradeAction.symbol = selectedRecord.symbol;
            tradeAction.sl = 0;
            tradeAction.tp = 0;
            tradeAction.price = 0;

            // If our account uses FIFO mode, take SL/TP
            // from the existing position.
            if (terminal.tradeIsFIFOMode()) {
                TradePosition fifoPosition = FifoHelper.getPosition(terminal, symbolInfo.symbol);
                if (fifoPosition != null) {
                    tradeAction.sl = fifoPosition.sl;
                    tradeAction.tp = fifoPosition.tp;
                }
            }

            TradePosition availablePosition = null;
            if (!terminal.tradeAllowedHedge()) {
                // Getting opened position for hedge prohibited mode.
                availablePosition = terminal.tradePositionGet(tradeAction.symbol, -1);
            }

            // Detect prices from existed position.
            // If position doesn't exist - use defaults.
            if (availablePosition != null) {
                stopLossSpinner.setValueFromDouble(availablePosition.sl, availablePosition.digits);
                takeProfitSpinner.setValueFromDouble(availablePosition.tp, availablePosition.digits);
            } else {
                stopLossSpinner.setValueFromDouble(tradeAction.sl, symbolInfo.digits);
                takeProfitSpinner.setValueFromDouble(tradeAction.tp, symbolInfo.digits);
            }

            // Reset price fields on symbol change
            priceSpinner.setValue(0);
            triggerPriceSpinner.setValue(0);
        }

        actionAdapter.setSymbolInfo(symbolInfo);

        // Update prices
        updateRecord(selectedRecord);

        // Details
        updateSymbolInfo(symbolInfo);
        // Order action
        applyActionItem(getActionItem(actionAdapter, orderTypeSpinner.getSelectedItemPosition()), true);
        // Initial values
        updateTitle();
        // Buttons state
        updateButtons();
    }

    /**
     * Matches by symbol name and selects the first match. A false result makes onViewCreated close
     * the screen, since no symbol could be applied.
     */
    private boolean selectSymbolFor(@Nullable SelectedRecord selected)
    {
        if (selected == null) {
            return false;
        }

        for (int i = 0; i < symbolAdapter.getCount(); i++) {
            SymbolInfo info = symbolAdapter.getItem(i);
            if (info != null && info.symbol.equals(selected.symbol)) {
                selectSymbol(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the opposite-close action (3) gets the two-line label: the first span covers "SELL\n"
     * or "BUY\n" and is set before the second line is appended, and the smaller span covers only
     * the appended by_market text. Other actions get plain text.
     */
    private void updateButtonLabels()
    {
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        final Resources resources = context.getResources();
        final Typeface boldFont  = FontProvider.getTypeface(3, context);
        final Typeface mediumFont  = FontProvider.getTypeface(2, context);
        final boolean showMarketPostfix = tradeAction.action == 3;
        final int smallSize = (int) DeviceInfo.dpToPx(12, resources);
        final SpannableStringBuilder sellName = new SpannableStringBuilder("SELL");
        if (showMarketPostfix) {
            sellName.append('\n');
            int offset = sellName.length();
            sellName.setSpan(new MetaTraderBaseActivity.FontSpan(boldFont), 0, sellName.length(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            sellName.append(resources.getString(R.string.by_market));
            sellName.setSpan(new MetaTraderBaseActivity.FontSpan(mediumFont, smallSize), offset, sellName.length(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sellButton.setText(sellName);

        final SpannableStringBuilder buyName = new SpannableStringBuilder("BUY");
        if (showMarketPostfix) {
            buyName.append('\n');
            int offset = buyName.length();
            buyName.setSpan(new MetaTraderBaseActivity.FontSpan(boldFont), 0, buyName.length(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            buyName.append(resources.getString(R.string.by_market));
            buyName.setSpan(new MetaTraderBaseActivity.FontSpan(mediumFont, smallSize), offset, buyName.length(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        buyButton.setText(buyName);

        // updateCloseButton may then replace the plain close label with the position's profit or
        // loss.
        closeButton.setText(showMarketPostfix ? R.string.close_buy_by_market : R.string.close);
        // A position's profit or loss is written over the plain close label.
        updateCloseButton();
    }

    /**
     * Controls request part visibility.
     * @param visibility indicates whether request row visible or not.
     */
    private void setRequestVisible(boolean visibility)
    {
        // Outside the instant layout (action 1) this does nothing, so timeout and error paths
        // cannot reveal request controls on other layouts.
        final boolean instant = tradeAction.action == 1;
        if (!instant) {
            return;
        }

        setRowVisible(R.id.request_bar, visibility);
        setRowVisible(R.id.nav_bar, !visibility);
    }

    /**
     * The dialog opens on the action's stored time, or on the default ten minutes ahead when none
     * is set. Time type 2 sets the dialog flag. The default is also passed as the minimum date,
     * and the result comes back to onExpirationTimeChanged.
     */
    private void showExpirationDialog(@Nullable TradeAction tradeAction)
    {
        Date defaultDate = getDefaultExpiration();

        final ExpirationDialog dialog = ExpirationDialog
                .newInstance(R.string.expiration,
                        tradeAction == null || tradeAction.timeValue == 0 ? defaultDate : new Date(tradeAction.timeValue),
                        tradeAction != null && tradeAction.timeType == 2);
        dialog.setListener(this);
        dialog.setMinDate(defaultDate);
        navigator.showDialog(dialog);
    }

    private void updateHints(SymbolInfo info)
    {
        final TerminalTrade terminal = Terminal.getInstance();
        final View view = getView();
        if (view == null || tradeAction == null) {
            return;
        }

        // The warnings row is shown when the modify hint is shown, for the opposite-close action,
        // or whenever regulation protection is on; the last case counts even when the leverage
        // hint itself stays hidden in modify or close mode.
        final int action = tradeAction.action;
        boolean isModify = action == 7 || action == 6;
        boolean isClose = orderMode == 1;
        boolean isOpposite = action == 3;
        boolean regulationProtect = terminal != null && terminal.tradeRegulationProtect();
        boolean visibility = false;

        final TextView modifyHint = view.findViewById(R.id.modify_hint);
        if (modifyHint != null) {
            if (info != null && info.tradeStopsLevel != 0 && isModify) {
                // The hint shows the symbol's stops level only for modify actions (6 or 7) and
                // only when that level is non-zero.
                modifyHint.setText(getString(R.string.sltp_mode_hint, info.tradeStopsLevel));
                setRowVisible(R.id.modify_hint, true);
                visibility = true;
            } else {
                setRowVisible(R.id.modify_hint, false);
            }
        }
        setRowVisible(R.id.market_hint, isOpposite);

        visibility |= isOpposite;

        final TextView leverageHint = view.findViewById(R.id.leverage_hint);
        if (leverageHint != null && selectedRecord != null &&
                regulationProtect && !isModify && !isClose) {
            leverageHint.setText(getString(R.string.trade_leverage_regulation,
                                                            selectedRecord.symbol));
            setRowVisible(R.id.leverage_hint, true);
        } else {
            setRowVisible(R.id.leverage_hint, false);
        }
        visibility |= regulationProtect;

        setRowVisible(R.id.warnings_row, visibility);
    }

    /**
     * The anchor has the id of the menu item added in onCreateMenu, which exists only in open mode
     * (0). Picks go through selectSymbol, which checks the index.
     */
    private void showSymbolMenu()
    {
        final Activity activity = getActivity();
        if (symbolAdapter == null || activity == null) {
            return;
        }

        final View anchor = activity.findViewById(R.id.order_symbol);
        final SymbolMenu menu = new SymbolMenu(activity);
        menu.setAdapter(symbolAdapter);
        menu.setOnItemClick(i -> selectSymbol(i));
        showPopup(menu, anchor);
    }

    /**
     * Controls row visibility.
     * @param id row element id
     * @param visibility indicates whether row visible or not.
     */
    private void setRowVisible(int id, boolean visibility)
    {
        // Rows are set to GONE rather than INVISIBLE, so hidden rows take no space in the layout.
        // Missing ids and a missing view are ignored.
        final View view = getView();
        if (view == null) {
            return;
        }

        final View row = view.findViewById(id);
        if (row != null) {
            row.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Mirror of setListeners, run from onStop, so nothing on this screen calls back into the
     * fragment while it is stopped.
     */
    private void clearListeners()
    {
        buyButton.setOnClickListener(null);
        sellButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        placeButton.setOnClickListener(null);
        requestButton.setOnClickListener(null);
        modifyButton.setOnClickListener(null);
        stopLossSpinner.setOnValueChangeListener(null);
        stopLossSpinner.setInitValueProvider(null);
        takeProfitSpinner.setOnValueChangeListener(null);
        takeProfitSpinner.setInitValueProvider(null);
        priceSpinner.setOnValueChangeListener(null);
        priceSpinner.setInitValueProvider(null);
        triggerPriceSpinner.setOnValueChangeListener(null);
        triggerPriceSpinner.setInitValueProvider(null);
        deviationSpinner.setOnValueChangeListener(null);
        volumeSpinner.setOnValueChangeListener(null);
        expirationSpinner.setOnItemSelectedListener(null);
        fillPolicySpinner.setOnItemSelectedListener(null);
    }

    /**
     * Opposite and close-by-market actions (3 and 4) show the row and take item 0 as the fill
     * type: with fill types [2, 0, 1] that is 2, with none it is 0. Pending types 2, 3, 6 and 7
     * show the row only under exec mode 3 with more than one choice; with one choice it is applied
     * silently. Pending types 4 and 5 get fill type 2. Modify actions hide the row and keep the
     * stored fill type.
     */
    private void updateFillPolicy(int action, SymbolInfo info)
    {
        boolean isMarket = action == 3;
        boolean isExchange = action == 4;

        boolean isPending = tradeAction.type > 1 &&
                tradeAction.type <= 7;
        boolean isModify = action == 7 || action == 6;

        if (isMarket || isExchange) {
            setRowVisible(R.id.fill_policy, true);
            if (fillPolicySpinner.getCount() > 0) {
                tradeAction.fillType = (int) fillPolicySpinner.getItemAtPosition(0);
            } else {
                tradeAction.fillType = 0;
            }
        } else if (isPending) {
            if (isModify) {
                // Fill policy is hidden when modifying
                setRowVisible(R.id.fill_policy, false);
            } else
            if ((tradeAction.type == 2 ||
                tradeAction.type == 3 ||
                tradeAction.type == 6 ||
                tradeAction.type == 7)) {
                if (info != null && info.tradeExecMode == 3) {
                    if (fillPolicySpinner.getCount() > 1) {
                        setRowVisible(R.id.fill_policy, true);
                    } else {
                        setRowVisible(R.id.fill_policy, false);
                        tradeAction.fillType = (int) fillPolicySpinner.getItemAtPosition(0);
                    }
                } else {
                    setRowVisible(R.id.fill_policy, false);
                }
            } else {
                tradeAction.fillType = 2;
                setRowVisible(R.id.fill_policy, false);
            }
        } else {
            if (isModify) {
                // Fill policy is hidden when modifying
                setRowVisible(R.id.fill_policy, false);
            } else {
                tradeAction.fillType = 0;
                setRowVisible(R.id.fill_policy, false);
            }
        }
    }

    /**
     * Updated close button label with resulting amount of profit/loss.
     */
    private void updateCloseButton()
    {
        Context context = getActivity();
        Resources resources = context == null ? null : context.getResources();

        TerminalTrade terminal = Terminal.getInstance();
        if (closeButton == null || terminal == null || resources == null) {
            return;
        }

        // validationAction comes from the last updateButtons call, so the label only shows for
        // position send paths (actions 2, 3 and 4).
        if (!isPositionAction(validationAction)) {
            return;
        }

        TradePosition position = terminal.tradePositionGet(tradeAction.symbol, tradeAction.position);
        if (position == null) {
            return;
        }

        try {
            // Profit is scaled by the chosen part of the position: profit 50 on volume 10000 with
            // 5000 selected shows 25. The colour follows the sign of the whole position's profit,
            // and zero counts as a loss.
            double profit = position.volume == volumeSpinner.getValue() ? position.profit :
                    (position.profit * volumeSpinner.getValue() / position.volume);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String close;
            int color;
            if (position.profit > 0) {
                close = resources.getString(R.string.close_with_profit);
                color = resources.getColor(R.color.trade_blue);
            } else {
                close = resources.getString(R.string.close_with_loss);
                color = resources.getColor(R.color.trade_red);
            }
            // The three-character "%1f" marker in the resource is replaced by the formatted
            // amount, and the colour span covers only that amount. A string without the marker
            // falls back to the plain close label.
            int index = close.indexOf("%1f");
            if (index >= 0) {
                String profitString = Formats.formatMoney(profit, position.digitsCurrency);
                builder.append(close.substring(0, index));
                builder.append(profitString);
                builder.append(close.substring(index + 3));
                builder.setSpan(new ForegroundColorSpan(color), index, index + profitString.length(),
                                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                closeButton.setText(builder);
            } else {
                closeButton.setText(R.string.close);
            }
        } catch (NullPointerException ex) {
            closeButton.setText(R.string.close);
        }
    }

    /**
     * Close and modify modes build a title with the position or order number and a subtitle such
     * as type, volume, symbol and "at" price. That price is the order's own price when an order
     * number is set, otherwise the position's open price. Open and copy modes use the symbol and
     * its description.
     */
    private void updateTitle()
    {
        if (tradeAction == null || selectedRecord == null) {
            return;
        }

        Context context = getActivity();
        Resources resources = context == null ? null : context.getResources();
        StringBuilder stringBuilder = new StringBuilder();
        switch (orderMode) {
            case 1:
                if (resources != null) {
                    stringBuilder.append(resources.getString(R.string.position_close));
                }
                if (tradeAction.position > 0) {
                    stringBuilder.append(" #").append(tradeAction.position);
                }
                setTitle(stringBuilder.toString());
                break;
            case 4:
                if (tradeAction.type == 0 || tradeAction.type == 1) {
                    // Position
                    if (resources != null) {
                        stringBuilder.append(resources.getString(R.string.position_modify));
                    }
                    if (tradeAction.position > 0) {
                        stringBuilder.append(" #").append(tradeAction.position);
                    }
                } else {
                    // Pending
                    if (resources != null) {
                        stringBuilder.append(resources.getString(R.string.order_modify));
                    }
                    if (tradeAction.order > 0) {
                        stringBuilder.append(" #").append(tradeAction.order);
                    }
                }
                setTitle(stringBuilder.toString());
                break;
            case 0:
            case 5:
                setTitle(selectedRecord.symbol);
                break;
        }

        if (orderMode == 1 ||
                orderMode == 4) {
            stringBuilder.setLength(0);
            stringBuilder.append(TradeOrder.getType(tradeAction.type)).append(" ");
            Formats.appendVolume(stringBuilder, tradeAction.volume, true);
            stringBuilder.append(' ');
            stringBuilder.append(tradeAction.symbol).append(" at ");
            if (tradeAction.order != 0) {
                stringBuilder.append(Formats.formatPrice(tradeAction.price, selectedRecord.digits, 0));
            } else {
                TerminalTrade terminal = Terminal.getInstance();
                TradePosition position = terminal == null ? null :
                        terminal.tradePositionGet(selectedRecord.symbol, tradeAction.position);
                if (position != null) {
                    stringBuilder.append(Formats.formatPrice(position.priceOpen,
                                            selectedRecord.digits, 3));
                }
            }
            setSubtitle(stringBuilder.toString());
        } else {
            setSubtitle(selectedRecord.description);
        }
    }

    @Override
    public void onStart()
    {
        // With no symbols loaded onCreateView has already asked to close the screen, so data is
        // not reloaded.
        super.onStart();
        if (symbolAdapter.getCount() == 0) {
            return;
        }
        reloadData();
        updateTitle();
    }

    @Override
    public void onStop()
    {
        // Listeners are removed on stop and put back in onResume, so a stopped fragment ignores
        // control callbacks.
        super.onStop();
        clearListeners();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        orderTypeSpinner = view.findViewById(R.id.order_type);
        volumeSpinner = view.findViewById(R.id.volume);
        stopLossSpinner = view.findViewById(R.id.sl);
        takeProfitSpinner = view.findViewById(R.id.tp);
        deviationSpinner = view.findViewById(R.id.deviation);
        priceSpinner = view.findViewById(R.id.price);
        triggerPriceSpinner = view.findViewById(R.id.trigger_price);
        buyButton = view.findViewById(R.id.button_buy);
        sellButton = view.findViewById(R.id.button_sell);
        closeButton = view.findViewById(R.id.button_close);
        placeButton = view.findViewById(R.id.button_place);
        modifyButton = view.findViewById(R.id.button_modify);
        requestButton = view.findViewById(R.id.button_request);
        expirationSpinner = view.findViewById(R.id.expiration);

        fillPolicySpinner = view.findViewById(R.id.fill_policy);
        // The fill adapter is attached before the null checks, since applySymbol will fill it with
        // the symbol's fill types during selectSymbolFor below.
        fillPolicySpinner.setAdapter(fillAdapter);

        if (volumeSpinner == null || stopLossSpinner == null || takeProfitSpinner == null ||
                deviationSpinner == null || priceSpinner == null || buyButton == null ||
                sellButton == null || closeButton == null || expirationSpinner == null ||
                placeButton == null || orderTypeSpinner == null || requestButton == null ||
                modifyButton == null || fillPolicySpinner == null || triggerPriceSpinner == null ) {
            navigator.close(this);
            return;
        }

        if (symbolAdapter.getCount() == 0 || selectedRecord == null || tradeAction == null) {
            navigator.close(this);
            return;
        }

        // Selecting the symbol runs applySymbol, which sets limits, digits and the first layout;
        // the steps below then preload values from the arguments on top of it.
        if (!selectSymbolFor(selectedRecord)) {
            navigator.close(this);
            return;
        }

        volumeSpinner.setValue(tradeAction.volume);

        if (orderTypeSpinner != null) {
            // Init adapter
            orderTypeSpinner.setAdapter(actionAdapter);
            // Apply last action
            int position = actionAdapter.findPosition(tradeAction.action, tradeAction.type);
            // findPosition gives -1 when the adapter has no item for this action and type, and the
            // spinner then keeps its default selection.
            if (position >= 0) {
                orderTypeSpinner.setSelection(position);
            }
            orderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // applyActionItem runs for every selection, including the first, so the layout
                    // always matches the item; only resetControls is skipped once.
                    final ActionAdapter.ActionItem action = getActionItem(actionAdapter, position);
                    applyActionItem(action, false);
                    if (skipNextSelection) {
                        // Skip the first selection after creation
                        skipNextSelection = false;
                        return;
                    }
                    resetControls(action, tradeAction, selectedRecord.digits);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            // The order type can only be chosen in open and copy modes; close and modify modes
            // keep the action they were opened with.
            setRowVisible(R.id.order_type, orderMode == 0 ||
                    orderMode == 5);
            // Applied even when item 0 matches the current action and type, so that a view
            // rebuilt after a request shows only that action's rows.
            applyActionItem(getActionItem(actionAdapter, 0), true);
        }

        // Adjust visible maximum value
        stopLossSpinner.setMaxValueWithDigits(999999999.999999, selectedRecord.digits);
        takeProfitSpinner.setMaxValueWithDigits(999999999.999999, selectedRecord.digits);
        priceSpinner.setMaxValueWithDigits(999999999.999999, selectedRecord.digits);
        triggerPriceSpinner.setMaxValueWithDigits(999999999.999999, selectedRecord.digits);

        // Per mode preload: close mode locks the stops and shows a zero price for any unset one.
        // Open mode presets only the price, and modify and copy restore price, trigger price and
        // the stored expiration.
        switch (orderMode) {
            case 1:
                // Limit current volume
                volumeSpinner.setMaxValue(tradeAction.volume);
                // Do not allow changing SL/TP for closing position
                stopLossSpinner.setEnabled(false);
                takeProfitSpinner.setEnabled(false);
                if (tradeAction.sl == 0) {
                    stopLossSpinner.setStaticText(Formats.formatPrice(0.0, selectedRecord.digits, 0));
                }
                if (tradeAction.tp == 0) {
                    takeProfitSpinner.setStaticText(Formats.formatPrice(0.0, selectedRecord.digits, 0));
                }
                break;
            case 0:
                // Set initial price for new pending order
                priceSpinner.setValueFromDouble(tradeAction.price, selectedRecord.digits);
                break;
            case 4:
            case 5:
                // Controls state preload from the given order
                priceSpinner.setValueFromDouble(tradeAction.price, selectedRecord.digits);
                triggerPriceSpinner.setValueFromDouble(tradeAction.triggerPrice, selectedRecord.digits);
                expirationTime = tradeAction.timeValue;
                // An expiration type the symbol's time adapter does not list falls back to item 0.
                int selection = timeAdapter.findPosition(tradeAction.timeType);
                if (selection == -1) {
                    expirationSpinner.setSelection(0);
                } else {
                    expirationSpinner.setSelection(selection);
                }
                timeAdapter.setTimeValue(tradeAction.timeValue);
                break;
        }

        // Stops are set after the mode block, so they override values applySymbol may have taken
        // from a FIFO or netting position.
        stopLossSpinner.setValueFromDouble(tradeAction.sl, selectedRecord.digits);
        takeProfitSpinner.setValueFromDouble(tradeAction.tp, selectedRecord.digits);
        deviationSpinner.setValue((int) tradeAction.deviation);
        deviationSpinner.setMaxValue(999999999);
        // Close mode swaps buy and sell for the single close button and hides the separator
        // between them.
        if (orderMode == 1) {
            buyButton.setVisibility(View.GONE);
            sellButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            final View sep = view.findViewById(R.id.button_sep);
            if (sep != null) {
                sep.setVisibility(View.GONE);
            }
        } else {
            buyButton.setVisibility(View.VISIBLE);
            sellButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        }
        if (orderMode == 4) {
            volumeSpinner.setEnabled(false);
        }
        updateButtonLabels();
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateMenu(menu, inflater);
        // Only open mode (0) can change symbol. The item is disabled while a quote request is
        // pending, and invalidateMenu calls after state changes rebuild it.
        if (orderMode == 0) {
            final MenuItem symbol = menu.add(0, R.id.order_symbol, 0, R.string.symbol);
            symbol.setIcon(new IconTinter(getContext()).tint(R.drawable.ic_change_symbol));
            symbol.setEnabled(!requestPending);
            symbol.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public String getScreenName()
    {
        // Reads the same "action" argument as onCreateView: 5 is copy, 4 modify, 1 close, and 0 or
        // any other value is reported as open.
        Bundle args = getArguments();
        int mode = args != null ? args.getInt("action", 0) : 0;
        if (mode == 0) {
            return "order_open";
        } else if (mode == 5) {
            return "order_copy";
        } else if (mode == 4) {
            return "order_modify";
        } else if (mode == 1) {
            return "order_close";
        }
        return "order_open";
    }

    @Override
    public void onValueChanged(View spinner, double value)
    {
        // Without a symbol the change is only written to the journal; the action is left as it
        // was.
        if (selectedRecord == null) {
            Journal.add("Orders", "selected symbol not found");
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // Volume is not handled here because setListeners sends it to onVolumeChanged. Deviation
        // is truncated to a whole number, so 3.9 stores 3.
        switch (spinner.getId()) {
            case R.id.sl:
                tradeAction.sl = value;
                break;
            case R.id.tp:
                tradeAction.tp = value;
                break;
            case R.id.price:
                tradeAction.price = value;
                break;
            case R.id.trigger_price:
                tradeAction.triggerPrice = value;
                break;
            case R.id.deviation:
                tradeAction.deviation = (long) value;
                break;
        }
        // Each edit is checked again and the button states redrawn, so a price outside the allowed
        // range disables its button immediately.
        validateRequest();
        updateButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Skip the first action selection event after creation
        skipNextSelection = true;
        // Internal adapters
        symbolAdapter = new SymbolAdapter(requireContext());
        fillAdapter = new FillAdapter(requireContext());

        symbolAdapter.load();
        // Closing is requested here, but the layout is still inflated; onViewCreated then checks
        // the empty adapter again and returns before using it.
        if (symbolAdapter.getCount() == 0) {
            navigator.close(this);
        }
        actionAdapter = new ActionAdapter(getActivity());

        final TerminalSymbols terminalSymbols = Terminal.getInstance();
        if (terminalSymbols != null && selectedRecord != null) {
            SymbolInfo symbolInfo = terminalSymbols.symbolsInfo(selectedRecord.symbol);
            if (symbolInfo != null) {
                // timeAdapter is built here only when symbol info is available; applySymbol
                // replaces it later for the chosen symbol.
                timeAdapter = new TimeAdapter(getActivity(), symbolInfo, this);
            }
        }

        Bundle args = getArguments();
        if (args == null) {
            orderMode = 0;
            navigator.close(this);
        } else {
            // An empty or missing symbol closes the screen, while orderMode still reads the
            // "action" value, with 0 as the default.
            String symbol = args.getString("symbol", null);
            if (TextUtils.isEmpty(symbol)) {
                navigator.close(this);
            }
            orderMode = args.getInt("action", 0);
        }
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    protected void updateButtons()
    {
        // Copy current transaction action
        validationAction = tradeAction.clone();

        Terminal tradeTerminal = Terminal.getInstance();
        if (tradeTerminal == null) {
            return;
        }

        // Volume correct test
        long volume = volumeSpinner.getBeforeCorrect();
        SymbolInfo symbolInfo = tradeTerminal.symbolsInfo(selectedRecord.symbol);
        if (symbolInfo == null) {
            return;
        }
        // Test for minimum
        boolean minValid = volume >= symbolInfo.volumeMin;
        // Test for maximum
        boolean maxValid = volume <= symbolInfo.volumeMax;
        // A negative maximum whose magnitude exceeds the minimum lifts the spinner limit and
        // counts the volume as valid once the minimum passes. For example, volumeMax -5000 with
        // volumeMin 100 and volume 200 is accepted.
        if (symbolInfo.volumeMax < 0 && Math.abs(symbolInfo.volumeMax) > symbolInfo.volumeMin &&
                minValid) {
            volumeSpinner.setMaxValue(Long.MAX_VALUE);
            maxValid = true;
        }

        final boolean volumeValid = minValid && maxValid;

        if (volumeValid) {
            volumeSpinner.setEnabled(true);
        }

        // Place button for pending order
        if (validationAction.action == 5) {
            final boolean enabled = volumeValid &&
                    isActionAllowed(tradeTerminal, validationAction);
            placeButton.setEnabled(enabled);
        }

        // Buy and sell buttons for market order
        if (validationAction.action == 2) {
            // BUY BUTTON
            validationAction.type = 0;
            validationAction.price = selectedRecord.getAsk();
            normalizeAction(validationAction);
            boolean buyEnabled = volumeValid && isActionAllowed(tradeTerminal, validationAction);
            buyButton.setEnabled(buyEnabled);
            // BUY BUTTON

            // SELL BUTTON
            validationAction.type = 1;
            validationAction.price = selectedRecord.getBid();
            normalizeAction(validationAction);
            boolean sellEnabled = volumeValid && isActionAllowed(tradeTerminal, validationAction);
            sellButton.setEnabled(sellEnabled);
            // SELL BUTTON
        }
        // For opposite close the probe price is 0 and only the type changes between the sell and
        // buy checks.
        if (validationAction.action == 3) {
            // SELL BUTTON
            validationAction.price = 0.0;
            validationAction.type = 1;
            normalizeAction(validationAction);
            boolean sellEnabled = volumeValid && isActionAllowed(tradeTerminal, validationAction);
            sellButton.setEnabled(sellEnabled);
            // SELL BUTTON
            // BUY BUTTON
            validationAction.type = 0;
            normalizeAction(validationAction);
            boolean buyEnabled = volumeValid && isActionAllowed(tradeTerminal, validationAction);
            buyButton.setEnabled(buyEnabled);
            // BUY BUTTON
        }

        // Buy and sell buttons for market close
        if (validationAction.action == 4) {
            // SELL BUTTON
            validationAction.price = selectedRecord.getBid();
            validationAction.type = 1;
            normalizeAction(validationAction);
            boolean sellEnabled = volumeValid && isActionAllowed(tradeTerminal, validationAction);
            sellButton.setEnabled(sellEnabled);
            // SELL BUTTON
            // BUY BUTTON
            validationAction.price = selectedRecord.getAsk();
            validationAction.type = 0;
            normalizeAction(validationAction);
            boolean buyEnabled = volumeValid && isActionAllowed(tradeTerminal, validationAction);
            buyButton.setEnabled(buyEnabled);
            // BUY BUTTON
        }

        // Instant execution
        if (validationAction.action == 1) {
            normalizeAction(validationAction);
            validationAction.type = 0;
            boolean enabled;
            requestButton.setEnabled(volumeValid);
            enabled = volumeValid && isActionAllowed(tradeTerminal, validationAction);
            placeButton.setEnabled(enabled);
            buyButton.setEnabled(true);
            sellButton.setEnabled(true);
        }
        if (validationAction.action == 7) {
            final boolean enabled = isActionAllowed(tradeTerminal, validationAction);
            modifyButton.setEnabled(enabled);
        }
        if (validationAction.action == 6) {
            final boolean enabled = isActionAllowed(tradeTerminal, validationAction);
            modifyButton.setEnabled(enabled);
        }
        // In close mode the close button depends only on the terminal's volume check, not on
        // volumeValid.
        if (orderMode == 1) {
            boolean enabled = tradeTerminal.tradeCheckActionVolume(validationAction);
            closeButton.setEnabled(enabled);
        }
        updateCloseButton();
    }

    @Override
    public double getInitialValue()
    {
        // Price spinners start from the current bid when first edited, or from 0 with no symbol.
        return selectedRecord != null ? selectedRecord.getBid() : 0;
    }

    @Override
    public void onClick(View view)
    {
        // The terminal's copy of the symbol record is refreshed before any send, so prices taken
        // below match what the screen showed.
        final TerminalSelected terminal = Terminal.getInstance();
        if (terminal != null && selectedRecord != null) {
            // Update prices in terminal
            terminal.selectedUpdate(selectedRecord);
        }

        if (tradeAction == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.button_buy:
            case R.id.button_sell:
                resetSpinners();
                // The action decides the send path: 1 submits the stored quote, 2 a position
                // order, 3 an opposite order, and 4 a close by market. Any other action ignores
                // buy and sell.
                switch (tradeAction.action) {
                    case 1:
                        // Send instant order with quoted prices
                        sendClosePosition(view.getId() == R.id.button_buy);
                        break;
                    case 2:
                        // Send position order
                        sendPositionOrder(view.getId() == R.id.button_buy);
                        break;
                    case 3:
                        // Send opposite position order
                        sendOppositeClose(view.getId() == R.id.button_buy,
                                tradeAction, getSelectedRecord(tradeAction.symbol));
                        break;
                    case 4:
                        // Send market close request
                        sendMarketClose(view.getId() == R.id.button_buy);
                        break;
                }
                break;
            case R.id.button_close:
                // The close flag is set on tradeAction before any of the close paths below.
                tradeAction.setFlag(TradeAction.FLAG_CLOSE);
                switch (tradeAction.action) {
                    case 1:
                        // Send instant order with quoted prices
                        sendClosePosition(tradeAction.type == 0);
                        break;
                    case 2:
                        // Send position order
                        sendPositionOrder(tradeAction.type != 0);
                        break;
                    case 3:
                        // Send opposite position order
                        sendOppositeClose(tradeAction.type != 0,
                                tradeAction, getSelectedRecord(tradeAction.symbol));
                        break;
                    case 4:
                        // Send market close request
                        sendMarketClose(tradeAction.type != 0);
                        break;
                }
                break;
            case R.id.button_place:
                resetSpinners();
                // The place button always submits action 5, whatever action was shown before.
                tradeAction.action = 5;
                submitAction(tradeAction);
                break;
            case R.id.button_request:
                // Asks for a quote on the side opposite to type 0, so a type 0 action requests a
                // sell quote (type 1).
                sendRequest(tradeAction.type != 0);
                break;
            case R.id.button_modify:
                resetSpinners();
                // Modify picks action 6 or 7 by the order number, the same choice applyActionItem
                // makes in modify mode.
                if (tradeAction.order == 0) {
                    tradeAction.action = 6;
                } else {
                    tradeAction.action = 7;
                }
                submitAction(tradeAction);
                break;
            // The expiration time change click reopens the dialog with the current stored time.
            case R.id.expiration_time_change:
                showExpirationDialog(tradeAction);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Expiration and fill policy share this listener, so the parent spinner's id decides which
        // handler runs. Other spinners are ignored.
        switch (parent.getId()) {
            case R.id.expiration:
                onExpirationSelected(position);
                break;
            case R.id.fill_policy:
                onFillPolicySelected(position);
                break;
            default:
               break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles only the symbol item from onCreateMenu; every other item goes to the base class.
        if (item.getItemId() == R.id.order_symbol) {
            showSymbolMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops trade results and any pending quote timeout; onResume subscribes again.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Publisher.unsubscribe(27, tradeListener);
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onExpirationTimeChanged(long expiration)
    {
        // A 0 result after a time was already set is ignored, so the stored expiration stays. Any
        // other value is stored in tradeAction, the field and the time adapter. A 0 with no time
        // set puts the expiration spinner back to item 0.
        if (expirationTime > 0 && expiration == 0) {
            return;
        }
        tradeAction.timeValue = expiration;
        expirationTime = expiration;
        timeAdapter.setTimeValue(expiration);
        if (expiration == 0) {
            expirationSpinner.setSelection(0);
        }
        updateButtons();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The subscription runs from here until onPause, so trade results arriving while the
        // screen is paused are not seen.
        Publisher.subscribe(27, tradeListener);
        updateTitle();
        setListeners();
        // Initial instant controls state
        if (bid != 0 && ask != 0) {
            timeoutRunnable.run();
        }
    }
}
