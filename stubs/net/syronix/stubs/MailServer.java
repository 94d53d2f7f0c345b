package net.syronix.stubs;

import net.syronix.metatrader5.types.MailAddress;
import net.syronix.metatrader5.types.MailMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the trade server's internal mail: an address book and a mailbox for each address.
 * It starts from the seed's "mail" key; a sent message is delivered to its recipient's mailbox.
 */
public class MailServer {
    public final List<MailAddress> addresses = new ArrayList<>();
    private final Map<Long, List<MailMessage>> mailboxes = new HashMap<>();
    private long lastId;

    MailServer(JSONObject seed) throws JSONException {
        JSONArray book = seed == null ? null : seed.optJSONArray("addresses");
        for (int i = 0; book != null && i < book.length(); i++) {
            MailAddress address = new MailAddress();
            TradeServer.fill(address, book.getJSONObject(i));
            addresses.add(address);
        }
        JSONArray messages = seed == null ? null : seed.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            MailMessage message = new MailMessage();
            TradeServer.fill(message, messages.getJSONObject(i));
            send(message);
        }
    }

    public synchronized List<MailAddress> addresses() {
        return new ArrayList<>(addresses);
    }

    /** The messages delivered to the address, oldest first. */
    public synchronized List<MailMessage> mailbox(long address) {
        List<MailMessage> box = mailboxes.get(address);
        return box == null ? new ArrayList<>() : new ArrayList<>(box);
    }

    /**
     * Delivers the message to its recipient, naming its sender from the address book; false when
     * the sender or the recipient is not in the book.
     */
    public synchronized boolean send(MailMessage message) {
        MailAddress from = find(message.fromId);
        if (from == null || find(message.toId) == null) {
            return false;
        }
        message.id = ++lastId;
        message.from = from.name;
        if (message.time == 0) {
            message.time = System.currentTimeMillis();
        }
        mailboxes.computeIfAbsent(message.toId, id -> new ArrayList<>()).add(message);
        return true;
    }

    private MailAddress find(long id) {
        for (MailAddress address : addresses) {
            if (address.id == id) {
                return address;
            }
        }
        return null;
    }
}
