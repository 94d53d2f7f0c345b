package net.syronix.metatrader5.types;

/**
 * A pending order. type: 2/3 buy/sell limit, 4/5 buy/sell stop, 6/7 buy/sell stop limit.
 * state: 1 placed, 3 partial.
 */
public class TradeOrder {
    public long order;
    public String symbol;
    public int type;
    public int state;
    public long volumeInitial;
    public long volumeCurrent;
    public double priceOpen;
    public double priceTrigger;
    public double priceCurrent;
    public double sl;
    public double tp;
    public int digits;
    public long dateSetup;
    /** 0 GTC, 1 day, 2 specified time, 3 specified day. */
    public int expirationType;
    public long timeExpiration;
    public int fillType;
    public String comment = "";
    public String externalId = "";
    public boolean canModify = true;
}
