package unnamed;

import net.syronix.metatrader5.ui.symbols.SymbolsFoldersFragment;

/** The fragment component's injection of the folders screen. */
public interface SymbolsFoldersFragment_GeneratedInjector {
    void injectSymbolsFoldersFragment(SymbolsFoldersFragment fragment);
}
