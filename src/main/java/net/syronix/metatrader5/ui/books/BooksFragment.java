/*
 * Serves as the BooksView's data source. When the view is made, it looks up the symbol's
 * specification once, fills the volume field with the minimum volume and sizes the rows to the
 * view's height. While resumed it listens on three publisher channels: a book event for this
 * symbol redraws the book, and channels 27 and 19 only schedule a refresh of the view. Taps come
 * back through placeOrder, which sends a pending order with the volume parsed from the field.
 */
package net.syronix.metatrader5.ui.books;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;
import net.syronix.ui.Publisher;

import unnamed.DeviceInfo;
import unnamed.Formats;
import unnamed.PublisherCallback;
import unnamed.VolumeUtils;

/**
 * The depth of market of the symbol named in the "symbol" argument. It follows the terminal's
 * book (channel 33), redraws its order labels after trade results and ticks, and sends the pending orders that a tap on a row's buy or sell slot asks for,
 * with the volume of the screen's volume field.
 */
public class BooksFragment extends BaseFragment implements BookDataSource {
    private BooksView booksView;
    /**
     * The publisher's first argument is taken as the symbol id; the other two are ignored.
     */
    private final PublisherCallback bookListener = (id, unused, data) -> onBook(id);
    private final PublisherCallback tradeListener = (retcode, id, data) -> booksView.scheduleRefresh();
    private EditText volumeEdit;
    private String symbol;
    private SymbolInfo info;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_books, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        symbol = requireArguments().getString("symbol");
        Terminal terminal = Terminal.getInstance();
        // With no terminal, or no specification for the symbol, info stays null; getDigits then
        // gives 0 and no default volume is filled.
        info = terminal == null ? null : terminal.symbolsInfo(symbol);
        volumeEdit = view.findViewById(R.id.books_volume);
        if (info != null) {
            volumeEdit.setText(Formats.formatVolume(info.volumeMin, true));
        }
        booksView = view.findViewById(R.id.books_view);
        booksView.setBooks(this);
        // The rows share the view's height, both sides of the book at full depth, up to 32 dp each.
        booksView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                booksView.setRowHeight(Math.min((int) DeviceInfo.dpToPx(32),
                        (bottom - top) / Math.max(2, info == null ? 0 : 2 * info.bookDepth))));
    }

    @Override
    public void onStart() {
        super.onStart();
        setupToolbar();
        setTitle(R.string.menu_books);
        setSubtitle(symbol);
    }

    @Override
    public void onResume() {
        super.onResume();
        Publisher.subscribe(33, bookListener);
        Publisher.subscribe(27, tradeListener);
        Publisher.subscribe(19, tradeListener);
        // Refreshing on resume picks up book changes missed while paused, since the listeners are
        // off then.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        Publisher.unsubscribe(33, bookListener);
        Publisher.unsubscribe(27, tradeListener);
        Publisher.unsubscribe(19, tradeListener);
    }

    private void onBook(int symbolId) {
        // Book events for other symbols are ignored, and with no info every event is ignored.
        if (info != null && info.id == symbolId) {
            refresh();
        }
    }

    private void refresh() {
        Terminal terminal = Terminal.getInstance();
        if (terminal != null) {
            // The view is enabled only when the connection status equals 4 and the symbol is
            // tradable; otherwise it is disabled but still given the book.
            booksView.setEnabled(terminal.networkConnectionStatus() == 4 && terminal.selectedIsTradable(symbol));
            booksView.setData(terminal.bookGet(symbol), false);
        }
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.books, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_books_lots) {
            booksView.toggleUnitsMode();
            booksView.invalidate();
            // After the toggle, the menu item's check mark follows the view's units mode.
            item.setChecked(booksView.isUnitsMode());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public int getDigits() {
        return info == null ? 0 : info.digits;
    }

    @Override
    public SymbolInfo getSymbolInfo() {
        return info;
    }

    @Override
    public long getTradeVolume() {
        try {
            // E.g. "0.1" parses to 0.1 and is rounded into VolumeUtils units; an empty or
            // non-numeric field gives 0, which turns one-tap trading off.
            return VolumeUtils.roundVolume(Double.parseDouble(volumeEdit.getText().toString()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void placeOrder(Context context, int orderType, double price, double triggerPrice) {
        Terminal terminal = Terminal.getInstance();
        if (terminal == null) {
            return;
        }
        TradeAction action = new TradeAction();
        // Action 5 is a pending order. Fill type, time type, SL and TP keep their default of 0,
        // which means FOK, GTC and no levels.
        action.action = 5;
        action.type = orderType;
        action.symbol = symbol;
        // The volume is parsed again at send time, so it is the field's value at the moment of the
        // tap.
        action.volume = getTradeVolume();
        action.price = price;
        action.triggerPrice = triggerPrice;
        terminal.tradeRequestSend(action);
    }
}
