/*
 * Fills the list with symbol info for each symbol the terminal reports as selected, and shows each
 * row as the symbol's name. The list stays empty until load is called, and each call clears it and
 * builds it again.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.types.SymbolInfo;

import java.util.ArrayList;
import java.util.List;

/** The market watch's symbols, the ones an order can be placed on. */
public class SymbolAdapter extends ArrayAdapter<SymbolInfo> {
    public SymbolAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
    }

    /**
     * Leaves the list empty when there is no terminal or selectedGet fails. A selected symbol
     * whose info lookup returns null is skipped.
     */
    public void load() {
        clear();
        Terminal terminal = Terminal.getInstance();
        List<SelectedRecord> records = new ArrayList<>();
        if (terminal == null || !terminal.selectedGet(records)) {
            return;
        }
        for (SelectedRecord record : records) {
            SymbolInfo info = terminal.symbolsInfo(record.symbol);
            if (info != null) {
                add(info);
            }
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The row's text is replaced with the symbol name rather than the item's own text.
        view = super.getView(position, view, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).symbol);
        return view;
    }
}
