package net.syronix.metatrader5.ui.symbols;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import net.syronix.metatrader5.ui.common.BaseFragment;

import unnamed.ComponentHolder;
import unnamed.ComponentLookup;
import unnamed.ContextUtils;
import unnamed.Preconditions;
import unnamed.SymbolsFoldersFragment_GeneratedInjector;

/**
 * Holds the Hilt context wrapper and performs injection once, whichever attach override runs
 * first.
 */
abstract class HiltFragment extends BaseFragment {
    private ContextWrapper hiltContext;
    private boolean hasHiltContext;
    private boolean injected = false;

    HiltFragment(boolean enableMenu) {
        super(enableMenu);
    }

    HiltFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    HiltFragment(int contentLayoutId, boolean addToBackStack) {
        super(contentLayoutId, addToBackStack);
    }

    HiltFragment() {
    }

    private void initHiltContext() {
        if (hiltContext == null) {
            // Built once and reused. hasHiltContext records whether the base context was already a
            // Hilt one.
            hiltContext = FragmentComponentManager.createContextWrapper(super.c0(), this);
            hasHiltContext = ContextUtils.isHiltContext(super.c0());
        }
    }

    @Override
    protected void B2() {
        // Both attach overrides call B2, and this flag makes the injection run only once.
        if (!injected) {
            injected = true;
            Object fragmentComponent = ((ComponentHolder) ComponentLookup.find(this)).generatedComponent();
            ((SymbolsFoldersFragment_GeneratedInjector) fragmentComponent).inject((SymbolsFoldersFragment) ComponentLookup.find(this));
        }
    }

    @Override
    public void Z0(Activity activity) {
        super.Z0(activity);
        ContextWrapper contextWrapper = hiltContext;
        // Reattaching to a different activity fails this check, because the wrapper stays bound to
        // the first one.
        Preconditions.check(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initHiltContext();
        B2();
    }

    @Override
    public void a1(Context context) {
        super.a1(context);
        initHiltContext();
        B2();
    }

    @Override
    public Context c0() {
        if (super.c0() == null && !hasHiltContext) {
            return null;
        }
        initHiltContext();
        return hiltContext;
    }

    @Override
    public LayoutInflater m1(Bundle bundle) {
        LayoutInflater defaultLayoutInfalter = super.m1(bundle);
        // The inflater is cloned into a Hilt wrapper, so inflated views see this fragment's
        // component context.
        LayoutInflater layoutInflater = defaultLayoutInfalter.cloneInContext(FragmentComponentManager.createContextWrapper(defaultLayoutInfalter, this));
        return layoutInflater;
    }
}
