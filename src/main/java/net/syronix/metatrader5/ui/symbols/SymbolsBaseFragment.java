/*
 * Gives the symbols list its Hilt injection, run from onAttach. It takes the generated component
 * from this fragment and asks it to inject the fragment as a SymbolsFragment. A flag makes the
 * injection run only on the first attach, even if the fragment is attached again.
 */
package net.syronix.metatrader5.ui.symbols;

import android.content.Context;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import net.syronix.metatrader5.ui.common.BaseFragment;

/** The symbols list's Hilt base: injects it once, when it is first attached. */
abstract class SymbolsBaseFragment extends BaseFragment {
    /**
     * Set before the injection call, so a re-entry during injection cannot start it a second time.
     */
    private boolean injected = false;

    @Override
    protected void injectOnce() {
        if (!injected) {
            injected = true;
            Object fragmentComponent = ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent();
            ((SymbolsFragment_GeneratedInjector) fragmentComponent).injectSymbolsFragment((SymbolsFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs after super.onAttach so the fragment is attached when the component is looked up.
        injectOnce();
    }
}
