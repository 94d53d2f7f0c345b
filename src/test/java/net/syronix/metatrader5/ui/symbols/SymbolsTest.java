/*
 * Tests for the symbol screens: browsing folders and adding a symbol, searching through an
 * activity intent, the full market watch, the statistics screen and the specification dialog.
 * AsyncTask work is run inline so that results are ready once the main looper idles. Added symbols
 * are checked in the "MarketWatch.Symbols" setting, and the quotes list is counted when the test
 * returns to it. Ticks pushed through the TradeServer stub feed the statistics.
 */
package net.syronix.metatrader5.ui.symbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.SymbolStats;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5.ui.selected.QuotesFragment;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.TradeServer;
import net.syronix.tools.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.SymbolGroup;
import unnamed.VolumeUtils;

@RunWith(RobolectricTestRunner.class)
public class SymbolsTest {
    private ActivityController<MetaTraderBaseActivity> controller;
    private MetaTraderBaseActivity activity;

    @Before
    public void start() {
        // Runnable::run makes AsyncTask background work run on the calling thread instead of a
        // pool, so no test has to wait for it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MetaTraderBaseActivity.class).setup();
        activity = controller.get();
        Screens.idle();
    }

    private void click(int menuItem) {
        // Uses the options menu the shadow recorded. Unlike the OTP and mail tests, the handled
        // flag is not checked here.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(menuItem);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Screens.idle();
    }

    private ExpandableListView openFolders() {
        click(R.id.nav_symbols_folders);
        assertTrue(Screens.current(activity) instanceof SymbolsFoldersFragment);
        return activity.findViewById(R.id.symbols_list);
    }

    /**
     * Joins each group as its name, then its symbol list, then ';'. For example, an unexpanded
     * metals folder gives "Metals[];".
     */
    private static String groups(ExpandableListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            SymbolGroup group = (SymbolGroup) adapter.getGroup(i);
            names.append(group.name).append(group.symbols).append(';');
        }
        return names.toString();
    }

    @Test
    public void addsASymbolFromItsFolder() {
        ExpandableListView list = openFolders();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // All four folders start with empty symbol lists.
        assertEquals("Forex\\Majors[];Forex\\Crosses[];Metals[];Stocks\\US[];", groups(adapter));
        // The packed group position is converted to a flat list position. Clicking folder 1 loads
        // its symbol, EURJPY.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        assertEquals("[EURJPY]", ((SymbolGroup) adapter.getGroup(1)).symbols.toString());
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // Once the symbol is added, the folder has no children left to offer.
        assertEquals(0, adapter.getChildrenCount(1));
        // The added symbol is appended to the saved list after a comma.
        assertTrue(Settings.getString("MarketWatch.Symbols", "").endsWith(",EURJPY"));

        SearchView search = activity.findViewById(R.id.filter);
        assertFalse(search.hasFocus());
        click(R.id.menu_symbols_find);
        // The find item moves focus to the filter.
        assertTrue(search.hasFocus());
        search.setQuery("SOFT", false);
        Screens.idle();
        // Only the matching folder remains, holding the one hit.
        assertEquals("Stocks\\US[MSFT];", groups(list.getExpandableListAdapter()));
        search.setQuery("", false);
        Screens.idle();
        // An empty query brings back all four folders.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());

        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof QuotesFragment);
        // Quotes now has six rows: the five seeds plus EURJPY.
        assertEquals(6, Screens.layOut(activity.findViewById(R.id.quotes_list)).getChildCount());
    }

    /** Opens the folders, then delivers a search to the activity as the system does. */
    private ListView search(String query) {
        openFolders();
        // Delivers ACTION_SEARCH to the running activity through newIntent, which opens
        // SymbolsFragment with the results.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof SymbolsFragment);
        return Screens.layOut(Screens.current(activity).requireView().findViewById(R.id.symbols_list));
    }

    @Test
    public void activitySearchListsTheHitsAndAddsOne() {
        ListView list = search("yen");
        assertEquals("Search results for yen", activity.getSupportActionBar().getSubtitle().toString());
        // "yen" gives two hits, and EURJPY is the second.
        assertEquals(2, list.getCount());
        assertEquals("EURJPY", ((TextView) list.getChildAt(1).findViewById(R.id.symbol_name)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Adding a hit starts a fade-out on its row.
        assertTrue(list.getChildAt(1).getAnimation() instanceof SymbolsFragment.FadeOutAnimation);
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(activity).getOptionsMenu().findItem(R.id.menu_symbols_find)));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "apple"));
        Screens.idle();
        // A second search replaces the results and the subtitle.
        assertEquals("Search results for apple", activity.getSupportActionBar().getSubtitle().toString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        assertTrue(Settings.getString("MarketWatch.Symbols", "").endsWith(",EURJPY"));
    }

    @Test
    public void fullMarketWatchRefusesTheSymbolWithAToast() {
        ListView list = search("soft");
        // A limit of five equals the seeded count, so there is no room for another symbol.
        Terminal.getInstance().selectedLimit = 5;
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("The market watch is full", ShadowToast.getTextOfLatestToast());
        // A refused symbol gets no fade-out and is not selected.
        assertNull(list.getChildAt(0).getAnimation());
        assertNull(Terminal.getInstance().selectedGet("MSFT"));
    }

    private String statRow(String title) {
        TableLayout table = activity.findViewById(R.id.info);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Only visible rows count, so a hidden row yields null, just like a missing title.
            if (row.getVisibility() == View.VISIBLE && title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.value)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void statsFollowTheTicks() {
        Screens.pickFromQuotesMenu(activity, 4, R.id.menu_stats);
        assertTrue(Screens.current(activity) instanceof MarketStatsFragment);
        assertEquals("AAPL", activity.getSupportActionBar().getTitle().toString());
        assertEquals("189.84", statRow("Bid"));
        // The Volume row stays hidden until volume has been seen.
        assertNull(statRow("Volume"));
        // Two ticks with 3 lots and 1 lot of volume.
        TradeServer.get().pushTick("AAPL", 191.5, 191.6, 191.55, 3 * VolumeUtils.LOT);
        TradeServer.get().pushTick("AAPL", 188.2, 188.3, 188.25, VolumeUtils.LOT);
        // Advances the main looper's clock by 100 ms so that tasks posted with a delay up to then
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("191.5", statRow("Bid high"));
        assertEquals("188.2", statRow("Bid low"));
        // The change is the last bid against the open price: (188.2 - 189.84) / 189.84 ≈ -0.00864,
        // shown as -0.86%.
        assertEquals("-0.86%", statRow("Change"));
        // Volume is shown in lots: 3 + 1 gives 4.
        assertEquals("4", statRow("Volume"));
        assertEquals("189.84", statRow("Open"));
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(activity).getOptionsMenu().findItem(R.id.menu_symbol_page)));
        // The page item opens the symbol's web page.
        assertEquals("https://www.apple.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void statsMarkWhatRoseAndFellOnTheLastQuote() {
        SymbolStats stats = new SymbolStats();
        TradeServer.get().pushTick("EURUSD", 1.0860, 1.0850);
        // Two ticks: the bid falls from 1.0860 to 1.0840 and the ask rises from 1.0850 to 1.0870,
        // so the highs and lows come from different ticks.
        TradeServer.get().pushTick("EURUSD", 1.0840, 1.0870);
        assertTrue(Terminal.getInstance().symbolsStats("EURUSD", stats));
        assertEquals(1.0860, stats.bidHigh, 1e-9);
        assertEquals(1.0840, stats.bidLow, 1e-9);
        assertEquals(1.0850, stats.askLow, 1e-9);
        // The direction fields are bit sets, compared exactly, so any extra or missing flag fails
        // the test.
        assertEquals(1 | 4 | 2097152 | 8388608, stats.directionDown);
        assertEquals(8 | 16, stats.directionUp);
        // An unknown symbol returns false.
        assertFalse(Terminal.getInstance().symbolsStats("NOPE", stats));
    }

    private void openStats(String symbol) {
        Bundle args = new Bundle();
        args.putString("symbol", symbol);
        ((NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content))
                .getNavController().navigate(R.id.nav_market_stats, args);
        Screens.idle();
    }

    @Test
    public void statsWithoutAPageHaveNoPageItemAndOutsideTheMarketWatchClose() {
        openStats("EURUSD");
        assertTrue(Screens.current(activity) instanceof MarketStatsFragment);
        // EURUSD has no page, so the page item is not added.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_symbol_page));
        // This symbol is not in the market watch. After back, the quotes screen is shown.
        openStats("MSFT");
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof QuotesFragment);
    }

    @Test
    public void infoShowsTheSpecification() {
        Screens.pickFromQuotesMenu(activity, 0, R.id.menu_properties);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EURUSD", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // The message is also used as the assertion text, so a failure prints the whole
        // specification. It starts with the description, folder, digits and contract size.
        assertTrue(message, message.startsWith("Euro vs US Dollar\nFolder: Forex\\Majors\nDigits: 5\nContract size: 100000\n"));
        // It ends with the minimal and maximal volume and the volume step.
        assertTrue(message, message.endsWith("Minimal volume: 0.01\nMaximal volume: 100\nVolume step: 0.01"));
    }
}
