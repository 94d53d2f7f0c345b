/*
 * One closed position as TerminalTrade.tradeHistoryGet rebuilds it: openPrice and closePrice are
 * volume-weighted averages of its entry and exit deals, and profit sums the exit deals' profits.
 */
package net.syronix.metatrader5.types;

/** A closed position, gathered from its deals. type: 0 buy, 1 sell. */
public class HistoryPosition {
    public long id;
    public String symbol;
    public int type;
    public long openTime;
    public long closeTime;
    public long openVolume;
    public long closeVolume;
    public double openPrice;
    public double closePrice;
    public double commission;
    public double commissionFee;
    public double storage;
    public double profit;
    public int digits;
    public int digitsCurrency;
    public String comment = "";

    public String getType() {
        return TradeOrder.getType(type);
    }
}
