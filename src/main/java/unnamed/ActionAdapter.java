package unnamed;

import android.content.Context;

import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5_plus.R;

/**
 * The order kinds a symbol allows: a market order in its execution mode (action 1 request,
 * 2 instant, 3 market, 4 exchange) and the pending types 2..7 (action 5).
 */
public class ActionAdapter extends MetaTraderSpinner.Adapter<ActionAdapter.ActionItem> {
    private static final int[] EXECUTIONS = {R.string.exec_request, R.string.exec_instant,
            R.string.exec_market, R.string.exec_exchange};
    private static final int[] PENDING = {R.string.buy_limit, R.string.sell_limit, R.string.buy_stop,
            R.string.sell_stop, R.string.buy_stop_limit, R.string.sell_stop_limit};
    /** The volume being ordered, in lots. */
    private double volume;

    public static class ActionItem {
        public int action;
        public int type;
        private final String name;

        ActionItem(int action, int type, String name) {
            this.action = action;
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public ActionAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setSymbolInfo(SymbolInfo info) {
        clear();
        int mode = Math.max(0, Math.min(info.tradeExecMode, 3));
        add(new ActionItem(mode + 1, 0, getContext().getString(EXECUTIONS[mode])));
        for (int type = 2; type <= 7; type++) {
            add(new ActionItem(5, type, getContext().getString(PENDING[type - 2])));
        }
    }

    /** The item of the action and type; a market action matches its item for either side. */
    public int findPosition(int action, int type) {
        for (int i = 0; i < getCount(); i++) {
            ActionItem item = getItem(i);
            if (item.action == action && (item.type == type || action != 5 && type <= 1)) {
                return i;
            }
        }
        return -1;
    }
}
