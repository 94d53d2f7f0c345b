package net.syronix.metatrader5.ui.trade;

/** Closes the position with this ticket by an opposite one. */
public interface PositionCloseByListener {
    void onCloseBy(String symbol, long position);
}
