package unnamed;

/** Volumes are longs in units of 1/100000000 lot. */
public final class VolumeUtils {
    public static final long LOT = 100000000L;

    private VolumeUtils() {
    }

    public static double toDouble(long volume) {
        return volume / (double) LOT;
    }

    public static long roundVolume(double lots) {
        return Math.round(lots * LOT);
    }

    /** The volume in contract units (lots times the contract size), in the same long scale. */
    public static long toContractUnits(long volume, double contractSize) {
        return Math.round(volume * contractSize);
    }
}
