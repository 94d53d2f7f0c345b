package net.syronix.metatrader5.ui.trade;

/** Closes the position with this ticket. */
public interface PositionCloseListener {
    void onClose(String symbol, long position);
}
