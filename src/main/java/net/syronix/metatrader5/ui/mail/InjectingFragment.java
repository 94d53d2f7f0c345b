/*
 * Wires Hilt injection into the mail fragment's lifecycle. Both onAttach overloads build a
 * component-aware context wrapper once and then inject once, casting this fragment to
 * MailFragment. getContext and onGetLayoutInflater hand out that wrapper instead of the plain host
 * context, so callers and inflated views reach the Hilt component. The wrapper and the injected
 * flag are never reset, so they carry over to later attaches.
 */
package net.syronix.metatrader5.ui.mail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import net.syronix.metatrader5.ui.common.BaseFragment;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

import unnamed.MailFragment_GeneratedInjector;

abstract class InjectingFragment extends BaseFragment {
   
   /**
    * Set before the injector runs, so a second onAttach, from either overload, never injects
    * again.
    */
   private boolean injected = false;

    @Override
    protected void injectOnce() {
        if (!injected) {
            injected = true;
            ((MailFragment_GeneratedInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent())
               .injectMailFragment((MailFragment) UnsafeCasts.unsafeCast(this));
        }
    }


private ContextWrapper componentContext;
   private boolean disableGetContextFix;

   private void initComponentContext() {
       if (componentContext == null) {
           // Built from the first host context seen; later calls keep this wrapper even if the
           // host context changes.
           componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
           disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
       }
   }

   @Override
   public void onAttach(Activity activity) {
       super.onAttach(activity);
       ContextWrapper wrapper = componentContext;
       // Rejects a later attach to an activity other than the one the existing wrapper was made
       // for; the first attach passes because the wrapper is still null.
       Preconditions.checkState(
               wrapper == null 
               || FragmentComponentManager.findActivity(wrapper) == activity, 
               "onAttach called multiple times with different Context! Hilt Fragments"
               + " should not be retained.");
       initComponentContext();
       injectOnce();
   }

   @Override
   public void onAttach(Context c) {
       super.onAttach(c);
       initComponentContext();
       injectOnce();
   }

   @Override
   public Context getContext() {
       // Reports detachment as null unless Hilt's getContext fix is disabled.
       if (super.getContext() == null && !disableGetContextFix) {
           return null;
       } else {
           initComponentContext();
           return componentContext;
       }
   }

   @Override
   public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
       LayoutInflater defaultInflater = super.onGetLayoutInflater(savedInstanceState);
       // Inflated views get the component wrapper as their context.
       return defaultInflater
               .cloneInContext(
                       FragmentComponentManager.createContextWrapper(defaultInflater, this));
   }

   /**
    * The constructors only forward their arguments to BaseFragment.
    */
   InjectingFragment() {
       super();
   }

   InjectingFragment(boolean enableMenu) {
       super(enableMenu);
   }

   InjectingFragment(int mode) {
       super(mode);
   }

   InjectingFragment(int mode, boolean enableMenu) {
       super(mode, enableMenu);
    }
}
