package unnamed;

import javax.inject.Inject;

import net.syronix.metatrader5.terminal.TerminalMail;

/** What the mail screen takes from outside: the terminal's mail. */
public class MailFragmentDeps {
    public final TerminalMail mail;

    @Inject
    public MailFragmentDeps(TerminalMail mail) {
        this.mail = mail;
    }
}
