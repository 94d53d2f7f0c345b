package unnamed;

import android.content.res.Resources;

/** Screen facts from the system's display metrics, usable without a Context. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp) {
        return dp * getDensity();
    }

    public static float dpToPx(float dp, Resources resources) {
        return dp * resources.getDisplayMetrics().density;
    }

    public static float spToPx(float sp) {
        return sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    /** A screen at least 600 dp wide on its shorter side. */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
