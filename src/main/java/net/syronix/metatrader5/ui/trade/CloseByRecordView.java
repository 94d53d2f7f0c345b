/*
 * Draws one row of a close-by list from the TradePosition held in the view's tag, with a fixed
 * height of 48dp. The left part shows the ticket, side, volume and open price, colored by side, or
 * grey once setAlive(false) is called. On the right is the profit, and in checkable mode a circle
 * to its right, filled while checked. Each setter invalidates, so a state change redraws the row.
 */
package net.syronix.metatrader5.ui.trade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.core.content.ContextCompat;

import net.syronix.metatrader5.types.TradePosition;
import net.syronix.metatrader5_plus.R;

import unnamed.DeviceInfo;
import unnamed.Formats;

/**
 * One position (the tag) of a close-by list: ticket, side, volume and open price, its profit and,
 * when checkable, a mark that is filled while checked. A position no longer alive is greyed.
 */
public class CloseByRecordView extends View implements Checkable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True by default, so a row draws in its side color until told otherwise.
     */
    private boolean alive = true;
    private boolean checkable;
    private boolean checked;

    public CloseByRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One paint is shared by the text and the circle, so style and alignment are reset before
        // each use in onDraw.
        paint.setTextSize(DeviceInfo.dpToPx(15));
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
        invalidate();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed at 48dp whatever the parent asks; the width follows the parent's
        // spec, with 0 as the fallback.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), (int) DeviceInfo.dpToPx(48));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a position in the tag, nothing is drawn.
        if (!(getTag() instanceof TradePosition)) {
            return;
        }
        TradePosition position = (TradePosition) getTag();
        float padding = DeviceInfo.dpToPx(16);
        // Centers the text vertically; ascent is negative, so subtracting it plus the descent and
        // halving places the middle of the glyphs at half the height.
        float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2;
        // Action 0 is drawn in the blue color and any other action in the red one.
        int color = ContextCompat.getColor(getContext(), position.action == 0 ? R.color.trade_blue : R.color.trade_red);
        paint.setColor(alive ? color : Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("#" + position.id + " " + position.getAction() + " "
                + Formats.formatVolume(position.volume, true) + " at "
                + Formats.formatPrice(position.priceOpen, position.digits, 0), padding, baseline, paint);
        float right = getWidth() - padding;
        if (checkable) {
            float radius = DeviceInfo.dpToPx(8);
            // The circle is filled while checked and outlined otherwise, in the same color as the
            // text.
            paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(right - radius, getHeight() / 2f, radius, paint);
            // Reserves three radii for the circle: its diameter plus one radius of gap, for
            // example 24dp with an 8dp radius.
            right -= 3 * radius;
        }
        // Reset because the circle may have left the paint in stroke style.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned text ends at the edge, or just left of the circle when checkable.
        canvas.drawText(Formats.formatProfit(position.profit, position.digitsCurrency).toString(), right, baseline, paint);
    }
}
