package net.syronix.metatrader5.types;

/** An entry of the server's mail address book. */
public class MailAddress {
    public long id;
    public String name;
}
