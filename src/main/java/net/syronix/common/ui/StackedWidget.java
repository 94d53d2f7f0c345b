/*
 * Shows one child page at a time by making every other child GONE, and shows page 0 once inflation
 * finishes.
 */
package net.syronix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Pages stacked on each other, one shown at a time. */
public class StackedWidget extends FrameLayout {
    public StackedWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setCurrentPage(0);
    }

    public void setCurrentPage(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            // A page out of range hides every child, e.g. page 5 with three children.
            getChildAt(i).setVisibility(i == page ? VISIBLE : GONE);
        }
    }
}
