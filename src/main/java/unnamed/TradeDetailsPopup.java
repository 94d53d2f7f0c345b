/*
 * Shows one trade item in a popup: an open position, a pending order, a deal or a closed history
 * position, with action buttons that forward to the listener fields. Each show method stores its
 * item, nulls the other three item fields, sets compactMode and calls its fill method. Each fill
 * method rebuilds two columns of title/value lines, sets the header, comment row and the
 * visibility of blocks and buttons, then calls refreshValues, applyMarks and adjustColumnWidths in
 * that order. Showing the popup subscribes it to publisher channel 19; events whose type matches
 * the captured symbol id refresh live values, and dismissing unsubscribes.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.syronix.common.ui.RoundedBackgroundDrawable;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.terminal.TerminalSymbols;
import net.syronix.metatrader5.terminal.TerminalTrade;
import net.syronix.metatrader5.types.HistoryPosition;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeDeal;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5.ui.trade.PositionCloseByListener;
import net.syronix.metatrader5.ui.trade.PositionCloseListener;
import net.syronix.metatrader5.ui.trade.PositionCopyListener;
import net.syronix.metatrader5.ui.trade.OrderModifyListener;
import net.syronix.metatrader5.ui.trade.PositionModifyListener;
import net.syronix.metatrader5_plus.R;
import net.syronix.ui.Publisher;

/**
 * The popup is its own touch interceptor, click listener, dismiss listener and publisher callback,
 * so every event path ends in a method of this class.
 */
public class TradeDetailsPopup extends PopupWindow implements View.OnTouchListener,
        PublisherCallback, PopupWindow.OnDismissListener, View.OnClickListener
{
    // spacing added to each measured width
    private static final int padding = (int)DeviceInfo.dpToPx(8.0f);

    /**
     * Static defaults that each constructor with non-null Resources overwrites, so all instances
     * share whichever colours were loaded last.
     */
    private static int growthColor = Color.GREEN;
    private static int fallingColor = Color.RED;

    /**
     * These stay 0, a fully transparent colour, until a constructor runs with non-null Resources;
     * refreshValues and the fill methods colour text with them.
     */
    private static int tradeRed;
    private static int tradeBlue;

    private final Context context;

    private boolean compactMode = false;

    /**
     * The em dash (U+2014) stands in for zero prices, commissions and swaps via formatValue, and
     * for missing IDs and tickets.
     */
    protected static final String emDash = new String(Character.toChars(0x2014));

    /**
     * After any show call, at most one of these four item fields is non-null; refreshValues and
     * onClick pick their branch by which field is set.
     */
    private TradePosition tradePosition;
    private HistoryPosition historyPosition;
    private TradeOrder pendingOrder;
    private TradeDeal deal;

    /**
     * Stays -1 until a fill method finds SymbolInfo for the item's symbol. The show methods do not
     * reset it, so an unknown symbol keeps the previous id, and onEvent compares event types
     * against it.
     */
    private long symbolId = -1;
    private DecimalFormat percentFormat;
    /**
     * View references cached by the fill methods and read later by refreshValues and
     * updateChangeIndicator; a null entry makes the matching update a no-op.
     */
    private TextView profitView = null;
    private TextView priceOpenView = null;
    private TextView volumeView = null;
    private TextView priceCloseView = null;
    private ImageView indicatorView = null;
    private TextView percentView = null;
    private TextView orderPriceView = null;
    private Drawable growthIcon = null;
    private Drawable fallingIcon = null;
    /**
     * Widest title+value+padding line seen so far, starting at -1. Nothing resets it, so the fixed
     * column width set in addInfoLine only grows over the popup's lifetime, and adjustColumnWidths
     * widens the columns only beyond it.
     */
    private int maxLineWidth = -1;

    /**
     * onClick calls the handler for the tapped button without a null check, so each handler has to
     * be assigned before its button can be visible and tapped.
     */
    PositionCloseListener closeHandler;
    PositionCopyListener copyHandler;
    PositionModifyListener modifyHandler;
    OrderModifyListener orderModifyHandler;
    OrderDeleteListener deleteOrderHandler;
    PositionCloseByListener closeByHandler;

    /**
     * Inflates the layout, configures the window as a focusable, outside-touchable wrap-content
     * popup, and loads the shared colours and the tinted growth/falling icons.
     */
    public TradeDetailsPopup(final Context context)
    {
        super(context);
        this.context = context;

        // If inflation yields nothing the popup is left without content and without percentFormat;
        // later methods check getContentView before doing anything.
        View view = View.inflate(context, R.layout.fragment_trade_details, null);
        if (view == null)
            return;
        // Forcing '.' as decimal separator keeps the percentage text the same in every locale;
        // with pattern "0.00", a change of 2.5 prints as "2.50" and -0.5 as "-0.50".
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        percentFormat = new DecimalFormat("0.00", dfs);
        setContentView(view);
        // Touches go to onTouch first, which dismisses on ACTION_OUTSIDE; setOutsideTouchable
        // below lets the window receive those outside events at all.
        setTouchInterceptor(this);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        // The bottom mark is the default; showAsDropDown switches to the top mark when it moves
        // the popup.
        setMarkVisibility(0);
        // WRAP_CONTENT here replaces the explicit 1x1 size set next, so the window takes the size
        // of its measured content.
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(1);
        setWidth(1);
        setOnDismissListener(this);
        Resources res = context.getResources();
        if (res != null) {
            setBackgroundDrawable(new RoundedBackgroundDrawable(res, Color.TRANSPARENT, DeviceInfo.dpToPx(4), DeviceInfo.dpToPx(10), DeviceInfo.dpToPx(10)));
            // These writes go to static fields, so they also change the colours used by any other
            // instance still showing.
            growthColor = res.getColor(R.color.value_growth);
            fallingColor = res.getColor(R.color.value_falling);
            tradeBlue = res.getColor(R.color.trade_blue);
            tradeRed = res.getColor(R.color.trade_red);
        }
        // Tinting the drawables once here lets updateChangeIndicator swap between the two icons
        // without reloading them.
        IconTinter tinter = new IconTinter(view.getContext());
        growthIcon = tinter.getTintedDrawable(R.drawable.ic_growth, R.color.value_growth);
        fallingIcon = tinter.getTintedDrawable(R.drawable.ic_falling, R.color.value_falling);
    }

    /**
     * Shortcut for addInfoLine using the regular text colour.
     */
    private TextView addLine(ViewGroup layout, LayoutInflater inflater, final String title, final CharSequence value)
    {
        return addInfoLine(layout, inflater, title, value, ContextCompat.getColor(context, R.color.text));
    }

    /**
     * Returns the value TextView, or null without adding anything when any argument is null. The
     * title and value text widths are measured with their own paints and summed with padding; e.g.
     * title 60 px, value 90 px and padding 16 px give 166, and if maxLineWidth was 150 the whole
     * column is fixed to 166 px. An empty value hides the value view but still measures as 0
     * width.
     */
    private TextView addInfoLine(ViewGroup layout, LayoutInflater inflater, final String title,
            final CharSequence value, int color)
    {
        if (layout == null || inflater == null || title == null || value == null)
            return null;
        // attachToRoot is false so the row is added only after the column width is updated below.
        View view = inflater.inflate(R.layout.record_trade_info_line, layout, false);
        TextView csTitle = view.findViewById(R.id.title);
        if (csTitle != null) {
            csTitle.setText(title);
        }
        // measureTextWidth returns -1 when the title view is missing, which lowers the sum by one
        // instead of failing.
        int wTitle = measureTextWidth(csTitle, title);
        TextView csValue = view.findViewById(R.id.value);
        if (csValue != null) {
            csValue.setTextColor(color);
            if (TextUtils.isEmpty(value))
                csValue.setVisibility(View.GONE);
            else {
                csValue.setVisibility(View.VISIBLE);
                csValue.setText(value);
            }
        }
        int wValue = measureTextWidth(csValue, value.toString());
        int newWidth = wTitle + wValue + padding;
        // Only a wider line changes the layout, so columns keep the width of their longest line;
        // earlier rows are not remeasured.
        if (maxLineWidth < newWidth) {
            maxLineWidth = newWidth;
            layout.setLayoutParams(new LinearLayout.LayoutParams(newWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(view);
        return csValue;
    }

    /**
     * Makes this popup the click listener for the given button; onClick then decides what the tap
     * means from the current item. A missing content view or button is ignored.
     */
    private void bindClick(int id)
    {
        View view = getContentView();
        if (view == null)
            return;
        View button = view.findViewById(id);
        if (button == null)
            return;
        button.setOnClickListener(this);
    }

    /**
     * Paints both arc marks. The top mark is always white; the bottom mark is white in compact
     * mode and uses the dialog blue bar colour otherwise, so it blends with whatever area the
     * popup shows next to it.
     */
    private void applyMarks(Resources res)
    {
        if (res == null)
            return;
        View view = getContentView();
        if (view == null)
            return;
        final int dialogColor = res.getColor(android.R.color.white);
        final int borderColor = res.getColor(R.color.dialog_blue_bar);
        View bottomMark = view.findViewById(R.id.bottom_mark);
        if (bottomMark != null) {
            if (compactMode)
                bottomMark.setBackgroundDrawable(new ArcMarkDrawable(Gravity.BOTTOM, dialogColor, dialogColor));
            else
                bottomMark.setBackgroundDrawable(new ArcMarkDrawable(Gravity.BOTTOM, borderColor, borderColor));
        }
        View topMark = view.findViewById(R.id.top_mark);
        if (topMark != null)
            topMark.setBackgroundDrawable(new ArcMarkDrawable(Gravity.TOP, dialogColor, dialogColor));
    }

    /**
     * Rounds to the item's digits before testing for zero, so tiny values that would print as all
     * zeros show the em dash instead of a formatted "0".
     */
    private String formatValue(double value, int digits)
    {
        if (RoundingUtils.round(value, digits) == 0)
            return emDash;
        return Formats.formatPrice(value, digits, 0);
    }

    // mode 1 shows the top mark, any other value shows the bottom mark
    private void setMarkVisibility(int mode)
    {
        View view = getContentView();
        View bottomMark = null;
        if (view != null)
            bottomMark = view.findViewById(R.id.bottom_mark);
        View topMark = null;
        if (view != null)
            topMark = view.findViewById(R.id.top_mark);
        if (mode != 1) {
            if (topMark != null)
                topMark.setVisibility(View.GONE);
            if (bottomMark != null)
                bottomMark.setVisibility(View.VISIBLE);
        } else {
            if (topMark != null)
                topMark.setVisibility(View.VISIBLE);
            if (bottomMark != null)
                bottomMark.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the deal view. In compact mode only buy/sell deals (action 0 or 1) get the combined
     * type line, the price line and the order_info block, while SL/TP lines are left out in
     * compact mode and for asset deals. Profit is written here once, because refreshValues has no
     * deal branch.
     */
    private void fillDealDetails()
    {
        TerminalSymbols symbols = Terminal.getInstance();
        View view = getContentView();
        Resources res = context.getResources();
        ViewGroup leftLayout = null;
        if (view != null) {
            leftLayout = view.findViewById(R.id.info_left);
        }
        ViewGroup rightLayout = null;
        if (view != null) {
            rightLayout = view.findViewById(R.id.info_right);
        }
        // The layouts are looked up first but nothing is touched unless the view, the deal and
        // resources are all present.
        if (view == null ||  deal == null || res == null)
            return;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (leftLayout != null) {
            leftLayout.removeAllViews();
            int color = tradeBlue;
            // Action 1 is coloured red; every other action, including non-trade actions, uses
            // blue.
            if (deal.action == 1)
                color = tradeRed;
            if (compactMode) {
                // Deals with action above 1 get no type line at all in compact mode, because the
                // combined "ACTION, entry" text only applies to buy/sell.
                if (deal.action <= 1) {
                    addInfoLine(leftLayout, inflater, res.getString(R.string.type),
                            deal.getAction().toUpperCase() + ", " + deal.getEntry(), color);
                }
            } else {
                addInfoLine(leftLayout, inflater, res.getString(R.string.type), deal.getAction().toUpperCase(), color);
            }
            if (!deal.isAsset && !compactMode)
                addLine(leftLayout, inflater, res.getString(R.string.sl_trade), formatValue(deal.sl, deal.digits));
            addLine(leftLayout, inflater, res.getString(R.string.time), Formats.formatTime(deal.date));
            // Asset deals show their price instead of commission lines, since SL, TP, commission
            // and swap do not apply to them here.
            if (!deal.isAsset) {
                addLine(leftLayout, inflater, res.getString(R.string.commission_trade),
                        formatValue(deal.commission, deal.digits));
                if (deal.commissionFee != 0)
                    addLine(leftLayout, inflater, res.getString(R.string.commission_fee),
                        formatValue(deal.commissionFee, deal.digits));
            } else {
                priceOpenView = addLine(leftLayout, inflater, res.getString(R.string.price_trade),
                        Formats.formatPrice(deal.priceOpen, deal.digits, 0));
            }
            if (compactMode && deal.action <= 1 && !deal.isAsset) {
                priceOpenView = addLine(leftLayout, inflater, res.getString(R.string.price_trade),
                        Formats.formatPrice(deal.priceOpen, deal.digits, 0));
            }
        }
        if (rightLayout != null) {
            rightLayout.removeAllViews();
            // Zero deal or order numbers are treated as absent and produce no line.
            if (deal.deal != 0)
                addLine(rightLayout, inflater, res.getString(R.string.deal), String.valueOf(deal.deal));
            if (deal.order != 0)
                addLine(rightLayout, inflater, res.getString(R.string.order), String.valueOf(deal.order));
            if (!compactMode || deal.action <= 1) {
                addLine(rightLayout, inflater, res.getString(R.string.volume_trade),
                        Formats.formatVolume(deal.volume, true));
            }
            if (!deal.isAsset) {
                if (!compactMode) {
                    addLine(rightLayout, inflater, res.getString(R.string.tp_trade),
                            formatValue(deal.tp, deal.digits));
                }
                addLine(rightLayout, inflater, res.getString(R.string.swap_trade),
                        formatValue(deal.swap, deal.digitsCurrency));
            }
            if ((!compactMode || deal.action <= 1) &&
                    !TextUtils.isEmpty(deal.externalId)) {
                addLine(rightLayout, inflater, "ID", deal.externalId);
            }
        }

        TextView csSymbol = view.findViewById(R.id.symbol);
        if (csSymbol != null) {
            // With no symbol, such as a balance-type deal, the upper-cased action text is used as
            // the header instead.
            if (!TextUtils.isEmpty(deal.symbol))
                csSymbol.setText(deal.symbol);
            else
                csSymbol.setText(deal.getAction().toUpperCase());
        }
        TextView csSymbolDescription = view.findViewById(R.id.symbol_description);
        if (csSymbolDescription != null && symbols != null)
        {
            // symbolId is only updated when the symbol is known, so onEvent keeps matching the
            // last known symbol otherwise.
            SymbolInfo symbolInfo = symbols.symbolsInfo(deal.symbol);
            if (symbolInfo != null) {
                csSymbolDescription.setText(symbolInfo.description);
                symbolId = symbolInfo.id;
            } else {
                csSymbolDescription.setText(null);
            }
        }
        TextView csComment = view.findViewById(R.id.comment);
        View comment_row = view.findViewById(R.id.comment_row);
        // An empty comment hides the whole row; a stale comment from a previous item would
        // otherwise stay visible.
        if (TextUtils.isEmpty(deal.comment) && comment_row != null) {
            comment_row.setVisibility(View.GONE);
        } else if (csComment != null && comment_row != null) {
            csComment.setText(deal.comment);
            comment_row.setVisibility(View.VISIBLE);
        }
        profitView = view.findViewById(R.id.profit);
        priceOpenView = view.findViewById(R.id.price_open);
        priceCloseView = view.findViewById(R.id.price_close);
        indicatorView = view.findViewById(R.id.indicator);
        percentView = view.findViewById(R.id.percentage);
        // Zero profit hides the profit view; since refreshValues has no deal branch, this state is
        // final for the deal.
        if (deal.profit == 0) {
            profitView.setVisibility(View.GONE);
        } else {
            profitView.setText(Formats.formatProfit(deal.profit, deal.digitsCurrency));
        }

        bindClick(R.id.button_close);
        bindClick(R.id.button_close_by);
        bindClick(R.id.button_modify);
        bindClick(R.id.button_copy);

        // Compact deals swap the position block for the order block, shown only for buy/sell
        // actions, and fill its volume and price directly.
        if (compactMode) {
            setViewVisibility(R.id.position_info, View.GONE);
            orderPriceView =  view.findViewById(R.id.order_price_open);
            volumeView = view.findViewById(R.id.order_volume);
            setViewVisibility(R.id.order_info, deal.action <= 1 ? View.VISIBLE : View.GONE);
            if (volumeView != null) {
                volumeView.setText(Formats.formatVolume(deal.volume, true));
            }
            if (orderPriceView != null)
                orderPriceView.setText(Formats.formatPrice(deal.priceOpen, deal.digits, 0));
        }

        // After this sequence the action panel and every action button end hidden, so a deal popup
        // offers no actions.
        setViewVisibility(R.id.button_copy, View.VISIBLE);
        setViewVisibility(R.id.button_order_modify, View.GONE);
        setViewVisibility(R.id.button_delete_order, View.GONE);
        setViewVisibility(R.id.action_panel, View.GONE);
        setViewVisibility(R.id.button_copy, View.GONE);
        setViewVisibility(R.id.button_close, View.GONE);
        setViewVisibility(R.id.button_close_by, View.GONE);
        setViewVisibility(R.id.button_modify, View.GONE);

        // With only the deal field set, refreshValues has nothing to update, and the values filled
        // above remain.
        refreshValues();
        applyMarks(res);
        // A measure spec of 0 means UNSPECIFIED, so children report natural widths that
        // adjustColumnWidths can add up.
        view.measure(0, 0);
        ViewGroup buttons_layout = view.findViewById(R.id.action_panel);
        adjustColumnWidths(buttons_layout, leftLayout, rightLayout);
    }

    /**
     * Builds the view for a closed position. showHistoryPosition always sets compact mode, so the
     * bottom mark is white and onEvent never refreshes it live. refreshValues then recolours the
     * profit and computes the open-to-close percentage.
     */
    private void fillHistoryDetails()
    {
        TerminalSymbols symbols = Terminal.getInstance();
        View view = getContentView();
        Resources res = context.getResources();
        ViewGroup leftLayout = null;
        if (view != null) {
            leftLayout = view.findViewById(R.id.info_left);
        }
        ViewGroup rightLayout = null;
        if (view != null) {
            rightLayout = view.findViewById(R.id.info_right);
        }
        if (view == null ||  historyPosition == null || res == null)
            return;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (leftLayout != null) {
            leftLayout.removeAllViews();
            int color = ContextCompat.getColor(context, R.color.text);
            // Type 1 is red, type 0 blue, and any other type keeps the normal text colour.
            if (historyPosition.type == 1)
                color = tradeRed;
            else if (historyPosition.type == 0)
                color = tradeBlue;
            addInfoLine(leftLayout, inflater, res.getString(R.string.type), historyPosition.getType().toUpperCase(), color);
            addLine(leftLayout, inflater, res.getString(R.string.time), Formats.formatTime(historyPosition.openTime));
            // A partly closed position shows "closed/open" volume, e.g. closed 0.5 of 1.0 gives
            // the two formatted values joined by "/"; equal volumes show one value, and both zero
            // shows no line.
            if (historyPosition.openVolume != 0 || historyPosition.closeVolume != 0) {
                String volume;
                if (historyPosition.openVolume != historyPosition.closeVolume)
                    volume = Formats.formatVolume(historyPosition.closeVolume, true) + "/" + Formats.formatVolume(historyPosition.openVolume, true);
                else
                    volume = Formats.formatVolume(historyPosition.openVolume, true);
                addLine(leftLayout, inflater, res.getString(R.string.volume_trade), volume);
            }
            addLine(leftLayout, inflater, res.getString(R.string.commission_trade),
                    formatValue(historyPosition.commission, historyPosition.digits));
            if (historyPosition.commissionFee != 0)
                addLine(leftLayout, inflater, res.getString(R.string.commission_fee),
                        formatValue(historyPosition.commissionFee, historyPosition.digits));
        }
        if (rightLayout != null) {
            rightLayout.removeAllViews();
            // The right column reuses the time title for the close time, so the left and right
            // time lines read as open and close.
            if (historyPosition.id != 0)
                addLine(rightLayout, inflater, "ID", String.valueOf(historyPosition.id));
            if (historyPosition.closeTime != 0)
                addLine(rightLayout, inflater, res.getString(R.string.time), Formats.formatTime(historyPosition.closeTime));
            addLine(rightLayout, inflater, res.getString(R.string.swap_trade),
                    formatValue(historyPosition.storage, historyPosition.digitsCurrency));
        }

        TextView csSymbol = view.findViewById(R.id.symbol);
        if (csSymbol != null) {
            if (!TextUtils.isEmpty(historyPosition.symbol))
                csSymbol.setText(historyPosition.symbol);
            else
                csSymbol.setText(historyPosition.getType().toUpperCase());
        }
        TextView csSymbolDescription = view.findViewById(R.id.symbol_description);
        if (csSymbolDescription != null && symbols != null)
        {
            SymbolInfo symbolInfo = symbols.symbolsInfo(historyPosition.symbol);
            if (symbolInfo != null) {
                csSymbolDescription.setText(symbolInfo.description);
                symbolId = symbolInfo.id;
            } else {
                csSymbolDescription.setText(null);
            }
        }
        TextView csComment = view.findViewById(R.id.comment);
        View comment_row = view.findViewById(R.id.comment_row);
        if (TextUtils.isEmpty(historyPosition.comment) && comment_row != null) {
            comment_row.setVisibility(View.GONE);
        } else if (csComment != null && comment_row != null) {
            csComment.setText(historyPosition.comment);
            comment_row.setVisibility(View.VISIBLE);
        }
        profitView = view.findViewById(R.id.profit);
        priceOpenView = view.findViewById(R.id.price_open);
        priceCloseView = view.findViewById(R.id.price_close);
        indicatorView = view.findViewById(R.id.indicator);
        percentView = view.findViewById(R.id.percentage);
        if (historyPosition.profit == 0) {
            profitView.setVisibility(View.GONE);
        } else {
            profitView.setText(Formats.formatProfit(historyPosition.profit, historyPosition.digitsCurrency));
        }

        bindClick(R.id.button_close);
        bindClick(R.id.button_close_by);
        bindClick(R.id.button_modify);
        bindClick(R.id.button_copy);

        // Only buy/sell history positions (type 0 or 1) show the open/close price block.
        setViewVisibility(R.id.position_info, historyPosition.type <= 1 ? View.VISIBLE : View.GONE);
        setViewVisibility(R.id.order_info, View.GONE);
        // The order block stays hidden, but its volume and price views are still filled with the
        // open volume and the close price.
        orderPriceView =  view.findViewById(R.id.order_price_open);
        volumeView = view.findViewById(R.id.order_volume);
        if (volumeView != null) {
            volumeView.setText(Formats.formatVolume(historyPosition.openVolume, true));
        }
        if (orderPriceView != null)
            orderPriceView.setText(Formats.formatPrice(historyPosition.closePrice, historyPosition.digits, 0));

        // As with deals, every action button and the panel end hidden; history positions cannot be
        // acted on.
        setViewVisibility(R.id.button_copy, View.VISIBLE);
        setViewVisibility(R.id.button_order_modify, View.GONE);
        setViewVisibility(R.id.button_delete_order, View.GONE);
        setViewVisibility(R.id.action_panel, View.GONE);
        setViewVisibility(R.id.button_copy, View.GONE);
        setViewVisibility(R.id.button_close, View.GONE);
        setViewVisibility(R.id.button_close_by, View.GONE);
        setViewVisibility(R.id.button_modify, View.GONE);

        refreshValues();
        applyMarks(res);
        view.measure(0, 0);
        ViewGroup buttons_layout = view.findViewById(R.id.action_panel);
        adjustColumnWidths(buttons_layout, leftLayout, rightLayout);
    }

    /**
     * Builds the pending order view. The order_info block is shown instead of the position block.
     * Delete and modify buttons appear only outside compact mode while the terminal allows
     * trading, and modify also needs the order's canModify flag. Price, volume and state text are
     * then filled by refreshValues.
     */
    private void fillOrderDetails()
    {
        Terminal trade = Terminal.getInstance();
        View view = getContentView();
        Resources res = context.getResources();
        ViewGroup leftLayout = null;
        if (view != null) {
            leftLayout = view.findViewById(R.id.info_left);
        }
        ViewGroup rightLayout = null;
        if (view != null) {
            rightLayout = view.findViewById(R.id.info_right);
        }
        if (view == null ||  pendingOrder == null || res == null)
            return;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (leftLayout != null) {
            leftLayout.removeAllViews();
            int color = tradeRed;
            // Types 0, 2, 4 and 6 are coloured blue and every other type red.
            if (pendingOrder.type == 0 ||
                    pendingOrder.type == 2 ||
                    pendingOrder.type == 4 ||
                    pendingOrder.type == 6)
                color = tradeBlue;
            addInfoLine(leftLayout, inflater, res.getString(R.string.type), pendingOrder.getType().toUpperCase(), color);
            addLine(leftLayout, inflater, res.getString(R.string.time), Formats.formatTime(pendingOrder.dateSetup));
            if (!TextUtils.isEmpty(pendingOrder.externalId))
                addLine(leftLayout, inflater, "ID", pendingOrder.externalId);
            else
                addLine(leftLayout, inflater, "ID", emDash);
            // Only types 6 and 7 have a trigger price line.
            if (pendingOrder.type == 6 ||
                    pendingOrder.type == 7) {
                addLine(leftLayout, inflater, res.getString(R.string.trigger_price),
                        formatValue(pendingOrder.priceTrigger, pendingOrder.digits));
            }
        }
        if (rightLayout != null) {
            rightLayout.removeAllViews();
            if (pendingOrder.order != 0)
                addLine(rightLayout, inflater, res.getString(R.string.order), String.valueOf(pendingOrder.order));
            addLine(rightLayout, inflater, res.getString(R.string.sl_trade),
                    formatValue(pendingOrder.sl, pendingOrder.digits));
            addLine(rightLayout, inflater, res.getString(R.string.tp_trade),
                    formatValue(pendingOrder.tp, pendingOrder.digits));
            // Cleared first so that in compact mode refreshValues finds no current-price view and
            // skips that update.
            orderPriceView = null;
            if (!compactMode)
                orderPriceView = addLine(rightLayout, inflater, res.getString(R.string.price_trade),
                        formatValue(pendingOrder.priceCurrent, pendingOrder.digits));
            // An expiration type of 0 means no expiration line is shown.
            if (pendingOrder.expirationType != 0) {
                addLine(rightLayout, inflater, res.getString(R.string.expiration), pendingOrder.getExpiration(context));
            }
        }

        TextView csSymbol = view.findViewById(R.id.symbol);
        if (csSymbol != null)
            csSymbol.setText(pendingOrder.symbol);
        TextView csSymbolDescription = view.findViewById(R.id.symbol_description);
        if (csSymbolDescription != null && trade != null)
        {
            SymbolInfo symbolInfo = trade.symbolsInfo(pendingOrder.symbol);
            if (symbolInfo != null) {
                csSymbolDescription.setText(symbolInfo.description);
                symbolId = symbolInfo.id;
            } else {
                csSymbolDescription.setText(null);
            }
        }
        TextView csComment = view.findViewById(R.id.comment);
        View comment_row = view.findViewById(R.id.comment_row);
        if (TextUtils.isEmpty(pendingOrder.comment) && comment_row != null) {
            comment_row.setVisibility(View.GONE);
        } else if (csComment != null && comment_row != null) {
            csComment.setText(pendingOrder.comment);
            comment_row.setVisibility(View.VISIBLE);
        }
        profitView = view.findViewById(R.id.profit);
        // For orders the open price lives in the order block, so priceOpenView points there;
        // refreshValues writes "market" when the order has no positive price.
        priceOpenView = view.findViewById(R.id.order_price_open);
        volumeView = view.findViewById(R.id.order_volume);

        bindClick(R.id.button_delete_order);
        bindClick(R.id.button_order_modify);

        setViewVisibility(R.id.position_info, View.GONE);
        setViewVisibility(R.id.order_info, View.VISIBLE);
        setViewVisibility(R.id.button_copy, View.GONE);
        setViewVisibility(R.id.button_modify, View.GONE);
        setViewVisibility(R.id.button_close, View.GONE);
        setViewVisibility(R.id.button_close_by, View.GONE);
        setViewVisibility(R.id.action_panel, compactMode ? View.GONE: View.VISIBLE);

        // A missing terminal counts as trading not allowed, which hides both order buttons.
        boolean availableTrade = (trade != null && trade.tradeAllowed());
        setViewVisibility(R.id.button_delete_order,
                availableTrade && !compactMode ? View.VISIBLE: View.GONE);
        setViewVisibility(R.id.button_order_modify,
                availableTrade && !compactMode && pendingOrder.canModify ? View.VISIBLE : View.GONE);

        refreshValues();
        applyMarks(res);
        view.measure(0, 0);
        ViewGroup buttons_layout = view.findViewById(R.id.action_panel);
        adjustColumnWidths(buttons_layout, leftLayout, rightLayout);
    }

    /**
     * Builds the open position view. The action panel needs trading allowed, non-compact mode, a
     * non-asset position and canTrade. Within it, close and copy need canTrade, modify needs
     * canModify and close-by needs the terminal to report close-by as enabled for this position.
     */
    private void fillPositionDetails()
    {
        Terminal trade = Terminal.getInstance();
        View view = getContentView();
        Resources res = context.getResources();
        ViewGroup leftLayout = null;
        if (view != null) {
            leftLayout = view.findViewById(R.id.info_left);
        }
        ViewGroup rightLayout = null;
        if (view != null) {
            rightLayout = view.findViewById(R.id.info_right);
        }
        if (view == null ||  tradePosition == null || res == null)
            return;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (leftLayout != null) {
            leftLayout.removeAllViews();
            int color = tradeBlue;
            // Action 1 (sell) is red, anything else blue.
            if (tradePosition.action == 1)
                color = tradeRed;
            addInfoLine(leftLayout, inflater, res.getString(R.string.type), tradePosition.getAction().toUpperCase(), color);
            if (!tradePosition.isAsset && !compactMode) {
                addLine(leftLayout, inflater, res.getString(R.string.sl_trade),
                        formatValue(tradePosition.sl, tradePosition.digits));
            }
            addLine(leftLayout, inflater, res.getString(R.string.time), Formats.formatTime(tradePosition.date));
            // Asset positions show their open price as a line here because their position_info
            // block is hidden below.
            if (tradePosition.isAsset) {
                priceOpenView = addLine(leftLayout, inflater, res.getString(R.string.price_trade),
                        Formats.formatPrice(tradePosition.priceOpen, tradePosition.digits, 3));
            }
            if (compactMode && tradePosition.action <= 1 && !tradePosition.isAsset) {
                priceOpenView = addLine(leftLayout, inflater, res.getString(R.string.price_trade),
                        Formats.formatPrice(tradePosition.priceOpen, tradePosition.digits, 3));
            }
            if (!TextUtils.isEmpty(tradePosition.externalId))
                addLine(leftLayout, inflater, res.getString(R.string.external_id_trade), tradePosition.externalId);
        }
        if (rightLayout != null) {
            rightLayout.removeAllViews();
            if (!compactMode || tradePosition.action <= 1) {
                addLine(rightLayout, inflater, res.getString(R.string.volume_trade),
                        Formats.formatVolume(tradePosition.volume, true));
            }
            if (!tradePosition.isAsset) {
                if (!compactMode) {
                    addLine(rightLayout, inflater, res.getString(R.string.tp_trade),
                            formatValue(tradePosition.tp, tradePosition.digits));
                }
                addLine(rightLayout, inflater, res.getString(R.string.swap_trade),
                        formatValue(tradePosition.swap, tradePosition.digitsCurrency));
            }
            if (!compactMode || tradePosition.action <= 1) {
                // A zero id shows the em dash rather than "0" in the ticket line.
                if (tradePosition.id != 0)
                    addLine(rightLayout, inflater, res.getString(R.string.ticket), String.valueOf(tradePosition.id));
                else
                    addLine(rightLayout, inflater, res.getString(R.string.ticket), emDash);
            }
        }

        TextView csSymbol = view.findViewById(R.id.symbol);
        if (csSymbol != null) {
            if (!TextUtils.isEmpty(tradePosition.symbol))
                csSymbol.setText(tradePosition.symbol);
            else
                csSymbol.setText(tradePosition.getAction().toUpperCase());
        }
        TextView csSymbolDescription = view.findViewById(R.id.symbol_description);
        if (csSymbolDescription != null && trade != null)
        {
            SymbolInfo symbolInfo = trade.symbolsInfo(tradePosition.symbol);
            if (symbolInfo != null) {
                csSymbolDescription.setText(symbolInfo.description);
                symbolId = symbolInfo.id;
            } else {
                csSymbolDescription.setText(null);
            }
        }
        TextView csComment = view.findViewById(R.id.comment);
        View comment_row = view.findViewById(R.id.comment_row);
        if (TextUtils.isEmpty(tradePosition.comment) && comment_row != null) {
            comment_row.setVisibility(View.GONE);
        } else if (csComment != null && comment_row != null) {
            csComment.setText(tradePosition.comment);
            comment_row.setVisibility(View.VISIBLE);
        }
        profitView = view.findViewById(R.id.profit);
        priceOpenView = view.findViewById(R.id.price_open);
        priceCloseView = view.findViewById(R.id.price_close);
        indicatorView = view.findViewById(R.id.indicator);
        percentView = view.findViewById(R.id.percentage);
        // INVISIBLE keeps the view's space, but refreshValues sets this view's visibility again
        // right after, so its rule decides what is shown.
        if (tradePosition.profit == 0) {
            profitView.setVisibility(View.INVISIBLE);
        } else {
            profitView.setText(Formats.formatProfit(tradePosition.profit, tradePosition.digitsCurrency));
        }

        bindClick(R.id.button_close);
        bindClick(R.id.button_close_by);
        bindClick(R.id.button_modify);
        bindClick(R.id.button_copy);

        setViewVisibility(R.id.position_info, tradePosition.isAsset ? View.GONE : View.VISIBLE);
        setViewVisibility(R.id.order_info, View.GONE);
        setViewVisibility(R.id.button_copy, View.VISIBLE);
        setViewVisibility(R.id.button_order_modify, View.GONE);
        setViewVisibility(R.id.button_delete_order, View.GONE);

        // Close-by availability is only asked for when trading is allowed; otherwise both flags
        // stay false and every action button is hidden.
        boolean availableTrade = false;
        boolean hasHedged = false;

        if (trade != null && trade.tradeAllowed()) {
            availableTrade = true;
            hasHedged = trade.tradeIsCloseByEnabled(tradePosition.symbol, tradePosition.id);
        }

        // This overrides the VISIBLE set a few lines above, so the copy button depends on trading
        // being allowed, non-compact mode and canTrade.
        setViewVisibility(R.id.button_copy, availableTrade && !compactMode && tradePosition.canTrade ? View.VISIBLE: View.GONE);
        setViewVisibility(R.id.button_close, (availableTrade && !compactMode && tradePosition.canTrade) ? View.VISIBLE: View.GONE);
        setViewVisibility(R.id.button_close_by, (hasHedged && !compactMode && tradePosition.canTrade) ? View.VISIBLE: View.GONE);
        setViewVisibility(R.id.button_modify, (availableTrade && !compactMode && tradePosition.canModify)?
                View.VISIBLE : View.GONE);
        setViewVisibility(R.id.action_panel, (availableTrade && !compactMode && !tradePosition.isAsset && tradePosition.canTrade) ?
                View.VISIBLE : View.GONE);

        refreshValues();
        applyMarks(res);
        view.measure(0, 0);
        ViewGroup buttons_layout = view.findViewById(R.id.action_panel);
        adjustColumnWidths(buttons_layout, leftLayout, rightLayout);
    }

    /**
     * Sets visibility on a child of the content view by id, silently skipping a missing content
     * view or child.
     */
    private void setViewVisibility(int viewId, int visibility) {
        View view = getContentView();
        if (view == null)
            return;
        View mainView = view.findViewById(viewId);
        if (mainView != null)
            mainView.setVisibility(visibility);
    }

    /**
     * Returns the right edge of the text's bounds (left offset plus width) in the view's own
     * paint, or -1 when the view or text is missing; e.g. bounds from 2 to 50 give 48 + 2 = 50.
     */
    private int measureTextWidth(final TextView item, final String value)
    {
        if (item == null || value == null)
            return -1;
        Paint textPaint = item.getPaint();
        Rect bounds = new Rect();
        textPaint.getTextBounds(value, 0, value.length(), bounds);
        return bounds.width() + bounds.left;
    }

    /**
     * Re-reads live values for whichever item is set and writes them into the cached views.
     * Positions and orders are first passed to the terminal's update call, and their fields are
     * read afterwards. Profit is red when negative and blue for zero or positive. A missing
     * terminal skips everything, including history positions.
     */
    private void refreshValues()
    {
        TerminalTrade trade = Terminal.getInstance();
        if (trade == null)
            return;
        if (tradePosition != null) {
            trade.tradePositionUpdate(tradePosition);
            if (profitView != null) {
                profitView.setText(Formats.formatProfit(tradePosition.profit, tradePosition.digitsCurrency));
                if (tradePosition.profit < 0) {
                    profitView.setTextColor(tradeRed);
                } else {
                    profitView.setTextColor(tradeBlue);
                }
                // Asset positions and compact buy/sell positions hide profit; this decides the
                // visibility left by fillPositionDetails.
                if (tradePosition.isAsset || (compactMode && tradePosition.action <= 1))
                    profitView.setVisibility(View.GONE);
                else
                    profitView.setVisibility(View.VISIBLE);
            }
            if (priceOpenView != null)
                priceOpenView.setText(Formats.formatPrice(tradePosition.priceOpen, tradePosition.digits, 3));
            if (priceCloseView != null)
                priceCloseView.setText(Formats.formatPrice(tradePosition.priceClose, tradePosition.digits, 0));
            // The change is a percentage of the open price, e.g. open 1.1000 and close 1.1050 give
            // 100 * (1.004545 - 1) = 0.45%; assets pass false and hide the indicator.
            updateChangeIndicator(!tradePosition.isAsset,
                    100 * (tradePosition.priceClose / tradePosition.priceOpen - 1));
        }

        if (historyPosition != null) {
            if (profitView != null) {
                profitView.setText(Formats.formatProfit(historyPosition.profit, historyPosition.digitsCurrency));
                if (historyPosition.profit < 0) {
                    profitView.setTextColor(tradeRed);
                } else {
                    profitView.setTextColor(tradeBlue);
                }
            }
            if (priceOpenView != null)
                priceOpenView.setText(Formats.formatPrice(historyPosition.openPrice, historyPosition.digits, 0));
            if (priceCloseView != null)
                priceCloseView.setText(Formats.formatPrice(historyPosition.closePrice, historyPosition.digits, 0));
            // History positions always show the indicator when the change is non-zero, using their
            // close price against their open price.
            updateChangeIndicator(true, 100 * (historyPosition.closePrice / historyPosition.openPrice - 1));
        }

        if (pendingOrder != null) {
            trade.tradeOrderUpdate(pendingOrder);
            // For orders the profit view shows the order state text instead of money.
            if (profitView != null)
                profitView.setText(pendingOrder.getState());
            if (priceOpenView != null) {
                if (pendingOrder.priceOpen > 0)
                    priceOpenView.setText(Formats.formatPrice(pendingOrder.priceOpen, pendingOrder.digits, 0));
                else
                    priceOpenView.setText("market");
            }
            if (volumeView != null) {
                volumeView.setText(Formats.formatOrderVolume(pendingOrder.volumeInitial, pendingOrder.volumeCurrent));
            }
            if (orderPriceView != null) {
                orderPriceView.setText(Formats.formatPrice(pendingOrder.priceCurrent, pendingOrder.digits, 0));
            }
        }
    }

    /**
     * Positive changes show the growth icon and colour, negative ones the falling icon and colour
     * with a leading minus, e.g. -0.4545 prints "-0.45%". Zero, an unavailable change or NaN
     * (which fails both comparisons) hides the icon while keeping its space and clears the text.
     */
    private void updateChangeIndicator(boolean available, double priceChangePercent) {
        if (percentView != null && indicatorView != null) {
            if (available && priceChangePercent > 0) {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.setImageDrawable(growthIcon);
                percentView.setTextColor(growthColor);
                percentView.setText(percentFormat.format(priceChangePercent) + "%");
            } else if (available && priceChangePercent < 0) {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.setImageDrawable(fallingIcon);
                percentView.setTextColor(fallingColor);
                percentView.setText(percentFormat.format(priceChangePercent) + "%");
            } else {
                indicatorView.setVisibility(View.INVISIBLE);
                percentView.setText(null);
            }
        }

    }

    /**
     * Makes each info column half the width of the visible buttons when that is wider than the
     * widest info line. E.g. three visible 120 px buttons with 16 px padding sum to 408, half is
     * 204, minus 8+8 centre padding gives 188, and with maxLineWidth 166 both columns become 188
     * px. It relies on the measure done just before, and with all buttons hidden the result is
     * negative and nothing changes.
     */
    private void adjustColumnWidths(ViewGroup buttons_layout, ViewGroup left_layout, ViewGroup right_layout)
    {
        View view = getContentView();
        if (view == null)
            return;
        if (buttons_layout == null || left_layout == null || right_layout == null)
            return;
        View center = view.findViewById(R.id.content_center);
        if (center == null)
            return;
        int buttons_width = 0;
        for (int i = 0; i < buttons_layout.getChildCount(); i++) {
            View child = buttons_layout.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE)
                buttons_width += child.getMeasuredWidth() + padding;
        }
        // maxLineWidth is not updated here, so a later addInfoLine compares against the line width
        // only.
        int new_width = buttons_width / 2 - center.getPaddingRight() - center.getPaddingLeft();
        if(new_width>maxLineWidth){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    new_width, ViewGroup.LayoutParams.WRAP_CONTENT);
            left_layout.setLayoutParams(params);
            right_layout.setLayoutParams(params);
        }
    }

    /**
     * The event type is compared with the symbol id, so only updates for this item's symbol
     * refresh the values, and compact popups never refresh live.
     */
    @Override
    public void onEvent(int type, int tag, Object data)
    {
        if (type == symbolId && !compactMode) {
            refreshValues();
        }
    }

    /**
     * Each show method clears the other item fields before filling, which the refresh and click
     * branches depend on; the popup must still be shown with showAsDropDown afterwards.
     */
    public void showDeal(TradeDeal deal, boolean isMiniMode)
    {
        this.tradePosition = null;
        this.historyPosition = null;
        this.deal = deal;
        this.pendingOrder = null;
        compactMode = isMiniMode;
        fillDealDetails();
    }

    public void showOrder(TradeOrder order, boolean isMiniMode)
    {
        this.tradePosition = null;
        this.historyPosition = null;
        this.deal = null;
        this.pendingOrder = order;
        compactMode = isMiniMode;
        fillOrderDetails();
    }

    /**
     * History positions are always shown in compact mode, whatever the caller's layout.
     */
    public void showHistoryPosition(HistoryPosition position)
    {
        this.tradePosition = null;
        this.historyPosition = position;
        this.deal = null;
        this.pendingOrder = null;
        compactMode = true;
        fillHistoryDetails();
    }

    public void showPosition(TradePosition position, boolean isMiniMode)
    {
        this.tradePosition = position;
        this.historyPosition = null;
        this.deal = null;
        this.pendingOrder = null;
        compactMode = isMiniMode;
        fillPositionDetails();
    }

    /**
     * Runs the handler for the tapped button using the current position's symbol and id or the
     * order number, then dismisses the popup on every click, including ids that match no case.
     */
    @Override
    public void onClick(View v)
    {
        if (tradePosition != null) {
            switch (v.getId()) {
                case R.id.button_close:
                    closeHandler.onClose(tradePosition.symbol, tradePosition.id);
                    break;
                case R.id.button_close_by:
                    closeByHandler.onCloseBy(tradePosition.symbol, tradePosition.id);
                    break;
                case R.id.button_modify:
                    modifyHandler.onModify(tradePosition.symbol, tradePosition.id);
                    break;
                case R.id.button_copy:
                    copyHandler.onCopy(tradePosition.symbol, tradePosition.id);
                    break;
            }
        }
        if (pendingOrder != null) {
            switch (v.getId()) {
                case R.id.button_order_modify:
                    orderModifyHandler.onOrderModify(pendingOrder.order);
                    break;
                case R.id.button_delete_order:
                    deleteOrderHandler.onOrderDelete(pendingOrder.order);
                    break;
            }
        }
        dismiss();
    }

    /**
     * Ends the subscription made in showAsDropDown, so a dismissed popup no longer refreshes on
     * events.
     */
    @Override
    public void onDismiss()
    {
        Publisher.unsubscribe(19, this);
    }

    /**
     * Consumes outside touches after dismissing; all other touches return false so the popup
     * window handles them normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if ((event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * When the anchor is shorter than the requested vertical offset, the offset is adjusted by the
     * popup's height and the top mark is shown. E.g. yoff -200 with content height 100: delta =
     * 200 - 2 * (100 + 20) = -40, so yoff becomes -240, then -140 after adding the height. With
     * yoff -300, delta is 60 and only the height is added, giving -200.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (anchor.getMeasuredHeight() < Math.abs(yoff)) {
            View view = getContentView();
            if (view != null) {
                int delta = Math.abs(yoff) - 2 * (view.getMeasuredHeight() + 5 * 4);
                if (delta < 0)
                    yoff += delta;
                yoff += view.getMeasuredHeight();
                setMarkVisibility(1);
            }
        }
        super.showAsDropDown(anchor, xoff, yoff);
        // Hides the soft keyboard for the anchor's window so it does not cover the popup;
        // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
        Context context = anchor.getContext();
        if (context != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(anchor.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Subscribing after showing pairs with the unsubscribe in onDismiss.
        Publisher.subscribe(19, this);
    }

    /**
     * Draws the small arc mark at the top or bottom edge of the popup. The curve comes from a
     * table of heights, one per pixel column, computed once for the device density.
     */
    private static class ArcMarkDrawable extends Drawable
    {
        /**
         * At density 2 the mark is 10 px tall and 36 px wide, and angleStep is 2π/36, i.e. 10
         * degrees per column.
         */
        private static final float segmentLength = 5f * DeviceInfo.getDensity();
        private static final float arcWidth = 18f * DeviceInfo.getDensity();
        private static final float angleStep = (float)(2 * Math.PI / arcWidth);
        // half cosine wave used to draw the mark outline
        private static final float waveTable[] = new float[(int)arcWidth];
        static {
            // Heights run from 0 at i = 0 (cos(-π) = -1) up to segmentLength at the middle column
            // (cos(0) = 1); the last entry is left at Java's default 0, matching the curve's
            // start.
            for (int i = 0; i < waveTable.length - 1; i++) {
                double middle = -Math.PI + i * angleStep;
                waveTable[i] = (float)(segmentLength / 2 * (1 + Math.cos(middle)));
            }
        }

        private final int direction;
        private final Paint paint = new Paint();
        private final int strokeColor;
        private final int shadowColor;

        private ArcMarkDrawable(int direction, int strokeColor, int shadowColor)
        {
            this.direction = direction;
            this.strokeColor = strokeColor;
            this.shadowColor = shadowColor;
        }

        /**
         * Stroke width is one density unit, i.e. 1 dp.
         */
        @Override
        public void draw(Canvas canvas)
        {
            Rect bounds = getBounds();
            paint.setColor(strokeColor);
            paint.setStrokeWidth(DeviceInfo.getDensity());
            // The first pass joins each column to its mirror column in the stroke colour, covering
            // the bump; for the top mark heights are measured up from the bounds' bottom, so the
            // bump is flipped.
            if (direction == Gravity.BOTTOM) {
                for (int x = 0; x < waveTable.length; x++) {
                    int x2 = waveTable.length - 1 - x;
                    canvas.drawLine(x, waveTable[x], x2, waveTable[x2], paint);
                }
            } else {
                for (int x = 0; x < waveTable.length; x++) {
                    int x2 = waveTable.length - 1 - x;
                    canvas.drawLine(x, bounds.height() - waveTable[x], x2, bounds.height() - waveTable[x2], paint);
                }
            }
            // The second pass traces the curve through consecutive columns in the shadow colour
            // with anti-aliasing, giving a smooth outline over the chords.
            paint.setColor(shadowColor);
            paint.setAntiAlias(true);
            if (direction == Gravity.BOTTOM) {
                for (int x = 1; x < waveTable.length; x++) {
                    canvas.drawLine(x - 1, waveTable[x - 1], x, waveTable[x], paint);
                }
            } else {
                for (int x = 1; x < waveTable.length; x++) {
                    canvas.drawLine(x - 1, bounds.height() - waveTable[x - 1], x, bounds.height() - waveTable[x], paint);
                }
            }
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Alpha and colour filter go to the shared paint; draw changes only its colour and stroke
         * width, so the colour filter carries over to later draws.
         */
        @Override
        public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            paint.setColorFilter(cf);
        }
    }
}
