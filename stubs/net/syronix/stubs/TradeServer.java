package net.syronix.stubs;

import net.syronix.metatrader5.types.RowBook;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.SymbolStats;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.types.TradeResult;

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

/**
 * Stand-in for a broker's trade server, run in-process. It starts from the seed file
 * {@code seed.json} (account, symbols and their first quotes) and computes every answer from its
 * state: ticks are pushed in through {@link #pushTick}, market requests fill at the current price,
 * pending orders wait until a pushed tick reaches their price. Books are pushed in through
 * {@link #pushBook}.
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
            positions.add(position);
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
            traded = activateOrders(symbol, quote);
        }
        for (Listener listener : listeners) {
            listener.onTick(symbol);
            if (traded) {
                listener.onTrade();
            }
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

    /** Executes a request and answers with its retcode (10009 done, 10008 placed, ...). */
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
                result.retcode = 10005;
                return result;
            }
            if (request.volume <= 0) {
                result.retcode = 10014;
                return result;
            }
            if (request.action >= 1 && request.action <= 4) {
                result.price = request.type == 0 ? quote.ask : quote.bid;
                result.volume = request.volume;
                result.deal = deal(info, request.type, request.volume, result.price,
                        (request.flags & TradeAction.FLAG_CLOSE) != 0 ? request.position : 0,
                        request.sl, request.tp);
                result.retcode = result.deal > 0 ? 10009 : 10013;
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
            } else {
                result.retcode = 10013;
                return result;
            }
        }
        for (Listener listener : listeners) {
            listener.onTrade();
        }
        return result;
    }

    /**
     * A deal of the given side. With {@code close} set it reduces that position; otherwise a
     * hedging account opens a new position and a netting one changes the symbol's position.
     * Returns the deal ticket, or 0 when the position to close is not there.
     */
    private long deal(SymbolInfo info, int type, long volume, double price, long close, double sl, double tp) {
        TradePosition target = null;
        for (TradePosition position : positions) {
            if (close != 0 ? position.id == close : !account.hedging && position.symbol.equals(info.symbol)) {
                target = position;
            }
        }
        if (close != 0 && (target == null || target.action == type)) {
            return 0;
        }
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
            return ++ticket;
        }
        if (target.action == type) {
            target.priceOpen = (target.priceOpen * target.volume + price * volume) / (target.volume + volume);
            target.volume += volume;
            return ++ticket;
        }
        double profit = (target.action == 0 ? price - target.priceOpen : target.priceOpen - price)
                * Math.min(volume, target.volume) / 100000000.0 * info.tradeContractSize;
        account.balance += profit * rate(info.currencyProfit);
        if (volume < target.volume) {
            target.volume -= volume;
        } else if (volume == target.volume) {
            positions.remove(target);
        } else {
            target.action = type;
            target.volume = volume - target.volume;
            target.priceOpen = price;
        }
        return ++ticket;
    }

    private boolean activateOrders(String symbol, Quote quote) {
        boolean traded = false;
        for (TradeOrder order : new ArrayList<>(orders)) {
            if (!order.symbol.equals(symbol)) {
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
                deal(symbols.get(symbol), buy ? 0 : 1, order.volumeCurrent, price, 0, order.sl, order.tp);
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
