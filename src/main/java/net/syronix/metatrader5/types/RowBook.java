package net.syronix.metatrader5.types;

/** A row of a symbol's depth of market. type: 0 shared, 1/3 ask (sell), 2/4 bid (buy). */
public class RowBook {
    public int type;
    public double price;
    public long volume;

    public RowBook() {
    }

    public RowBook(int type, double price, long volume) {
        this.type = type;
        this.price = price;
        this.volume = volume;
    }
}
