/*
 * Builds the long-press menu for one selected symbol and keeps its Books item's enabled state
 * current while the menu is open. While the lifecycle owner is resumed, Publisher events for id 1
 * are forwarded into a LiveData. The observer attached in buildMenu then reruns updateBooksItem
 * and refreshes the menu. The instance must be added as an observer of the owner's lifecycle, or
 * onResume and onPause never run.
 */
package net.syronix.metatrader5.ui.selected;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.ui.common.RefreshableContextMenu;
import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Settings;
import net.syronix.ui.Publisher;

import unnamed.PublisherCallback;

public class QuotesContextMenu implements DefaultLifecycleObserver {
    /**
     * postValue lets Publisher call in from any thread; LiveData delivers on the main thread, and
     * only to observers whose owner is at least started.
     */
    private final MutableLiveData<Integer> menuEvents = new MutableLiveData<>();
    private final PublisherCallback menuListener = this::postEvent;

    /**
     * The event value itself is ignored: any posted status triggers a fresh check.
     */
    private void onMenuEvent(MenuItem item, Terminal terminal, SelectedRecord record, ContextMenu menu, Integer event) {
        updateBooksItem(item, terminal, record);
        if (menu instanceof RefreshableContextMenu) {
            ((RefreshableContextMenu) menu).refresh();
        }
    }

    /**
     * Only the status is forwarded; event and data are dropped.
     */
    private void postEvent(int status, int event, Object data) {
        menuEvents.postValue(status);
    }

    /**
     * Enabled only when the network status equals 4, the record's book depth is positive and its
     * book is enabled; if any argument is null the item is left unchanged.
     */
    private void updateBooksItem(MenuItem item, Terminal terminal, SelectedRecord record) {
        if (item == null || terminal == null || record == null) {
            return;
        }
        boolean enabled = terminal.networkConnectionStatus() == 4;
        enabled = enabled && record.bookDepth > 0;
        enabled = enabled && record.isBookEnabled();
        item.setEnabled(enabled);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // The same menuListener field is passed to subscribe in onResume and to unsubscribe here, so the
        // listener registered is the one removed.
        Publisher.unsubscribe(1, menuListener);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        Publisher.subscribe(1, menuListener);
    }

    public void buildMenu(LifecycleOwner owner, ContextMenu menu, SelectedRecord selected) {
        Terminal terminal = Terminal.getInstance();
        if (terminal == null || selected == null) {
            return;
        }

        menu.setHeaderTitle(selected.symbol);
        // All items share order 1, so they appear in the order they are added; each carries the
        // record under the extra "item".
        menu.add(Menu.NONE, R.id.menu_selected_new_order, 1, R.string.new_order).
                setIntent(new Intent().putExtra("item", selected));
        menu.add(Menu.NONE, R.id.menu_chart, 1, R.string.chart)
                .setIntent(new Intent().putExtra("item", selected));
        menu.add(Menu.NONE, R.id.menu_properties, 1, R.string.info)
                .setIntent(new Intent().putExtra("item", selected));
        MenuItem booksItem = menu.add(Menu.NONE, R.id.menu_books, 1, R.string.menu_books)
                .setIntent(new Intent().putExtra("item", selected));
        updateBooksItem(booksItem, terminal, selected);
        // Each Publisher event re-evaluates the Books item and refreshes the menu when it is
        // refreshable, so the item can change while the menu is open. Only the newest menu is
        // followed.
        menuEvents.removeObservers(owner);
        menuEvents.observe(owner, event -> onMenuEvent(booksItem, terminal, selected, menu, event));
        menu.add(Menu.NONE, R.id.menu_stats, 1, R.string.stats)
                .setIntent(new Intent().putExtra("item", selected));
        // The title names the other mode: extended when the quotes mode is 0, simple otherwise.
        menu.add(Menu.NONE, R.id.menu_mode, 1,
                (Settings.getQuotesMode() == 0) ? R.string.view_mode_extended : R.string.view_mode_simple).
                setIntent(new Intent().putExtra("item", selected));
    }
}
