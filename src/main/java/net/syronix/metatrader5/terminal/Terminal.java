package net.syronix.metatrader5.terminal;

import net.syronix.metatrader5.types.RowBook;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.stubs.TradeServer;
import net.syronix.ui.Publisher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.DeviceInfo;
import unnamed.LocaleUtils;

/**
 * The terminal: connected to the trade server, it keeps the symbol base, the market watch, the
 * account's trading and the charts. Connection changes are published on channel 1, a symbol's
 * new depth of market on channel 33 (with the symbol's id).
 */
public class Terminal extends TerminalTrade implements TradeServer.Listener {
    private static Terminal instance;
    private int connectionStatus;
    private final TerminalMail mail;
    private final Map<String, RowBook[]> books = new HashMap<>();

    private Terminal(TradeServer server) {
        super(server);
        mail = new TerminalMail(server);
    }

    public static synchronized Terminal getInstance() {
        return instance;
    }

    /** The running terminal's mail, or null before the start. */
    public static TerminalMail getMail() {
        Terminal terminal = getInstance();
        return terminal == null ? null : terminal.mail;
    }

    /** Connects a new terminal to the server; the app calls it at start. */
    public static Terminal start(TradeServer server) {
        Terminal terminal = new Terminal(server);
        synchronized (Terminal.class) {
            instance = terminal;
        }
        server.addListener(terminal);
        terminal.connectionStatus = 4;
        Publisher.publish(1, terminal.connectionStatus, 0, null);
        return terminal;
    }

    /** A country's name as the country list spells it, e.g. "united states" is "United States". */
    public static String normalizeCountry(String country) {
        String code = LocaleUtils.getCountryCode(country);
        return code == null ? country : new Locale("", code).getDisplayCountry(Locale.ENGLISH);
    }

    /** 4 when connected to the server, 0 when not. */
    public synchronized int networkConnectionStatus() {
        return connectionStatus;
    }

    /** The key of the trade level drawn under (x, y) on the chart, or null when there is none. */
    public synchronized String objectTapTest(int chartId, float x, float y) {
        Chart chart = chart(chartId);
        if (chart == null) {
            return null;
        }
        for (Map.Entry<String, Float> level : levelsY(chart).entrySet()) {
            if (Math.abs(level.getValue() - y) <= DeviceInfo.dpToPx(12)) {
                return level.getKey();
            }
        }
        return null;
    }

    /** The symbol's positions and pending orders, by ticket, at their open price. */
    @Override
    protected void chartLevels(String symbol, Map<String, Double> levels) {
        for (TradePosition position : positions) {
            if (position.symbol.equals(symbol)) {
                levels.put("#" + position.id, position.priceOpen);
            }
        }
        for (TradeOrder order : orders) {
            if (order.symbol.equals(symbol)) {
                levels.put("#" + order.order, order.priceOpen);
            }
        }
    }

    /** Trading needs the connection to the server. */
    public boolean tradeAllowed() {
        return networkConnectionStatus() == 4;
    }

    @Override
    public void onTick(String symbol) {
        super.onTick(symbol);
    }

    /** The symbol's depth of market, highest price first (asks, shared, bids), or null. */
    public synchronized RowBook[] bookGet(String symbol) {
        RowBook[] rows = books.get(symbol);
        return rows == null ? null : rows.clone();
    }

    @Override
    public void onBook(String symbol) {
        SymbolInfo info = symbolsInfo(symbol);
        if (info == null) {
            return;
        }
        synchronized (this) {
            books.put(symbol, server.book(symbol));
        }
        Publisher.publish(33, info.id, 0, null);
    }

    @Override
    public void onTrade() {
        refreshTrade();
    }
}
