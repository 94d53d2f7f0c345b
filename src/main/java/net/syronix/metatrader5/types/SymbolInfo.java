package net.syronix.metatrader5.types;

/** A symbol's specification, as the server describes it. */
public class SymbolInfo {
    public int id;
    public String symbol;
    public String description;
    /** The folder, e.g. "Forex\Majors". */
    public String path;
    /** The symbol's web page, or empty. */
    public String page = "";
    public String currencyBase;
    public String currencyProfit;
    public int digits;
    public double point;
    /** 0 forex, other values CFD or exchange calculation. */
    public int tradeCalcMode;
    public double tradeContractSize;
    public double tradeTickSize;
    public double tradeTickValue;
    public int tradeStopsLevel;
    /** 0 request, 1 instant, 2 market, 3 exchange. */
    public int tradeExecMode;
    /** Bit 1 FOK, bit 2 IOC. */
    public int tradeFillFlags;
    /** Bit 0x10 SL allowed, 0x20 TP allowed. */
    public int tradeOrderFlags;
    /** Bit 1 GTC, 2 day, 4 specified, 8 specified day. */
    public int tradeExpirationFlags;
    /** Seconds a requested quote stays valid. */
    public int tradeInstantTimeout;
    public long volumeMin;
    public long volumeMax;
    public long volumeStep;
    public int bookDepth;

    public boolean isForex() {
        return tradeCalcMode == 0;
    }
}
