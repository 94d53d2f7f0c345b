/*
 * Supplies dependency injection for the symbols folder screen on top of BaseFragment. On attach it
 * builds a context wrapper tied to this fragment's component from the host context, then runs the
 * generated injector on the fragment. getContext and the layout inflater return wrapped contexts,
 * so lookups made from views go through the fragment's component. The injected flag lets both
 * onAttach overloads call injectOnce while the injection itself runs a single time.
 */
package net.syronix.metatrader5.ui.symbols;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

import net.syronix.metatrader5.ui.common.BaseFragment;

import unnamed.SymbolsFoldersFragment_GeneratedInjector;

abstract class HiltFragment extends BaseFragment {
    private ContextWrapper hiltContext;
    private boolean disableGetContextFix;
    private boolean injected = false;

    HiltFragment(boolean enableMenu) {
        super(enableMenu);
    }

    HiltFragment(int mode) {
        super(mode);
    }

    HiltFragment(int mode, boolean enableMenu) {
        super(mode, enableMenu);
    }

    HiltFragment() {
    }

    private void initHiltContext() {
        if (hiltContext == null) {
            // Built once and reused. disableGetContextFix records whether Hilt's getContext fix is
            // disabled, in which case getContext keeps returning the wrapper after detach.
            hiltContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    protected void injectOnce() {
        // Both attach overrides call injectOnce, and this flag makes the injection run only once.
        if (!injected) {
            injected = true;
            // The component comes from casting this to GeneratedComponentManagerHolder. The next
            // line casts this to SymbolsFoldersFragment, so an instance that is not a
            // SymbolsFoldersFragment fails here with a ClassCastException.
            Object fragmentComponent = ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent();
            ((SymbolsFoldersFragment_GeneratedInjector) fragmentComponent).injectSymbolsFoldersFragment((SymbolsFoldersFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The wrapper is read before initHiltContext, so the check applies only to a wrapper left
        // from an earlier attach. On reattach, that wrapper's activity must be the one now passed
        // in, or checkState fails with the message below.
        ContextWrapper contextWrapper = hiltContext;
        Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initHiltContext();
        injectOnce();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initHiltContext();
        injectOnce();
    }

    @Override
    public Context getContext() {
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        // While attached, this returns the single wrapper built in initHiltContext rather than the
        // raw host context.
        initHiltContext();
        return hiltContext;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        // The inflater is cloned around a fresh wrapper built from the default inflater, separate
        // from hiltContext, so views inflated by this fragment get a context tied to its
        // component.
        LayoutInflater defaultInflater = super.onGetLayoutInflater(bundle);
        return defaultInflater.cloneInContext(FragmentComponentManager.createContextWrapper(defaultInflater, this));
    }
}
