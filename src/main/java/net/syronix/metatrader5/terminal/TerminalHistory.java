package net.syronix.metatrader5.terminal;

import net.syronix.stubs.TradeServer;

/** Charts: the state the terminal keeps for each chart. */
public abstract class TerminalHistory extends TerminalSelected {
    protected TerminalHistory(TradeServer server) {
        super(server);
    }
}
