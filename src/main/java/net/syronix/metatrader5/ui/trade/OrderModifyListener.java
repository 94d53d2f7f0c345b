package net.syronix.metatrader5.ui.trade;

/** Changes the pending order with this ticket. */
public interface OrderModifyListener {
    void onOrderModify(long order);
}
