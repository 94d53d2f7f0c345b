package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Hands a touch to a callback as down, move and up with the number of pointers. Moves start once
 * the pointer has left the touch slop; a move the callback handles makes the whole gesture
 * tracked, up to its last event, so that the view's other detectors can leave it alone.
 */
public class TouchGestureHelper {
    public interface TouchCallback {
        void onTouchDown(int nPointers, float x, float y);

        /** (x, y) is where the touch went down, (mx, my) where it is now. */
        boolean onTouchMove(int nPointers, float x, float y, float mx, float my);

        void onTouchUp(int nPointers, float x, float y);
    }

    private final TouchCallback callback;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean moving;
    private boolean tracking;

    public TouchGestureHelper(Context context, TouchCallback callback) {
        this.callback = callback;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** True from a handled move to the end of its gesture, the up or cancel included. */
    public boolean isTracking() {
        return tracking;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int pointers = event.getPointerCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = false;
                moving = false;
                downX = event.getX();
                downY = event.getY();
                callback.onTouchDown(pointers, downX, downY);
                return false;
            case MotionEvent.ACTION_MOVE:
                moving = moving || Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
                if (moving && callback.onTouchMove(pointers, downX, downY, event.getX(), event.getY())) {
                    tracking = true;
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                callback.onTouchUp(pointers, event.getX(), event.getY());
                return tracking;
            default:
                return tracking;
        }
    }
}
