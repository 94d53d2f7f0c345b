package net.syronix.metatrader5.terminal;

import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.SymbolRecord;
import net.syronix.metatrader5.types.SymbolStats;
import net.syronix.stubs.TradeServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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

    /** The folders of the symbol base, each once, in the base's order. */
    public synchronized boolean symbolsGetGroups(List<String> out) {
        out.clear();
        for (SymbolInfo info : symbolBase.values()) {
            if (!out.contains(info.path)) {
                out.add(info.path);
            }
        }
        return true;
    }

    /** The symbols of a folder and, with subfolders, of the folders below it. */
    public synchronized boolean symbolsGet(String path, List<SymbolRecord> out, boolean subfolders) {
        out.clear();
        for (SymbolInfo info : symbolBase.values()) {
            if (info.path.equals(path) || subfolders && info.path.startsWith(path + "\\")) {
                out.add(new SymbolRecord(info.symbol, info.description, info.path));
            }
        }
        return true;
    }

    /** The symbols whose name or description holds the query, in any case. */
    public synchronized boolean symbolsFind(String query, List<SymbolRecord> out) {
        out.clear();
        String text = query.toLowerCase(Locale.ROOT);
        for (SymbolInfo info : symbolBase.values()) {
            if (info.symbol.toLowerCase(Locale.ROOT).contains(text)
                    || info.description != null && info.description.toLowerCase(Locale.ROOT).contains(text)) {
                out.add(new SymbolRecord(info.symbol, info.description, info.path));
            }
        }
        return true;
    }

    /** The symbol's market statistics as the server computes them. */
    public boolean symbolsStats(String symbol, SymbolStats out) {
        return symbolsInfo(symbol) != null && server.stats(symbol, out);
    }
}
