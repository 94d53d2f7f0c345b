/*
 * Draws a market depth book as a custom view in three equal columns: volume bars and volumes on
 * the left, prices in the middle, and order labels between sell and buy icons on the right.
 * setData supplies the rows and their largest volume, which scales the bars, while a refresh
 * throttled to 100 ms reloads the terminal's trade orders so that rows at a pending order's price
 * show its label. Pressing an icon highlights the row, and releasing on the same icon and row
 * sends an order at that row's price through the BookDataSource. Nothing is drawn until the view
 * has a size, a non-zero row height and non-empty rows.
 */
package net.syronix.metatrader5.ui.books;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.terminal.TerminalTrade;
import net.syronix.metatrader5.types.RowBook;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeOrder;
import net.syronix.metatrader5_plus.R;

import unnamed.DeviceInfo;
import unnamed.Formats;
import unnamed.VolumeUtils;
import unnamed.RoundingUtils;

public class BooksView extends View {
    /**
     * Label prefixes picked by index in getOrderLabel: order type 2 uses index 4, type 3 uses 2,
     * type 4 uses 5 and type 5 uses 3; the last entry is only the switch default.
     */
    private static final String[] ORDER_LABELS = new String[]{
            "sl",
            "tp",
            "SL",
            "SS",
            "BL",
            "BS",
            "N/A"
    };

    /**
     * Drawable state sets that show the sell and buy icons as enabled or disabled; a negated
     * attribute means "not enabled" in Android state matching.
     */
    private static final int[] STATE_ACTIVE = new int[]{
            android.R.attr.state_enabled
    };

    private static final int[] STATE_INACTIVE = new int[]{
            -android.R.attr.state_enabled
    };

    private RowBook[] rows;                 // Book data
    /**
     * Zero when rows are null or no volume is positive, which makes onDraw skip all bars.
     */
    private double maxVolume = 0;           // Max volume

    private Paint linePaint;
    private Paint fillPaint;

    private Paint textPaint;
    /**
     * Base text size in pixels, 14sp once resources load; volume text may be shrunk from this per
     * row, while prices always use it.
     */
    private float textSize = 1.f;
    private Paint orderTextPaint;
    private final Rect textBounds = new Rect();

    private int buyTextColor;
    private int sellTextColor;

    private int askSeparatorColor;
    private int bidSeparatorColor;
    private int askHighlightColor;
    private int bidHighlightColor;
    private int askSeparatorHighlightColor;
    private int bidSeparatorHighlightColor;
    private int orderSlColor;
    private int orderBsColor;
    private int sltpBackgroundColor;
    private int separatorColor;

    private LinearGradient askGradient;
    private int askGradientStart;
    private int askGradientEnd;

    private LinearGradient bidGradient;
    private int bidGradientStart;
    private int bidGradientEnd;

    private Drawable sellIcon;
    private Drawable buyIcon;
    /**
     * Width of each icon hit zone at the two ends of the right column, 30dp.
     */
    private int markerWidth;

    private BookDataSource dataSource;

    private int rowHeight = 0;
    private boolean fillHeight;

    /**
     * Bit 0 set means units mode; toggleUnitsMode flips it.
     */
    private int displayFlags = 0;

    /**
     * Number of presses not yet released; while above zero, order reloads skip their redraw, and
     * the highlight is cleared only when it returns to zero.
     */
    private int pressDepth = 0;
    /**
     * Pressed row relative to the middle of the book (row index minus rows.length / 2), or
     * Integer.MIN_VALUE when nothing is pressed.
     */
    private int selectedRow = Integer.MIN_VALUE;
    /**
     * Zone that hitTestZone returned at ACTION_DOWN; the release must land in the same zone to
     * place an order.
     */
    private int touchZone = 0;
    private int pressedColor = 0;

    /**
     * Refilled in place by loadTradeOrders and scanned by getOrderLabel and getOrderColor for
     * every row drawn.
     */
    private final List<TradeOrder> tradeOrders = new ArrayList<>();

    /**
     * Set while a delayed load is posted, so scheduleRefresh posts at most one at a time.
     */
    private boolean refreshPending = false;
    private long lastRefreshTime = System.currentTimeMillis();

    /**
     * Created with the constructing thread's looper, so delayed loads run on that thread.
     */
    private final Handler refreshHandler = new Handler();

    public BooksView(Context context, AttributeSet attribute_set) {
        super(context, attribute_set);
        initResources(context);
    }

    public BooksView(Context context, AttributeSet attribute_set, int def_style_attr) {
        super(context, attribute_set, def_style_attr);
        initResources(context);
    }

    /**
     * Paints the right column: the press highlight, then for each row the sell and buy icons at
     * both ends and, between them, either the order label for the row's price or a short
     * horizontal bar when no order matches. Rows are placed by their index in the rows array.
     */
    private void drawOrderMarkers(Canvas canvas) {
        if (dataSource == null || rows == null) {
            return;
        }

        if (sellIcon == null || buyIcon == null) {
            return;
        }

        // The right column starts at two thirds of the width; x centres an icon inside its
        // markerWidth zone, e.g. markerWidth 90 and an icon 48 wide give a 21 px inset.
        int xOffset = getWidth() * 2 / 3;
        int iw = sellIcon.getIntrinsicWidth();
        int ih = sellIcon.getIntrinsicHeight();
        int x = (markerWidth - iw) / 2;

        // Icons look disabled while the trade volume is not positive, matching onTouchEvent, which
        // only registers presses when it is positive.
        if (dataSource.getTradeVolume() > 0) {
            sellIcon.setState(STATE_ACTIVE);
            buyIcon.setState(STATE_ACTIVE);
        } else {
            sellIcon.setState(STATE_INACTIVE);
            buyIcon.setState(STATE_INACTIVE);
        }

        //  Draw button press
        if (selectedRow != Integer.MIN_VALUE) {
            // Converts the centre-relative selectedRow back to a row index: with 10 rows and
            // selectedRow 2, y is 7.
            int y = selectedRow + rows.length / 2;
            fillPaint.setColor(pressedColor);
            canvas.drawRect(
                    xOffset, y * rowHeight,
                    getWidth(), y * rowHeight + rowHeight, fillPaint
            );
        }

        //  Draw icons
        for (int i = 0; i < rows.length; i++) {
            RowBook row = rows[i];
            if (row == null) {
                continue;
            }

            if (isEnabled()) {
                // Both icons are centred vertically in row i; when the view is disabled no icons
                // are drawn at all.
                sellIcon.setBounds(xOffset + x, i * rowHeight + (rowHeight - ih) / 2, xOffset + iw + x, i * rowHeight + (rowHeight - ih) / 2 + ih);
                sellIcon.draw(canvas);
                buyIcon.setBounds(getWidth() - iw - x, i * rowHeight + (rowHeight - ih) / 2, getWidth() - x, i * rowHeight + (rowHeight - ih) / 2 + ih);
                buyIcon.draw(canvas);
            }

            String text = getOrderLabel(row);
            if (text == null) {
                fillPaint.setColor(sltpBackgroundColor);
                int yCenter = i * rowHeight + rowHeight / 2;
                // The placeholder bar is 20dp wide and 2dp tall, centred horizontally in the right
                // column and vertically in the row.
                int barWidth = (int) DeviceInfo.dpToPx(20);
                float markerColumnWidth = getWidth() / 3.0f;
                canvas.drawRect(
                        xOffset + (markerColumnWidth - barWidth) / 2.0f, yCenter - DeviceInfo.dpToPx(1),
                        getWidth() - (markerColumnWidth - barWidth) / 2.0f, yCenter + DeviceInfo.dpToPx(1), fillPaint
                );
            } else {
                int maxWidth = getWidth() / 3;
                // The label may use the column width minus both icon zones; longer text is cut
                // with an ellipsis at the end.
                text = TextUtils.ellipsize(text, new TextPaint(orderTextPaint), maxWidth - markerWidth * 2, TextUtils.TruncateAt.END).toString();
                orderTextPaint.getTextBounds(text, 0, text.length(), textBounds);
                orderTextPaint.setColor(getOrderColor(row));
                // Centred horizontally in the right column; the baseline offset centres the text
                // bounds' height within the row.
                canvas.drawText(
                        text, 0, text.length(), xOffset + (maxWidth - textBounds.width()) / 2.0f,
                        i * rowHeight + rowHeight - (rowHeight - textBounds.height()) / 2.0f, orderTextPaint
                );
            }
        }
    }

    /**
     * Fills the rectangle when boxFill is given and strokes its four edges when boxLine is given;
     * either paint may be null.
     */
    private void drawBox(Canvas canvas, float left, float top, float right, float bottom, Paint boxFill, Paint boxLine) {
        if (boxFill != null) {
            canvas.drawRect(left, top, right, bottom, boxFill);
        }
        if (boxLine != null) {
            canvas.drawLine(left, top, right, top, boxLine);
            canvas.drawLine(left, bottom, right, bottom, boxLine);

            canvas.drawLine(left, top, left, bottom, boxLine);
            canvas.drawLine(right, top, right, bottom, boxLine);
        }
    }

    /**
     * Draws each row's volume right-aligned in the left column and its price centred across the
     * view, at the row's index in the rows array.
     */
    private void drawVolumesAndPrices(Canvas canvas) {
        if (dataSource == null || rows == null) {
            return;
        }
        int symbolDigits = dataSource.getDigits();

        //  Draw text
        for (int i = 0; i < rows.length; i++) {
            RowBook row = rows[i];
            if (row == null) {
                continue;
            }

            String volumeText = formatVolume(row.volume);
            String priceText = Formats.formatPrice(row.price, symbolDigits, 0);

            // The volume may use the left column minus 5dp padding on each side; wider text is
            // scaled down, e.g. 120 px of text in 100 px of room is drawn at 100/120 of textSize.
            int maxTextWidth = (int) (getWidth() / 3 - DeviceInfo.dpToPx(5) * 2);
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(volumeText, 0, volumeText.length(), textBounds);

            if (textBounds.width() > maxTextWidth) {
                float scale = (float) maxTextWidth / textBounds.width();
                textPaint.setTextSize(textSize * scale);
            } else {
                textPaint.setTextSize(textSize);
            }

            textPaint.getTextBounds(volumeText, 0, volumeText.length(), textBounds);

            // A volume that formats as "0" leaves its cell blank.
            if (!"0".equals(volumeText)) {
                canvas.drawText(
                        volumeText, getWidth() / 3.0f - textBounds.width() - DeviceInfo.dpToPx(5),
                        i * rowHeight + rowHeight - (rowHeight - textBounds.height()) / 2.0f, textPaint);
            }

            // Reset after the volume step may have shrunk it, so prices always use the full size.
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(priceText, 0, priceText.length(), textBounds);
            canvas.drawText(priceText, (getWidth() - textBounds.width()) / 2.0f,
                    i * rowHeight + rowHeight - (rowHeight - textBounds.height()) / 2.0f, textPaint);
        }
    }

    /**
     * Format volume
     */
    private String formatVolume(long volume) {
        // Expects dataSource to be non-null. Its caller checks it first.
        StringBuilder stringBuilder = new StringBuilder();
        SymbolInfo symbol = dataSource.getSymbolInfo();
        // Non-forex symbols, or no symbol info, show the plain volume; forex shows it unchanged in
        // units mode and divided by tradeContractSize otherwise, e.g. a converted volume of 100000
        // with contract size 100000 shows 1.
        if (symbol == null || !symbol.isForex()) {
            Formats.appendDouble(stringBuilder, VolumeUtils.toDouble(volume));
        } else {
            if (isUnitsMode()) {
                Formats.appendDouble(stringBuilder, VolumeUtils.toDouble(volume));
            } else {
                Formats.appendDouble(
                        stringBuilder,
                        VolumeUtils.toDouble(volume) / symbol.tradeContractSize
                );
            }
        }
        return stringBuilder.toString();
    }

    /**
     * For forex, units mode converts to contract units. In the other mode the raw volume is shown,
     * which is the reverse of formatVolume.
     */
    private String formatOrderVolume(long volume) {
        StringBuilder stringBuilder = new StringBuilder();
        // Expects dataSource to be non-null; its only caller, getOrderLabel, tests it before
        // calling.
        SymbolInfo symbol = dataSource.getSymbolInfo();
        if (symbol == null || !symbol.isForex()) {
            Formats.appendDouble(stringBuilder, VolumeUtils.toDouble(volume));
        } else {
            if (isUnitsMode()) {
                Formats.appendVolume(stringBuilder, VolumeUtils.toContractUnits(volume, symbol.tradeContractSize), true);
            } else {
                Formats.appendDouble(stringBuilder, VolumeUtils.toDouble(volume));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Gets active area
     */
    private int hitTestZone(int x) {
        // Zone 1 is the first markerWidth pixels of the right column (sell icon), zone 2 the last
        // markerWidth pixels (buy icon), and 0 is anywhere else; with width 900 and markerWidth
        // 90, zone 1 spans 600 to 690 and zone 2 spans 810 to 900.
        int xOffset = getWidth() * 2 / 3;
        if (xOffset <= x && x <= (xOffset + markerWidth)) {
            return 1;
        } else if ((getWidth() - markerWidth) <= x && x <= getWidth()) {
            return 2;
        }
        return 0;
    }

    private int getOrderColor(RowBook row) {
        if (row == null) {
            return Color.BLACK;
        }

        // The order that gives the label gives the colour: as in getOrderLabel, only orders in
        // state 1 or 3 count, at their rounded price, and the last match wins.
        int color = Color.BLACK;
        for (int i = 0; i < tradeOrders.size(); i++) {
            TradeOrder order = tradeOrders.get(i);
            if (order.state != 1 && order.state != 3) {
                continue;
            }
            if (dataSource != null && RoundingUtils.round(order.priceOpen, order.digits) == row.price && order.symbol.equals(dataSource.getSymbol())) {

                // Types 2 and 4 take the buy text colour and types 3 and 5 the sell colour; any
                // other type at the price leaves the colour as it was.
                switch (order.type) {
                    case 2:
                    case 4:
                        color = buyTextColor;
                        break;

                    case 3:
                    case 5:
                        color = sellTextColor;
                        break;
                }
            }
        }

        return color;
    }

    /**
     * Gets the order label for the row
     */
    private String getOrderLabel(RowBook row) {
        // Scans every order, keeping only states 1 and 3 and types 2 to 5; of those on the data
        // source's symbol whose rounded price equals the row's price, the last one gives the
        // result, its label prefix plus its formatted current volume, e.g. a type 2 order yields
        // "BL" followed by its volume.
        String orderLabel = null;
        if (tradeOrders == null) {
            return null;
        }

        for (int i = 0; i < tradeOrders.size(); i++) {
            TradeOrder order = tradeOrders.get(i);

            if (order.state != 1 &&
                    order.state != 3) {
                continue;
            }

            switch (order.type) {
                case 2:
                case 3:
                case 4:
                case 5:
                    break;

                default:
                    continue;
            }

            // Round the order price to its digits
            double price = RoundingUtils.round(order.priceOpen, order.digits);
            int labelIndex;

            switch (order.type) {
                case 2:
                    labelIndex = 4;
                    break;

                case 3:
                    labelIndex = 2;
                    break;

                case 4:
                    labelIndex = 5;
                    break;

                case 5:
                    labelIndex = 3;
                    break;

                default:
                    labelIndex = 6;
                    break;
            }

            // Exact double comparison, so the rounded order price and row.price must be identical
            // values.
            if (dataSource != null && price == row.price && order.symbol.equals(dataSource.getSymbol())) {
                orderLabel = ORDER_LABELS[labelIndex] + " " + formatOrderVolume(order.volumeCurrent);
            }
        }

        return orderLabel;
    }

    /**
     * Inits colors and some other resources
     */
    private void initResources(Context context) {
        linePaint = new Paint();
        linePaint.setAntiAlias(false);
        linePaint.setStrokeWidth(1.f);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(false);
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL);

        Resources r = context.getResources();
        // Without resources only the line and fill paints are set up; colours stay 0 and the text
        // paints, icons and markerWidth stay unset.
        if (r == null) {
            return;
        }
        askSeparatorColor = r.getColor(R.color.books_row_ask_separator);
        bidSeparatorColor = r.getColor(R.color.books_row_bid_separator);
        askHighlightColor = r.getColor(R.color.books_row_ask_highlight);
        bidHighlightColor = r.getColor(R.color.books_row_bid_highlight);
        askSeparatorHighlightColor = r.getColor(R.color.books_row_ask_separator_highlight);
        bidSeparatorHighlightColor = r.getColor(R.color.books_row_bid_separator_highlight);
        orderSlColor = r.getColor(R.color.books_order_SL);
        orderBsColor = r.getColor(R.color.books_order_BS);
        sltpBackgroundColor = r.getColor(R.color.books_sltp_background);
        separatorColor = r.getColor(R.color.books_separator);

        buyTextColor = r.getColor(R.color.books_order_buy_text);
        sellTextColor = r.getColor(R.color.books_order_sell_text);

        askGradientStart = r.getColor(R.color.books_ask_grad_start);
        askGradientEnd = r.getColor(R.color.books_ask_grad_end);
        bidGradientStart = r.getColor(R.color.books_bid_grad_start);
        bidGradientEnd = r.getColor(R.color.books_bid_grad_end);

        // Line width follows screen density, e.g. 480 dpi / 160 gives 3 px.
        float density = r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        linePaint.setStrokeWidth(density); // default is 1

        textPaint = new Paint();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // Book text is 14sp and order labels 12sp, converted to pixels with scaledDensity so they
        // follow the user's font scale.
        textSize = displayMetrics != null ? 14.f * displayMetrics.scaledDensity : 14.f;
        textPaint.setTextSize(textSize);
        textPaint.setColor(r.getColor(R.color.books_text));
        textPaint.setAntiAlias(true);

        orderTextPaint = new Paint();
        if (displayMetrics != null) {
            orderTextPaint.setTextSize(12 * displayMetrics.scaledDensity);
        }
        orderTextPaint.setAntiAlias(true);

        sellIcon = r.getDrawable(R.drawable.ic_dir_down);
        sellIcon.setTint(r.getColor(R.color.book_sell_selector));

        buyIcon = r.getDrawable(R.drawable.ic_dir_up);
        buyIcon.setTint(r.getColor(R.color.book_buy_selector));

        markerWidth = (int) DeviceInfo.dpToPx(30);
    }

    /**
     * Whether the row lies in the lower half of the book
     */
    private boolean isLowerHalf(int rowIndex) {
        // Rows from rows.length / 2 onward count as the lower half: with 10 rows that is indices 5
        // to 9, with 7 rows indices 3 to 6.
        return rowIndex >= rows.length / 2;
    }

    /**
     * Place order at the row's price
     */
    private void placeBuyOrder(int rowIndex) {
        if (rowIndex < 0 || rows.length <= rowIndex) {
            return;
        }
        if (dataSource == null) {
            return;
        }
        RowBook row = rows[rowIndex];
        if (row == null) {
            return;
        }

        // The order type depends on the row's half: 2 in the lower half, 4 in the upper; the price
        // is the row's own price and the last argument is 0.0.
        int type = isLowerHalf(rowIndex) ?
                2 :
                4;
        dataSource.placeOrder(
                getContext(),
                type,
                row.price,
                0.0
        );
    }

    /**
     * Place order at the row's price
     */
    private void placeSellOrder(int rowIndex) {
        if (rowIndex < 0 || rows.length <= rowIndex) {
            return;
        }
        if (dataSource == null) {
            return;
        }
        RowBook row = rows[rowIndex];
        if (row == null) {
            return;
        }

        // Mirrors placeBuyOrder for the sell side: type 5 in the lower half, 3 in the upper.
        int type = isLowerHalf(rowIndex) ?
                5 :
                3;

        dataSource.placeOrder(
                getContext(),
                type,
                row.price,
                0.0
        );
    }

    /**
     * Reloads trade orders from the terminal
     */
    private void loadTradeOrders() {
        TerminalTrade trade = Terminal.getInstance();
        // With no terminal nothing changes, so refreshPending and lastRefreshTime keep their
        // previous values.
        if (trade == null) {
            return;
        }
        tradeOrders.clear();
        trade.tradeOrdersGet(tradeOrders);
        // During a press the redraw is skipped; the release in onTouchEvent redraws once
        // pressDepth is back to zero.
        if (pressDepth == 0) {
            invalidate();
        }
        // Stamping the time and clearing the flag lets scheduleRefresh load or post again.
        lastRefreshTime = System.currentTimeMillis();
        refreshPending = false;
    }

    /**
     * @return Flag, whether units mode is currently enabled
     */
    public boolean isUnitsMode() {
        // Units mode is bit 0 of displayFlags.
        return (displayFlags & 0x01) != 0;
    }

    /**
     * Set data to view
     */
    public void setData(RowBook[] rows, boolean fillHeight) {
        this.rows = rows;
        // The largest row volume becomes the full bar width in onDraw; null rows are skipped.
        maxVolume = 0;
        this.fillHeight = fillHeight;

        // Find max volume
        if (rows != null) {
            for (RowBook row : rows) {
                if (row != null && maxVolume < row.volume) {
                    maxVolume = row.volume;
                }
            }
        }

        // Load orders and schedule refresh orders once per 100ms
        scheduleRefresh();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height;
        float gradientOffset;

        // Nothing is drawn until rows exist, onSizeChanged has built both gradients and a row
        // height has been set.
        if (rows == null || rows.length == 0) {
            return;
        }

        if (askGradient == null || bidGradient == null) {
            return;
        }

        if (rowHeight == 0) {
            return;
        }
        int count = rows.length;
        int barColumnWidth = getWidth() / 3;
        int markerOffset = getWidth() * 2 / 3;

        //  Remove empty space to center
        height = getHeight();
        // Centres the rows vertically, e.g. height 500 with 10 rows of 40 px gives a 50 px top
        // margin; with fillHeight they start at the top. The translate also shifts the text and
        // markers drawn afterwards.
        float fTop = (height - rowHeight * count) / 2.f;
        if (fillHeight) {
            fTop = 0;
        }
        canvas.translate(0, fTop);

        List<RowBook> asks = new ArrayList<>();
        List<RowBook> shared = new ArrayList<>();
        List<RowBook> bids = new ArrayList<>();
        // Rows are grouped by type: 0 are shared rows, 1 and 3 asks, 2 and 4 bids, and other types
        // get no bars. Asks stack from the top, then shared rows, then bids.
        for (RowBook row : rows) {
            if (row == null) {
                continue;
            }
            switch (row.type) {
                case 0:
                    shared.add(row);
                    break;
                case 2:
                case 4:
                    bids.add(row);
                    break;
                case 1:
                case 3:
                    asks.add(row);
                    break;
                default:
                    break;
            }
        }

        // With no positive volume, only text and markers are drawn.
        if (maxVolume > 0) {
            // Draw asks
            for (int i = 0; i < asks.size(); i++) {

                // The last ask, next to the shared rows, gets the solid highlight colour; the
                // others use the gradient.
                if (i == asks.size() - 1) {
                    fillPaint.setColor(askHighlightColor);
                    fillPaint.setShader(null);
                    linePaint.setColor(askSeparatorHighlightColor);
                } else {
                    fillPaint.setShader(askGradient);
                    linePaint.setColor(askSeparatorColor);
                }

                RowBook row = asks.get(i);
                if (row != null) {
                    // Ask bars are right-aligned in the left column with width proportional to
                    // volume: width 300 gives a 100 px column, and half of maxVolume starts the
                    // bar at 50.
                    gradientOffset = (float) (barColumnWidth * (1.0 - (row.volume / maxVolume)));
                    drawBox(
                            canvas, gradientOffset, i * rowHeight, barColumnWidth, i * rowHeight + rowHeight,
                            fillPaint, linePaint
                    );

                    // The row's price cell is filled with the same paint as its bar.
                    drawBox(
                            canvas, barColumnWidth, i * rowHeight, markerOffset, i * rowHeight + rowHeight,
                            fillPaint, linePaint
                    );
                }
            }
            // Shared
            linePaint.setColor(separatorColor);
            // Separator across the right column only, at the boundary between asks and shared
            // rows.
            canvas.drawLine(markerOffset, asks.size() * rowHeight, getWidth(), asks.size() * rowHeight, linePaint);

            int sharedOffset = asks.size();
            for (int i = 0; i < shared.size(); i++) {
                int y = sharedOffset + i;
                // Draw outline
                linePaint.setColor(separatorColor);
                // Shared rows get only an outline around their price cell, with no fill.
                drawBox(
                        canvas, barColumnWidth, y * rowHeight, markerOffset, y * rowHeight + rowHeight,
                        null, linePaint
                );
            }

            // Draw bids
            int startY = asks.size() + shared.size();
            // Draw separator after the shared rows
            linePaint.setColor(separatorColor);
            canvas.drawLine(markerOffset, startY * rowHeight, getWidth(), startY * rowHeight, linePaint);
            for (int i = 0; i < bids.size(); i++) {
                // The first bid, next to the shared rows, is highlighted like the last ask.
                if (i == 0) {
                    fillPaint.setColor(bidHighlightColor);
                    fillPaint.setShader(null);
                    linePaint.setColor(bidSeparatorHighlightColor);
                } else {
                    fillPaint.setShader(bidGradient);
                    linePaint.setColor(bidSeparatorColor);
                }

                RowBook row = bids.get(i);
                if (row != null) {
                    // Bid bars start at the same volume-scaled offset as asks but run to the right
                    // column's edge, covering the price column too.
                    gradientOffset = (float) ((1.0 - (row.volume / maxVolume)) * barColumnWidth);
                    int y = startY + i;
                    drawBox(
                            canvas, gradientOffset, y * rowHeight, markerOffset, y * rowHeight + rowHeight,
                            fillPaint, linePaint
                    );

                    drawBox(
                            canvas, barColumnWidth, y * rowHeight, markerOffset, y * rowHeight + rowHeight,
                            fillPaint, linePaint
                    );
                }
            }
        }

        // Clears the shader so the fill paint draws plain colours in drawOrderMarkers.
        fillPaint.setShader(null);

        drawVolumesAndPrices(canvas);
        drawOrderMarkers(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both gradients span the left two thirds and mirror beyond; since they depend on the
        // width, they are rebuilt on every resize.
        askGradient = new LinearGradient(0, 0, w * 2 / 3, 0, askGradientStart, askGradientEnd, Shader.TileMode.MIRROR);
        bidGradient = new LinearGradient(0, 0, w * 2 / 3, 0, bidGradientStart, bidGradientEnd, Shader.TileMode.MIRROR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, including null events, a disabled view and missing rows.
        if (event == null) {
            return true;
        }

        if (rows == null || !isEnabled()) {
            return true;
        }

        // As in onDraw, rows that fill the height start at the top.
        float topOffset = fillHeight ? 0 : (getHeight() - rowHeight * rows.length) / 2.0f;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A press outside both icon zones stops here without selecting a row.
            touchZone = hitTestZone((int) event.getX());
            if (touchZone == 0) {
                return true;
            }

            // Only when the trade volume is positive
            if (dataSource != null && dataSource.getTradeVolume() > 0) {
                // Row index from the touch y; indices past either end clear the selection. A valid
                // index is stored relative to the book's middle, e.g. with 10 rows a press on row
                // 7 stores 2.
                selectedRow = (int) ((event.getY() - topOffset) / rowHeight);
                if (selectedRow >= 0) {
                    if (selectedRow < rows.length) {
                        // Calculate correct row
                        selectedRow -= (rows.length / 2);
                        // Set highlight color
                        pressedColor = touchZone == 1 ? orderSlColor : orderBsColor;
                        // Increase press count
                        pressDepth++;
                        // Redraw
                        invalidate();
                    } else {
                        selectedRow = Integer.MIN_VALUE;
                    }
                } else {
                    selectedRow = Integer.MIN_VALUE;
                }
            }
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // An order is placed only if the release lands in the press's zone and on the
                // pressed row; zone 1 sells and any other zone buys.
                int zone = hitTestZone((int) event.getX());
                int row = (int) ((event.getY() - topOffset) / rowHeight);
                if (zone == touchZone && row == (selectedRow + rows.length / 2)) {
                    if (zone == 1) {
                        placeSellOrder(row);
                    } else {
                        placeBuyOrder(row);
                    }
                }
            }
            // Each release or cancel undoes one press; at zero the highlight is cleared and the
            // view redrawn.
            if (pressDepth > 0) {
                pressDepth--;
            }
            if (pressDepth == 0) {
                pressedColor = 0;
                selectedRow = Integer.MIN_VALUE;
                invalidate();
            }
        }

        return true;
    }

    /**
     * Toggle units mode
     */
    public void toggleUnitsMode() {
        // Only bit 0 is kept; the view is not redrawn here, so the new volume text appears on the
        // next draw.
        if (isUnitsMode()) {
            // Reset
            displayFlags = 0x00;
        } else {
            // Set
            displayFlags = 0x01;
        }
    }

    /**
     * Loads orders at most once per 100 ms: a call 100 ms or more after the last load reloads at
     * once, otherwise one delayed load is posted for the remainder, e.g. a last load at 1000 and
     * now 1030 gives a 70 ms delay. Further calls while that post is pending do nothing.
     */
    public void scheduleRefresh() {
        long now = System.currentTimeMillis();
        if (lastRefreshTime + 100 <= now) {
            loadTradeOrders();
        } else if (!refreshPending) {
            refreshPending = true;
            refreshHandler.postDelayed(this::loadTradeOrders, lastRefreshTime + 100 - now);
        }
    }

    /**
     * Set data source
     */
    public void setBooks(BookDataSource dataSource) {
        // Volumes, prices, order labels and touch orders all need a data source; without one only
        // the bars are drawn.
        this.dataSource = dataSource;
    }

    /**
     * Set row height
     */
    public void setRowHeight(int rowHeight) {
        // A change triggers an order refresh and a redraw; a height of 0 keeps onDraw from
        // drawing.
        if (this.rowHeight != rowHeight) {
            this.rowHeight = rowHeight;
            scheduleRefresh();
            invalidate();
        }
    }
}
