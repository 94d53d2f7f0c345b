/*
 * Static setters that put a SubscriptionChannel into the filterChannel field of the two symbol
 * fragments, one overload for each fragment type.
 */
package net.syronix.metatrader5.ui.symbols;

import net.syronix.channels.SubscriptionChannel;

/** Sets the symbol screens' injected fields for the fragment component. */
public final class SymbolsMembersInjector {
    /**
     * Only the static methods are meant to be used, so no instances can be made.
     */
    private SymbolsMembersInjector() {
    }

    public static void injectFilterChannel(SymbolsFoldersFragment fragment, SubscriptionChannel channel) {
        fragment.filterChannel = channel;
    }

    public static void injectFilterChannel(SymbolsFragment fragment, SubscriptionChannel channel) {
        fragment.filterChannel = channel;
    }
}
