package net.syronix.stubs;

import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.SymbolStats;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in trade server: each symbol's statistics since the server started (high, low
 * and last of bid, ask and last price, open, close, change and volumes), built from every quote it
 * has seen, with the values that rose or fell on the latest one.
 */
class SessionStats {
    private final Map<String, SymbolStats> stats = new HashMap<>();
    private long up;
    private long down;

    void onQuote(SymbolInfo info, TradeServer.Quote quote, long volume) {
        SymbolStats s = stats.get(info.symbol);
        if (s == null) {
            s = new SymbolStats();
            s.tradeCalcMode = info.tradeCalcMode;
            s.tickSize = info.tradeTickSize;
            s.tickValue = info.tradeTickValue;
            s.priceOpen = quote.bid;
            stats.put(info.symbol, s);
        }
        up = 0;
        down = 0;
        s.bidLast = move(1, s.bidLast, quote.bid);
        s.bidHigh = move(2, s.bidHigh, Math.max(s.bidHigh, quote.bid));
        s.bidLow = move(4, s.bidLow, s.bidLow == 0 ? quote.bid : Math.min(s.bidLow, quote.bid));
        s.askLast = move(8, s.askLast, quote.ask);
        s.askHigh = move(16, s.askHigh, Math.max(s.askHigh, quote.ask));
        s.askLow = move(32, s.askLow, s.askLow == 0 ? quote.ask : Math.min(s.askLow, quote.ask));
        if (quote.last > 0) {
            s.lastLast = move(64, s.lastLast, quote.last);
            s.lastHigh = move(128, s.lastHigh, Math.max(s.lastHigh, quote.last));
            s.lastLow = move(256, s.lastLow, s.lastLow == 0 ? quote.last : Math.min(s.lastLow, quote.last));
        }
        if (volume > 0) {
            up |= 512;
            s.volume += volume;
            s.volumeHigh = Math.max(s.volumeHigh, volume);
            s.volumeLow = s.volumeLow == 0 ? volume : Math.min(s.volumeLow, volume);
        }
        // The change follows the close, the latest bid, as the open stays.
        s.priceClose = move(2097152 | 8388608, s.priceClose, quote.bid);
        s.priceChange = s.priceOpen > 0 ? (quote.bid - s.priceOpen) / s.priceOpen * 100 : 0;
        s.directionUp = up;
        s.directionDown = down;
    }

    /** Marks the value's flag up or down when it moved from a value it had. */
    private double move(long flag, double before, double now) {
        if (before != 0 && now > before) {
            up |= flag;
        } else if (before != 0 && now < before) {
            down |= flag;
        }
        return now;
    }

    boolean get(String symbol, SymbolStats out) {
        SymbolStats s = stats.get(symbol);
        if (s == null) {
            return false;
        }
        try {
            for (Field field : SymbolStats.class.getFields()) {
                field.set(out, field.get(s));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
