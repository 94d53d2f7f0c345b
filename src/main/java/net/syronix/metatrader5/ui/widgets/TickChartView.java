/*
 * Draws a live chart of one symbol's bid and ask prices, one sample per dp of width, with a dashed
 * price grid and optional stop-loss, take-profit, order-price and trigger-price levels. addRecord
 * appends each quote to the bid and ask buffers and asks for a redraw limited to one per 100 ms.
 * onDraw picks the visible window of samples, rescales the price range with updateScale, then
 * drawGrid and drawSeriesAndLevels map prices onto the view's height. onSizeChanged sizes the
 * buffers from the width, and setCurrentSymbol clears the samples when the symbol changes. The
 * buffers, sample count, symbol, paints and colors are static, so every instance shares them.
 */
package net.syronix.metatrader5.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.terminal.TerminalSymbols;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5_plus.R;

import unnamed.Formats;
import unnamed.DeviceInfo;

public class TickChartView extends View {
    /**
     * Shared paint whose color changes many times in each frame, so each drawing step sets the
     * color it needs before drawing.
     */
    private static final Paint chartPaint = new Paint();
    private static final Paint gridPaint = new Paint();
    private static final Path gridPath = new Path();
    /**
     * Parallel buffers: index i of both holds one quote, filled from index 0 with the oldest
     * first, and sampleCount slots are in use.
     */
    private static double[] bids = null;
    private static double[] asks = null;
    private static int sampleCount = 0;
    /**
     * Starts at -1 so that the first setCurrentSymbol call with any other id resets the samples.
     */
    private static long currentSymbol = -1;
    private static int askColor, bidColor, lineColor, textColor, stopLossColor, takeProfitColor, priceColor, priceBgColor;
    private String priceLabel;
    private String orderPriceLabel;
    /**
     * Set in onDraw from the label bounds but read earlier in the same frame for maxTicks, so each
     * frame uses the previous frame's value and the first frame uses 0.
     */
    private int axisWidth = 0;
    private Rect textBounds = new Rect();
    private Rect labelBounds = new Rect();
    private RectF labelRect = new RectF();
    private int digits = 1;
    private int priceFormat = 0;
    private float cornerRadius = 0.0f;
    private float padding;
    /**
     * Price step of the last record. drawGrid divides by it to place grid lines on whole multiples
     * of 5 steps.
     */
    private double point = 10.0;
    /**
     * Visible price range set by updateScale. When it is zero, series and levels are skipped.
     */
    private double maxPrice;
    private double minPrice;
    private TradeAction tradeParams = null;
    private Handler handler = null;
    private Runnable invalidateRunnable = null;
    private boolean invalidatePending = false;
    private long lastInvalidateTime = 0;

    public TickChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    @SuppressWarnings("unused")
    public TickChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /**
     * True only when action is 5 or 7 and type is any value from 2 to 7.
     */
    private static boolean isPriceAction(int action, int type) {
        return (action == 5 ||
                action == 7) &&
                (type == 3 ||
                        type == 2 ||
                        type == 5 ||
                        type == 4 ||
                        type == 7 ||
                        type == 6);
    }

    /**
     * Never shrinks: a buffer that is already large enough is returned as is. Otherwise it copies
     * into a new array and keeps the newest samples if they do not fit. For example, sampleCount
     * 10 and required 4 copies orig[6..9] into slots 0..3. It reads the static sampleCount, so
     * callers adjust the count themselves.
     */
    private double[] resizeBuffer(int required, double[] orig) {
        if (orig != null && required <= orig.length)
            return orig;
        double[] resized = new double[required];
        if (orig != null)
            if (sampleCount > required) {
                for (int i = 0; i < required; i++) {
                    resized[i] = orig[sampleCount + i - required];
                }
            } else {
                for (int i = 0; i < sampleCount; i++) {
                    resized[i] = orig[i];
                }
            }
        return resized;
    }

    private void updateScale(int first) {
        // first must index a stored sample, because it seeds the range.
        if (bids == null || asks == null || bids.length == 0 || asks.length == 0 || first < 0 || first >= sampleCount)
            return;
        double maxPrice = bids[first];
        double minPrice = maxPrice;
        // trade levels are taken into the scale only when they lie within this range
        double upperBound = asks[sampleCount - 1] * 10;
        // For example, a latest bid of 1.1 gives a lower bound of 0.11.
        double lowerBound = bids[sampleCount - 1] / 10;
        if (tradeParams != null) {
            if (tradeParams.price != 0 && isPriceAction(tradeParams.action, tradeParams.action)) {
                if (lowerBound <= tradeParams.price && tradeParams.price <= upperBound) {
                    // Seeding both ends with the order price makes the final range cover that
                    // price and every visible sample. Without it the seed is bids[first], which
                    // the loop covers anyway.
                    maxPrice = tradeParams.price;
                    minPrice = tradeParams.price;
                }
            }
            // The trigger price counts only for type 6 or 7, the same test drawSeriesAndLevels
            // uses to draw it.
            if (tradeParams.triggerPrice != 0 && (tradeParams.type == 7 || tradeParams.type == 6)
                    && lowerBound <= tradeParams.triggerPrice && tradeParams.triggerPrice <= upperBound) {
                maxPrice = Math.max(maxPrice, tradeParams.triggerPrice);
                minPrice = Math.min(minPrice, tradeParams.triggerPrice);
            }
        }
        for (int i = first; i < sampleCount; i++) {
            maxPrice = Math.max(maxPrice, bids[i]);
            maxPrice = Math.max(maxPrice, asks[i]);
            minPrice = Math.min(minPrice, bids[i]);
            minPrice = Math.min(minPrice, asks[i]);
        }
        this.maxPrice = maxPrice;
        this.minPrice = minPrice;
        // Label width depends on how many integer digits the latest price has, so the bounds are
        // measured again after each rescale.
        measureLabelBounds();
    }

    /**
     * Configures the shared static paints in dp and sp units, so each new instance applies the
     * same settings again.
     */
    private void setupUI(Context context) {
        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }
        chartPaint.setAntiAlias(true);
        chartPaint.setStrokeWidth(DeviceInfo.dpToPx(1));
        chartPaint.setTypeface(Typeface.DEFAULT);
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Dashes are 8 dp drawn and 2 dp gap.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{DeviceInfo.dpToPx(8), DeviceInfo.dpToPx(2)}, 0));
        gridPaint.setStrokeWidth(DeviceInfo.dpToPx(1));
        cornerRadius = DeviceInfo.dpToPx(1);
        padding = DeviceInfo.dpToPx(4);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (metrics != null) {
            float textSize = 12.0f;
            chartPaint.setTextSize(textSize * metrics.scaledDensity);
        }
        try {
            lineColor = resources.getColor(R.color.tick_chart_line);
            askColor = resources.getColor(R.color.tick_chart_ask);
            bidColor = resources.getColor(R.color.tick_chart_bid);
            takeProfitColor = resources.getColor(R.color.tick_chart_tp);
            stopLossColor = resources.getColor(R.color.tick_chart_sl);
            textColor = resources.getColor(android.R.color.white);
            priceColor = resources.getColor(R.color.tick_chart_price);
            priceBgColor = resources.getColor(R.color.tick_chart_bg_price);
            priceLabel = resources.getString(R.string.price_trade);
            orderPriceLabel = resources.getString(R.string.order_price_trade);
        } catch (Resources.NotFoundException | NumberFormatException ignored) { }
        // Created on the constructing thread, so the delayed invalidate runs on that thread's
        // looper.
        handler = new Handler();
        invalidateRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared first so that the next invalidateThrottled call can schedule
                // again.
                invalidatePending = false;
                invalidate();
            }
        };
    }

    public void addRecord(SelectedRecord data) {
        if (data == null) {
            return;
        }
        // Before onSizeChanged has sized the buffers, one-slot buffers are made. With sampleCount
        // set to 1 and length 1, the code below takes the shift branch and writes the first quote
        // into slot 0.
        if (asks == null || bids == null) {
            asks = resizeBuffer(1, asks);
            bids = resizeBuffer(1, bids);
            sampleCount = 1;
        }
        digits = data.digits;
        point = data.point;
        final double bid = data.getBid();
        final double ask = data.getAsk();
        boolean isNewRecord = false;
        if (asks.length > 0) {
            // While there is room, the quote is appended at sampleCount. When the buffer is full,
            // every sample moves one slot left, the oldest is dropped and the new quote goes in
            // the last slot, at a cost of O(length) per tick.
            if (sampleCount < asks.length) {
                asks[sampleCount] = ask;
                isNewRecord = true;
            } else {
                for (int i = 0; i < asks.length - 1; i++) {
                    asks[i] = asks[i + 1];
                }
                asks[asks.length - 1] = ask;
            }
        }
        if (bids.length > 0) {
            if (sampleCount < bids.length) {
                bids[sampleCount] = bid;
                isNewRecord = true;
            } else {
                for (int i = 0; i < bids.length - 1; i++) {
                    bids[i] = bids[i + 1];
                }
                bids[bids.length - 1] = bid;
            }
        }
        // The count grows only on append, so it stops at the buffer's capacity.
        if (isNewRecord) {
            sampleCount++;
        }
        invalidateThrottled();
    }

    /**
     * Limits redraws to one per 100 ms and drops calls while a redraw is already scheduled. For
     * example, with the last draw at t=1000 and a call at t=1040, a redraw is posted with a 60 ms
     * delay.
     */
    public void invalidateThrottled() {
        if (invalidatePending)
            return;
        long curTime = System.currentTimeMillis();
        if (curTime > lastInvalidateTime + 100) {
            invalidate();
            lastInvalidateTime = curTime;
        } else {
            invalidatePending = true;
            handler.postDelayed(invalidateRunnable, Math.max(0, lastInvalidateTime + 100 - curTime));
        }
    }

    /**
     * Builds a template of zeros as wide as the latest price label: one zero per integer digit of
     * the larger of the latest bid and ask, a point, then one zero per digit. For example, 1234.5
     * with 2 digits gives "0000.00".
     */
    void measureLabelBounds() {
        StringBuilder sb = new StringBuilder();
        int intPart = sampleCount > 0 ? (int)Math.max(bids[sampleCount - 1], asks[sampleCount - 1]) : 0;
        if (intPart == 0) {
            sb.append('0');
        }
        while (intPart > 0) {
            sb.append('0');
            intPart /= 10;
        }
        sb.append('.');
        for (int i = 0; i < digits; i++) {
            sb.append('0');
        }
        String num = sb.toString();
        chartPaint.getTextBounds(num, 0, num.length(), labelBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bids != null && asks != null && bids.length != 0 && asks.length != 0) {
            if (sampleCount > 0) {
                int defPadding = (int) DeviceInfo.dpToPx(16);
                int graphWidth = getWidth() - defPadding;

                // calculate offset in ticks from the right side for given margins
                int maxTicks = (int)((graphWidth - axisWidth) / DeviceInfo.dpToPx(1) - 16.0f + 1.0f);
                // Index of the oldest visible sample. For example, 500 samples and room for 300
                // gives 200.
                int first = Math.max(0, sampleCount - maxTicks);
                updateScale(first);

                String bid = Formats.formatPrice(bids[sampleCount - 1], digits, priceFormat);
                String ask = Formats.formatPrice(asks[sampleCount - 1], digits, priceFormat);

                // Label box height is the text height plus padding above and below.
                int labelHeight = (int) (labelBounds.height() + 2 * padding);
                axisWidth = (int) (labelBounds.width() + padding * 2);
                int bottomMargin = labelHeight / 2;
                int topMargin = bottomMargin;
                // When the order price is the top of the scale, its description is drawn above its
                // line, so the top margin grows to fit the text plus 3 dp.
                if (tradeParams != null && tradeParams.price == this.maxPrice) {
                    Paint paint = chartPaint;
                    paint.getTextBounds(priceLabel, 0, priceLabel.length(), textBounds);
                    topMargin = (int) Math.max(bottomMargin, textBounds.height() + paint.getFontMetrics().bottom + DeviceInfo.dpToPx(3));
                }
                if (tradeParams != null && tradeParams.triggerPrice == maxPrice) {
                    Paint paint = chartPaint;
                    paint.getTextBounds(orderPriceLabel, 0, orderPriceLabel.length(), textBounds);
                    topMargin = (int) Math.max(topMargin, textBounds.height() + paint.getFontMetrics().bottom + DeviceInfo.dpToPx(3));
                }
                // The grid leaves a full label height at the bottom, while the series leaves only
                // the bottom margin.
                drawGrid(canvas, 0, topMargin, getWidth() - defPadding, getHeight() - labelHeight);
                drawSeriesAndLevels(canvas, 0, topMargin, graphWidth, getHeight() - bottomMargin - topMargin, bid, ask, first);
            }
            // Recorded even when there are no samples, so invalidateThrottled measures its 100 ms
            // from the last real draw.
            lastInvalidateTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws bids first and then asks, so the ask line lies over the bid line, and draws the trade
     * levels last, on top.
     */
    private void drawSeriesAndLevels(Canvas canvas, int gridX, int gridY, int gridWidth, int gridHeight, String bid, String ask, int first) {
        double spread = maxPrice - minPrice;
        if (spread == 0) {
            return;
        }
        Paint paint = chartPaint;

        paint.setColor(bidColor);
        drawSeries(canvas, gridX, gridY, gridWidth, gridHeight, bids, bid, first);
        // drawSeries leaves the paint set to textColor, so the color is set again before each
        // series.
        paint.setColor(askColor);
        drawSeries(canvas, gridX, gridY, gridWidth, gridHeight, asks, ask, first);
        if (tradeParams == null) {
            return;
        }
        if (tradeParams.sl != 0) {
            drawTradeLevel(canvas, gridX, gridY, gridWidth, gridHeight, tradeParams.sl, stopLossColor, "SL");
        }
        if (tradeParams.tp != 0) {
            drawTradeLevel(canvas, gridX, gridY, gridWidth, gridHeight, tradeParams.tp, takeProfitColor, "TP");
        }
        if (tradeParams.price != 0 && isPriceAction(tradeParams.action, tradeParams.type)) {
            drawPriceLevel(canvas, gridX, gridY, gridWidth, gridHeight, tradeParams.price, priceColor, priceBgColor, priceLabel);
        }
        if (tradeParams.triggerPrice != 0 && (tradeParams.type == 7 || tradeParams.type == 6)) {
            drawTradeLevel(canvas, gridX, gridY, gridWidth, gridHeight, tradeParams.triggerPrice, priceColor, orderPriceLabel);
        }
    }

    /**
     * Each sample takes one dp on the x axis from gridX. Prices map linearly, with minPrice at the
     * grid bottom and maxPrice at gridY. For example, gridHeight 100 with a range of 1.0 to 1.2
     * puts 1.05 at 100 - 0.05*100/0.2 = 75 below gridY.
     */
    private void drawSeries(final Canvas canvas, int gridX, int gridY, int gridWidth, int gridHeight, double[] series, String price, int first) {
        final double spread = maxPrice - minPrice;
        if (spread == 0) {
            return;
        }
        final float y = (float)(gridHeight - (series[sampleCount - 1] - minPrice) * gridHeight / spread) + gridY;
        for (int x = first; x + 1 < sampleCount; x++) {
            canvas.drawLine(gridX + DeviceInfo.dpToPx(x - first), gridY + (float)(gridHeight - (series[x] - minPrice) * gridHeight / spread),
                    gridX + DeviceInfo.dpToPx(x + 1 - first), gridY + (float)(gridHeight - (series[x + 1] - minPrice) * gridHeight / spread), chartPaint);
        }
        // A horizontal line runs from the latest sample to the left edge of the price label box.
        canvas.drawLine(gridX + DeviceInfo.dpToPx(sampleCount - 1 - first), y, gridWidth - gridX - labelBounds.width() - padding * 2, y, chartPaint);
        // The label box sits at the right edge, centred on the latest price with padding around
        // the text bounds.
        labelRect.set(gridWidth - gridX - labelBounds.width() - padding * 2, y - labelBounds.height() / 2 - padding,
                gridWidth - gridX, y + labelBounds.height() - (labelBounds.height() / 2) + padding);
        canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, chartPaint);
        chartPaint.setColor(textColor);
        canvas.drawText(price, gridWidth - labelBounds.width() - padding, y + labelBounds.height() - (labelBounds.height() / 2), chartPaint);
    }

    /**
     * The line uses levelColor and the label box labelColor; the description uses the priceColor
     * field.
     */
    private void drawPriceLevel(Canvas canvas, int gridX, int gridY, int gridWidth, int gridHeight, double price, int levelColor, int labelColor, String description) {
        double spread = maxPrice - minPrice;
        if (spread == 0) {
            return;
        }
        // Uses the same linear price-to-y mapping as drawSeries.
        float y = (float)(gridHeight - (price - minPrice) * gridHeight / spread) + gridY;
        labelRect.set(gridWidth - gridX - labelBounds.width() - padding * 2, y - labelBounds.height() / 2 - padding,
                gridWidth - gridX, y + labelBounds.height() - (labelBounds.height() / 2) + padding);
        chartPaint.setColor(levelColor);
        // The level line spans from gridX to the label box.
        canvas.drawLine(gridX, y, gridX + gridWidth - labelBounds.width() - padding * 2, y, chartPaint);
        chartPaint.setColor(labelColor);
        canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, chartPaint);
        chartPaint.setColor(textColor);
        canvas.drawText(Formats.formatPrice(price, digits, priceFormat), gridWidth - labelBounds.width() - padding, y + labelBounds.height() - (labelBounds.height() / 2), chartPaint);
        chartPaint.setColor(this.priceColor);
        // The description starts 16 dp from the left and sits just above the line, raised by the
        // font's bottom metric.
        if (description != null)
        canvas.drawText(description, DeviceInfo.dpToPx(16), y - chartPaint.getFontMetrics().bottom, chartPaint);
    }

    /**
     * Uses one color for both the line and the label box.
     */
    private void drawTradeLevel(Canvas canvas, int gridX, int gridY, int gridWidth, int gridHeight, double price, int color, String description) {
        drawPriceLevel(canvas, gridX, gridY, gridWidth, gridHeight, price, color, color, description);
    }

    private void drawGrid(Canvas canvas, int gridX, int gridY, int gridWidth, int gridHeight) {
        int LINE_MIN_DISTANCE = (int) DeviceInfo.dpToPx(32);
        float previousY = gridY + gridHeight;
        // Pixels per unit of price. It uses gridHeight - 1 so that maxPrice maps to the top row.
        double scale = (gridHeight - 1) / (maxPrice - minPrice);
        // The step in points is rounded down to a multiple of 5, with at least 5. For example, a
        // range of 0.02 with a point of 0.00001 and a gridHeight of 399 gives 2000/400/5 = 1, so
        // the step is 5 points, or 0.00005.
        double delta = (int) ((maxPrice - minPrice) / point / (gridHeight + 1) / 5) * 5;
        if (delta < 5) {
            delta = 5;
        }
        delta *= point;
        gridPaint.setColor(lineColor);
        chartPaint.setColor(priceColor);
        // Starts one step above minPrice rounded down to a multiple of 5 points. For example,
        // 1.23456 rounds to 1.23455.
        for (double value = (int) (minPrice / point / 5) * 5 * point + delta; value < maxPrice; value += delta) {
            int y = (int) ((value - minPrice) * scale + 0.5);
            float zY = gridY + gridHeight - 1 - y;
            if (zY <= gridY)
                break;
            // Skips lines closer than 32 dp to the last one drawn. Because previousY starts at the
            // grid bottom, the first line also needs 32 dp of clearance there.
            if (previousY - zY < LINE_MIN_DISTANCE)
                continue;
            previousY = zY;

            gridPath.moveTo(gridX, zY);
            // The line stops short of the price axis, with an 8 dp gap.
            gridPath.lineTo(gridX + gridWidth - axisWidth - DeviceInfo.dpToPx(8), zY);
            canvas.drawPath(gridPath, gridPaint);
            // The shared path is reset after each line so the next moveTo starts a fresh segment.
            gridPath.rewind();
            String priceStr = Formats.formatPrice(value, digits, priceFormat);
            chartPaint.getTextBounds(priceStr, 0, priceStr.length(), textBounds);
            // The label is right-aligned at the grid width less padding and centred on the line.
            canvas.drawText(priceStr, gridWidth - textBounds.width() - padding, zY + textBounds.height() - (textBounds.height() / 2), chartPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Capacity is the width in dp, rounded up. For example, 1080 px at density 2.75 gives
        // ceil(392.7) = 393.
        int newSize = (int) Math.ceil(w / DeviceInfo.dpToPx(1));
        bids = resizeBuffer(newSize, bids);
        asks = resizeBuffer(newSize, asks);
        sampleCount = Math.min(sampleCount, w);
        invalidate();
    }

    /**
     * digits is refreshed on every call. Samples are discarded only when the symbol changes, and
     * the buffers are kept.
     */
    public void setCurrentSymbol(long symbol) {
        TerminalSymbols symbols = Terminal.getInstance();
        if (symbols != null) {
            SymbolInfo info = symbols.symbolsInfo(symbol);
            if (info != null)
                digits = info.digits;
        }
        if (currentSymbol == symbol)
            return;
        currentSymbol = symbol;
        sampleCount = 0;
        // Resetting the time lets the next throttled invalidate draw at once.
        lastInvalidateTime = 0;
        invalidate();
    }

    /**
     * Stores the reference as given, and null removes every level. It redraws at once rather than
     * through the throttle.
     */
    public void setTradeParams(TradeAction params) {
        tradeParams = params;
        invalidate();
    }
}
