/*
 * Base view for rows of selected symbols. It paints a small corner triangle coloured by the open
 * profit of the symbol in the SelectedRecord held as the view's tag. Setting the tag runs
 * refreshColor, which asks Terminal for profit and tradability, stores them in info, and redraws
 * only when the colour or the tradable flag changed. The paint, path, sizes and metrics are static
 * and are rebuilt by every constructor, so all instances share them and the view built last
 * decides their values.
 */
package net.syronix.metatrader5.ui.selected;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.SelectedInfo;
import net.syronix.metatrader5.types.SelectedRecord;
import net.syronix.metatrader5_plus.R;

import unnamed.DeviceInfo;
import unnamed.FontProvider;

public abstract class BaseSelectedView extends View {
    /**
     * Code point 8212 is U+2014, the em dash.
     */
    protected static final String emDash = new String(Character.toChars(8212));
    protected static float scaledDensity = 0.0f;

    /**
     * Shared by every instance and by subclasses, so any drawing must set colour and style before
     * use.
     */
    protected static final Paint paint = new Paint();
    protected static final TextPaint textPaint = new TextPaint(paint);
    protected static Path trianglePath = new Path();

    protected static float padding = 0;
    protected static float margin = 0;

    protected static float maxWidth = 0;
    protected static float largeTextSize = 0;
    protected static float normalTextSize = 0;
    protected static float smallTextSize = 0;

    protected int neutralColor = Color.WHITE;
    protected int upColor = Color.WHITE;
    protected int downColor = Color.WHITE;
    protected int defaultColor = Color.WHITE;
    protected int textColor = Color.WHITE;
    protected boolean tradable = true;

    protected SelectedInfo info = new SelectedInfo();

    static {
        paint.setAntiAlias(true);
    }

    private int currentColor = 0;

    @SuppressWarnings("SameParameterValue")
    private Path createTrianglePath(int size) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(0, 0);
        path.lineTo(size, 0);
        path.lineTo(0, size);
        path.lineTo(0, 0);
        path.close();
        return path;
    }

    @SuppressWarnings("ResourceType")
    private void setupUI(Context context) {
        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }

        neutralColor = resources.getColor(R.color.market_watch_normal);
        upColor = resources.getColor(R.color.color_direction_up);
        downColor = resources.getColor(R.color.color_direction_down);

        textColor = resources.getColor(R.color.market_watch_text);
        defaultColor = neutralColor;

        margin = DeviceInfo.dpToPx(16);
        padding = DeviceInfo.dpToPx(8);

        maxWidth = DeviceInfo.dpToPx(110);

        paint.setAntiAlias(true);
        paint.setTypeface(FontProvider.getTypeface(2, getContext()));
        trianglePath = createTrianglePath((int) DeviceInfo.dpToPx(16));

        // scaledDensity follows the user's font scale: at 2 the sizes become 52, 36 and 26 pixels.
        // The catch sets all sizes to zero if display metrics are missing.
        try {
            scaledDensity = resources.getDisplayMetrics().scaledDensity;
            largeTextSize = 26 * scaledDensity;
            normalTextSize = 18 * scaledDensity;
            smallTextSize = 13 * scaledDensity;
        } catch (NullPointerException e) {
            scaledDensity = 0;
            smallTextSize = largeTextSize = normalTextSize = 0;
        }
    }

    @Override
    public void setTag(Object tag) {
        // Binding a record through setTag recolours the view straight away.
        super.setTag(tag);
        refreshColor();
    }

    public BaseSelectedView(Context context) {
        super(context);
        setupUI(context);
    }

    public BaseSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public BaseSelectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI(context);
    }

    public void refreshColor() {
        // The tag must be a SelectedRecord or null; any other type makes this cast throw.
        SelectedRecord record = (SelectedRecord)getTag();
        if (record == null) {
            return;
        }
        int color = 0;
        boolean symbolTradable = true;
        Terminal terminal = Terminal.getInstance();
        if (terminal != null) {
            terminal.tradeGetProfit(info, record.symbol);
            symbolTradable = terminal.selectedIsTradable(record.symbol);
        }
        // Colour stays 0, meaning no triangle, unless info is current and the symbol has positions
        // or pending orders. In that case the sign of the profit picks up, down or neutral.
        if (info.actual) {
            if (info.positions > 0 || info.pending > 0) {
                if (info.profit > 0) {
                    color = upColor;
                } else if (info.profit < 0) {
                    color = downColor;
                } else {
                    color = neutralColor;
                }
            }
        }
        // Redraws only on a real change, so frequent calls from updates cost little.
        if (currentColor != color || tradable != symbolTradable) {
            currentColor = color;
            tradable = symbolTradable;
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentColor != 0) {
            paint.setColor(currentColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            canvas.drawPath(trianglePath, paint);
        }
        // Leaves the shared paint at defaultColor for any drawing done after this call.
        paint.setColor(defaultColor);
    }
}
