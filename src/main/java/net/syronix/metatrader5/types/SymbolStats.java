package net.syronix.metatrader5.types;

/**
 * A symbol's market statistics for the session. directionUp and directionDown mark, one bit a
 * value, the values that rose or fell on the latest quote.
 */
public class SymbolStats {
    public long directionUp;
    public long directionDown;
    /** As SymbolInfo's: 0 forex. */
    public int tradeCalcMode;
    public double tickSize;
    public double tickValue;
    public double faceValue;
    public double accruedInterest;
    public double marginInitial;
    public double marginMaintenance;
    public double priceMin;
    public double priceMax;
    public double priceSettle;
    public double bidLast;
    public double bidHigh;
    public double bidLow;
    public double askLast;
    public double askHigh;
    public double askLow;
    public double lastLast;
    public double lastHigh;
    public double lastLow;
    /** In percent of the open price. */
    public double priceChange;
    public double turnOver;
    public double priceOpen;
    public double priceClose;
    public double priceAverage;
    public double priceVolatility;
    public double priceTheo;
    public double priceGreeksDelta;
    public double priceGreeksTheta;
    public double priceGreeksGamma;
    public double priceGreeksVega;
    public double priceGreeksRho;
    public double priceGreeksOmega;
    public double priceSensitivity;
    public long volume;
    public long volumeHigh;
    public long volumeLow;
    public long deals;
    public long dealsVolume;
    public long interest;
    public long buyOrders;
    public long buyVolume;
    public long sellOrders;
    public long sellVolume;

    public boolean isForex() {
        return tradeCalcMode == 0;
    }
}
