package net.syronix.metatrader5.ui.books;

import android.content.Context;

import net.syronix.metatrader5.types.SymbolInfo;

/** What a {@link BooksView} shows and trades: the symbol, its trade volume and the order sink. */
public interface BookDataSource {
    String getSymbol();

    int getDigits();

    SymbolInfo getSymbolInfo();

    /** The volume to trade, in VolumeUtils units; 0 turns one-tap trading off. */
    long getTradeVolume();

    /** Places a pending order of the given type at the price. */
    void placeOrder(Context context, int orderType, double price, double triggerPrice);
}
