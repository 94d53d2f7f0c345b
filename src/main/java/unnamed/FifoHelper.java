package unnamed;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.TradePosition;

import java.util.ArrayList;
import java.util.List;

/** FIFO accounts: a new position of a symbol takes the stops of its oldest position. */
public final class FifoHelper {
    private FifoHelper() {
    }

    public static TradePosition getPosition(Terminal terminal, String symbol) {
        List<TradePosition> positions = new ArrayList<>();
        terminal.tradePositionsGet(positions);
        TradePosition oldest = null;
        for (TradePosition position : positions) {
            if (position.symbol.equals(symbol) && (oldest == null || position.date < oldest.date)) {
                oldest = position;
            }
        }
        return oldest;
    }
}
