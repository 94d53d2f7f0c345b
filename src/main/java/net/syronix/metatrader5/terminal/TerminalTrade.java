package net.syronix.metatrader5.terminal;

import android.os.Handler;
import android.os.Looper;

import net.syronix.metatrader5.types.SelectedInfo;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.types.TradeResult;
import net.syronix.stubs.TradeServer;
import net.syronix.ui.Publisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.VolumeUtils;

/**
 * The account's trading: positions and pending orders as the server reports them, their profit at
 * the current quotes, and trade requests. A request's result is published on channel 27 as
 * (retcode, request id, TradeResult).
 */
public abstract class TerminalTrade extends TerminalHistory {
    protected final List<TradePosition> positions = new ArrayList<>();
    protected final List<TradeOrder> orders = new ArrayList<>();
    private final Map<Integer, TradeResult> results = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int lastRequestId;

    protected TerminalTrade(TradeServer server) {
        super(server);
        refreshTrade();
    }

    /** Reloads positions and orders from the server and prices them at the current quotes. */
    protected synchronized void refreshTrade() {
        positions.clear();
        positions.addAll(server.positions());
        orders.clear();
        orders.addAll(server.orders());
        for (TradePosition position : positions) {
            updateProfit(position);
        }
        for (TradeOrder order : orders) {
            TradeServer.Quote quote = server.quote(order.symbol);
            order.priceCurrent = quote == null ? 0 : order.type % 2 == 0 ? quote.ask : quote.bid;
        }
    }

    /** The position's close price and its profit in the account currency. */
    protected void updateProfit(TradePosition position) {
        TradeServer.Quote quote = server.quote(position.symbol);
        SymbolInfo info = symbolsInfo(position.symbol);
        if (quote == null || info == null) {
            return;
        }
        position.priceClose = position.action == 0 ? quote.bid : quote.ask;
        double move = position.action == 0 ? position.priceClose - position.priceOpen
                : position.priceOpen - position.priceClose;
        position.profit = move * VolumeUtils.toDouble(position.volume) * info.tradeContractSize
                * server.rate(info.currencyProfit);
    }

    /** Fills {@code out} with the symbol's position and order count and their total profit. */
    public synchronized boolean tradeGetProfit(SelectedInfo out, String symbol) {
        out.positions = 0;
        out.pending = 0;
        out.profit = 0;
        for (TradePosition position : positions) {
            if (position.symbol.equals(symbol)) {
                out.positions++;
                out.profit += position.profit + position.swap;
            }
        }
        for (TradeOrder order : orders) {
            if (order.symbol.equals(symbol)) {
                out.pending++;
            }
        }
        out.actual = true;
        return true;
    }

    public synchronized boolean tradeOrdersGet(List<TradeOrder> out) {
        out.clear();
        out.addAll(orders);
        return true;
    }

    /**
     * Sends a request to the server. Returns its id; the result follows on channel 27 once the
     * caller has the id.
     */
    public int tradeRequestSend(TradeAction action) {
        final int id;
        synchronized (this) {
            id = ++lastRequestId;
        }
        final TradeAction request = action.clone();
        handler.post(() -> {
            TradeResult result = server.execute(request);
            synchronized (TerminalTrade.this) {
                results.put(id, result);
            }
            Publisher.publish(27, result.retcode, id, result);
        });
        return id;
    }

    /** Takes the stored result of a request. */
    public synchronized TradeResult tradeResultGet(int id) {
        return results.remove(id);
    }

    @Override
    protected void onTick(String symbol) {
        synchronized (this) {
            for (TradePosition position : positions) {
                if (position.symbol.equals(symbol)) {
                    updateProfit(position);
                }
            }
        }
        super.onTick(symbol);
    }
}
