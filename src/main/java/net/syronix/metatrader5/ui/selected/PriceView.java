/*
 * Draws a price that Formats.splitPrice splits into up to three pieces, right-aligned. texts[0]
 * uses the normal size and texts[1] the large size; texts[2] uses the small size and sits at the
 * top of the line. onMeasure and onDraw both split the price again and take one shrink factor from
 * measureScale, applied to every size, so the combined text fits about 100 scaled pixels. Values
 * come from XML attributes in the two-argument constructor or from the setters. The setters
 * trigger a redraw, and a relayout where the size can change. The Paint is static and shared, so
 * each use sets the size and typeface first.
 */
package net.syronix.metatrader5.ui.selected;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.syronix.metatrader5_plus.R;

import unnamed.Formats;
import unnamed.FontProvider;

public class PriceView extends View {
    private static final Paint paint = new Paint();
    static {
        paint.setAntiAlias(true);
    }

    /**
     * Buffer reused on every measure and draw; only as many slots as the count returned by
     * Formats.splitPrice are read.
     */
    String[] texts = new String[3];
    private Double price = null;
    private int digits = 2;
    private int smallTextSize = 0;
    private int normalTextSize = 0;
    private int largeTextSize = 0;
    private int textColor = Color.WHITE;
    /**
     * Scaled density; stays 1 with the three-argument constructor, which reads no attributes.
     */
    private float density = 1;

    /**
     * Adds up each piece's width at its own size. If the sum exceeds density*100 it returns
     * limit/sum, otherwise 1: with density 2 the limit is 200, and a sum of 250 gives 0.8.
     */
    private float measureScale(int textsCount, String[] texts) {
        float widthLimit = density * 100;
        int widthRequested = 0;
        if (texts == null) {
            return 1;
        }
        if (textsCount > 0) {
            paint.setTextSize(normalTextSize);
            widthRequested = (int) paint.measureText(texts[0]);
        }
        if (textsCount > 1) {
            paint.setTextSize(largeTextSize);
            widthRequested = (int) (widthRequested + paint.measureText(texts[1]));
        }
        if (textsCount > 2) {
            paint.setTextSize(smallTextSize);
            widthRequested = (int) (widthRequested + paint.measureText(texts[2]));
        }
        return widthRequested > widthLimit ? widthLimit / widthRequested: 1;
    }

    private int scaleSize(int size, float scale) {
        // Rounds the scaled size: 36 px at scale 0.8 gives round(28.8) = 29.
        return Math.round(size * scale);
    }

    public PriceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.PriceView, 0, 0);
        try {
            // Float.MAX_VALUE marks a missing price attribute; it becomes null, so nothing is
            // drawn.
            float price = attributes.getFloat(R.styleable.PriceView_price, Float.MAX_VALUE);
            if (price == Float.MAX_VALUE) {
                this.price = null;
            } else {
                this.price = (double)price;
            }
            digits = attributes.getInt(R.styleable.PriceView_digits, 2);
            textColor = attributes.getColor(R.styleable.PriceView_textColor, 0);
            smallTextSize = attributes.getDimensionPixelSize(R.styleable.PriceView_smallTextSize, 0);
            normalTextSize = attributes.getDimensionPixelSize(R.styleable.PriceView_normalTextSize, 0);
            largeTextSize = attributes.getDimensionPixelSize(R.styleable.PriceView_largeTextSize, 0);

            Resources resources = getResources();
            if (resources != null) {
                density = resources.getDisplayMetrics().scaledDensity;
            }
        } finally {
            // A TypedArray must be recycled even if reading throws, hence the finally.
            attributes.recycle();
        }
    }

    public PriceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // Reads no attributes, so the text sizes stay 0, digits 2 and price null until the setters
        // are called.
        super(context, attributeSet, defStyleAttr);
    }

    public int getDigits() {
        return digits;
    }

    public int getLargeTextSize() {
        return largeTextSize;
    }

    public int getNormalTextSize() {
        return normalTextSize;
    }

    public Double getPrice() {
        return price;
    }

    public int getSmallTextSize() {
        return smallTextSize;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (price == null) {
            return;
        }
        float y;
        int textsCount = Formats.splitPrice(price, digits, texts);
        float textScale = measureScale(textsCount, texts);
        // The measured width is used, so the text ends at the right edge that onMeasure set.
        int width = getMeasuredWidth();

        if (texts[0] == null) {
            return;
        }

        paint.setColor(textColor);
        paint.setTypeface(FontProvider.getTypeface(3, getContext()));
        float left = width;

        paint.setTextSize(scaleSize(largeTextSize, textScale));
        // y starts as the full height of one large-text line, ascent plus descent.
        y = - paint.ascent() + paint.descent();

        if (textsCount > 2) {
            paint.setTextSize(scaleSize(smallTextSize, textScale));
            // Drawn first, at the right edge, with baseline -ascent so its top touches the top of
            // the view.
            left -= paint.measureText(texts[2]);
            canvas.drawText(texts[2],
                    left,
                    - paint.ascent(),
                    paint);
        }

        if (textsCount > 1) {
            paint.setTextSize(scaleSize(largeTextSize, textScale));
            left -= paint.measureText(texts[1]);
            canvas.drawText(texts[1],
                    left,
                    y - paint.descent(),
                    paint);
        }
        // The paint still holds the large size, so y becomes the baseline of the large text, which
        // texts[0] shares with texts[1].
        y -= paint.descent();

        if (textsCount > 0) {
            paint.setTextSize(scaleSize(normalTextSize, textScale));
            left -= paint.measureText(texts[0]);
            canvas.drawText(texts[0],
                    left,
                    y, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A null price measures a fixed 16 by 16 pixels, whatever the specs.
        if (price == null) {
            setMeasuredDimension(16, 16);
            return;
        }
        float width = 0, height;
        int textsCount = Formats.splitPrice(price, digits, texts);
        float textScale = measureScale(textsCount, texts);

        paint.setTextSize(scaleSize(largeTextSize, textScale));
        paint.setTypeface(FontProvider.getTypeface(3, getContext()));
        // Height is one large-text line; the measure specs passed in are ignored.
        height = Math.round(- paint.ascent() + paint.descent());

        // Width adds up the same three pieces as onDraw, cutting to int after each addition.
        if (textsCount > 2) {
            paint.setTextSize(scaleSize(smallTextSize, textScale));
            width = (int) (width + paint.measureText(texts[2]));
        }
        if (textsCount > 1) {
            paint.setTextSize(scaleSize(largeTextSize, textScale));
            width = (int) (width + paint.measureText(texts[1]));
        }
        if (textsCount > 0) {
            paint.setTextSize(scaleSize(normalTextSize, textScale));
            width = (int) (width + paint.measureText(texts[0]));
        }

        setMeasuredDimension((int)width, (int)height);
    }

    public void setDigits(int digits) {
        this.digits = digits;
        invalidate();
        requestLayout();
    }

    public void setLargeTextSize(int largeTextSize) {
        this.largeTextSize = largeTextSize;
        invalidate();
        requestLayout();
    }

    public void setNormalTextSize(int normalTextSize) {
        this.normalTextSize = normalTextSize;
        invalidate();
        requestLayout();
    }

    public void setPrice(Double price) {
        this.price = price;
        invalidate();
        requestLayout();
    }

    public void setSmallTextSize(int smallTextSize) {
        this.smallTextSize = smallTextSize;
        invalidate();
        requestLayout();
    }

    public void setTextColor(int textColor) {
        // Colour does not change the size, so no relayout is requested.
        this.textColor = textColor;
        invalidate();
    }
}
