package net.syronix.metatrader5.ui.trade;

/** Changes the stops of the position with this ticket. */
public interface PositionModifyListener {
    void onModify(String symbol, long position);
}
