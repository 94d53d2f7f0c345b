/*
 * Draws one horizontal line through the vertical middle of the view, from the left padding to the
 * right padding, in the paint's colour; setColor triggers a redraw.
 */
package net.syronix.metatrader5.ui.indicators.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import unnamed.DeviceInfo;

/** A sample of an indicator's line, drawn across the view in the line's colour. */
public class LineStyleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 3 dp width is converted to pixels once; the colour stays the paint's default until
        // setColor is called.
        paint.setStrokeWidth(DeviceInfo.dpToPx(3));
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        // For example, a height of 40 puts the line at y 20.
        canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
    }
}
