/*
 * Robolectric tests of the Moving Average settings screen, opened from a chart's menu. The tests
 * edit the rows of its parameter list and apply them from the menu. They then go back and wait
 * until the chart's recorded frame carries the indicator with the expected values. Chart opening,
 * menu picks and frame polling reuse ChartTest's static helpers, and the chart id taken in setup
 * says which chart's frames to poll.
 */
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
import net.syronix.metatrader5.types.IndicatorInfo;
import net.syronix.metatrader5.ui.charts.ChartSurface;
import net.syronix.metatrader5.ui.charts.ChartTest;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5.ui.indicators.view.LineStyleView;
import net.syronix.metatrader5_plus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.Predicate;

import unnamed.TimeFrames;

@RunWith(RobolectricTestRunner.class)
public class IndicatorsTest {
    private MetaTraderBaseActivity activity;
    private ListView list;
    /**
     * The chart whose recorded frames are polled after each apply.
     */
    private int chartId;

    @Before
    public void openChart() {
        activity = Screens.start();
        ChartTest.pick(activity, R.id.nav_chart);
        chartId = ((ChartSurface) activity.findViewById(R.id.chart_surface)).getChartId();
    }

    @After
    public void close() {
        Screens.close();
    }

    /** Opens the Moving Average screen from the chart's menu; rows: 0 params header, 1 period,
     * 2 shift, 3 method, 4 apply, 5 styles header, 6 line, 7 time frames header, 8 time frames. */
    private void openIndicator() {
        // The list is laid out so its rows exist as child views.
        ChartTest.pick(activity, R.id.menu_indicators);
        list = Screens.layOut(activity.findViewById(R.id.indicator_params));
    }

    private <T extends View> T row(int position, int id) {
        // The list is laid out again before each lookup, so the row is taken from its current
        // child views.
        return Screens.layOut(list).getChildAt(position).findViewById(id);
    }

    private void apply() {
        ChartTest.pick(activity, R.id.menu_apply);
    }

    /** Goes back to the chart and returns its indicator once the app has drawn it as wanted. */
    private IndicatorInfo drawn(Predicate<IndicatorInfo> wanted) {
        // Back from the settings screen to the chart; only the chart's first indicator is tested.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        return ChartTest.frame(chartId, frame -> !frame.indicators.isEmpty() && wanted.test(frame.indicators.get(0)))
                .indicators.get(0);
    }

    /** Leaves only these time frames checked in the time frames dialog. */
    private void showOn(int... kept) {
        // Every time frame whose index is not in kept is clicked once, toggling it; kept must be
        // sorted ascending because binarySearch is used on it.
        AlertDialog dialog = click(Screens.layOut(list).getChildAt(8));
        Screens.layOut(dialog.getListView());
        for (int i = 0; i < TimeFrames.values.length; i++) {
            if (Arrays.binarySearch(kept, i) < 0) {
                dialog.getListView().performItemClick(null, i, i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private String timeFrames() {
        return ((TextView) row(8, R.id.hint)).getText().toString();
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
        IndicatorInfo info = drawn(drawn -> drawn.params[0] == 20);
        // Period 20, shift -3 and the method's position 1 arrive as params; apply position 2
        // arrives as 3, and line style position 2 as width 3.
        assertArrayEquals(new double[]{20, -3, 1}, info.params, 0);
        assertEquals(3, info.apply);
        assertEquals(3, info.graphs.get(0).width);

        openIndicator();
        assertEquals("20", ((EditText) row(1, R.id.param_value)).getText().toString());
        assertEquals(1, ((Spinner) row(3, R.id.param_value)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) row(6, R.id.param_value)).getSelectedItemPosition());
    }

    @Test
    public void aPeriodBelowOneBarLeavesTheOldOne() {
        openIndicator();
        ((EditText) row(1, R.id.param_value)).setText("");
        // An empty period is not taken: the field shows 14 again and the chart keeps period 14.
        apply();
        assertEquals("14", ((EditText) row(1, R.id.param_value)).getText().toString());
        assertEquals(14, drawn(drawn -> true).params[0], 0);
    }

    @Test
    public void lineColourIsPickedFromTheList() {
        openIndicator();
        AlertDialog dialog = click(row(6, R.id.param_line));
        // Picking item 4 of the colour list sets the line's colour, which is then drawn on the
        // chart.
        dialog.getListView().performItemClick(null, 4, 4);
        Screens.idle();
        assertEquals(0xFF1E88E5, ((LineStyleView) row(6, R.id.param_line)).getColor());
        apply();
        drawn(drawn -> drawn.graphs.get(0).colors[0] == 0xFF1E88E5);
    }

    @Test
    public void timeFramesDialogPicksThePeriodsItIsShownOn() {
        openIndicator();
        // Indices 4 and 5 are H1 and H4, which reach the chart as periods 60 and 240.
        showOn(4, 5);
        assertEquals("H1, H4", timeFrames());
        apply();
        drawn(drawn -> Arrays.equals(new int[]{60, 240}, drawn.periods));
        // After switching the chart to M5, a period the indicator is not shown on, no indicator is
        // drawn.
        ChartTest.pick(activity, 5);
        assertTrue(ChartTest.frame(chartId, frame -> frame.period == 5).indicators.isEmpty());
    }

    @Test
    public void timeFramesStayAfterApplyAndOnReopening() {
        openIndicator();
        // Indices 1 and 4 are M5 and H1; the label holds through repeated applies and through
        // reopening the screen.
        showOn(1, 4);
        apply();
        assertEquals("M5, H1", timeFrames());
        apply();
        assertEquals("M5, H1", timeFrames());
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        openIndicator();
        assertEquals("M5, H1", timeFrames());
    }
}
