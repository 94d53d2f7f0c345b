package net.syronix.metatrader5.types;

/** A market-watch symbol's trade summary: positions, pending orders and their profit. */
public class SelectedInfo {
    public boolean actual;
    public int positions;
    public int pending;
    public double profit;
}
