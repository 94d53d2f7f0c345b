package net.syronix.metatrader5.ui.trade;

/** Opens a new order like the position with this ticket. */
public interface PositionCopyListener {
    void onCopy(String symbol, long position);
}
