package net.syronix.metatrader5.ui.indicators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.IndicatorInfo;
import net.syronix.metatrader5.ui.charts.ChartSurface;
import net.syronix.metatrader5.ui.charts.ChartTest;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5.ui.indicators.view.LineStyleView;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.ChartGl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IndicatorsTest {
    private MetaTraderBaseActivity activity;
    private ListView list;
    private int chartId;

    @Before
    public void openChart() {
        activity = Screens.start();
        ChartTest.pick(activity, R.id.nav_chart);
        chartId = ((ChartSurface) activity.findViewById(R.id.chart_surface)).getChartId();
    }

    /** Opens the Moving Average screen from the chart's menu; rows: 0 params header, 1 period,
     * 2 shift, 3 method, 4 apply, 5 styles header, 6 line, 7 levels header, 8 levels, 9 time frames
     * header, 10 time frames. */
    private void openIndicator() {
        ChartTest.pick(activity, R.id.menu_indicators);
        list = Screens.layOut(activity.findViewById(R.id.indicator_params));
    }

    private <T extends View> T row(int position, int id) {
        return Screens.layOut(list).getChildAt(position).findViewById(id);
    }

    private void apply() {
        ChartTest.pick(activity, R.id.menu_apply);
    }

    private IndicatorInfo drawn() {
        ChartGl.Frame frame = ChartTest.draw(activity, chartId, 480, 800);
        return frame.indicators.isEmpty() ? null : frame.indicators.get(0);
    }

    private AlertDialog click(View view) {
        view.performClick();
        Screens.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void editsAreAppliedToTheChartAndShownOnReopening() {
        openIndicator();
        assertEquals("Moving Average", activity.getSupportActionBar().getTitle().toString());
        assertEquals("PARAMETERS", ((TextView) row(0, R.id.title)).getText().toString());
        assertEquals("14", ((EditText) row(1, R.id.param_value)).getText().toString());
        ((Spinner) row(6, R.id.param_value)).setSelection(2);
        ((EditText) row(1, R.id.param_value)).setText("20");
        ((EditText) row(2, R.id.param_value)).setText("-3");
        ((Spinner) row(3, R.id.param_value)).setSelection(1);
        ((Spinner) row(4, R.id.param_value)).setSelection(2);
        apply();
        IndicatorInfo info = drawn();
        assertArrayEquals(new double[]{20, -3, 1}, info.params, 0);
        assertEquals(3, info.apply);
        assertEquals(3, info.graphs.get(0).width);

        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        openIndicator();
        assertEquals("20", ((EditText) row(1, R.id.param_value)).getText().toString());
        assertEquals(1, ((Spinner) row(3, R.id.param_value)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) row(6, R.id.param_value)).getSelectedItemPosition());
    }

    @Test
    public void aPeriodBelowOneBarLeavesTheOldOne() {
        openIndicator();
        ((EditText) row(1, R.id.param_value)).setText("");
        apply();
        assertEquals("14", ((EditText) row(1, R.id.param_value)).getText().toString());
        assertEquals(14, drawn().params[0], 0);
    }

    @Test
    public void lineColourIsPickedFromTheList() {
        openIndicator();
        AlertDialog dialog = click(row(6, R.id.param_line));
        dialog.getListView().performItemClick(null, 4, 4);
        Screens.idle();
        assertEquals(0xFF1E88E5, ((LineStyleView) row(6, R.id.param_line)).getColor());
        apply();
        assertEquals(0xFF1E88E5, drawn().graphs.get(0).colors[0]);
    }

    @Test
    public void timeFramesDialogPicksThePeriodsItIsShownOn() {
        openIndicator();
        AlertDialog dialog = click(Screens.layOut(list).getChildAt(10));
        Screens.layOut(dialog.getListView());
        for (int i = 0; i < 9; i++) {
            if (i != 4 && i != 5) {
                dialog.getListView().performItemClick(null, i, i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("H1, H4", ((TextView) row(10, R.id.hint)).getText().toString());
        apply();
        assertArrayEquals(new int[]{60, 240}, drawn().periods);
        Terminal.getInstance().historyChartPeriod(chartId, 5);
        assertTrue(drawn() == null);
    }

    @Test
    public void levelsRowShowsTheKeptLevels() {
        IndicatorInfo info = MovingAverageParams.create(activity);
        for (double value : new double[]{30, 70.5}) {
            IndicatorInfo.LevelInfo level = new IndicatorInfo.LevelInfo();
            level.level = value;
            info.levels.add(level);
        }
        Terminal.getInstance().historyIndicatorSet(chartId, 0, info);
        openIndicator();
        TextView levels = row(8, R.id.hint);
        assertEquals("30, 70.5", levels.getText().toString());
        apply();
        assertEquals("30, 70.5", levels.getText().toString());
    }
}
