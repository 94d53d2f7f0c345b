/*
 * Draws and handles touches for a one-row table header built from a TableAdapter: a background, a
 * highlight on the pressed column, and each visible column's text with a sort icon on the sort
 * column. updateLayout turns the adapter's weights into cumulative width fractions and its
 * paddings into cumulative dp offsets. columnX maps both to pixel edges, and onDraw and
 * onTouchEvent both use columnX, so hits land on the columns as drawn. On touch down the
 * listener's onColumnPress may veto the press; on release onColumnClick gets the pressed column.
 * The height is fixed at 36 dp.
 */
package net.syronix.metatrader5.ui.trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import net.syronix.metatrader5_plus.R;

import unnamed.DeviceInfo;
import unnamed.FontProvider;
import unnamed.IconTinter;

/**
 * Header row of a trade table with sortable columns
 */
public class TradeTableRowView extends View {
    private final Paint paint = new Paint();
    private final TextPaint textPaint = new TextPaint(paint);
    private Rect textBounds = new Rect();
    /**
     * Static, so every instance shares the value last loaded by any setupUi. The static
     * TableAdapter's default getTextColor reads it.
     */
    private static int hintColor = Color.GRAY;
    private int headerSelectedColor = Color.LTGRAY;
    /**
     * The column highlighted during a press, or -1 when none is.
     */
    private int pressedColumn = -1;
    /**
     * The column that gets the sort icon. An index that matches no column draws no icon.
     */
    private int sortColumn = -1;
    private boolean sortDescending = false;
    private Drawable sortUpIcon;
    private Drawable sortDownIcon;

    /**
     * Entry i is the share of the usable width that lies before column i, summed over the visible
     * columns to its left, from 0 up to below 1.
     */
    private float[] columnFractions = null;
    /**
     * Entry i is the total left and right padding, in dp, of the visible columns before column i.
     */
    private int[] columnStarts = null;
    /**
     * A reused [left, right] buffer that the adapter fills in dp.
     */
    private int[] paddings = new int[2];

    private TableAdapter adapter = null;

    private OnColumnClickListener columnClickListener = null;

    /**
     * The arrays are reallocated only when the column count changes. Example: weights 1, 2, 1 with
     * all columns visible give running sums 0, 1, 3 and a total of 4, so the fractions are 0, 0.25
     * and 0.75. A hidden column gets the same start as the next one, which gives it zero width.
     */
    private void updateLayout ()
    {
        int count = adapter == null ? 0 : adapter.getColumnCount();

        if (columnFractions == null || columnFractions.length != count)
        {
            columnFractions = new float[count];
        }

        if (columnStarts == null || columnStarts.length != count)
        {
            columnStarts = new int[count];
        }

        float sum = 0;

        for (int i = 0; i < count; i++)
        {
            columnFractions[i] = sum;

            if (adapter.isColumnVisible(i)) {
                sum += adapter.getWeight(i);
            }
        }

        for (int i = 0; i < count; i++)
        {
            columnFractions[i] /= sum;
        }

        int start = 0;

        // Example: paddings (8, 8) and (4, 4) on the first two columns give starts 0, 16 and 24
        // dp.
        for (int i = 0; i < count; i++) {
            columnStarts[i] = start;

            if (adapter.isColumnVisible(i)) {
                adapter.getColumnPadding(i, paddings);
                start += paddings[0] + paddings[1];
            }
        }
    }

    /**
     * When the text is too wide, the font size is scaled by width / textWidth. For example, 200 px
     * of text in 150 px is drawn at 0.75 of the size. The size is restored afterwards so the next
     * column starts from the base size.
     */
    private void drawFittedText(Canvas g, String text, int x, int y, int width, int height)
    {
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float fontSize = textPaint.getTextSize();

        if (textBounds.width() > width)
        {
            // Resize font if it doesn't fit
            textPaint.setTextSize(fontSize * width / textBounds.width());

            // Paint text (scaled down)
            g.drawText(text, x, y, textPaint);
        }
        else
        {
            // Paint text
            g.drawText(text, x, y, textPaint);
        }

        textPaint.setTextSize(fontSize);
    }

    /**
     * Returns described column left edge coordinate
     *
     * @param columnIndex Column to find x position for
     * @return x coordinate for column's left edge
     */
    private int columnX(int columnIndex) {
        // Index length is allowed and means the right edge of the view. Other indices out of range
        // give 0.
        if (columnIndex > columnFractions.length || columnIndex < 0) {
            return 0;
        }

        // Fixed offsets and paddings are taken out before sharing the width by fractions
        int leftInset = (int) DeviceInfo.dpToPx(4);
        // The last start holds the padding of all visible columns before the last one. It is taken
        // out of the width along with a 4 dp inset and 16 dp of margins.
        int paddingWidth = (int) DeviceInfo.dpToPx(columnStarts.length == 0 ? 0 : columnStarts[columnStarts.length - 1]);
        int margins = (int) DeviceInfo.dpToPx(16);

        // One past the last column is the right edge of the view
        if (columnIndex == columnFractions.length) {
            return getWidth();
        }

        // Example at 1 px per dp with a 1000 px width and a last start of 24: 1000 - 4 - 16 - 24 =
        // 956 px is shared. A column with start 16 and fraction 0.25 begins at 4 + 16 + 239 = 259.
        return leftInset
                + (int) DeviceInfo.dpToPx(columnStarts[columnIndex])
                + (int) ((getWidth() - leftInset - margins - paddingWidth) * columnFractions[columnIndex]);
    }

    /**
     * Sets the base 14 sp font, loads the hint and highlight colors when resources exist, and
     * tints both sort icons the same color.
     */
    private void setupUi(final Context context)
    {
        setClickable(true);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DeviceInfo.spToPx(14));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLinearText(true);
        textPaint.setTypeface(FontProvider.getTypeface(0, context));

        Resources rs = getResources();

        if (rs != null) {
            hintColor = rs.getColor(R.color.hint_text);
            headerSelectedColor = rs.getColor(R.color.list_header_selected);
        }

        IconTinter iconTinter = new IconTinter(context);
        sortUpIcon = iconTinter.getTintedDrawable(R.drawable.ic_sort_up, R.color.blue_4);
        sortDownIcon = iconTinter.getTintedDrawable(R.drawable.ic_sort_down, R.color.blue_4);
    }

    public void setSortColumn(int columnIndex, boolean descending) {
        sortColumn = columnIndex;
        sortDescending = descending;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas g)
    {
        // Nothing is drawn until an adapter is set.
        if (g == null || paint == null || adapter == null)
        {
            return;
        }

        int height = getHeight();
        int colCount = adapter.getColumnCount();
        int margins = (int) DeviceInfo.dpToPx(4);

        Paint.FontMetrics fm = textPaint.getFontMetrics ();

        // Update layout
        updateLayout();

        // Background, behind the whole row; the highlight is drawn over it.
        paint.setColor(adapter.getBackgroundColor());
        g.drawRect(0, 0, getWidth(), height, paint);

        // Highlighted column bg
        if (pressedColumn >= 0 && pressedColumn < columnFractions.length)
        {
            int x1 = columnX(pressedColumn);
            int x2 = columnX(pressedColumn + 1);

            paint.setColor(headerSelectedColor);
            g.drawRect(x1, 0, x2, height, paint);
        }

        // Computing centering
        int textHeight = (int) (fm.top - fm.bottom);
        // fm.top is negative and fm.bottom positive, so the absolute difference is the full line
        // height.
        textHeight = Math.abs(textHeight);

        // Paint
        for (int curColumn = 0; curColumn < colCount; curColumn++)
        {
            if (!adapter.isColumnVisible(curColumn)) {
                continue;
            }

            textPaint.setColor(adapter.getTextColor(curColumn));

            int startX = columnX(curColumn);
            int endX = columnX(curColumn + 1);

            int alignment = adapter.getAlignment(curColumn);
            int curWidth = endX - startX;
            String text = adapter.getText(curColumn);

            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            int cx, stringWidth;

            adapter.getColumnPadding(curColumn, paddings);
            // The text may use the column width minus the column's own padding and a 4 dp margin.
            // On the sort column it loses a further icon width plus 4 dp.
            stringWidth = (int) (curWidth - DeviceInfo.dpToPx(paddings[0] + paddings[1]) - margins);

            // Leave room for the sort icon
            if (sortColumn == curColumn) {
                stringWidth = (int) (stringWidth - (sortUpIcon.getIntrinsicWidth() + DeviceInfo.dpToPx(4)));
            }

            // Real width (what is drawn on screen)
            int realWidth =
                (textBounds.width() < stringWidth)
                    ? textBounds.width()
                    : stringWidth;

            // Right-aligned text ends the right padding plus the margin in from the column's right
            // edge. Any other alignment starts at the left padding.
            if (adapter.getAlignment(curColumn) == Gravity.RIGHT) {
                cx = startX + (curWidth - realWidth) - (int) DeviceInfo.dpToPx(paddings[1]) - margins;
            } else {
                cx = startX + (int) DeviceInfo.dpToPx (paddings[0]);
            }

            if (sortColumn == curColumn) {
                Drawable sortIcon = sortDescending ? sortDownIcon : sortUpIcon;
                int iconY = (height - sortIcon.getIntrinsicHeight()) / 2;

                // With right alignment the icon sits just right of the text and the text moves
                // left by the icon width plus 4 dp. Otherwise the icon comes first and the text
                // starts 4 dp after it.
                if (alignment == Gravity.RIGHT) {
                    cx = cx - sortIcon.getIntrinsicWidth();
                    sortIcon.setBounds(
                            cx + realWidth, iconY,
                            cx + realWidth + sortIcon.getIntrinsicWidth(), iconY + sortIcon.getIntrinsicHeight()
                    );

                    cx = (int) (cx - DeviceInfo.dpToPx(4));
                } else {
                    sortIcon.setBounds(
                        cx, iconY,
                        cx + sortIcon.getIntrinsicWidth(), iconY + sortIcon.getIntrinsicHeight()
                    );

                    cx = (int) (cx + sortIcon.getIntrinsicWidth() + DeviceInfo.dpToPx(4));
                }

                sortIcon.draw(g);
            }

            // Puts the baseline at the bottom of a text-height band centred in the row. Example:
            // height 36 with a text height of 20 gives 36 - 8 = 28.
            int cy = height - (height - textHeight) / 2;

            // Paint the text
            drawFittedText(
                g,
                text,
                cx, cy,
                stringWidth,
                height
            );
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height is always 36 dp, whatever the parent offers.
        setMeasuredDimension(getMeasuredWidth(), (int) DeviceInfo.dpToPx(36));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Multi-touch events are ignored.
        if (ev == null || ev.getPointerCount() != 1)
        {
            return false;
        }

        if (columnClickListener == null)
        {
            return false;
        }

        // Null until updateLayout has run, through setAdapter or the first draw.
        if (columnFractions == null)
        {
            return false;
        }

        final int x = (int) ev.getX();

        // Example with visible column starts at 4, 259 and 750 px: x = 300 hits column 1. x = 2
        // lies before the first start and gives -1, as does a header with no columns.
        int lastVisible = columnFractions.length - 1;
        int curr = -1;

        // Picks the last visible column whose start is at or left of x. If no visible start lies
        // past x, that is the last visible column.
        for (int i = 0; i < columnFractions.length; i++) {
            if (!adapter.isColumnVisible(i)) {
                continue;
            }

            // Hit testing uses the column starts that drawing uses.
            if (x < columnX(i)) {
                lastVisible = curr;
                break;
            }

            curr = i;
            lastVisible = i;
        }

        int column = lastVisible;

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                pressedColumn = column;
                invalidate();

                // A false return clears the highlight and declines the gesture, so the rest of it
                // is not delivered here and no click follows.
                if (!columnClickListener.onColumnPress(this, column, (int) ev.getX(), (int) ev.getY())) {
                    pressedColumn = -1;
                    return false;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // UP reports the column chosen on DOWN, not the one under the finger at release.
                // CANCEL only clears the highlight.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    columnClickListener.onColumnClick(this, pressedColumn);
                }
                pressedColumn = -1;
                invalidate();
                break;
        }

        return true;
    }

    public TradeTableRowView(Context context)
    {
        super(context);
        setupUi(context);
    }

    public TradeTableRowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUi(context);
    }

    public TradeTableRowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupUi(context);
    }

    /**
     * Component adapter.
     */
    public static abstract class TableAdapter {
        /**
         * @return header color
         */
        public int getBackgroundColor() {
            // A return of 0 means a fully transparent background.
            return 0;
        }

        /**
         * @return number of columns
         */
        public abstract int getColumnCount();

        /**
         * Padding around the column text
         *
         * @param padding int[2] always same object
         */
        public abstract void getColumnPadding(int columnIndex, int[] padding);

        /**
         * Text to display
         */
        public abstract String getText(int columnIndex);

        /**
         * Get text color for column
         */
        public int getTextColor(int columnIndex) {
            return hintColor;
        }

        public int[] getColumnWidths() {
            return new int[0];
        }

        /**
         * Column can be hidden
         */
        public boolean isColumnVisible(int columnIndex) {
            return true;
        }

        /**
         * Text alignment for column as a Gravity value
         */
        public abstract int getAlignment(int columnIndex);

        /**
         * Column weight used to calculate proportions
         */
        public abstract float getWeight(int columnIndex);
    }

    /**
     * Setup table adapter
     */
    public void setAdapter(TableAdapter adapter)
    {
        this.adapter = adapter;
        // The layout is rebuilt right away, so hit testing works even before the first draw.
        updateLayout();
        invalidate();
    }

    /**
     * A listener used to get click events
     */
    public interface OnColumnClickListener
    {
        /**
         * Called when a pressed column is released
         *
         * @see View.OnClickListener#onClick(View)
         */
        public boolean onColumnClick(View source, int column);

        /**
         * @param x relative to the widget
         * @return false to cancel the press; onColumnClick is then not called
         * @see View.OnTouchListener#onTouch(View, MotionEvent)
         */
        public boolean onColumnPress(View source, int column, int x, int y);
    }

    /*
     * Sets the listener for column presses and clicks
     */
    public void setOnClickListener(OnColumnClickListener listener) {
        this.columnClickListener = listener;
    }
}
