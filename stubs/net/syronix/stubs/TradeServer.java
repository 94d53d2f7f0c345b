/*
 * An in-memory trade server: ticks and books are pushed in, each request is checked against the
 * quotes and the account before it changes positions, orders or the balance, pending orders fill
 * when a pushed tick reaches them, and every deal is kept in the history.
 */
package net.syronix.stubs;

import net.syronix.metatrader5.types.RowBook;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.SymbolStats;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradeDeal;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.types.TradeResult;

import android.os.SystemClock;
import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.VolumeUtils;

/**
 * Stand-in for a broker's trade server, run in-process. It starts from the seed file
 * {@code seed.json} (account, symbols and their first quotes) and computes every answer from its
 * state: ticks are pushed in through {@link #pushTick}, market requests fill at the current price
 * (request execution at the quotes it gave, instant execution within the deviation), pending orders
 * wait until a pushed tick reaches their price. Every deal is kept in the account's history. Books
 * are pushed in through {@link #pushBook}.
 */
public class TradeServer {
    /** What the server tells its connected terminal. */
    public interface Listener {
        default void onTick(String symbol) {
        }

        default void onTrade() {
        }

        default void onBook(String symbol) {
        }
    }

    public static class Account {
        public long login;
        public String name;
        public String currency;
        public double balance;
        public int leverage;
        public boolean hedging;
        /** Positions of a symbol must be closed in the order they were opened. */
        public boolean fifo;
        /** The regulator limits the leverage of new positions. */
        public boolean regulationProtect;
        public int digitsCurrency = 2;
    }

    public static class Quote {
        public double bid;
        public double ask;
        public double last;
        public long volume;
        public long time;
    }

    private static TradeServer instance;

    public final Account account = new Account();
    public final List<String> defaultSymbols = new ArrayList<>();
    public final MailServer mail;
    /** Servers, account groups, verification codes and demo allocation. */
    public final RegistrationServer registration;
    private final Map<String, SymbolInfo> symbols = new LinkedHashMap<>();
    private final Map<String, Quote> quotes = new LinkedHashMap<>();
    private final List<TradePosition> positions = new ArrayList<>();
    private final List<TradeOrder> orders = new ArrayList<>();
    private final Map<String, RowBook[]> books = new HashMap<>();
    private final List<TradeDeal> deals = new ArrayList<>();
    /** The quotes last given to a price request, by symbol; their time is SystemClock.elapsedRealtime(). */
    private final Map<String, Quote> requested = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final SessionStats sessionStats = new SessionStats();
    private long ticket = 1000;

    /** Starts a new server from the seed, replacing the running one. */
    public static synchronized TradeServer start() {
        try (InputStream in = TradeServer.class.getClassLoader().getResourceAsStream("seed.json")) {
            instance = new TradeServer(new JSONObject(read(in)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json", e);
        }
        return instance;
    }

    public static synchronized TradeServer get() {
        return instance;
    }

    TradeServer(JSONObject seed) throws JSONException {
        fill(account, seed.getJSONObject("account"));
        mail = new MailServer(seed.optJSONObject("mail"));
        registration = new RegistrationServer(seed.getJSONObject("registration"));
        JSONArray list = seed.getJSONArray("symbols");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            SymbolInfo info = new SymbolInfo();
            fill(info, item);
            info.id = i + 1;
            info.point = Math.pow(10, -info.digits);
            symbols.put(info.symbol, info);
            Quote quote = new Quote();
            fill(quote, item.getJSONObject("quote"));
            quotes.put(info.symbol, quote);
            sessionStats.onQuote(info, quote, 0);
        }
        JSONArray defaults = seed.getJSONArray("defaultSymbols");
        for (int i = 0; i < defaults.length(); i++) {
            defaultSymbols.add(defaults.getString(i));
        }
        JSONArray open = seed.optJSONArray("positions");
        for (int i = 0; open != null && i < open.length(); i++) {
            TradePosition position = new TradePosition();
            fill(position, open.getJSONObject(i));
            position.id = ++ticket;
            position.digits = symbols.get(position.symbol).digits;
            position.digitsCurrency = account.digitsCurrency;
            position.date = System.currentTimeMillis();
            positions.add(position);
            keep(new TradeDeal(), symbols.get(position.symbol), position.id, position.action, position.volume,
                    position.priceOpen);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized List<SymbolInfo> symbols() {
        return new ArrayList<>(symbols.values());
    }

    public synchronized SymbolInfo symbol(String name) {
        return symbols.get(name);
    }

    public synchronized Quote quote(String symbol) {
        return quotes.get(symbol);
    }

    /** How much of the account currency one unit of {@code currency} is worth now. */
    public synchronized double rate(String currency) {
        if (currency == null || currency.equals(account.currency)) {
            return 1;
        }
        Quote direct = quotes.get(currency + account.currency);
        if (direct != null && direct.bid > 0) {
            return direct.bid;
        }
        Quote inverse = quotes.get(account.currency + currency);
        return inverse != null && inverse.ask > 0 ? 1 / inverse.ask : 1;
    }

    /** The symbol's statistics from the quotes seen since the start; false for an unknown one. */
    public synchronized boolean stats(String symbol, SymbolStats out) {
        return sessionStats.get(symbol, out);
    }

    public synchronized List<TradePosition> positions() {
        return new ArrayList<>(positions);
    }

    public synchronized List<TradeOrder> orders() {
        return new ArrayList<>(orders);
    }

    public synchronized List<TradeDeal> deals() {
        return new ArrayList<>(deals);
    }

    public void pushTick(String symbol, double bid, double ask) {
        pushTick(symbol, bid, ask, 0, 0);
    }

    /** A new quote for the symbol; pending orders that it reaches are filled. */
    public void pushTick(String symbol, double bid, double ask, double last, long volume) {
        boolean traded;
        synchronized (this) {
            Quote quote = quotes.get(symbol);
            if (quote == null) {
                return;
            }
            quote.bid = bid;
            quote.ask = ask;
            quote.last = last;
            quote.volume += volume;
            quote.time = System.currentTimeMillis();
            sessionStats.onQuote(symbols.get(symbol), quote, volume);
            // Only pending orders are matched against the new quote. A position's sl and tp are
            // stored but never closed at by a tick in this stub, and no stop-out is run, whereas a
            // real trade server closes a position when the price reaches its stop level.
            traded = activateOrders(symbol, quote);
        }
        for (Listener listener : listeners) {
            if (traded) {
                listener.onTrade();
            }
            listener.onTick(symbol);
        }
    }

    /** The symbol's depth of market, highest price first, or null when none was pushed. */
    public synchronized RowBook[] book(String symbol) {
        RowBook[] rows = books.get(symbol);
        return rows == null ? null : rows.clone();
    }

    /** A new depth of market for the symbol; its rows are kept highest price first. */
    public void pushBook(String symbol, RowBook... rows) {
        synchronized (this) {
            if (!symbols.containsKey(symbol)) {
                return;
            }
            RowBook[] sorted = rows.clone();
            Arrays.sort(sorted, (a, b) -> Double.compare(b.price, a.price));
            books.put(symbol, sorted);
        }
        for (Listener listener : listeners) {
            listener.onBook(symbol);
        }
    }

    /**
     * Executes a request and answers with its retcode: 10005 quotes, 10009 done, 10008 placed,
     * 10004 requote, 10013 invalid, 10014 volume, 10015 price, 10016 stops, 10019 no money,
     * 10021 no quotes (the quote window closed), 10022 expiration.
     */
    public TradeResult execute(TradeAction request) {
        TradeResult result = new TradeResult();
        synchronized (this) {
            SymbolInfo info = symbols.get(request.symbol);
            Quote quote = quotes.get(request.symbol);
            if (info == null || quote == null) {
                result.retcode = 10013;
                return result;
            }
            result.bid = quote.bid;
            result.ask = quote.ask;
            if (request.action == 0) {
                Quote given = new Quote();
                given.bid = quote.bid;
                given.ask = quote.ask;
                given.time = SystemClock.elapsedRealtime();
                requested.put(info.symbol, given);
                result.retcode = 10005;
                return result;
            }
            result.retcode = check(info, quote, request);
            if (result.retcode != 0) {
                return result;
            }
            TradePosition position = position(request.position);
            TradeOrder pending = order(request.order);
            if (request.action >= 1 && request.action <= 4) {
                result.price = request.action == 1 ? request.price : request.type == 0 ? quote.ask : quote.bid;
                result.volume = request.volume;
                TradeDeal deal = deal(info, request.type, request.volume, result.price,
                        (request.flags & TradeAction.FLAG_CLOSE) != 0 ? request.position : 0,
                        request.sl, request.tp);
                result.deal = deal == null ? 0 : deal.deal;
                result.retcode = deal != null ? 10009 : 10013;
            } else if (request.action == 5) {
                TradeOrder order = new TradeOrder();
                order.order = ++ticket;
                order.symbol = info.symbol;
                order.type = request.type;
                order.state = 1;
                order.volumeInitial = order.volumeCurrent = request.volume;
                order.priceOpen = request.price;
                order.priceTrigger = request.triggerPrice;
                order.sl = request.sl;
                order.tp = request.tp;
                order.digits = info.digits;
                order.dateSetup = System.currentTimeMillis();
                order.expirationType = request.timeType;
                order.timeExpiration = request.timeValue;
                order.fillType = request.fillType;
                orders.add(order);
                result.order = order.order;
                result.retcode = 10008;
            } else if (request.action == 6) {
                position.sl = request.sl;
                position.tp = request.tp;
                result.retcode = 10009;
            } else if (request.action == 7) {
                pending.priceOpen = request.price;
                pending.priceTrigger = request.triggerPrice;
                pending.sl = request.sl;
                pending.tp = request.tp;
                pending.expirationType = request.timeType;
                pending.timeExpiration = request.timeValue;
                result.order = pending.order;
                result.retcode = 10009;
            } else if (request.action == 8) {
                orders.remove(pending);
                result.order = pending.order;
                result.retcode = 10009;
            } else {
                // Close by: each position closes at the opposite one's open price.
                TradePosition by = position(request.positionBy);
                long volume = Math.min(position.volume, by.volume);
                double price = by.priceOpen;
                deal(info, by.action, volume, price, position.id, 0, 0).entry = 3;
                TradeDeal deal = deal(info, position.action, volume, price, by.id, 0, 0);
                deal.entry = 3;
                result.deal = deal.deal;
                result.volume = volume;
                result.price = price;
                result.retcode = 10009;
            }
        }
        for (Listener listener : listeners) {
            listener.onTrade();
        }
        return result;
    }

    /** The retcode that refuses the request, or 0 when it can be executed. */
    private int check(SymbolInfo info, Quote quote, TradeAction request) {
        boolean close = (request.flags & TradeAction.FLAG_CLOSE) != 0;
        TradePosition position = position(request.position);
        TradeOrder order = order(request.order);
        int action = request.action;
        if (action < 1 || action > 9 || (close || action == 6 || action == 9) && position == null
                || (action == 7 || action == 8) && order == null) {
            return 10013;
        }
        if (action == 9) {
            TradePosition by = position(request.positionBy);
            return by == null || by == position || !by.symbol.equals(position.symbol)
                    || by.action == position.action ? 10013 : 0;
        }
        if (action <= 5 && (close ? request.volume <= 0 || request.volume > position.volume
                : request.volume < info.volumeMin || request.volume > info.volumeMax
                || request.volume % info.volumeStep != 0)) {
            return 10014;
        }
        if (action == 1) {
            Quote given = requested.get(info.symbol);
            if (given == null || SystemClock.elapsedRealtime() - given.time > info.tradeInstantTimeout * 1000L) {
                return 10021;
            }
            if (request.price != (request.type == 0 ? given.ask : given.bid)) {
                return 10015;
            }
        }
        if (action == 2 && Math.abs(request.price - (request.type == 0 ? quote.ask : quote.bid))
                > request.deviation * info.point + info.point / 2) {
            return 10004;
        }
        if ((action == 5 || action == 7) && request.price <= 0) {
            return 10015;
        }
        long expiry = request.timeType == 3 ? request.timeValue + DateUtils.DAY_IN_MILLIS : request.timeValue;
        if ((action == 5 || action == 7) && request.timeType >= 2 && expiry <= System.currentTimeMillis()) {
            return 10022;
        }
        int type = action == 6 ? position.action : action == 7 ? order.type : request.type;
        boolean buy = type % 2 == 0;
        double price = action >= 5 && action != 6 ? request.price : buy ? quote.bid : quote.ask;
        if (!close && action != 8 && !(stopValid(info, buy ? price - request.sl : request.sl - price, request.sl)
                && stopValid(info, buy ? request.tp - price : price - request.tp, request.tp))) {
            return 10016;
        }
        if (!close && action <= 4 && margin(info, request.volume, buy ? quote.ask : quote.bid) > freeMargin()) {
            return 10019;
        }
        return 0;
    }

    /** A stop level (0 for none) must lie on its side of the price, at least the stops level away. */
    private static boolean stopValid(SymbolInfo info, double distance, double level) {
        return level == 0 || distance > 0 && distance >= (info.tradeStopsLevel - 0.5) * info.point;
    }

    /** The margin a position of this volume takes, in the account currency. */
    private double margin(SymbolInfo info, long volume, double price) {
        // Every symbol takes this one formula, lots times contract size times price, converted to
        // the account currency and divided by the account leverage. The symbol's margin
        // calculation mode is ignored here, unlike a real trade server, which computes margin
        // according to that mode.
        return VolumeUtils.toDouble(volume) * info.tradeContractSize * price * rate(info.currencyProfit) / account.leverage;
    }

    /** Balance plus floating profit, less the margin of the open positions. */
    private double freeMargin() {
        double free = account.balance;
        for (TradePosition position : positions) {
            SymbolInfo info = symbols.get(position.symbol);
            Quote quote = quotes.get(position.symbol);
            double price = position.action == 0 ? quote.bid : quote.ask;
            free += profit(info, position, price, position.volume) - margin(info, position.volume, price);
        }
        return free;
    }

    private double profit(SymbolInfo info, TradePosition position, double price, long volume) {
        return (position.action == 0 ? price - position.priceOpen : position.priceOpen - price)
                * volume / VolumeUtils.LOT * info.tradeContractSize * rate(info.currencyProfit);
    }

    private TradePosition position(long id) {
        for (TradePosition position : positions) {
            if (position.id == id) {
                return position;
            }
        }
        return null;
    }

    private TradeOrder order(long id) {
        for (TradeOrder order : orders) {
            if (order.order == id) {
                return order;
            }
        }
        return null;
    }

    /**
     * A deal of the given side. With {@code closePosition} set it reduces that position; otherwise a
     * hedging account opens a new position and a netting one changes the symbol's position.
     * Returns the deal, kept in the history, or null when the position to close is not there.
     */
    private TradeDeal deal(SymbolInfo info, int type, long volume, double price, long closePosition, double sl, double tp) {
        TradePosition target = null;
        for (TradePosition position : positions) {
            if (closePosition != 0 ? position.id == closePosition : !account.hedging && position.symbol.equals(info.symbol)) {
                target = position;
            }
        }
        if (closePosition != 0 && (target == null || target.action == type)) {
            return null;
        }
        TradeDeal deal = new TradeDeal();
        if (target == null) {
            TradePosition position = new TradePosition();
            position.id = ++ticket;
            position.symbol = info.symbol;
            position.action = type;
            position.volume = volume;
            position.priceOpen = price;
            position.sl = sl;
            position.tp = tp;
            position.digits = info.digits;
            position.digitsCurrency = account.digitsCurrency;
            position.date = System.currentTimeMillis();
            positions.add(position);
            target = position;
        } else if (target.action == type) {
            target.priceOpen = (target.priceOpen * target.volume + price * volume) / (target.volume + volume);
            target.volume += volume;
        } else {
            deal.entry = volume > target.volume ? 2 : 1;
            deal.profit = profit(info, target, price, Math.min(volume, target.volume));
            account.balance += deal.profit;
            if (volume < target.volume) {
                target.volume -= volume;
            } else if (volume == target.volume) {
                positions.remove(target);
            } else {
                target.action = type;
                target.volume = volume - target.volume;
                target.priceOpen = price;
            }
        }
        deal.sl = sl;
        deal.tp = tp;
        return keep(deal, info, target.id, type, volume, price);
    }

    /** Adds the deal to the history. */
    private TradeDeal keep(TradeDeal deal, SymbolInfo info, long position, int type, long volume, double price) {
        deal.deal = ++ticket;
        deal.position = position;
        deal.symbol = info.symbol;
        deal.action = type;
        deal.volume = volume;
        deal.priceOpen = price;
        deal.digits = info.digits;
        deal.digitsCurrency = account.digitsCurrency;
        deal.date = System.currentTimeMillis();
        deals.add(deal);
        return deal;
    }

    private boolean activateOrders(String symbol, Quote quote) {
        boolean traded = false;
        for (TradeOrder order : new ArrayList<>(orders)) {
            if (!order.symbol.equals(symbol)) {
                continue;
            }
            long expiry = order.expirationType == 3 ? order.timeExpiration + DateUtils.DAY_IN_MILLIS : order.timeExpiration;
            if (order.expirationType >= 2 && expiry > 0 && quote.time >= expiry) {
                orders.remove(order);
                traded = true;
                continue;
            }
            if (order.type >= 6) {
                boolean triggered = order.type == 6 ? quote.ask >= order.priceTrigger : quote.bid <= order.priceTrigger;
                if (triggered) {
                    order.type -= 4;
                    traded = true;
                }
                continue;
            }
            boolean buy = order.type % 2 == 0;
            double price = buy ? quote.ask : quote.bid;
            boolean limit = order.type <= 3;
            boolean reached = buy == limit ? price <= order.priceOpen : price >= order.priceOpen;
            if (reached) {
                orders.remove(order);
                deal(symbols.get(symbol), buy ? 0 : 1, order.volumeCurrent, price, 0, order.sl, order.tp).order = order.order;
                traded = true;
            }
        }
        return traded;
    }

    /** Sets each public field of {@code target} named in {@code json}. */
    static void fill(Object target, JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Field field;
            try {
                field = target.getClass().getField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            try {
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(target, json.getInt(key));
                } else if (type == long.class) {
                    field.setLong(target, json.getLong(key));
                } else if (type == double.class) {
                    field.setDouble(target, json.getDouble(key));
                } else if (type == boolean.class) {
                    field.setBoolean(target, json.getBoolean(key));
                } else if (type == String.class) {
                    field.set(target, json.getString(key));
                }
            } catch (IllegalAccessException e) {
                throw new JSONException(key);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
