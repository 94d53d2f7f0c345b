package net.syronix.metatrader5.terminal;

import android.os.Handler;
import android.os.Looper;

import net.syronix.metatrader5.types.HistoryPosition;
import net.syronix.metatrader5.types.SelectedInfo;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradeDeal;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.types.TradeResult;
import net.syronix.stubs.TradeServer;
import net.syronix.ui.Publisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.VolumeUtils;

/**
 * The account's trading: positions and pending orders as the server reports them, their profit at
 * the current quotes, trade requests and the history of deals and closed positions. A request's
 * result is published on channel 27 as (retcode, request id, TradeResult).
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
            updatePrice(order);
        }
    }

    /** The order's current price: the ask for a buy type, the bid for a sell type. */
    protected void updatePrice(TradeOrder order) {
        TradeServer.Quote quote = server.quote(order.symbol);
        order.priceCurrent = quote == null ? 0 : order.type % 2 == 0 ? quote.ask : quote.bid;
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

    public synchronized boolean tradePositionsGet(List<TradePosition> out) {
        out.clear();
        out.addAll(positions);
        return true;
    }

    /** The position with this ticket; a negative ticket asks for the symbol's first position. */
    public synchronized TradePosition tradePositionGet(String symbol, long position) {
        for (TradePosition item : positions) {
            if (position < 0 ? item.symbol.equals(symbol) : item.id == position) {
                return item;
            }
        }
        return null;
    }

    /** Brings a position's prices, stops and profit up to date; false when it is closed. */
    public synchronized boolean tradePositionUpdate(TradePosition position) {
        TradePosition current = tradePositionGet(position.symbol, position.id);
        if (current == null) {
            return false;
        }
        position.volume = current.volume;
        position.priceOpen = current.priceOpen;
        position.priceClose = current.priceClose;
        position.sl = current.sl;
        position.tp = current.tp;
        position.profit = current.profit;
        position.swap = current.swap;
        return true;
    }

    /** Brings a pending order up to date; false when it is no longer pending. */
    public synchronized boolean tradeOrderUpdate(TradeOrder order) {
        for (TradeOrder current : orders) {
            if (current.order == order.order) {
                order.type = current.type;
                order.state = current.state;
                order.volumeCurrent = current.volumeCurrent;
                order.priceOpen = current.priceOpen;
                order.priceTrigger = current.priceTrigger;
                order.priceCurrent = current.priceCurrent;
                order.sl = current.sl;
                order.tp = current.tp;
                return true;
            }
        }
        return false;
    }

    public boolean tradeAllowedHedge() {
        return server.account.hedging;
    }

    public boolean tradeIsFIFOMode() {
        return server.account.fifo;
    }

    public boolean tradeRegulationProtect() {
        return server.account.regulationProtect;
    }

    /** A hedging account may close the position by an opposite one of the same symbol. */
    public synchronized boolean tradeIsCloseByEnabled(String symbol, long position) {
        TradePosition target = tradePositionGet(symbol, position);
        if (!tradeAllowedHedge() || target == null) {
            return false;
        }
        for (TradePosition item : positions) {
            if (item.symbol.equals(target.symbol) && item.action != target.action) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 when the request holds what its action needs, else the retcode that refuses it; with
     * {@code withVolume} the volume is checked as well.
     */
    public synchronized int tradeCheckAction(TradeAction action, boolean withVolume) {
        if (symbolsInfo(action.symbol) == null) {
            return 10013;
        }
        if (withVolume && !tradeCheckActionVolume(action)) {
            return 10014;
        }
        if (action.action == 6) {
            return tradePositionGet(action.symbol, action.position) == null ? 10013 : 0;
        }
        if (action.action == 5 || action.action == 7) {
            if (action.price <= 0 || action.type < 2 || action.type >= 6 && action.triggerPrice <= 0) {
                return 10015;
            }
            if ((action.timeType == 2 || action.timeType == 3) && action.timeValue <= 0) {
                return 10022;
            }
        }
        return 0;
    }

    /** The volume within the symbol's limits and step, or within the position it closes. */
    public synchronized boolean tradeCheckActionVolume(TradeAction action) {
        SymbolInfo info = symbolsInfo(action.symbol);
        TradePosition position = action.position > 0 ? tradePositionGet(action.symbol, action.position) : null;
        if (position != null) {
            return action.volume > 0 && action.volume <= position.volume;
        }
        return info != null && action.volume >= info.volumeMin && action.volume <= info.volumeMax
                && action.volume % info.volumeStep == 0;
    }

    /** The account's deals, oldest first. */
    public boolean tradeDealsGet(List<TradeDeal> out) {
        out.clear();
        out.addAll(server.deals());
        return true;
    }

    /** The closed positions, gathered from their deals. */
    public synchronized boolean tradeHistoryGet(List<HistoryPosition> out) {
        Map<Long, HistoryPosition> closed = new LinkedHashMap<>();
        for (TradeDeal deal : server.deals()) {
            if (deal.action > 1 || tradePositionGet(deal.symbol, deal.position) != null) {
                continue;
            }
            HistoryPosition position = closed.get(deal.position);
            if (position == null) {
                position = new HistoryPosition();
                position.id = deal.position;
                position.symbol = deal.symbol;
                position.type = deal.entry == 0 ? deal.action : 1 - deal.action;
                position.openTime = deal.date;
                position.digits = deal.digits;
                position.digitsCurrency = deal.digitsCurrency;
                closed.put(deal.position, position);
            }
            if (deal.entry == 0) {
                position.openPrice = (position.openPrice * position.openVolume + deal.priceOpen * deal.volume)
                        / (position.openVolume + deal.volume);
                position.openVolume += deal.volume;
            } else {
                position.closePrice = (position.closePrice * position.closeVolume + deal.priceOpen * deal.volume)
                        / (position.closeVolume + deal.volume);
                position.closeVolume += deal.volume;
                position.closeTime = deal.date;
                position.profit += deal.profit;
            }
        }
        out.clear();
        out.addAll(closed.values());
        return true;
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
            for (TradeOrder order : orders) {
                if (order.symbol.equals(symbol)) {
                    updatePrice(order);
                }
            }
        }
        super.onTick(symbol);
    }
}
