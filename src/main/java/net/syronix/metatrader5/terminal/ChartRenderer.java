package net.syronix.metatrader5.terminal;

import android.content.Context;

import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.ChartGl;

/** The chart's text and banner resources in the GL renderer; run on the render thread. */
public final class ChartRenderer {
    private ChartRenderer() {
    }

    public static void createAlphabet() {
        ChartGl.createAlphabet();
    }

    /** The app's name, drawn as the chart's watermark. */
    public static void setBanner(Context context) {
        ChartGl.setBanner(context.getString(R.string.app_name));
    }
}
