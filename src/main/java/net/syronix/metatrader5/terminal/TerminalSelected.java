/*
 * Keeps the market watch as an ordered list of SelectedRecord entries built from the symbol base.
 * The list is loaded from settings, or from the server's default symbols, when the object is
 * built, and selectedSave writes it back as a comma-joined list. Quote fields change through
 * applyQuote from createRecord and onTick, and readers get copies or copied fields, never the
 * shared records. Subclasses such as TerminalTrade override onTick, update their own state, then
 * call this one, which refreshes the record and publishes after leaving the lock.
 */
package net.syronix.metatrader5.terminal;

import android.text.TextUtils;

import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.stubs.TradeServer;
import net.syronix.tools.Settings;
import net.syronix.ui.Publisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The market watch: the selected symbols with their quotes, kept current by the server's ticks.
 * Each tick is published on channel 19 with the symbol's id.
 */
public abstract class TerminalSelected extends TerminalSymbols {
    /**
     * The constructor reads the comma-joined names from this settings key, and selectedSave writes
     * them back under it.
     */
    protected static final String SELECTED_KEY = "MarketWatch.Symbols";
    /**
     * Guarded by this object's lock; its order is the market-watch order that selectedGet returns
     * and selectedSave writes.
     */
    protected final List<SelectedRecord> selected = new ArrayList<>();
    /** The most symbols the market watch holds. */
    public int selectedLimit = 100;

    protected TerminalSelected(TradeServer server) {
        super(server);
        String saved = Settings.getString(SELECTED_KEY, null);
        // A null setting means nothing was saved yet, so the server's default list is used; an
        // empty saved string gives no symbols at all.
        List<String> names = saved != null ? Arrays.asList(TextUtils.split(saved, ",")) : server.defaultSymbols;
        for (String name : names) {
            SymbolInfo info = symbolsInfo(name);
            // Names missing from the symbol base are dropped without notice.
            if (info != null) {
                selected.add(createRecord(info));
            }
        }
    }

    protected SelectedRecord createRecord(SymbolInfo info) {
        // Quote fields start at zero, so the first applyQuote sees no earlier price: directions
        // stay 0 and highs and lows take the first quote.
        SelectedRecord record = new SelectedRecord(info.id, info.symbol, info.description, info.digits,
                0, 0, (byte) 0, (byte) 0, 0, 0, info.bookDepth, info.tradeExecMode,
                info.bookDepth > 0 ? SelectedRecord.FLAG_BOOK : 0, info.point, 0, 0, 0, 0, 0, (byte) 0, 0);
        // With no quote from the server the prices stay zero, which selectedIsTradable treats as
        // not tradable.
        applyQuote(record, server.quote(info.symbol));
        return record;
    }

    private void applyQuote(SelectedRecord record, TradeServer.Quote quote) {
        if (quote == null) {
            return;
        }
        // Directions must be taken before the prices below are overwritten, since they compare the
        // stored price with the new one.
        record.bidDirection = direction(record.bid, quote.bid);
        record.askDirection = direction(record.ask, quote.ask);
        record.lastDirection = direction(record.last, quote.last);
        record.bid = quote.bid;
        record.ask = quote.ask;
        record.last = quote.last;
        record.volume = quote.volume;
        record.time = quote.time;
        // Spread in points, e.g. ask 1.10015, bid 1.10000, point 0.00001 gives 15; rounding
        // absorbs the float error of the division.
        record.spread = (int) Math.round((quote.ask - quote.bid) / record.point);
        // Zero marks an unset high or low, so the first quote seeds it: bidHigh 0 with bid 1.1
        // gives 1.1, and a later bid of 1.2 raises it to 1.2.
        record.bidHigh = record.bidHigh == 0 ? quote.bid : Math.max(record.bidHigh, quote.bid);
        record.bidLow = record.bidLow == 0 ? quote.bid : Math.min(record.bidLow, quote.bid);
        record.askHigh = record.askHigh == 0 ? quote.ask : Math.max(record.askHigh, quote.ask);
        record.askLow = record.askLow == 0 ? quote.ask : Math.min(record.askLow, quote.ask);
    }

    private static byte direction(double before, double now) {
        // A zero earlier price means no previous quote, so 0 is reported rather than an upward
        // move.
        return before == 0 || now == before ? 0 : (byte) (now > before ? 1 : -1);
    }

    private SelectedRecord find(String symbol) {
        for (SelectedRecord record : selected) {
            if (record.symbol.equals(symbol)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Passes all fields in constructor order, so callers can change the copy without touching the
     * shared record.
     */
    private static SelectedRecord copy(SelectedRecord r) {
        return new SelectedRecord(r.id, r.symbol, r.description, r.digits, r.bid, r.ask,
                r.bidDirection, r.askDirection, r.time, r.spread, r.bookDepth, r.tradeMode, r.flags,
                r.point, r.bidHigh, r.bidLow, r.askHigh, r.askLow, r.last, r.lastDirection, r.volume);
    }

    /** A copy of the symbol's market-watch record, or null when it is not selected. */
    public synchronized SelectedRecord selectedGet(String symbol) {
        SelectedRecord record = find(symbol);
        return record == null ? null : copy(record);
    }

    /** Copies of every market-watch record, in their order. */
    public synchronized boolean selectedGet(List<SelectedRecord> out) {
        out.clear();
        for (SelectedRecord record : selected) {
            out.add(copy(record));
        }
        return true;
    }

    /** Brings a record's quote up to date. */
    public synchronized boolean selectedUpdate(SelectedRecord record) {
        // Only bid, ask, last, time and spread are refreshed; directions, highs and lows in the
        // caller's record stay as they were.
        SelectedRecord current = record == null ? null : find(record.symbol);
        if (current == null) {
            return false;
        }
        record.bid = current.bid;
        record.ask = current.ask;
        record.last = current.last;
        record.time = current.time;
        record.spread = current.spread;
        return true;
    }

    public synchronized boolean selectedIsTradable(String symbol) {
        SelectedRecord record = find(symbol);
        return record != null && record.bid > 0 && record.ask > 0;
    }

    /**
     * Puts the symbol in the market watch; true when it is there. A full market watch refuses it
     * and tells the screens on channel 1006.
     */
    public boolean selectedAdd(String symbol) {
        // Looked up before this lock is taken; symbolsInfo takes the same lock itself.
        SymbolInfo info = symbolsInfo(symbol);
        synchronized (this) {
            if (info == null) {
                return false;
            }
            // A symbol already selected counts as success and is not added twice.
            if (find(symbol) != null) {
                return true;
            }
            if (selected.size() < selectedLimit) {
                selected.add(createRecord(info));
                return true;
            }
        }
        // Reached only when the list is full, and published after the lock is released.
        Publisher.publish(1006, 0, 0, null);
        return false;
    }

    public synchronized void selectedSave() {
        List<String> names = new ArrayList<>();
        for (SelectedRecord record : selected) {
            names.add(record.symbol);
        }
        Settings.putString(SELECTED_KEY, TextUtils.join(",", names));
    }

    /** A tick from the server: the record follows it and channel 19 tells the screens. */
    protected void onTick(String symbol) {
        int id;
        // The id is read under the lock so the publish can happen outside it, without listeners
        // running while the lock is held.
        synchronized (this) {
            SelectedRecord record = find(symbol);
            // Ticks for symbols not in the market watch are ignored and nothing is published.
            if (record == null) {
                return;
            }
            applyQuote(record, server.quote(symbol));
            id = record.id;
        }
        Publisher.publish(19, id, 0, null);
    }
}
