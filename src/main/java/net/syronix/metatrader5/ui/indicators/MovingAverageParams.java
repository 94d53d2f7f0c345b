package net.syronix.metatrader5.ui.indicators;

import android.content.Context;

import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.metatrader5.types.IndicatorInfo;
import net.syronix.metatrader5_plus.R;

import unnamed.IndicatorParamsAdapter;

/**
 * The Moving Average's parameters for the settings list: period and shift as numbers, the method
 * as a choice, the apply price; one line style; no levels. Its params are period, shift and method.
 */
public class MovingAverageParams implements IndicatorParamsAdapter.ParamProvider {
    private static final int[] TYPES = {1, 2, 5, 4};
    private static final int[] NAMES = {R.string.ma_period, R.string.ma_shift, R.string.ma_method, R.string.ma_apply};
    private final Context context;

    public MovingAverageParams(Context context) {
        this.context = context;
    }

    /** A new Moving Average: simple, 14 bars, no shift, on close, a red line 1 px wide. */
    public static IndicatorInfo create(Context context) {
        IndicatorInfo info = new IndicatorInfo();
        info.name = context.getString(R.string.moving_average);
        info.params = new double[]{14, 0, 0};
        IndicatorInfo.GraphInfo graph = new IndicatorInfo.GraphInfo();
        graph.colors[0] = 0xFFE53935;
        info.graphs.add(graph);
        return info;
    }

    @Override
    public int getSelection(int index, IndicatorInfo info) {
        return (int) info.params[index];
    }

    @Override
    public int getFlag(int index, IndicatorInfo info) {
        return (int) info.params[index];
    }

    @Override
    public int getCount() {
        return TYPES.length;
    }

    @Override
    public boolean hasObjectsRow() {
        return false;
    }

    @Override
    public int getType(int index) {
        return TYPES[index];
    }

    @Override
    public int getGraphCount(IndicatorInfo info) {
        return info.graphs.size();
    }

    @Override
    public String getParamText(int index, IndicatorInfo info) {
        return String.valueOf((int) info.params[index]);
    }

    @Override
    public IndicatorInfo.GraphInfo getGraphInfo(int index, IndicatorInfo info) {
        return index >= 0 && index < info.graphs.size() ? info.graphs.get(index) : null;
    }

    /** A period below one bar is refused and the old one stays; the apply price is kept by the list. */
    @Override
    public void setParam(int index, Object value, IndicatorInfo info) {
        int number = ((Number) value).intValue();
        if (index < info.params.length && (index != 0 || number >= 1)) {
            info.params[index] = number;
        }
    }

    @Override
    public void setGraphInfo(int index, IndicatorInfo info, IndicatorInfo.GraphInfo graph) {
        info.graphs.set(index, graph);
    }

    @Override
    public int getParamName(int index) {
        return NAMES[index];
    }

    @Override
    public MetaTraderSpinner.Adapter<?> createSpinnerAdapter(int index) {
        MetaTraderSpinner.Adapter<String> adapter = new MetaTraderSpinner.Adapter<>(context,
                R.layout.record_param_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        for (String method : context.getResources().getStringArray(R.array.ma_methods)) {
            adapter.add(method);
        }
        return adapter;
    }

    @Override
    public String getColorText(Context ctx, int index) {
        return ctx.getString(R.string.ma_line);
    }
}
