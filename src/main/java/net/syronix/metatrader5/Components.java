/*
 * One SubscriptionChannel lives in the application component, and activity components reach it
 * only through that application reference. Every screen component built for a fragment hands the
 * symbol fragments that same object. A filter published on it therefore reaches whichever symbol
 * fragment added its listener last, across all activities.
 */
package net.syronix.metatrader5;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Set;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponent;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.ui.mail.MailFragment;
import net.syronix.metatrader5.ui.mail.MailFragmentInjector;

import net.syronix.channels.SubscriptionChannel;
import net.syronix.metatrader5.ui.symbols.SymbolsFoldersFragment;
import net.syronix.metatrader5.ui.symbols.SymbolsFragment;
import net.syronix.metatrader5.ui.symbols.SymbolsFragment_GeneratedInjector;
import net.syronix.metatrader5.ui.symbols.SymbolsMembersInjector;

import unnamed.MailFragmentDeps;
import unnamed.MailFragment_GeneratedInjector;
import unnamed.SymbolsFoldersFragment_GeneratedInjector;

/**
 * The hand-written Hilt components: the application's holds the app-wide objects, the activity's
 * builds a component for each fragment, and that one injects the fragments.
 */
public final class Components {
    /**
     * Only holds the nested classes and is never instantiated.
     */
    private Components() {
    }

    public static class AppComponent implements GeneratedComponent,
            FragmentGetContextFix.FragmentGetContextFixEntryPoint {
        /** Search queries from the activity to the symbol screens. */
        final SubscriptionChannel subscriptionChannel = new SubscriptionChannel();

        @Override
        public Set<Boolean> getDisableFragmentGetContextFix() {
            // An empty set supplies no disable flag, so Hilt keeps its default behaviour.
            return Collections.emptySet();
        }
    }

    public static class ActivityComponent implements GeneratedComponent,
            FragmentComponentManager.FragmentComponentBuilderEntryPoint {
        final AppComponent application;

        public ActivityComponent(AppComponent application) {
            this.application = application;
        }

        public SubscriptionChannel subscriptionChannel() {
            return application.subscriptionChannel;
        }

        @Override
        public FragmentComponentBuilder fragmentComponentBuilder() {
            return new FragmentComponentBuilder() {
                @Override
                public FragmentComponentBuilder fragment(Fragment fragment) {
                    // The fragment is ignored, because every screen component is built the same
                    // way whichever fragment asks.
                    return this;
                }

                @Override
                public FragmentComponent build() {
                    // Each build returns a new ScreenComponent, but they all share the
                    // application's objects, so nothing is kept per fragment.
                    return new ScreenComponent(application);
                }
            };
        }
    }

    public static class ScreenComponent implements GeneratedComponent,
            FragmentComponent, MailFragment_GeneratedInjector,
            SymbolsFoldersFragment_GeneratedInjector, SymbolsFragment_GeneratedInjector {
        final AppComponent application;

        ScreenComponent(AppComponent application) {
            this.application = application;
        }

        @Override
        public void injectMailFragment(MailFragment mailFragment) {
            // The mail is read from Terminal when the fragment is injected, so it is null if the
            // terminal has not started; TerminalApp starts it in onCreate, which runs before any
            // activity.
            MailFragmentInjector.injectDependency(mailFragment, new MailFragmentDeps(Terminal.getMail()));
        }

        @Override
        public void injectSymbolsFoldersFragment(SymbolsFoldersFragment fragment) {
            // Both symbol fragments receive the same channel instance that subscriptionChannel()
            // returns.
            SymbolsMembersInjector.injectFilterChannel(fragment, application.subscriptionChannel);
        }

        @Override
        public void injectSymbolsFragment(SymbolsFragment fragment) {
            SymbolsMembersInjector.injectFilterChannel(fragment, application.subscriptionChannel);
        }
    }
}
