/*
 * Robolectric tests of the depth-of-market screen, opened from the quotes context menu with a book
 * pushed by the stub trade server. Tests read what the view draws by capturing every drawn text on
 * a recording canvas. Pending orders are placed by synthetic taps in a row's slots and then read
 * back from the terminal. The tap helper works out screen positions from the view's size, with
 * three rows above its middle and three below.
 */
package net.syronix.metatrader5.ui.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.RowBook;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.TradeServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.DeviceInfo;
import unnamed.VolumeUtils;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    private MetaTraderBaseActivity activity;
    /**
     * Looked up again on each openBook, since a newly opened book screen has a new view.
     */
    private BooksView books;

    /** Opens the AAPL book from the quotes context menu, with a book of 3 asks and 3 bids. */
    @Before
    public void open() {
        activity = Screens.start();
        openBook(4);
        // Pushed out of order on purpose: the view draws the type 1 rows above the type 2 rows,
        // each in falling price, as the first test asserts.
        TradeServer.get().pushBook("AAPL", new RowBook(2, 189.84, VolumeUtils.LOT),
                new RowBook(1, 189.90, 3 * VolumeUtils.LOT), new RowBook(2, 189.80, 4 * VolumeUtils.LOT),
                new RowBook(1, 189.87, VolumeUtils.LOT), new RowBook(1, 189.88, 2 * VolumeUtils.LOT),
                new RowBook(2, 189.83, 2 * VolumeUtils.LOT));
        Screens.idle();
    }

    /** Opens the book of the quotes row from its context menu. */
    private void openBook(int row) {
        Screens.pickFromQuotesMenu(activity, row, R.id.menu_books);
        books = activity.findViewById(R.id.books_view);
    }

    /** The texts the view draws, in order. */
    private List<String> drawn() {
        List<String> texts = new ArrayList<>();
        // Both drawText overloads are overridden so texts are caught whichever one the view uses;
        // the bitmap only gives the canvas the view's size.
        books.draw(new Canvas(Bitmap.createBitmap(books.getWidth(), books.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                texts.add(text.substring(start, end));
            }
        });
        return texts;
    }

    /** Taps a row of the 6-row book: slot 0 the volume column, 1 the sell slot, 2 the buy slot. */
    private void tap(int row, int slot) {
        // Example: with rowHeight 32 and a height of 800, row 0 is centred at 400 + (0 - 3 + 0.5)
        // * 32 = 320, and row 3 at 416, just under the middle.
        int rowHeight = Math.min((int) DeviceInfo.dpToPx(32), books.getHeight() / 20);
        float x = slot == 0 ? 10 : slot == 1 ? books.getWidth() * 2 / 3 + 5 : books.getWidth() - 5;
        float y = books.getHeight() / 2f + (row - 3 + 0.5f) * rowHeight;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up at one point with time 0 make a plain tap.
            books.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        Screens.idle();
        // The extra 200 ms lets delayed work started by the tap run before the orders are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private List<TradeOrder> orders() {
        List<TradeOrder> orders = new ArrayList<>();
        Terminal.getInstance().tradeOrdersGet(orders);
        return orders;
    }

    @Test
    public void showsTheServersBookAndFollowsIt() {
        assertTrue(Screens.current(activity) instanceof BooksFragment);
        assertEquals("AAPL", activity.getSupportActionBar().getSubtitle().toString());
        // The first 12 texts are volume then price per row; volumes are in lots, so 3 * LOT reads
        // "3".
        assertEquals(List.of("3", "189.90", "2", "189.88", "1", "189.87", "1", "189.84", "2", "189.83", "4", "189.80"),
                drawn().subList(0, 12));
        TradeServer.get().pushBook("AAPL", new RowBook(1, 189.95, 5 * VolumeUtils.LOT),
                new RowBook(2, 189.81, VolumeUtils.LOT));
        Screens.idle();
        // The new push replaces the whole book, so only its two rows are drawn.
        assertEquals(List.of("5", "189.95", "1", "189.81"), drawn());
    }

    @Test
    public void slotsPlacePendingOrdersAtTheRowPrice() {
        // Row 0 is 189.90, the top row, tapped in its sell slot; row 5 is 189.80, tapped in its
        // buy slot; each order takes the price of its row and a volume of one lot.
        tap(0, 1);
        tap(5, 2);
        List<TradeOrder> orders = orders();
        assertEquals(2, orders.size());
        assertEquals(3, orders.get(0).type);
        assertEquals(189.90, orders.get(0).priceOpen, 0);
        assertEquals(VolumeUtils.LOT, orders.get(0).volumeCurrent);
        assertEquals(2, orders.get(1).type);
        assertEquals(189.80, orders.get(1).priceOpen, 0);
        List<String> texts = drawn();
        // Each order is marked on the book with a label and its volume.
        assertTrue(texts.toString(), texts.contains("SL 1") && texts.contains("BL 1"));
    }

    @Test
    public void noOrderWithoutVolumeOrOutsideTheSlots() {
        // A tap in the volume column, and taps made with the volume set to 0, must place no order.
        tap(2, 0);
        ((EditText) activity.findViewById(R.id.books_volume)).setText("0");
        tap(2, 1);
        tap(3, 2);
        assertEquals(0, orders().size());
    }

    @Test
    public void unitsItemSwitchesAForexBooksRowsAndOrderLabelsTogether() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        // Row 1 of the quotes list is GBPUSD, a forex symbol.
        openBook(1);
        TradeServer.get().pushBook("GBPUSD", new RowBook(1, 1.26460, 250000 * VolumeUtils.LOT),
                new RowBook(2, 1.26420, 100000 * VolumeUtils.LOT));
        Screens.idle();
        tap(3, 2); // the buy slot of the bid row, the first row under the middle
        // In lots, 250000 * LOT shows as 2.5 and 100000 * LOT as 1, that is 100000 units per lot;
        // the tapped buy order shows 0.01 lots, or 1000 units.
        List<String> lots = List.of("2.5", "1.26460", "1", "1.26420", "BL 0.01");
        assertEquals(lots, drawn());
        MenuItem units = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_books_lots);
        assertEquals("Volumes in units", units.getTitle().toString());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, units);
        // The units item is checkable; selecting it again returns to lots.
        assertTrue(units.isChecked());
        assertEquals(List.of("250000", "1.26460", "100000", "1.26420", "BL 1000"), drawn());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, units);
        assertEquals(lots, drawn());
    }
}
