package net.syronix.metatrader5.types;

/**
 * A deal of the account's history. action: 0 buy, 1 sell, 2 balance; entry: 0 in, 1 out,
 * 2 in/out (a reversal), 3 out by (a close by). Volumes in VolumeUtils units.
 */
public class TradeDeal {
    private static final String[] ACTIONS = {"buy", "sell", "balance"};
    private static final String[] ENTRIES = {"in", "out", "in/out", "out by"};

    public long deal;
    public long order;
    public long position;
    public String symbol;
    public int action;
    public int entry;
    public long volume;
    public double priceOpen;
    public double sl;
    public double tp;
    public double profit;
    public double commission;
    public double commissionFee;
    public double swap;
    public int digits;
    public int digitsCurrency;
    public long date;
    public String comment = "";
    public String externalId = "";
    public boolean isAsset;

    public String getAction() {
        return action >= 0 && action < ACTIONS.length ? ACTIONS[action] : "";
    }

    public String getEntry() {
        return entry >= 0 && entry < ENTRIES.length ? ENTRIES[entry] : "";
    }
}
