package net.syronix.metatrader5.terminal;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.syronix.metatrader5.types.ServerLabelInfo;
import net.syronix.metatrader5.types.ServerRecord;
import net.syronix.stubs.TradeServer;
import net.syronix.ui.Publisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The brokers' servers the terminal knows, and what each offers new accounts (its label info),
 * loaded from the server when first asked for; its arrival is published on channel 1028.
 */
public class ServersBase {
    private static final ServersBase instance = new ServersBase();
    private final Map<Integer, ServerLabelInfo> labels = new HashMap<>();
    private final Set<Integer> requested = new HashSet<>();
    private TradeServer source;

    public static ServersBase getInstance() {
        return instance;
    }

    /** Every server, in the server list's order. */
    public List<ServerRecord> getServers() {
        return TradeServer.get().registration.servers();
    }

    /** The servers of one broker. */
    public List<ServerRecord> getServers(String broker) {
        List<ServerRecord> result = new ArrayList<>();
        for (ServerRecord record : getServers()) {
            if (TextUtils.equals(broker, record.company)) {
                result.add(record);
            }
        }
        return result;
    }

    /** What was loaded from an earlier server does not hold for a newly started one. */
    private void checkSource() {
        if (source != TradeServer.get()) {
            source = TradeServer.get();
            labels.clear();
            requested.clear();
        }
    }

    /** The server's label info, or null until it has been loaded. */
    public synchronized ServerLabelInfo getLabelInfo(int hash) {
        checkSource();
        return labels.get(hash);
    }

    /** Asks the server for its label info, once; channel 1028 tells when it is there. */
    public synchronized void requestLabelInfo(int hash) {
        checkSource();
        if (!requested.add(hash)) {
            return;
        }
        final TradeServer server = source;
        new Handler(Looper.getMainLooper()).post(() -> {
            ServerLabelInfo info = server.registration.labelInfo(hash);
            synchronized (this) {
                if (source == server && info != null) {
                    labels.put(hash, info);
                }
            }
            Publisher.publish(1028, hash, 0, null);
        });
    }
}
