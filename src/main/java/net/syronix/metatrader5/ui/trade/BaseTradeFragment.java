/*
 * Drives the shared part of the order screen. onCreate reads the request and the symbol's record
 * from the arguments. While resumed, ticks on channel 19 refresh the record, the chart, the quotes
 * and the buttons. submitAction sends a request and remembers its id, and the matching event on
 * channel 27, or a negative id returned by the send itself, leads to showResult. showResult turns
 * the return code into text and navigates to the result screen.
 */
package net.syronix.metatrader5.ui.trade;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradeResult;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5.ui.selected.PriceView;
import net.syronix.metatrader5.ui.widgets.TickChartView;
import net.syronix.metatrader5_plus.R;
import net.syronix.ui.Publisher;

import unnamed.PublisherCallback;
import unnamed.RoundingUtils;
import unnamed.SymbolMenu;

/**
 * Base of the order screen: the request ("trade_transaction") and the symbol's market-watch record
 * ("symbol") from the arguments, the quotes and the tick chart following the symbol's ticks, and
 * sending requests, whose result opens the result screen.
 */
public abstract class BaseTradeFragment extends BaseFragment {
    /**
     * Pairs each return code with its message string, with 10008 and 10009 both counting as done;
     * any code not listed gets the common error text.
     */
    private static final int[][] RESULTS = {{10001, R.string.request_in_way},
            {10004, R.string.request_requoted}, {10006, R.string.request_rejected},
            {10008, R.string.request_done}, {10009, R.string.request_done},
            {10013, R.string.request_invalid}, {10014, R.string.request_invalid_volume},
            {10015, R.string.request_invalid_price}, {10016, R.string.request_invalid_stops},
            {10019, R.string.request_no_money}, {10021, R.string.request_price_off},
            {10022, R.string.request_invalid_expiration}, {10031, R.string.request_no_connection}};

    protected TradeAction tradeAction;
    protected SelectedRecord selectedRecord;
    /**
     * Found in the view in onViewCreated; null when the layout has no tick chart, and every use
     * checks for that.
     */
    private TickChartView tickChart;
    /**
     * Id of the request awaiting its result; 0 means none, so results for other requests are
     * ignored.
     */
    private int submittedId;

    private final PublisherCallback tickListener = (symbolId, unused, data) -> {
        Terminal terminal = Terminal.getInstance();
        // Drops ticks for other symbols, and ticks that arrive before a record was found or while
        // no view exists.
        if (terminal == null || selectedRecord == null || symbolId != selectedRecord.id || getView() == null) {
            return;
        }
        terminal.selectedUpdate(selectedRecord);
        if (tickChart != null) {
            tickChart.addRecord(selectedRecord);
        }
        // Request execution shows the quotes it was given, not the market's.
        if (tradeAction == null || tradeAction.action != 1) {
            updateRecord(selectedRecord);
        }
        updateButtons();
    };

    private final PublisherCallback resultListener = (retcode, id, data) -> {
        // Only the request sent from this screen is handled, matched by the id returned from
        // tradeRequestSend.
        if (id != submittedId) {
            return;
        }
        Terminal terminal = Terminal.getInstance();
        if (terminal != null) {
            terminal.tradeResultGet(id);
        }
        // Cleared before showing the result, so a repeated event for the same id is not handled
        // twice.
        submittedId = 0;
        showResult(retcode, (TradeResult) data);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        Terminal terminal = Terminal.getInstance();
        // Without arguments or a terminal, both fields stay null and the tick listener does
        // nothing.
        if (args != null && terminal != null) {
            tradeAction = args.getParcelable("trade_transaction");
            selectedRecord = terminal.selectedGet(args.getString("symbol"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tickChart = view.findViewById(R.id.tick_chart);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed only while resumed; onPause removes both listeners, so ticks and results
        // arriving in between are not seen.
        Publisher.subscribe(19, tickListener);
        Publisher.subscribe(27, resultListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Publisher.unsubscribe(19, tickListener);
        Publisher.unsubscribe(27, resultListener);
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /** Enables the buttons that the request allows; called on each tick. */
    protected void updateButtons() {
    }

    protected void reloadData() {
        Terminal terminal = Terminal.getInstance();
        // The quotes are redrawn only when selectedUpdate reports true.
        if (terminal != null && selectedRecord != null && terminal.selectedUpdate(selectedRecord)) {
            updateRecord(selectedRecord);
        }
    }

    /** Shows the record's bid and ask in R.id.quotes. */
    protected void updateRecord(SelectedRecord record) {
        View view = getView();
        if (view == null || record == null) {
            return;
        }
        PriceView bid = view.findViewById(R.id.bid);
        PriceView ask = view.findViewById(R.id.ask);
        bid.setDigits(record.digits);
        bid.setPrice(record.getBid());
        ask.setDigits(record.digits);
        ask.setPrice(record.getAsk());
    }

    /** The tick chart follows the symbol. */
    protected void updateSymbolInfo(SymbolInfo info) {
        // The chart needs both a view and symbol info; it is pointed at the symbol, seeded with
        // the current record, and shown the request's levels.
        if (tickChart != null && info != null) {
            tickChart.setCurrentSymbol(info.id);
            tickChart.addRecord(selectedRecord);
            tickChart.setTradeParams(tradeAction);
        }
    }

    /** The tick chart shows the request's levels as they are edited. */
    protected void validateRequest() {
        if (tickChart != null) {
            tickChart.setTradeParams(tradeAction);
        }
    }

    /** Rounds the request's prices to the symbol's digits. */
    protected void normalizeAction(TradeAction action) {
        Terminal terminal = Terminal.getInstance();
        SymbolInfo info = terminal == null ? null : terminal.symbolsInfo(action.symbol);
        // Without symbol info the prices are left exactly as they are.
        if (info == null) {
            return;
        }
        // Each price goes to info.digits decimals; for example, with 5 digits, 1.234567 becomes
        // 1.23457.
        action.price = RoundingUtils.round(action.price, info.digits);
        action.triggerPrice = RoundingUtils.round(action.triggerPrice, info.digits);
        action.sl = RoundingUtils.round(action.sl, info.digits);
        action.tp = RoundingUtils.round(action.tp, info.digits);
    }

    /** Drops the menu down from the anchor, or from the screen when there is none. */
    protected void showPopup(SymbolMenu menu, View anchor) {
        // Falls back to the fragment's root view when no anchor is given.
        menu.setAnchorView(anchor != null ? anchor : getView());
        menu.show();
    }

    /** Sends the request; its result follows on channel 27. */
    protected void submitAction(TradeAction action) {
        Terminal terminal = Terminal.getInstance();
        if (terminal == null) {
            return;
        }
        // A negative return means the send failed right away, and its magnitude is the return
        // code; for example -10019 shows the no-money text without waiting for channel 27.
        submittedId = terminal.tradeRequestSend(action);
        if (submittedId < 0) {
            showResult(-submittedId, null);
        }
    }

    private void showResult(int retcode, TradeResult result) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        String text = context.getString(R.string.request_common_error);
        // No break: the last match would win, and each code is listed once.
        for (int[] item : RESULTS) {
            if (item[0] == retcode) {
                text = context.getString(item[1]);
            }
        }
        // The deal number is preferred and the order number is the fallback; for example deal 0
        // and order 5 give " #5", while a null result adds no suffix.
        long ticket = result == null ? 0 : result.deal != 0 ? result.deal : result.order;
        if (ticket != 0) {
            text += " #" + ticket;
        }
        // The "action" argument of the screen, 0 when absent, is used to tell close and modify
        // requests from others.
        int mode = getArguments() == null ? 0 : getArguments().getInt("action");
        Bundle args = new Bundle();
        args.putString("result", text);
        // A done close or modify has no more to do on this screen.
        args.putBoolean("finished", (retcode == 10008 || retcode == 10009) && (mode == 1 || mode == 4));
        // The result screen receives the message text and the "finished" flag.
        navigator.navigate(R.id.content, R.id.nav_order_result, args);
    }
}
