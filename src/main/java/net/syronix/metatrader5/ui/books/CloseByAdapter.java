/*
 * Turns a list of close-by candidate positions into BookPositionView rows and tracks at most one
 * checked index. The list is held as given, so changes to it show on the next redraw. setChecked
 * redraws every row, and getView marks only the row whose index matches, so checking a new row
 * unchecks the old one.
 */
package net.syronix.metatrader5.ui.books;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.TradePosition;

import java.util.List;

/** The positions a position can be closed by, one BookPositionView row each; one can be checked. */
public class CloseByAdapter extends BaseAdapter {
    private final List<TradePosition> positions;
    /**
     * -1 means nothing is checked, and getChecked then returns null.
     */
    private int checked = -1;

    public CloseByAdapter(List<TradePosition> positions) {
        this.positions = positions;
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public TradePosition getItem(int position) {
        return positions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position's own id, not its index.
        return positions.get(position).id;
    }

    public void setChecked(int position) {
        checked = position;
        notifyDataSetChanged();
    }

    /** The checked position, or null. */
    public TradePosition getChecked() {
        return checked >= 0 ? positions.get(checked) : null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a recycled BookPositionView is reused; any other view is replaced by a new row.
        BookPositionView row = view instanceof BookPositionView ? (BookPositionView) view
                : new BookPositionView(parent.getContext());
        TradePosition item = positions.get(position);
        Terminal terminal = Terminal.getInstance();
        row.setTag(item);
        // A row shows as alive only while the terminal still holds a position with this symbol and
        // id; with no terminal, no row is alive.
        row.setAlive(terminal != null && terminal.tradePositionGet(item.symbol, item.id) != null);
        row.setChecked(position == checked);
        row.setDividerHighlighted(position == checked);
        row.invalidate();
        return row;
    }
}
