package net.syronix.metatrader5.ui.symbols;

/** The fragment component's injection of the symbols list. */
public interface SymbolsFragment_GeneratedInjector {
    void injectSymbolsFragment(SymbolsFragment fragment);
}
