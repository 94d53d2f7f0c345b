/*
 * Paints its whole bounds as one rounded rectangle with a single anti-aliased paint, and reports
 * fixed padding so that a view using it as a background insets its content by that amount on each
 * side.
 */
package net.syronix.common.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A rounded rectangle of one colour, padding its content by the given amounts (in pixels). */
public class RoundedBackgroundDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;
    private final int horizontalPadding;
    private final int verticalPadding;

    public RoundedBackgroundDrawable(Resources resources, int color, float radius, float horizontalPadding,
                                     float verticalPadding) {
        paint.setColor(color);
        this.radius = radius;
        // Padding is cut to whole pixels, so 6.8 becomes 6.
        this.horizontalPadding = (int) horizontalPadding;
        this.verticalPadding = (int) verticalPadding;
    }

    @Override
    public void draw(Canvas canvas) {
        // The rect is refilled from the current bounds on every draw, so a resize shows on the
        // next draw.
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // True makes the padding apply: horizontal padding on the left and right, vertical padding
        // on the top and bottom.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave pixels uncovered, whatever the colour.
        return PixelFormat.TRANSLUCENT;
    }
}
