package unnamed;

import android.view.View;

/** Told the new value of a number field. */
public interface OnValueChangeListener {
    void onValueChanged(View view, double value);
}
