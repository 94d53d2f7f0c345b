package net.syronix.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** A text field whose value can be coloured and whose hint can tell a rule, e.g. "First name (min 2)". */
public class TextInput extends AppCompatEditText {
    public TextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValueColor(int color) {
        setTextColor(color);
    }

    public void setRightHint(String hint) {
        setHint(getHint() + " (" + hint + ")");
    }
}
