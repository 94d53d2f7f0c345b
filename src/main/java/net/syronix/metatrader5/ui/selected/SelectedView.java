/*
 * Draws the text of a market-watch row from the SelectedRecord that the adapter stores in its tag,
 * on top of whatever the base view draws. The quotes-mode setting is read both when measuring and
 * when drawing, so after a mode change the row needs a new layout as well as a redraw. The text is
 * stacked as lines: the symbol in the normal size, then time and spread, then, in extended mode
 * only, the low and the high in the small size.
 */
package net.syronix.metatrader5.ui.selected;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.tools.Settings;

import unnamed.DeviceInfo;
import unnamed.Formats;

/**
 * A market-watch row: the symbol's name and, in the extended view, its spread and the day's low
 * and high. The profit triangle comes from BaseSelectedView.
 */
public class SelectedView extends BaseSelectedView {
    public SelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static boolean isExtended() {
        // Any nonzero mode counts as extended.
        return Settings.getQuotesMode() != 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 56dp fits the two lines of the simple mode and 76dp adds room for the low/high line; the
        // width is left to the parent's spec.
        int height = (int) DeviceInfo.dpToPx(isExtended() ? 76 : 56);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SelectedRecord record = (SelectedRecord) getTag();
        // A row drawn before the adapter has set its tag shows only the base drawing.
        if (record == null) {
            return;
        }
        textPaint.setAntiAlias(true);
        textPaint.setColor(tradable ? textColor : neutralColor);
        textPaint.setTextSize(normalTextSize);
        // ascent() is negative, so subtracting it puts the first line's top at the padding.
        float baseline = padding - textPaint.ascent();
        canvas.drawText(record.symbol, margin, baseline, textPaint);
        textPaint.setTextSize(smallTextSize);
        // Advances by one line of the small text plus half the padding, measured after switching
        // size so the small metrics are used.
        baseline += textPaint.descent() - textPaint.ascent() + padding / 2;
        // A time of 0 shows a dash; otherwise the formatted time is kept from its twelfth
        // character on, followed by three spaces and the spread.
        String line = record.time == 0 ? emDash
                : Formats.formatTime(record.time).toString().substring(11) + "   " + record.spread;
        canvas.drawText(line, margin, baseline, textPaint);
        if (isExtended()) {
            // The third line follows the second directly, without extra padding.
            baseline += textPaint.descent() - textPaint.ascent();
            canvas.drawText("L " + Formats.formatPrice(record.bidLow, record.digits, 0) + "   H "
                    + Formats.formatPrice(record.bidHigh, record.digits, 0), margin, baseline, textPaint);
        }
    }
}
