package net.syronix.metatrader5.types;

/** The server's answer to a trade request. */
public class TradeResult {
    public int retcode;
    public long deal;
    public long order;
    public long volume;
    public double price;
    public double bid;
    public double ask;
}
