/*
 * Static setter that stores the given dependencies object into a mail fragment's deps field.
 */
package net.syronix.metatrader5.ui.mail;

import unnamed.MailFragmentDeps;

public final class MailFragmentInjector {
    public static void injectDependency(MailFragment fragment, MailFragmentDeps deps) {
        fragment.deps = deps;
    }
}
