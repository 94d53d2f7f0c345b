/*
 * Holds the three strings a symbol list row needs, set once by the constructor; toString gives the
 * symbol, so list adapters show it as the row text.
 */
package net.syronix.metatrader5.types;

/** A symbol as the symbol lists show it. */
public class SymbolRecord {
    public String symbol;
    public String description;
    public String path;

    public SymbolRecord(String symbol, String description, String path) {
        this.symbol = symbol;
        this.description = description;
        this.path = path;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
