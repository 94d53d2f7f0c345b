package unnamed;

import android.content.Context;

import net.syronix.tools.Settings;

/** The settings a new chart starts from: the symbol and period of the chart saved last. */
public class ChartStorage {
    private static final String SYMBOL_KEY = "Chart.Symbol";
    private static final String PERIOD_KEY = "Chart.Period";

    public String symbol;
    /** 0 when no period was saved. */
    public int period;

    /** The saved chart, or null when none was saved yet. */
    public static ChartStorage load(Context context) {
        String symbol = Settings.getString(SYMBOL_KEY, null);
        if (symbol == null) {
            return null;
        }
        ChartStorage saved = new ChartStorage();
        saved.symbol = symbol;
        saved.period = Settings.getInt(PERIOD_KEY, 0);
        return saved;
    }

    public static void save(Context context, String symbol, int period) {
        Settings.putString(SYMBOL_KEY, symbol);
        Settings.setInt(PERIOD_KEY, period);
    }
}
