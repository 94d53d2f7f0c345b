package net.syronix.metatrader5.terminal;

import net.syronix.stubs.TradeServer;
import net.syronix.ui.Publisher;

/**
 * The terminal: connected to the trade server, it keeps the symbol base, the market watch, the
 * account's trading and the charts. Connection changes are published on channel 1.
 */
public class Terminal extends TerminalTrade implements TradeServer.Listener {
    private static Terminal instance;
    private int connectionStatus;

    private Terminal(TradeServer server) {
        super(server);
    }

    public static synchronized Terminal getInstance() {
        return instance;
    }

    /** Connects a new terminal to the server; the app calls it at start. */
    public static Terminal start(TradeServer server) {
        Terminal terminal = new Terminal(server);
        synchronized (Terminal.class) {
            instance = terminal;
        }
        server.addListener(terminal);
        terminal.connectionStatus = 4;
        Publisher.publish(1, terminal.connectionStatus, 0, null);
        return terminal;
    }

    /** 4 when connected to the server, 0 when not. */
    public synchronized int networkConnectionStatus() {
        return connectionStatus;
    }

    /** Trading needs the connection to the server. */
    public boolean tradeAllowed() {
        return networkConnectionStatus() == 4;
    }

    @Override
    public void onTick(String symbol) {
        super.onTick(symbol);
    }

    @Override
    public void onTrade() {
        refreshTrade();
    }
}
