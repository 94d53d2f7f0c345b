package net.syronix.stubs;

import net.syronix.metatrader5.types.IndicatorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the chart's GL renderer. It draws nothing: it keeps what it was asked to draw, the
 * last frame of each chart, so that a try or a test can read the chart back.
 */
public final class ChartGl {
    /** One chart as the terminal asked for it to be drawn. */
    public static class Frame {
        public int chartId;
        public int width;
        public int height;
        public String symbol;
        public int period;
        /** The symbol's bid, the price line. */
        public double price;
        /** Bar width in pixels. */
        public int scale;
        /** Bars scrolled back from the last one. */
        public double position;
        public int cursorMode;
        /** The crosshair's x, y, or null. */
        public float[] crosshair;
        /** The ruler's x1, y1, x2, y2, or null; it spans rulerBars bars. */
        public float[] ruler;
        public int rulerBars;
        /** The trade levels by key, with the y of their line. */
        public final Map<String, Float> levels = new LinkedHashMap<>();
        /** The indicators shown on the chart's period. */
        public final List<IndicatorInfo> indicators = new ArrayList<>();
    }

    private static final Map<Integer, Frame> frames = new HashMap<>();
    private static boolean initialized;
    private static boolean alphabet;
    private static String banner;

    private ChartGl() {
    }

    public static synchronized void initialize() {
        initialized = true;
    }

    /** Builds the glyph atlas the chart's text is drawn with. */
    public static synchronized void createAlphabet() {
        alphabet = true;
    }

    public static synchronized void setBanner(String text) {
        banner = text;
    }

    /** Frees the renderer's resources; what it drew goes with them. */
    public static synchronized void shutdown() {
        initialized = false;
        alphabet = false;
        frames.clear();
    }

    /** Keeps the frame as its chart's last one; nothing is drawn before initialize and the atlas. */
    public static synchronized void draw(Frame frame) {
        if (initialized && alphabet) {
            frames.put(frame.chartId, frame);
        }
    }

    /** The chart's last frame, or null when it was never drawn. */
    public static synchronized Frame lastFrame(int chartId) {
        return frames.get(chartId);
    }
}
