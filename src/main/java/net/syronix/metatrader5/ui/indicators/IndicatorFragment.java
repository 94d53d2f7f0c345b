/*
 * Edits indicator slot 0 of one chart through a parameter list built from MovingAverageParams. The
 * chart id comes from the arguments, and the toolbar shows the Moving Average title each time the
 * screen starts.
 */
package net.syronix.metatrader5.ui.indicators;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.IndicatorInfo;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;

import unnamed.IndicatorParamsAdapter;

/**
 * The settings of the Moving Average on a chart (argument "chart_id"): the chart's own, else a new
 * one. Apply hands it to the terminal, which keeps it on the chart, and shows what was kept.
 */
public class IndicatorFragment extends BaseFragment {
    private int chartId;
    private IndicatorInfo info;
    private IndicatorParamsAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_indicator, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing argument reads as 0.
        chartId = requireArguments().getInt("chart_id");
        Terminal terminal = Terminal.getInstance();
        // Index 0 is the only indicator slot this screen reads or writes; a null result from the
        // terminal falls back to a default indicator.
        info = terminal == null ? null : terminal.historyIndicatorGet(chartId, 0);
        if (info == null) {
            info = MovingAverageParams.create(requireContext());
        }
        // The adapter edits this same info object, so saveValues changes what Apply sends.
        adapter = new IndicatorParamsAdapter(requireContext(), info, new MovingAverageParams(requireContext()),
                getChildFragmentManager());
        ListView list = view.findViewById(R.id.indicator_params);
        list.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        setupToolbar();
        setTitle(R.string.moving_average);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.indicator, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Terminal terminal = Terminal.getInstance();
        // Without a terminal, Apply falls through to the default handling and nothing is saved.
        if (item.getItemId() == R.id.menu_apply && terminal != null) {
            // The order matters: pending edits go into info before it is sent, and the list is
            // refreshed only after the terminal has it.
            adapter.saveValues();
            terminal.historyIndicatorSet(chartId, 0, info);
            adapter.refreshValues();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
