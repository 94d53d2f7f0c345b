package net.syronix.metatrader5.terminal;

import net.syronix.metatrader5.types.MailAddress;
import net.syronix.metatrader5.types.MailAttachment;
import net.syronix.metatrader5.types.MailMessage;
import net.syronix.stubs.TradeServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account's internal mail: the address book the server gave at connection, the account's
 * mailbox on the server, and sending.
 */
public class TerminalMail {
    private final TradeServer server;
    private final List<MailAddress> addresses;

    TerminalMail(TradeServer server) {
        this.server = server;
        this.addresses = server.mail.addresses();
    }

    public int mailAddressTotal() {
        return addresses.size();
    }

    public MailAddress mailAddressGet(int index) {
        return index >= 0 && index < addresses.size() ? addresses.get(index) : null;
    }

    /** Fills {@code out} with the account's messages, the newest first. */
    public void mailGet(List<MailMessage> out) {
        out.clear();
        out.addAll(server.mail.mailbox(server.account.login));
        Collections.reverse(out);
    }

    /** The account's message with this id, or null. */
    public MailMessage mailGetById(long id) {
        for (MailMessage message : server.mail.mailbox(server.account.login)) {
            if (message.id == id) {
                return message;
            }
        }
        return null;
    }

    /** Sends the first {@code htmlLength} chars of the HTML body; false when it was not delivered. */
    public boolean mailSend(long parentId, long toId, String subject, String html, int htmlLength,
                            ArrayList<MailAttachment> attachments) {
        MailMessage message = new MailMessage();
        message.parentId = parentId;
        message.fromId = server.account.login;
        message.toId = toId;
        message.subject = subject;
        message.body = html.substring(0, htmlLength);
        message.attachments = new ArrayList<>(attachments);
        return server.mail.send(message);
    }
}
