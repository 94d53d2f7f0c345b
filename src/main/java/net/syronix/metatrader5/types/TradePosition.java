package net.syronix.metatrader5.types;

/** An open position. action: 0 buy, 1 sell. Volumes in VolumeUtils units. */
public class TradePosition {
    public long id;
    public String symbol;
    public int action;
    public long volume;
    public double priceOpen;
    /** The current price the position would close at. */
    public double priceClose;
    public double sl;
    public double tp;
    public double profit;
    public double swap;
    public int digits;
    public int digitsCurrency;
    public long date;
    public String comment = "";
    public String externalId = "";
    public boolean isAsset;
    public boolean canTrade = true;
    public boolean canModify = true;

    /** "buy" or "sell". */
    public String getAction() {
        return TradeOrder.getType(action);
    }
}
