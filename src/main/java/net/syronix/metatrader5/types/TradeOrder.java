/*
 * Holds one pending order's fields and turns its numeric codes into display text. The type and
 * state codes index fixed name tables, and any out-of-range code gives an empty string. The
 * expiration type picks a localized day or GTC string, or the formatted expiration time. The
 * static getType is shared, so TradePosition names its 0 buy and 1 sell through the same table.
 */
package net.syronix.metatrader5.types;

import android.content.Context;

import net.syronix.metatrader5_plus.R;

import unnamed.Formats;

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

    private static final String[] TYPES = {"buy", "sell", "buy limit", "sell limit", "buy stop",
            "sell stop", "buy stop limit", "sell stop limit"};
    private static final String[] STATES = {"started", "placed", "canceled", "partial", "filled",
            "rejected", "expired"};

    /** The order type's name, e.g. "buy limit". */
    public static String getType(int type) {
        // The bounds check keeps a negative or unknown code from throwing; e.g. type 3 gives "sell
        // limit", and type 8 gives "".
        return type >= 0 && type < TYPES.length ? TYPES[type] : "";
    }

    public String getType() {
        return getType(type);
    }

    public CharSequence getState() {
        return state >= 0 && state < STATES.length ? STATES[state] : "";
    }

    /** When the order expires, as its expiration type tells. */
    public String getExpiration(Context context) {
        switch (expirationType) {
            case 1:
                return context.getString(R.string.time_day);
            case 2:
                return Formats.formatTime(timeExpiration).toString();
            case 3:
                // A specified-day order keeps only the first ten characters of the formatted time,
                // since it expires on a day rather than at a moment.
                return Formats.formatTime(timeExpiration).toString().substring(0, 10);
            default:
                return context.getString(R.string.time_gtc);
        }
    }
}
