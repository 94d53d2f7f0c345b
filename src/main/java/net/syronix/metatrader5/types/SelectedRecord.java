/*
 * Holds one market-watch symbol with its latest quote as TerminalSelected fills it, and passes
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the same 21 values in the same order, since a Parcel stores no field names and one mismatch
 * shifts every later value.
 */
package net.syronix.metatrader5.types;

import android.os.Parcel;
import android.os.Parcelable;

/** A market-watch symbol with its latest quote. */
public class SelectedRecord implements Parcelable {
    /**
     * TerminalSelected.createRecord sets this bit in flags when the symbol's book depth is above
     * zero; isBookEnabled tests it.
     */
    public static final int FLAG_BOOK = 1;

    public int id;
    public String symbol;
    public String description;
    public int digits;
    public double bid;
    public double ask;
    /** 1 up, -1 down, 0 unchanged since the previous tick. */
    public byte bidDirection;
    public byte askDirection;
    public long time;
    /**
     * Ask minus bid in points, rounded to the nearest whole point.
     */
    public int spread;
    public int bookDepth;
    public int tradeMode;
    public int flags;
    public double point;
    /**
     * Zero means no quote yet; applyQuote seeds this and the other highs and lows from the first
     * quote and then widens them.
     */
    public double bidHigh;
    public double bidLow;
    public double askHigh;
    public double askLow;
    public double last;
    public byte lastDirection;
    public long volume;

    /**
     * Arguments are positional and many share a type, so callers such as createRecord and copy
     * must keep this exact order.
     */
    public SelectedRecord(int id, String symbol, String description, int digits, double bid,
                          double ask, byte bidDirection, byte askDirection, long time, int spread,
                          int bookDepth, int tradeMode, int flags, double point, double bidHigh,
                          double bidLow, double askHigh, double askLow, double last,
                          byte lastDirection, long volume) {
        this.id = id;
        this.symbol = symbol;
        this.description = description;
        this.digits = digits;
        this.bid = bid;
        this.ask = ask;
        this.bidDirection = bidDirection;
        this.askDirection = askDirection;
        this.time = time;
        this.spread = spread;
        this.bookDepth = bookDepth;
        this.tradeMode = tradeMode;
        this.flags = flags;
        this.point = point;
        this.bidHigh = bidHigh;
        this.bidLow = bidLow;
        this.askHigh = askHigh;
        this.askLow = askLow;
        this.last = last;
        this.lastDirection = lastDirection;
        this.volume = volume;
    }

    /**
     * Java evaluates arguments left to right, so these reads happen in the order writeToParcel
     * wrote the values.
     */
    protected SelectedRecord(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readInt(), in.readDouble(),
                in.readDouble(), in.readByte(), in.readByte(), in.readLong(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt(), in.readDouble(), in.readDouble(),
                in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readByte(),
                in.readLong());
    }

    public double getBid() {
        return bid;
    }

    public double getAsk() {
        return ask;
    }

    public boolean isBookEnabled() {
        return (flags & FLAG_BOOK) != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int parcelFlags) {
        out.writeInt(id);
        out.writeString(symbol);
        out.writeString(description);
        out.writeInt(digits);
        out.writeDouble(bid);
        out.writeDouble(ask);
        out.writeByte(bidDirection);
        out.writeByte(askDirection);
        out.writeLong(time);
        out.writeInt(spread);
        out.writeInt(bookDepth);
        out.writeInt(tradeMode);
        out.writeInt(flags);
        out.writeDouble(point);
        out.writeDouble(bidHigh);
        out.writeDouble(bidLow);
        out.writeDouble(askHigh);
        out.writeDouble(askLow);
        out.writeDouble(last);
        out.writeByte(lastDirection);
        out.writeLong(volume);
    }

    @Override
    public int describeContents() {
        // 0 because the record holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by name to rebuild records, and arrays of them, from a Parcel.
     */
    public static final Creator<SelectedRecord> CREATOR = new Creator<SelectedRecord>() {
        @Override
        public SelectedRecord createFromParcel(Parcel in) {
            return new SelectedRecord(in);
        }

        @Override
        public SelectedRecord[] newArray(int size) {
            return new SelectedRecord[size];
        }
    };
}
