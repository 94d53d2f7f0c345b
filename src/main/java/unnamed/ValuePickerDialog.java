/*
 * Shows a single-choice dialog of eight fixed colours with the current value checked, and hands
 * the colour at the picked index to the listener. The value and listener must be set before the
 * dialog is created. The colour names come from a resource array whose order has to match COLORS,
 * since the picked index reads COLORS directly.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.syronix.metatrader5_plus.R;

/** Picks a line colour from the list; the current one is checked and a pick goes to the listener. */
public class ValuePickerDialog extends DialogFragment {
    public interface OnValueSelectedListener {
        void onValueSelected(int value);
    }

    private static final int[] COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5,
            0xFF8E24AA, 0xFFFFFFFF, 0xFF757575};
    private int value;
    private OnValueSelectedListener listener;

    public void setValue(int value) {
        this.value = value;
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays at -1, so nothing is checked, when the value is none of the colours. If a colour
        // appeared twice, the last index would win.
        int checked = -1;
        for (int i = 0; i < COLORS.length; i++) {
            checked = COLORS[i] == value ? i : checked;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.color)
                .setSingleChoiceItems(R.array.color_names, checked, (dialog, which) -> {
                    if (listener != null) {
                        // The click does not dismiss the dialog, so it stays open after a pick.
                        listener.onValueSelected(COLORS[which]);
                    }
                })
                .create();
    }
}
