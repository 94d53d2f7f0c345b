package net.syronix.metatrader5.types;

import java.util.Date;

/** The trade server's time; the stand-in server keeps this machine's UTC clock. */
public final class TradeTime {
    private TradeTime() {
    }

    public static Date now() {
        return new Date(System.currentTimeMillis());
    }
}
