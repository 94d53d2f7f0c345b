/*
 * Robolectric tests of the trade and history lists, and of the popups and order screens opened
 * from their rows, checked against the stub trade server. open starts the app and sends any extra
 * trade requests straight through the terminal before opening a screen from the options menu, so
 * the list starts with them in place. list, cell and popup lay out and read the current list on
 * every call. From a row, popup taps it and returns the latest popup window, order taps a popup
 * button to reach an order screen, and send presses a button there, taps OK on the result and
 * reloads screen. The starting position is #1001, with a volume of 0.1.
 */
package net.syronix.metatrader5.ui.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TradeTest {
    /**
     * Set by open and read by the helpers, so each test calls open first.
     */
    private MetaTraderBaseActivity activity;
    private View screen;

    /** Starts the app, sends the requests and opens a screen from the options menu. */
    private void open(int menuId, TradeAction... requests) {
        activity = Screens.start();
        for (TradeAction request : requests) {
            Terminal.getInstance().tradeRequestSend(request);
        }
        // The idle lets the terminal's results for the sent requests arrive before the menu is
        // clicked.
        Screens.idle();
        shadowOf(activity).clickMenuItem(menuId);
        Screens.idle();
        screen = Screens.current(activity).getView();
    }

    /**
     * The volume is lots times 10^8, so 30000000 shows as 0.3; fields not set here keep
     * TradeAction's defaults.
     */
    private static TradeAction request(int action, int type, long volume, double price) {
        TradeAction request = new TradeAction();
        request.action = action;
        request.symbol = "EURUSD";
        request.type = type;
        request.volume = volume;
        request.price = price;
        return request;
    }

    private ListView list() {
        // Laid out on every call because getChildAt only sees the rows that a layout pass has
        // made.
        return Screens.layOut(screen.findViewById(R.id.trade_list));
    }

    private String cell(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps the row and returns the content of the details popup that opens. */
    private View popup(int row) {
        // The row view, its position and its id are passed, with the id set to the position.
        list().performItemClick(list().getChildAt(row), row, row);
        Screens.idle();
        // The details open in a PopupWindow, found through the application's shadow as the most
        // recently shown one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps a button of the row's popup and returns the order screen it opens. */
    private View order(int row, int button) {
        popup(row).findViewById(button).performClick();
        Screens.idle();
        return Screens.current(activity).getView();
    }

    private void type(View order, int field, String value) {
        ((TextView) order.findViewById(field).findViewById(R.id.price_edit)).setText(value);
    }

    /** Clicks the order screen's button and OK on the result, returning the result's text. */
    private String send(View order, int button) {
        order.findViewById(button).performClick();
        Screens.idle();
        View result = Screens.current(activity).getView();
        result.findViewById(R.id.button_ok).performClick();
        Screens.idle();
        screen = Screens.current(activity).getView();
        // The text is read from the result view kept from before OK, because after OK the current
        // screen is the list or an order screen.
        return ((TextView) result.findViewById(R.id.result)).getText().toString();
    }

    private static TradePosition position(int index) {
        return TradeServer.get().positions().get(index);
    }

    @Test
    public void columnsSortTheListProfitsFollowTicksAndTheSortMarkComesBack() {
        // One extra 0.3 sell joins the starting 0.1 position, so the two rows can be told apart by
        // volume.
        open(R.id.nav_trade, request(3, 1, 30000000, 0));
        assertEquals("Trade", activity.getSupportActionBar().getTitle().toString());
        View header = screen.findViewById(R.id.trade_header);
        header.layout(0, 0, 1000, 100);
        for (int tap = 0; tap < 2; tap++) {
            // The tap at x 450 of the 1000-wide header hits the volume column: the first tap puts
            // 0.1 first, and the second reverses the order to put 0.3 first.
            header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 450, 50, 0));
            header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 50, 0));
            assertEquals(tap == 0 ? "0.1" : "0.3", cell(0, R.id.trade_volume));
        }
        assertEquals("sell", cell(0, R.id.trade_type));
        TradeServer.get().pushTick("EURUSD", 1.08612, 1.08627);
        Screens.idle();
        // After the tick, the 0.3 sell, now in row 0, shows -34.50 and the starting position shows
        // 40.20.
        assertEquals("-34.50", cell(0, R.id.trade_profit));
        assertEquals("40.20", cell(1, R.id.trade_profit));

        // Going to history and back rebuilds the trade screen, so the header read below shows
        // whether the sort survives the trip.
        shadowOf(activity).clickMenuItem(R.id.nav_history);
        Screens.idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        header = Screens.current(activity).getView().findViewById(R.id.trade_header);
        header.layout(0, 0, 1000, 100);
        List<String> drawn = new ArrayList<>();
        // The canvas records each text and turns each bitmap into down or up by comparing it with
        // ic_sort_down, so the list shows both where the mark is drawn and which way it points.
        header.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                Drawable down = activity.getDrawable(R.drawable.ic_sort_down);
                drawn.add(bitmap.sameAs(((BitmapDrawable) down).getBitmap()) ? "down" : "up");
            }
        });
        // The mark sits before Volume and points down, matching the second, descending tap.
        assertEquals(List.of("Symbol", "Type", "down", "Volume", "Price", "Profit"), drawn);
    }

    @Test
    public void closeClosesPartOfThePositionAtTheServersPrice() {
        open(R.id.nav_trade);
        // The popup stays open and updates its profit on the tick that follows.
        View details = popup(0);
        TradeServer.get().pushTick("EURUSD", 1.08612, 1.08627);
        Screens.idle();
        assertEquals("40.20", ((TextView) details.findViewById(R.id.profit)).getText().toString());
        details.findViewById(R.id.button_close).performClick();
        Screens.idle();
        View order = Screens.current(activity).getView();
        assertEquals("Close position #1001", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Close with profit 40.20",
                ((TextView) order.findViewById(R.id.button_close)).getText().toString());
        // Closing 0.04 of the 0.1 position leaves 0.06, stored as 6000000, and the app returns to
        // the trade list.
        type(order, R.id.volume, "0.04");
        assertTrue(send(order, R.id.button_close).startsWith("Done #"));
        assertTrue(Screens.current(activity) instanceof TradeListFragment);
        assertEquals(6000000, position(0).volume);
        assertEquals("0.06", cell(0, R.id.trade_volume));
    }

    @Test
    public void modifyChangesTheStopsAndCopyOpensALikeOrder() {
        open(R.id.nav_trade);
        View order = order(0, R.id.button_modify);
        assertEquals("Modify position #1001", activity.getSupportActionBar().getTitle().toString());
        type(order, R.id.sl, "1.08000");
        send(order, R.id.button_modify);
        assertEquals(1.08, position(0).sl, 1e-9);

        // Copy opens a new order on the same symbol with the position's stops and volume, so the
        // buy gets SL 1.08 and 0.1 (10000000).
        order = order(0, R.id.button_copy);
        assertEquals("EURUSD", activity.getSupportActionBar().getTitle().toString());
        assertTrue(send(order, R.id.button_buy).startsWith("Done #"));
        assertEquals(1.08, position(1).sl, 1e-9);
        assertEquals(10000000, position(1).volume);
    }

    @Test
    public void closeByClosesTheCheckedOppositePosition() {
        // Two sells of 0.04 and 0.02, and the close-by dialog offers both.
        open(R.id.nav_trade, request(3, 1, 4000000, 0), request(3, 1, 2000000, 0));
        popup(0).findViewById(R.id.button_close_by).performClick();
        Screens.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = Screens.layOut(Screens.find(dialog.getWindow().getDecorView(), ListView.class));
        assertEquals(2, choices.getCount());
        // Item 1 is the 0.02 sell; laying out again rebuilds the rows so that the checked state
        // can be read.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        Screens.layOut(choices);
        assertTrue(((CloseByRecordView) choices.getChildAt(1).findViewById(R.id.close_by_record)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        List<TradePosition> positions = TradeServer.get().positions();
        assertEquals(2, positions.size());
        // Close by removes the 0.02 sell entirely and takes 0.02 off the starting 0.1, leaving
        // 0.08 and the 0.04 sell.
        assertEquals(8000000, positions.get(0).volume);
        assertEquals(4000000, positions.get(1).volume);
    }

    @Test
    public void orderPopupFollowsTicks() {
        // The pending order at 1.08 becomes row 1, below the starting position.
        open(R.id.nav_trade, request(5, 2, 1000000, 1.08));
        ViewGroup right = popup(1).findViewById(R.id.info_right);
        TradeServer.get().pushTick("EURUSD", 1.08612, 1.08627);
        Screens.idle();
        // The fourth entry in the popup's right column follows the ask, which is 1.08627 after the
        // tick.
        assertEquals("1.08627", ((TextView) right.getChildAt(3).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void pendingOrderIsModifiedAndDeleted() {
        open(R.id.nav_trade, request(5, 2, 1000000, 1.08));
        assertEquals("buy limit", cell(1, R.id.trade_type));
        View order = order(1, R.id.button_order_modify);
        assertEquals("Modify order #1003", activity.getSupportActionBar().getTitle().toString());
        type(order, R.id.price, "1.07500");
        send(order, R.id.button_modify);
        assertEquals(1.075, TradeServer.get().orders().get(0).priceOpen, 1e-9);

        // Deleting the order leaves only the starting position in the list.
        popup(1).findViewById(R.id.button_delete_order).performClick();
        Screens.idle();
        assertEquals(0, TradeServer.get().orders().size());
        assertEquals(1, list().getCount());
    }

    @Test
    public void historyShowsDealsAndClosedPositions() {
        // A close of position #1001 with the close flag over its full 0.1 gives history three
        // rows, the last one shown as sell out.
        TradeAction close = request(3, 1, 10000000, 0);
        close.position = 1001;
        close.setFlag(TradeAction.FLAG_CLOSE);
        open(R.id.nav_history, close);
        assertEquals(3, list().getCount());
        // 30.20 is the closed position's profit, shown both in row 0 and in the popup of the deal
        // in row 2.
        assertEquals("30.20", cell(0, R.id.trade_profit));
        assertEquals("sell out", cell(2, R.id.trade_type));
        View details = popup(0);
        assertEquals("EURUSD", ((TextView) details.findViewById(R.id.symbol)).getText().toString());
        // History popups hide the action panel, and a deal's popup also hides the position and
        // order info.
        assertEquals(View.GONE, details.findViewById(R.id.action_panel).getVisibility());
        details = popup(2);
        assertEquals(View.GONE, details.findViewById(R.id.position_info).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.order_info).getVisibility());
        assertEquals("30.20", ((TextView) details.findViewById(R.id.profit)).getText().toString());
    }
}
