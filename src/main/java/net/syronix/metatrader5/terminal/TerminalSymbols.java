package net.syronix.metatrader5.terminal;

import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.stubs.TradeServer;

import java.util.LinkedHashMap;
import java.util.Map;

/** The symbol base: every symbol the server offers, with its specification. */
public abstract class TerminalSymbols {
    protected final TradeServer server;
    protected final Map<String, SymbolInfo> symbolBase = new LinkedHashMap<>();

    protected TerminalSymbols(TradeServer server) {
        this.server = server;
        for (SymbolInfo info : server.symbols()) {
            symbolBase.put(info.symbol, info);
        }
    }

    public synchronized SymbolInfo symbolsInfo(String symbol) {
        return symbol == null ? null : symbolBase.get(symbol);
    }

    public synchronized SymbolInfo symbolsInfo(long id) {
        for (SymbolInfo info : symbolBase.values()) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }
}
