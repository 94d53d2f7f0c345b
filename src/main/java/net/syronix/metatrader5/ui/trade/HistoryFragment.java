/*
 * Builds the rows of the base table from the terminal singleton. Each call to load fetches both
 * record lists into fresh buffers and wraps every record in a Row whose item is the record itself.
 * onRowClick later tells the two kinds apart by that item's class and opens the matching popup
 * view. The base class calls load on every reload, so nothing is cached here.
 */
package net.syronix.metatrader5.ui.trade;

import android.view.View;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.HistoryPosition;
import net.syronix.metatrader5.types.TradeDeal;
import net.syronix.metatrader5_plus.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.TradeDetailsPopup;

/** The account's history: its closed positions, then its deals; a tap shows one in the popup. */
public class HistoryFragment extends TradeListFragment {
    @Override
    protected int getTitleRes() {
        return R.string.history;
    }

    @Override
    protected void load(List<Row> rows) {
        Terminal terminal = Terminal.getInstance();
        // With no terminal instance the rows stay as the caller cleared them, and the table shows
        // empty.
        if (terminal == null) {
            return;
        }
        List<HistoryPosition> positions = new ArrayList<>();
        terminal.tradeHistoryGet(positions);
        for (HistoryPosition position : positions) {
            rows.add(new Row(position, position.symbol, position.getType(), position.closeVolume,
                    position.closePrice, position.digits, position.profit, position.digitsCurrency));
        }
        List<TradeDeal> deals = new ArrayList<>();
        terminal.tradeDealsGet(deals);
        for (TradeDeal deal : deals) {
            // A deal's type column joins its action and entry with a space and its price is the
            // open price, while a position shows its close volume and close price.
            rows.add(new Row(deal, deal.symbol, deal.getAction() + " " + deal.getEntry(), deal.volume,
                    deal.priceOpen, deal.digits, deal.profit, deal.digitsCurrency));
        }
    }

    @Override
    protected void onRowClick(Object item, View row) {
        TradeDetailsPopup popup = new TradeDetailsPopup(requireContext());
        // Only the two record classes added by load reach here, so anything that is not a
        // HistoryPosition is cast to a deal.
        if (item instanceof HistoryPosition) {
            popup.showHistoryPosition((HistoryPosition) item);
        } else {
            popup.showDeal((TradeDeal) item, false);
        }
        // Anchored to the tapped row's view with no offset.
        popup.showAsDropDown(row, 0, 0);
    }
}
