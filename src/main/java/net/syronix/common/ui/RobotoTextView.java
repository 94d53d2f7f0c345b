package net.syronix.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A text view in the app's font. */
public class RobotoTextView extends AppCompatTextView {
    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
