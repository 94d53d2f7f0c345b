package net.syronix.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/** The app's spinner for parameter rows. */
public class MetaTraderSpinner extends androidx.appcompat.widget.AppCompatSpinner {
    public MetaTraderSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaTraderSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
