package net.syronix.metatrader5.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

import net.syronix.metatrader5_plus.R;

import unnamed.DeviceInfo;

/** A row of dots for a code of LENGTH digits: a filled dot for each digit entered. */
public class PassDots extends View {
    public static final int LENGTH = 6;

    /** Called once the last digit of the code is entered. */
    public interface OnFilledListener {
        void onPasswordEntered(char[] passcode);
    }

    private final char[] digits = new char[LENGTH];
    private int count;
    private OnFilledListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PassDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getColor(R.color.otp_dots));
        paint.setStrokeWidth(DeviceInfo.dpToPx(2));
    }

    public void setOnFilledListener(OnFilledListener listener) {
        this.listener = listener;
    }

    public void clear() {
        count = 0;
        invalidate();
    }

    /** Adds a digit; false when the code is already full. */
    public boolean append(char digit) {
        if (count == LENGTH) {
            return false;
        }
        digits[count++] = digit;
        if (count == LENGTH && listener != null) {
            listener.onPasswordEntered(Arrays.copyOf(digits, LENGTH));
        }
        return true;
    }

    /** Removes the last digit; false when there is none. */
    public boolean removeLast() {
        if (count == 0) {
            return false;
        }
        count--;
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) DeviceInfo.dpToPx(32);
        setMeasuredDimension(resolveSize(size * LENGTH, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / (float) LENGTH;
        float radius = Math.min(step, getHeight()) / 4;
        for (int i = 0; i < LENGTH; i++) {
            paint.setStyle(i < count ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(step * (i + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
