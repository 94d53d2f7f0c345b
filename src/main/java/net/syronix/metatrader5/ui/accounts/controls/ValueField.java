package net.syronix.metatrader5.ui.accounts.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A clickable row showing a value after its label, the android:hint it is declared with. */
public class ValueField extends AppCompatTextView {
    private final CharSequence label;

    public ValueField(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = getHint();
    }

    public void setText(String value) {
        super.setText(label + ": " + value);
    }
}
