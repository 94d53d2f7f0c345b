package unnamed;

import net.syronix.metatrader5.ui.mail.MailFragment;

/** The fragment component's entry point that injects the mail screen. */
public interface MailFragment_GeneratedInjector {
    void injectMailFragment(MailFragment mailFragment);
}
