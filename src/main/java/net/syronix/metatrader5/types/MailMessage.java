package net.syronix.metatrader5.types;

import java.util.ArrayList;

/** An internal mail message; the body is HTML. */
public class MailMessage {
    public long id;
    /** The message replied to, or 0. */
    public long parentId;
    public long fromId;
    public long toId;
    /** The sender's name in the address book. */
    public String from;
    public String subject;
    public String body;
    /** Delivery time, milliseconds since the epoch. */
    public long time;
    public ArrayList<MailAttachment> attachments = new ArrayList<>();
}
