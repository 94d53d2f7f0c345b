/*
 * Robolectric tests that drive the order screen through its widgets against the stub trade server,
 * then check both the screen and the server's positions and orders. Each test starts with
 * openOrder, which sets the shared activity and screen fields that every other helper reads. The
 * helpers click, type or lay out, then call Screens.idle so queued main-looper work finishes
 * before any assertion. result() reads the result screen and taps OK, then reloads screen so that
 * later lookups go to the view that is current after returning. The asserted prices come from the
 * stub server's starting quotes and from the ticks the tests push.
 */
package net.syronix.metatrader5.ui.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5.ui.selected.PriceView;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Set by openOrder and read by every helper, so a test must call openOrder before anything
     * else.
     */
    private MetaTraderBaseActivity activity;
    private View screen;

    /** Starts the app and opens "New order" from the quotes menu of the row's symbol. */
    private void openOrder(int row) {
        activity = Screens.start();
        // The row picks the symbol: row 0 gives EURUSD, as the title check in the first test
        // shows.
        Screens.pickFromQuotesMenu(activity, row, R.id.menu_selected_new_order);
        screen = Screens.current(activity).getView();
    }

    /**
     * Idling after the click lets the posted work run, such as sending the request and showing the
     * result screen, before the caller looks.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        Screens.idle();
    }

    /**
     * Each id is looked up inside the view found by the previous one, so text(R.id.volume,
     * R.id.price_edit) reads the edit box inside the volume field; a missing step fails with a
     * null or cast error.
     */
    private String text(int... path) {
        View view = screen;
        for (int id : path) {
            view = view.findViewById(id);
        }
        return ((TextView) view).getText().toString();
    }

    /** The result screen's text; OK there goes back to the order screen. */
    private String result() {
        View shown = Screens.current(activity).getView();
        String text = ((TextView) shown.findViewById(R.id.result)).getText().toString();
        shown.findViewById(R.id.button_ok).performClick();
        Screens.idle();
        // Reloaded after OK because later helpers find views through this field, and the view
        // shown after returning is the one to use.
        screen = Screens.current(activity).getView();
        return text;
    }

    /** Types into a price or volume field. */
    private void type(int field, String value) {
        ((TextView) screen.findViewById(field).findViewById(R.id.price_edit)).setText(value);
    }

    /** Lays the screen out, so that spinners tell their selection. */
    private void layOut() {
        View decor = activity.getWindow().getDecorView();
        // The window gets a fixed, exact size so every run lays out the same way; idling
        // afterwards lets the spinner's selection, which is delivered on layout, reach the screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
        Screens.idle();
    }

    /**
     * The newest position is taken to be the last one in the server's list; an empty list throws.
     */
    private static TradePosition lastPosition() {
        List<TradePosition> positions = TradeServer.get().positions();
        return positions.get(positions.size() - 1);
    }

    @Test
    public void instantOrderFromTheQuotesMenuFillsAtTheAsk() {
        openOrder(0);
        assertEquals("EURUSD", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Instant Execution", ((Spinner) screen.findViewById(R.id.order_type)).getSelectedItem().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deviation_row).getVisibility());
        click(R.id.button_buy);
        assertTrue(result().startsWith("Done #"));
        // The server starts with one position (the refusal test ends with a count of 1), so one
        // buy makes two.
        assertEquals(2, TradeServer.get().positions().size());
        // A buy fills at the ask of the server's starting EURUSD quote.
        assertEquals(1.08527, lastPosition().priceOpen, 1e-9);
        // Volume is stored as lots times 10^8: the default 0.01 gives 1000000, just as the 0.02
        // typed in the next test gives 2000000.
        assertEquals(1000000, lastPosition().volume);
    }

    /**
     * Stops at the first view whose visibility differs.
     */
    private void assertRows(int visible, int... ids) {
        for (int id : ids) {
            assertEquals(visible, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void twoOrdersInARowFromOneOrderScreen() {
        openOrder(0);
        type(R.id.volume, "0.05");
        type(R.id.deviation, "15");
        click(R.id.button_buy);
        assertTrue(result().startsWith("Done #"));
        assertEquals("0.05", text(R.id.volume, R.id.price_edit));
        // Joining the two texts checks that SL and TP are both empty after the deal, while the
        // typed volume stays.
        assertEquals("", text(R.id.sl, R.id.price_edit) + text(R.id.tp, R.id.price_edit));
        // In instant execution the request, place and modify bars, both price rows and the fill
        // policy stay hidden.
        assertRows(View.GONE, R.id.request_bar, R.id.place_bar, R.id.modify_bar, R.id.price_row,
                R.id.trigger_price_row, R.id.fill_policy);
        View plus = screen.findViewById(R.id.volume).findViewById(R.id.forward);
        // The plus button works on touch, not click: down, an idle for any posted step, then up,
        // which moves 0.05 to 0.06.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Screens.idle();
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("0.06", text(R.id.volume, R.id.price_edit));
        type(R.id.volume, "0.02");
        // This tick moves the bid to 1.08600, the price the following sell fills at.
        TradeServer.get().pushTick("EURUSD", 1.08600, 1.08615);
        Screens.idle();
        click(R.id.button_sell);
        assertTrue(result().startsWith("Done #"));
        assertEquals(1.086, lastPosition().priceOpen, 1e-9);
        assertEquals(2000000, lastPosition().volume);

        ((Spinner) screen.findViewById(R.id.order_type)).setSelection(1);
        // Spinner index 1 switches the screen to a pending order; layOut delivers that selection
        // so the place bar and price row appear.
        layOut();
        type(R.id.price, "1.08000");
        click(R.id.button_place);
        assertTrue(result().startsWith("Done #"));
        // After placing, the screen stays in pending mode and keeps its price, so a second tap on
        // place makes a second order.
        layOut();
        assertRows(View.VISIBLE, R.id.place_bar, R.id.price_row);
        assertRows(View.GONE, R.id.nav_bar, R.id.request_bar, R.id.deviation_row);
        assertEquals("1.08000", text(R.id.price, R.id.price_edit));
        click(R.id.button_place);
        assertTrue(result().startsWith("Done #"));
        // Two orders, both pending ones from this screen; the earlier deals count as positions,
        // not orders.
        assertEquals(2, TradeServer.get().orders().size());
    }

    @Test
    public void requestExecutionDealsAtTheQuotesUntilTheyTimeOut() {
        openOrder(0);
        // The symbol menu opens a popup list, and item 1 is GBPUSD, which uses request execution:
        // the request bar shows and the nav bar does not.
        shadowOf(activity).clickMenuItem(R.id.order_symbol);
        Screens.popupList().performItemClick(null, 1, 1);
        Screens.idle();
        assertEquals("GBPUSD", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.request_bar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nav_bar).getVisibility());

        // Requesting quotes brings up the nav bar with buy and sell, and the ask shows the quoted
        // 1.26449.
        click(R.id.button_request);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nav_bar).getVisibility());
        assertEquals(1.26449, ((PriceView) screen.findViewById(R.id.ask)).getPrice(), 1e-9);
        // A later tick leaves the quote unchanged: the buy deals at 1.26449, not at the new ask of
        // 1.26519.
        TradeServer.get().pushTick("GBPUSD", 1.26501, 1.26519);
        Screens.idle();
        click(R.id.button_buy);
        assertTrue(result().startsWith("Done #"));
        assertEquals(1.26449, lastPosition().priceOpen, 1e-9);

        // Once used, the quotes are spent: the state reads Prices changed and the screen is back
        // on the request bar.
        assertEquals("Prices changed", text(R.id.request_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.request_bar).getVisibility());
        assertRows(View.GONE, R.id.nav_bar, R.id.place_bar, R.id.price_row, R.id.deviation_row);

        click(R.id.button_request);
        // Six seconds pass on the main looper, past the quotes' life, so the sell after it adds
        // nothing and the count stays at two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Prices changed", text(R.id.request_state));
        click(R.id.button_sell);
        assertEquals(2, TradeServer.get().positions().size());
    }

    @Test
    public void marketAndExchangeOrdersFillAtTheCurrentPrice() {
        // Row 2's symbol shows the market hint and its sell fills at the current price of 149.512.
        openOrder(2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.market_hint).getVisibility());
        click(R.id.button_sell);
        assertTrue(result().startsWith("Done #"));
        assertEquals(149.512, lastPosition().priceOpen, 1e-9);

        // Row 4's symbol shows the fill policy row, and its buy fills at 189.87.
        openOrder(4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fill_policy).getVisibility());
        click(R.id.button_buy);
        assertTrue(result().startsWith("Done #"));
        assertEquals("AAPL", lastPosition().symbol);
        assertEquals(189.87, lastPosition().priceOpen, 1e-9);
    }

    @Test
    public void invalidRequestsAreRefusedWithTheirMessage() {
        openOrder(0);
        // A stop loss of 1.09000 on a buy at the ask of 1.08527 lies above the entry, so the
        // server refuses it.
        type(R.id.sl, "1.09000");
        click(R.id.button_buy);
        assertEquals("Invalid stops", result());
        type(R.id.sl, "");
        // A volume of 100 exceeds what the account can cover; neither refusal adds a position, so
        // the starting one stays alone.
        type(R.id.volume, "100");
        click(R.id.button_buy);
        assertEquals("Not enough money", result());
        assertEquals(1, TradeServer.get().positions().size());
    }

    @Test
    public void pendingOrderWaitsForItsPrice() {
        openOrder(0);
        ((Spinner) screen.findViewById(R.id.order_type)).setSelection(1);
        layOut();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.place_bar).getVisibility());
        type(R.id.price, "1.08000");
        type(R.id.tp, "1.09000");
        ((Spinner) screen.findViewById(R.id.expiration)).setSelection(2);
        // Laying out delivers the expiration choice, which opens a dialog; its positive button
        // accepts the expiry it offers.
        layOut();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        click(R.id.button_place);
        assertTrue(result().startsWith("Done #"));
        TradeOrder order = TradeServer.get().orders().get(0);
        assertEquals(2, order.type);
        assertEquals(1.08, order.priceOpen, 1e-9);
        assertEquals(2, order.expirationType);
        // The check leaves room for time spent in the test: the expiry only has to be at least
        // nine minutes from now.
        assertTrue(order.timeExpiration >= System.currentTimeMillis() + 9 * 60000);

        // With an ask of 1.08115, still above 1.08000, the order keeps waiting; the next ask of
        // 1.07998 reaches the price, so the order fills at that ask and the position keeps the TP.
        TradeServer.get().pushTick("EURUSD", 1.08100, 1.08115);
        assertEquals(1, TradeServer.get().orders().size());
        TradeServer.get().pushTick("EURUSD", 1.07985, 1.07998);
        assertEquals(0, TradeServer.get().orders().size());
        assertEquals(1.07998, lastPosition().priceOpen, 1e-9);
        assertEquals(1.09, lastPosition().tp, 1e-9);
    }

    @Test
    public void quotesAndTickChartFollowTicksAndShowTheEditedLevels() {
        openOrder(0);
        View chart = screen.findViewById(R.id.tick_chart);
        // The chart is laid out by hand at 800 by 400 so that it has an area to draw in.
        chart.layout(0, 0, 800, 400);
        TradeServer.get().pushTick("EURUSD", 1.08600, 1.08615);
        TradeServer.get().pushTick("EURUSD", 1.08640, 1.08655);
        Screens.idle();
        assertEquals(1.0864, ((PriceView) screen.findViewById(R.id.bid)).getPrice(), 1e-9);
        type(R.id.sl, "1.08500");
        List<String> texts = new ArrayList<>();
        // A Canvas whose drawText only records the strings lets the test read the chart's labels
        // without looking at pixels.
        chart.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertTrue(texts.toString(), texts.contains("SL"));
        assertTrue(texts.toString(), texts.contains("1.08500"));
        // The latest ask, 1.08655, is among the labels; TP is absent because only SL was typed.
        assertTrue(texts.toString(), texts.contains("1.08655"));
        assertFalse(texts.contains("TP"));
    }
}
