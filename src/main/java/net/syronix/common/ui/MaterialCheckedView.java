package net.syronix.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/** A check box; a click toggles it before its listener runs. */
public class MaterialCheckedView extends AppCompatCheckBox {
    public MaterialCheckedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
