/*
 * Tests for the quotes list: the seeded symbols, price updates from pushed ticks, the long-press
 * menu and the view-mode switch. The list is laid out once in start and again whenever a test
 * changes what its rows should show. The long-press menu is read back through Screens.popupList,
 * and its items are found by id.
 */
package net.syronix.metatrader5.ui.selected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.ListView;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.TradeServer;
import net.syronix.tools.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuotesTest {
    private MetaTraderBaseActivity activity;
    private ListView list;

    @Before
    public void start() {
        activity = Screens.start();
        list = Screens.layOut(activity.findViewById(R.id.quotes_list));
    }

    private SelectedRecord record(int row) {
        // Each row keeps its SelectedRecord as the tag of its selected view.
        return (SelectedRecord) list.getChildAt(row).findViewById(R.id.selected).getTag();
    }

    /** Long-presses a row and returns the items of the menu that opens. */
    private ListView openMenu(int row) {
        // Calls the long-click listener directly with the row's view and position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        Screens.idle();
        return Screens.popupList();
    }

    private MenuItem item(ListView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            // Null adapter entries are skipped. A missing id fails the test instead of returning
            // null.
            if (item != null && item.getItemId() == id) {
                return item;
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void startsOnQuotesWithTheSeedSymbols() {
        assertTrue(Screens.current(activity) instanceof QuotesFragment);
        assertEquals("Quotes", activity.getSupportActionBar().getTitle().toString());
        // Five seeded symbols, with EURUSD first.
        assertEquals(5, list.getChildCount());
        assertEquals("EURUSD", record(0).symbol);
        // Prices are compared within 1e-9 because they are doubles.
        assertEquals(1.08512, ((PriceView) list.getChildAt(0).findViewById(R.id.bid)).getPrice(), 1e-9);
    }

    @Test
    public void pushedTickReachesItsRow() {
        // GBPUSD is row 1. After the push, its bid and ask show the new prices once the list is
        // laid out again.
        TradeServer.get().pushTick("GBPUSD", 1.27001, 1.27019);
        Screens.idle();
        Screens.layOut(list);
        assertEquals(1.27001, ((PriceView) list.getChildAt(1).findViewById(R.id.bid)).getPrice(), 1e-9);
        assertEquals(1.27019, ((PriceView) list.getChildAt(1).findViewById(R.id.ask)).getPrice(), 1e-9);
        assertEquals(1, record(1).bidDirection);
    }

    @Test
    public void booksItemNeedsASymbolWithABook() {
        assertTrue(item(openMenu(4), R.id.menu_books).isEnabled());
        // Row 4's symbol has a book and row 0's does not, so the item is enabled only on row 4.
        assertFalse(item(openMenu(0), R.id.menu_books).isEnabled());
    }

    @Test
    public void viewModeSwitchesTheQuotesMode() {
        ListView menu = openMenu(0);
        MenuItem mode = item(menu, R.id.menu_mode);
        assertEquals("Extended view", mode.getTitle().toString());
        int height = list.getChildAt(0).getHeight();
        // Clicking by index picks the menu entry. The view argument can be null here.
        menu.performItemClick(null, indexOf(menu, mode), 0);
        assertEquals(1, Settings.getQuotesMode());
        Screens.layOut(list);
        // In extended mode (setting 1), row 0 is taller than before.
        assertTrue(list.getChildAt(0).getHeight() > height);
        // The item's title then offers the way back to simple view.
        assertEquals("Simple view", item(openMenu(0), R.id.menu_mode).getTitle().toString());
    }

    private int indexOf(ListView menu, MenuItem item) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares by identity, because the items come from the same adapter. Returns -1 when
            // the item is absent.
            if (menu.getAdapter().getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }
}
