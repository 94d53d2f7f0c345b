package net.syronix.metatrader5.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A trade request. action: 0 price request, 1 request, 2 instant, 3 market, 4 exchange execution,
 * 5 pending order, 6 modify a position's SL/TP, 7 modify a pending order, 8 delete a pending
 * order, 9 close by. type: 0 buy, 1 sell, 2/3 buy/sell limit, 4/5 buy/sell stop, 6/7 buy/sell
 * stop limit.
 */
public class TradeAction implements Parcelable, Cloneable {
    /** Set on a request that closes the position named in {@link #position}. */
    public static final long FLAG_CLOSE = 1L;

    public int action;
    public int type;
    public String symbol;
    public long volume;
    public double price;
    public double triggerPrice;
    public double sl;
    public double tp;
    public long deviation;
    /** 0 GTC, 1 day, 2 specified time, 3 specified day. */
    public int timeType;
    public long timeValue;
    /** 0 FOK, 1 IOC, 2 return. */
    public int fillType;
    public long order;
    public long position;
    public long positionBy;
    public long flags;

    public TradeAction() {
    }

    protected TradeAction(Parcel in) {
        action = in.readInt();
        type = in.readInt();
        symbol = in.readString();
        volume = in.readLong();
        price = in.readDouble();
        triggerPrice = in.readDouble();
        sl = in.readDouble();
        tp = in.readDouble();
        deviation = in.readLong();
        timeType = in.readInt();
        timeValue = in.readLong();
        fillType = in.readInt();
        order = in.readLong();
        position = in.readLong();
        positionBy = in.readLong();
        flags = in.readLong();
    }

    public void setFlag(long flag) {
        flags |= flag;
    }

    @Override
    public TradeAction clone() {
        try {
            return (TradeAction) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int parcelFlags) {
        out.writeInt(action);
        out.writeInt(type);
        out.writeString(symbol);
        out.writeLong(volume);
        out.writeDouble(price);
        out.writeDouble(triggerPrice);
        out.writeDouble(sl);
        out.writeDouble(tp);
        out.writeLong(deviation);
        out.writeInt(timeType);
        out.writeLong(timeValue);
        out.writeInt(fillType);
        out.writeLong(order);
        out.writeLong(position);
        out.writeLong(positionBy);
        out.writeLong(flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TradeAction> CREATOR = new Creator<TradeAction>() {
        @Override
        public TradeAction createFromParcel(Parcel in) {
            return new TradeAction(in);
        }

        @Override
        public TradeAction[] newArray(int size) {
            return new TradeAction[size];
        }
    };
}
