package net.syronix.metatrader5.terminal;

import net.syronix.metatrader5.types.IndicatorInfo;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.ui.charts.ChartSurface;
import net.syronix.stubs.ChartGl;
import net.syronix.stubs.TradeServer;
import net.syronix.ui.Publisher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ChartStorage;

/**
 * Charts: the state the terminal keeps for each chart (symbol, period, bar width, scroll position,
 * cursor mode with its crosshair and ruler, indicators). Cursor modes: 0 normal, 1 ruler, 1000
 * driven by the terminal, 2000 crosshair; a mode change is the chart's state, told to
 * ChartSurface. A tick of a charted symbol, a mode change and the end of a fling ask for a redraw on
 * channel 1003.
 */
public abstract class TerminalHistory extends TerminalSelected {
    private static final int DEFAULT_PERIOD = 60;
    private static final int DEFAULT_SCALE = 8;
    private static final int MIN_SCALE = 1;
    private static final int MAX_SCALE = 64;

    static class Chart {
        final int id;
        String symbol;
        int period;
        int scale = DEFAULT_SCALE;
        double position;
        int cursorMode;
        float pointerX;
        float pointerY;
        float[] ruler;
        float scaleFocusX = -1;
        double scaleFocusBar;
        int width;
        int height;
        final List<IndicatorInfo> indicators = new ArrayList<>();

        Chart(int id) {
            this.id = id;
        }
    }

    private final List<Chart> charts = new ArrayList<>();
    private int lastChartId;
    private int selectedChart = -1;

    protected TerminalHistory(TradeServer server) {
        super(server);
    }

    Chart chart(int id) {
        for (Chart chart : charts) {
            if (chart.id == id) {
                return chart;
            }
        }
        return null;
    }

    /** A new chart from the saved one; without it, of the first market-watch symbol, H1. */
    public synchronized int historyAllocChart(ChartStorage saved) {
        Chart chart = new Chart(++lastChartId);
        chart.symbol = saved != null && symbolsInfo(saved.symbol) != null ? saved.symbol
                : selected.isEmpty() ? null : selected.get(0).symbol;
        chart.period = saved != null && saved.period > 0 ? saved.period : DEFAULT_PERIOD;
        charts.add(chart);
        return chart.id;
    }

    public synchronized String historyChartSymbol(int id) {
        Chart chart = chart(id);
        return chart == null ? null : chart.symbol;
    }

    public synchronized int historyChartPeriod(int id) {
        Chart chart = chart(id);
        return chart == null ? DEFAULT_PERIOD : chart.period;
    }

    public synchronized void historyChartPeriod(int id, int period) {
        Chart chart = chart(id);
        if (chart != null && period > 0) {
            chart.period = period;
        }
    }

    public synchronized int historySelectedChart() {
        return selectedChart;
    }

    public synchronized void historySelectChart(int id) {
        if (chart(id) != null) {
            selectedChart = id;
        }
    }

    /**
     * Scrolls by dx pixels (a drag to the right brings older bars), or moves the crosshair to
     * (x2, y2) in crosshair mode. False when the chart cannot move any further.
     */
    public synchronized boolean historyChartMove(int id, float x1, float y1, float x2, float y2, float dx, float dy) {
        Chart chart = chart(id);
        if (chart == null) {
            return false;
        }
        if (chart.cursorMode == 2000) {
            chart.pointerX = x2;
            chart.pointerY = y2;
            return true;
        }
        double position = Math.max(0, chart.position - dx / chart.scale);
        if (position == chart.position) {
            return false;
        }
        chart.position = position;
        return true;
    }

    /** The end of a fling: the chart stops on a whole bar. */
    public synchronized void historyChartStopMove(int id) {
        Chart chart = chart(id);
        if (chart != null && chart.position != Math.round(chart.position)) {
            chart.position = Math.round(chart.position);
            Publisher.publish(1003, id, 0, null);
        }
    }

    public synchronized int historyChartCursorMode(int id) {
        Chart chart = chart(id);
        return chart == null ? 0 : chart.cursorMode;
    }

    /** Sets the mode of the chart, or of the selected chart when id is -1. */
    public void historyChartCursorMode(int id, int mode) {
        Chart chart;
        synchronized (this) {
            chart = chart(id < 0 ? selectedChart : id);
            if (chart == null || chart.cursorMode == mode) {
                return;
            }
            chart.cursorMode = mode;
            chart.ruler = null;
        }
        ChartSurface.onStateChanged(mode, chart.id);
        Publisher.publish(1003, chart.id, 0, null);
    }

    public synchronized void historyChartPointerDown(int id, float x, float y) {
        setPointer(chart(id), x, y);
    }

    public synchronized void historyChartPointerUp(int id, float x, float y) {
        Chart chart = chart(id);
        if (chart != null && chart.cursorMode == 2000) {
            setPointer(chart, x, y);
        }
    }

    private static void setPointer(Chart chart, float x, float y) {
        if (chart != null) {
            chart.pointerX = x;
            chart.pointerY = y;
        }
    }

    /** A tap in ruler mode ends it and is consumed; other taps are left to the screen. */
    public boolean historyChartClick(int id, float x, float y) {
        if (historyChartCursorMode(id) != 1) {
            return false;
        }
        historyChartCursorMode(id, 0);
        return true;
    }

    public synchronized int historyChartScale(int id) {
        Chart chart = chart(id);
        return chart == null ? DEFAULT_SCALE : chart.scale;
    }

    /**
     * Phase 0 begins a pinch at focusX, any other phase ends it. While it lasts, scaling keeps the
     * bar under the focus in its place.
     */
    public synchronized void historyChartScale(int id, float focusX, int phase) {
        Chart chart = chart(id);
        if (chart == null) {
            return;
        }
        chart.scaleFocusX = phase == 0 ? focusX : -1;
        chart.scaleFocusBar = chart.position + (chart.width - focusX) / chart.scale;
    }

    public synchronized void historyChartScaleSet(int id, float scale) {
        Chart chart = chart(id);
        if (chart == null) {
            return;
        }
        chart.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, Math.round(scale)));
        if (chart.scaleFocusX >= 0) {
            chart.position = Math.max(0, chart.scaleFocusBar - (chart.width - chart.scaleFocusX) / chart.scale);
        }
    }

    /**
     * Action 0 starts the ruler at (x, y) in ruler mode, action 1 stretches it to (x, y); in
     * crosshair mode a move carries the crosshair. False when the chart takes no part.
     */
    public synchronized boolean historyChartRuler(int id, int action, float x, float y) {
        Chart chart = chart(id);
        if (chart == null) {
            return false;
        }
        if (chart.cursorMode == 1 && action == 0) {
            chart.ruler = new float[]{x, y, x, y};
            return true;
        }
        if (chart.cursorMode == 1 && chart.ruler != null) {
            chart.ruler[2] = x;
            chart.ruler[3] = y;
            return true;
        }
        if (chart.cursorMode == 2000 && action == 1) {
            setPointer(chart, x, y);
            return true;
        }
        return false;
    }

    /** The chart's state is its cursor mode. */
    public int historyChartState(int id) {
        return historyChartCursorMode(id);
    }

    /** A copy of the chart's indicator at index, or null when there is none. */
    public synchronized IndicatorInfo historyIndicatorGet(int id, int index) {
        Chart chart = chart(id);
        return chart == null || index >= chart.indicators.size() ? null : chart.indicators.get(index).copy();
    }

    /** Keeps a copy of the indicator on the chart at index, or after the last one; the chart redraws. */
    public void historyIndicatorSet(int id, int index, IndicatorInfo info) {
        synchronized (this) {
            Chart chart = chart(id);
            if (chart == null) {
                return;
            }
            if (index < chart.indicators.size()) {
                chart.indicators.set(index, info.copy());
            } else {
                chart.indicators.add(info.copy());
            }
        }
        Publisher.publish(1003, id, 0, null);
    }

    private static boolean shownOn(IndicatorInfo info, int period) {
        if (info.periods == null || info.periods.length == 0) {
            return true;
        }
        for (int shown : info.periods) {
            if (shown == period) {
                return true;
            }
        }
        return false;
    }

    /** Adds the chart's trade levels by key with their price; Terminal fills them. */
    protected void chartLevels(String symbol, Map<String, Double> levels) {
    }

    /**
     * The y of each trade level on the chart. The price axis spans the symbol's quote and its
     * levels, with a tenth of that range above and below.
     */
    Map<String, Float> levelsY(Chart chart) {
        Map<String, Float> out = new LinkedHashMap<>();
        TradeServer.Quote quote = server.quote(chart.symbol);
        SymbolInfo info = symbolsInfo(chart.symbol);
        if (quote == null || info == null || chart.height <= 0) {
            return out;
        }
        Map<String, Double> levels = new LinkedHashMap<>();
        chartLevels(chart.symbol, levels);
        double high = quote.ask;
        double low = quote.bid;
        for (double price : levels.values()) {
            high = Math.max(high, price);
            low = Math.min(low, price);
        }
        double margin = (high - low) / 10 + info.point;
        for (Map.Entry<String, Double> level : levels.entrySet()) {
            double top = high + margin;
            out.put(level.getKey(), (float) (chart.height * (top - level.getValue()) / (top - low + margin)));
        }
        return out;
    }

    /** Hands the chart, at its size, to the renderer. */
    protected synchronized void drawChart(int id, int width, int height) {
        Chart chart = chart(id);
        if (chart == null) {
            return;
        }
        chart.width = width;
        chart.height = height;
        ChartGl.Frame frame = new ChartGl.Frame();
        frame.chartId = id;
        frame.width = width;
        frame.height = height;
        frame.symbol = chart.symbol;
        frame.period = chart.period;
        TradeServer.Quote quote = server.quote(chart.symbol);
        frame.price = quote == null ? 0 : quote.bid;
        frame.scale = chart.scale;
        frame.position = chart.position;
        frame.cursorMode = chart.cursorMode;
        frame.crosshair = chart.cursorMode == 2000 ? new float[]{chart.pointerX, chart.pointerY} : null;
        if (chart.ruler != null) {
            frame.ruler = chart.ruler.clone();
            frame.rulerBars = Math.round((chart.ruler[2] - chart.ruler[0]) / chart.scale);
        }
        frame.levels.putAll(levelsY(chart));
        for (IndicatorInfo info : chart.indicators) {
            if (shownOn(info, chart.period)) {
                frame.indicators.add(info.copy());
            }
        }
        ChartGl.draw(frame);
    }

    @Override
    protected void onTick(String symbol) {
        super.onTick(symbol);
        boolean charted = false;
        synchronized (this) {
            for (Chart chart : charts) {
                charted = charted || symbol.equals(chart.symbol);
            }
        }
        if (charted) {
            Publisher.publish(1003, 0, 0, null);
        }
    }

    /** Creates the renderer's resources on the render thread's current context. */
    public static void initializeOpenGL() {
        ChartGl.initialize();
    }

    /** Draws the chart into the render thread's current surface. */
    public static void drawOpenGl(int chartId, int width, int height) {
        TerminalHistory history = Terminal.getInstance();
        if (history != null) {
            history.drawChart(chartId, width, height);
        }
    }

    public static void shutdownOpenGL() {
        ChartGl.shutdown();
    }
}
