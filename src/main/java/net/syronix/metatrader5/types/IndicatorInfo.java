package net.syronix.metatrader5.types;

import java.util.ArrayList;
import java.util.List;

/** An indicator on a chart: its parameters, the price it is calculated from, its lines and levels. */
public class IndicatorInfo {
    /** One line of the indicator. */
    public static class GraphInfo {
        public int width = 1;
        /** ARGB; the line is drawn in colors[0]. */
        public int[] colors = new int[1];

        public GraphInfo copy() {
            GraphInfo copy = new GraphInfo();
            copy.width = width;
            copy.colors = colors.clone();
            return copy;
        }
    }

    /** A horizontal level drawn with the indicator. */
    public static class LevelInfo {
        public double level;
    }

    public String name;
    /** The indicator's parameters by index. */
    public double[] params = new double[0];
    /**
     * The price: 1 close, 2 open, 3 high, 4 low, 5 median, 6 typical, 7 weighted close, 8 the
     * previous indicator's data, 9 the first indicator's.
     */
    public int apply = 1;
    /** The chart periods it is shown on; null or empty for all. */
    public int[] periods;
    public List<GraphInfo> graphs = new ArrayList<>();
    public List<LevelInfo> levels = new ArrayList<>();
    public boolean canCalculateFromPrevious;
    public boolean canCalculateFromBase;

    public IndicatorInfo copy() {
        IndicatorInfo copy = new IndicatorInfo();
        copy.name = name;
        copy.params = params.clone();
        copy.apply = apply;
        copy.periods = periods == null ? null : periods.clone();
        for (GraphInfo graph : graphs) {
            copy.graphs.add(graph.copy());
        }
        for (LevelInfo level : levels) {
            LevelInfo item = new LevelInfo();
            item.level = level.level;
            copy.levels.add(item);
        }
        copy.canCalculateFromPrevious = canCalculateFromPrevious;
        copy.canCalculateFromBase = canCalculateFromBase;
        return copy;
    }
}
