package unnamed;

/** The chart periods, in minutes: M1, M5, M15, M30, H1, H4, D1, W1, MN1. */
public final class TimeFrames {
    public static final int[] values = {1, 5, 15, 30, 60, 240, 1440, 10080, 43200};

    private TimeFrames() {
    }
}
