/*
 * Builds the trade list from the terminal's open positions followed by its pending orders, and
 * answers the buttons of the details popup. Close, modify and copy of a position, and modify of an
 * order, turn the record into a TradeAction and open the order screen with it. Deleting an order
 * and closing by an opposite position send their request to the terminal directly. Each button
 * looks the record up again by symbol and id or ticket, rather than using the tapped row's object.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.ui.books.CloseByAdapter;
import net.syronix.metatrader5.ui.trade.OrderFragment;
import net.syronix.metatrader5.ui.trade.OrderModifyListener;
import net.syronix.metatrader5.ui.trade.PositionCloseByListener;
import net.syronix.metatrader5.ui.trade.PositionCloseListener;
import net.syronix.metatrader5.ui.trade.PositionCopyListener;
import net.syronix.metatrader5.ui.trade.PositionModifyListener;
import net.syronix.metatrader5.ui.trade.TradeListFragment;
import net.syronix.metatrader5_plus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's open positions and pending orders. A tap shows one in the details popup, whose
 * buttons open the order screen to close, modify or copy, close by an opposite position, or delete.
 */
public class TradeFragment extends TradeListFragment implements PositionCloseListener, PositionCloseByListener,
        PositionModifyListener, PositionCopyListener, OrderModifyListener, OrderDeleteListener {
    @Override
    protected int getTitleRes() {
        return R.string.trade;
    }

    @Override
    protected void load(List<Row> rows) {
        Terminal terminal = Terminal.getInstance();
        // With no terminal the list gets no rows.
        if (terminal == null) {
            return;
        }
        List<TradePosition> positions = new ArrayList<>();
        terminal.tradePositionsGet(positions);
        for (TradePosition position : positions) {
            rows.add(new Row(position, position.symbol, position.getAction(), position.volume, position.priceOpen,
                    position.digits, position.profit, position.digitsCurrency));
        }
        List<TradeOrder> orders = new ArrayList<>();
        terminal.tradeOrdersGet(orders);
        for (TradeOrder order : orders) {
            // Orders pass NaN as profit and 0 currency digits, where positions pass their own
            // profit and digits.
            rows.add(new Row(order, order.symbol, order.getType(), order.volumeCurrent, order.priceOpen,
                    order.digits, Double.NaN, 0));
        }
    }

    @Override
    protected void onRowClick(Object item, View row) {
        // The fragment is every handler of the popup, so each of its buttons comes back to one of
        // the methods below.
        TradeDetailsPopup popup = new TradeDetailsPopup(requireContext());
        popup.closeHandler = this;
        popup.closeByHandler = this;
        popup.modifyHandler = this;
        popup.copyHandler = this;
        popup.orderModifyHandler = this;
        popup.deleteOrderHandler = this;
        if (item instanceof TradePosition) {
            popup.showPosition((TradePosition) item, false);
        } else {
            popup.showOrder((TradeOrder) item, false);
        }
        popup.showAsDropDown(row, 0, 0);
    }

    /** A request on the position, in its symbol's execution mode. */
    private static TradeAction positionAction(TradePosition position) {
        // Needs a terminal instance and info for the position's symbol, because neither is checked
        // for null here.
        SymbolInfo info = Terminal.getInstance().symbolsInfo(position.symbol);
        TradeAction action = new TradeAction();
        // The action code is one above the symbol's execution mode. For example, mode 2 gives
        // action 3.
        action.action = info.tradeExecMode + 1;
        action.type = position.action;
        action.symbol = position.symbol;
        action.volume = position.volume;
        action.position = position.id;
        action.sl = position.sl;
        action.tp = position.tp;
        return action;
    }

    private void openOrder(OrderFragment.Builder builder) {
        // Opens the order screen in the main container with the builder's arguments.
        navigator.navigate(R.id.content, R.id.nav_order, builder.toBundle());
    }

    @Override
    public void onClose(String symbol, long position) {
        openOrder(new OrderFragment.Builder().forClose(positionAction(Terminal.getInstance().tradePositionGet(symbol, position))));
    }

    @Override
    public void onModify(String symbol, long position) {
        TradeAction action = positionAction(Terminal.getInstance().tradePositionGet(symbol, position));
        // Carries the same fields as a close request, with action code 6 in place of the
        // mode-based code.
        action.action = 6;
        openOrder(new OrderFragment.Builder().forModify(action));
    }

    @Override
    public void onCopy(String symbol, long position) {
        TradeAction action = positionAction(Terminal.getInstance().tradePositionGet(symbol, position));
        // A position ticket of 0 makes the copy a request that names no existing position.
        action.position = 0;
        openOrder(new OrderFragment.Builder().forCopy(action));
    }

    /**
     * Searches the terminal's current pending orders one by one and returns null when the ticket
     * is no longer listed.
     */
    private static TradeOrder findOrder(long ticket) {
        List<TradeOrder> orders = new ArrayList<>();
        Terminal.getInstance().tradeOrdersGet(orders);
        for (TradeOrder order : orders) {
            if (order.order == ticket) {
                return order;
            }
        }
        return null;
    }

    @Override
    public void onOrderModify(long ticket) {
        TradeOrder order = findOrder(ticket);
        // The order may have left the list between the tap and this call, and then nothing opens.
        if (order == null) {
            return;
        }
        TradeAction action = new TradeAction();
        // Copies the order's editable fields, including trigger price, expiration and fill type,
        // so the order screen opens on its current values.
        action.action = 7;
        action.order = order.order;
        action.type = order.type;
        action.symbol = order.symbol;
        action.volume = order.volumeCurrent;
        action.price = order.priceOpen;
        action.triggerPrice = order.priceTrigger;
        action.sl = order.sl;
        action.tp = order.tp;
        action.timeType = order.expirationType;
        action.timeValue = order.timeExpiration;
        action.fillType = order.fillType;
        openOrder(new OrderFragment.Builder().forModify(action));
    }

    @Override
    public void onOrderDelete(long ticket) {
        TradeOrder order = findOrder(ticket);
        if (order != null) {
            TradeAction action = new TradeAction();
            // Only the symbol and ticket are filled in. The request is sent at once, and its
            // result is not awaited here.
            action.action = 8;
            action.symbol = order.symbol;
            action.order = order.order;
            Terminal.getInstance().tradeRequestSend(action);
        }
    }

    /** Lists the opposite positions of the symbol; the checked one closes this one. */
    @Override
    public void onCloseBy(String symbol, long id) {
        Terminal terminal = Terminal.getInstance();
        TradePosition position = terminal.tradePositionGet(symbol, id);
        List<TradePosition> opposite = new ArrayList<>();
        terminal.tradePositionsGet(opposite);
        // Keeps only positions of the same symbol with a different action, which also drops the
        // position itself.
        opposite.removeIf(item -> !item.symbol.equals(symbol) || item.action == position.action);
        CloseByAdapter adapter = new CloseByAdapter(opposite);
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        // A row tap only marks a choice; nothing is sent until the positive button is pressed.
        list.setOnItemClickListener((parent, row, index, rowId) -> adapter.setChecked(index));
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.close_by) + " #" + id)
                .setView(list)
                .setPositiveButton(R.string.close_by, (dialog, which) -> {
                    // With no row checked, the button just closes the dialog.
                    TradePosition by = adapter.getChecked();
                    if (by != null) {
                        TradeAction action = new TradeAction();
                        action.action = 9;
                        action.symbol = symbol;
                        action.position = id;
                        // Both tickets go in one request: id is the position being closed and
                        // by.id is its opposite.
                        action.positionBy = by.id;
                        terminal.tradeRequestSend(action);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
