/*
 * Robolectric tests of the chart screen, whose frames are drawn on the app's render thread and
 * recorded by the ChartGl stub. Gestures are synthetic touch events: touch builds events, and
 * drag, tap and longPress time their phases by idling the main looper. Results are checked by
 * polling for a recorded frame that matches a predicate. pick and frame are public static so the
 * indicator tests can reuse them.
 */
package net.syronix.metatrader5.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.ChartGl;
import net.syronix.stubs.TradeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    private MetaTraderBaseActivity activity;
    private ChartSurface surface;
    /**
     * Kept from the last ACTION_DOWN so every event of a gesture shares its down time.
     */
    private long downTime;

    /** Builds the activity's options menu, the screen's items included, and picks an item. */
    public static void pick(MetaTraderBaseActivity activity, int id) {
        // A new MenuBuilder is filled through onCreatePanelMenu so it holds the current screen's
        // items; an id missing from it makes findItem return null.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        Screens.idle();
    }

    @Before
    public void openChart() {
        activity = Screens.start();
        pick(activity, R.id.nav_chart);
        surface = activity.findViewById(R.id.chart_surface);
    }

    @After
    public void close() {
        Screens.close();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private CharSequence subtitle() {
        return activity.getSupportActionBar().getSubtitle();
    }

    /** Idles the main looper until the app's render thread has drawn the chart as wanted. */
    public static ChartGl.Frame frame(int chartId, Predicate<ChartGl.Frame> wanted) {
        // Polls for up to 10 s, idling the main looper and parking 1 ms between tries so the
        // render thread can draw; past the deadline the assertion fails.
        long end = System.nanoTime() + 10_000_000_000L;
        ChartGl.Frame frame;
        while ((frame = ChartGl.lastFrame(chartId)) == null || !wanted.test(frame)) {
            assertTrue("no such frame of chart " + chartId, System.nanoTime() < end);
            Screens.idle();
            LockSupport.parkNanos(1_000_000);
        }
        return frame;
    }

    private ChartGl.Frame drawn(Predicate<ChartGl.Frame> wanted) {
        return frame(surface.getChartId(), wanted);
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The arguments are x, y pairs, one pair per pointer.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // A touchscreen event with finger pointers; it is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag in steps of 20 ms that stops before the finger lifts, so it does not fling. */
    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            idleFor(20);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        // The 300 ms pause and a repeated move at the end point bring the speed to about zero
        // before the lift, so no fling starts.
        idleFor(300);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
        idleFor(400);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Waiting 400 ms lets the tap be taken as a single tap.
        idleFor(400);
    }

    private void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding for 1000 ms makes it a long press.
        idleFor(1000);
        touch(MotionEvent.ACTION_UP, x, y);
        idleFor(400);
    }

    @Test
    public void menuAndQuotesOpenChartsThatKeepTheirIds() {
        assertTrue(Screens.current(activity) instanceof ChartFragment);
        assertEquals("EURUSD, H1", title());
        int first = surface.getChartId();
        pick(activity, R.id.nav_quotes);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        surface = activity.findViewById(R.id.chart_surface);
        // Going to quotes and back shows the same chart again, with its id unchanged.
        assertEquals(first, surface.getChartId());

        pick(activity, R.id.nav_quotes);
        // Opening a chart from the quotes menu of row 1 makes a new chart for GBPUSD.
        Screens.pickFromQuotesMenu(activity, 1, R.id.menu_chart);
        surface = activity.findViewById(R.id.chart_surface);
        assertEquals("GBPUSD, H1", title());
        assertTrue(surface.getChartId() != first);
    }

    @Test
    public void periodPickerSetsThePeriodOfThisAndOfNewCharts() {
        // The menu item id 240 is also the period in minutes, shown as H4; a chart opened
        // afterwards gets H4 as well.
        pick(activity, 240);
        assertEquals(240, surface.getPeriod());
        assertEquals("EURUSD, H4", title());
        drawn(frame -> frame.period == 240);
        pick(activity, R.id.nav_chart);
        assertEquals("EURUSD, H4", title());
    }

    @Test
    public void aTickIsDrawnByTheRenderThreadAtTheSurfacesSize() {
        TradeServer.get().pushTick("EURUSD", 1.086, 1.08615);
        // The tick's bid is 1.086, which tells its frame apart from earlier ones.
        ChartGl.Frame frame = drawn(drawn -> drawn.price == 1.086);
        assertEquals(surface.getWidth(), frame.width);
        assertEquals(surface.getHeight(), frame.height);
        assertEquals("EURUSD", frame.symbol);
        assertEquals(60, frame.period);
        assertEquals(8, frame.scale);
        assertEquals(0, frame.position, 0);
        // The level named "#1001" is drawn in the lower half of the chart.
        float y = frame.levels.get("#1001");
        assertTrue(y > frame.height / 2f && y < frame.height);
    }

    @Test
    public void dragAndFlingScrollTheChartWithinItsBars() {
        // Starting from position 0, a 200 px drag to the left moves nothing, and the 200 px back
        // to the right gives 25 bars, so each bar is 8 px wide.
        drag(300, 200, 100, 200);
        drag(100, 200, 300, 200);
        drawn(frame -> frame.position == 25);

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // Three 60 px moves, 10 ms apart, scroll 180 px, or 22.5 bars, past 25; the fast lift then
        // starts a fling.
        for (int i = 1; i <= 3; i++) {
            idleFor(10);
            touch(MotionEvent.ACTION_MOVE, 100 + 60 * i, 200);
        }
        touch(MotionEvent.ACTION_UP, 280, 200);
        // the finger leaves at 47.5 bars; the fling's first step is drawn, then its whole-bar stop
        double flung = drawn(frame -> frame.position > 47.5).position;
        idleFor(5000);
        // The fling carries on past where the finger left and stops on a whole bar.
        drawn(frame -> frame.position > flung && frame.position == Math.rint(frame.position));
    }

    @Test
    public void pinchScalesTheBars() {
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // Pointer index 1 goes down with both fingers 200 px apart; the span then grows to 300 and
        // to 450 px.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 400, 200);
        touch(MotionEvent.ACTION_MOVE, 150, 200, 450, 200);
        touch(MotionEvent.ACTION_MOVE, 75, 200, 525, 200);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 75, 200, 525, 200);
        touch(MotionEvent.ACTION_UP, 75, 200);
        // After the pinch the scale goes from 8 to 16.
        drawn(frame -> frame.scale == 16);
    }

    @Test
    public void longPressNamesATradeLevelOrEntersTheCrosshair() {
        // Long pressing on a trade level shows its name; elsewhere it enters the crosshair mode.
        float y = drawn(frame -> frame.levels.containsKey("#1001")).levels.get("#1001");
        longPress(100, y);
        assertEquals("#1001", ShadowToast.getTextOfLatestToast());

        longPress(100, 20);
        assertEquals("Crosshair", subtitle().toString());
        drag(100, 20, 150, 60);
        // In crosshair mode a drag moves the crosshair to where the finger stops and leaves the
        // chart unscrolled.
        assertEquals(0, drawn(frame -> Arrays.equals(new float[]{150, 60}, frame.crosshair)).position, 0);
        // A tap leaves the crosshair mode and clears the subtitle.
        tap(10, 10);
        assertNull(subtitle());
        drawn(frame -> frame.crosshair == null);
    }

    @Test
    public void rulerMeasuresUntilATapEndsIt() {
        pick(activity, R.id.menu_ruler);
        assertEquals("Ruler", subtitle().toString());
        // The ruler spans 160 px horizontally, which at 8 px a bar is 20 bars; the chart does not
        // scroll.
        drag(100, 200, 260, 150);
        ChartGl.Frame frame = drawn(drawn -> Arrays.equals(new float[]{100, 200, 260, 150}, drawn.ruler));
        assertEquals(20, frame.rulerBars);
        assertEquals(0, frame.position, 0);
        tap(300, 300);
        assertNull(subtitle());
        drawn(drawn -> drawn.ruler == null);
    }

    @Test
    public void touchSelectsTheChart() {
        Terminal terminal = Terminal.getInstance();
        // Touching a chart makes it the terminal's selected chart, and a new chart is selected in
        // turn once touched.
        tap(50, 50);
        assertEquals(surface.getChartId(), terminal.historySelectedChart());
        pick(activity, R.id.nav_chart);
        surface = activity.findViewById(R.id.chart_surface);
        tap(50, 50);
        assertEquals(surface.getChartId(), terminal.historySelectedChart());
    }
}
