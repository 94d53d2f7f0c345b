/*
 * newInstance keeps the title and the starting day in the arguments. The listener and the maximum
 * date are plain fields set after creation, and the dialog reads them only when it is built or a
 * day is picked. A fragment the system recreates from its arguments therefore has neither until
 * they are set again.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/** A date picker in a dialog; the chosen day goes to the listener in milliseconds. */
public class DateDialog extends DialogFragment {
    public interface Listener {
        void onDateSelected(long date);
    }

    private Listener listener;
    private Date maxDate;

    public static DateDialog newInstance(int titleRes, Date initial, boolean cancelable) {
        DateDialog dialog = new DateDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        // initial must not be null; its time is the day the picker opens on.
        args.putLong("date", initial.getTime());
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(requireArguments().getLong("date"));
        // Calendar.MONTH is zero-based like the picker's month, so it passes straight through.
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), this::onDateSet,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(requireArguments().getInt("title"));
        if (maxDate != null) {
            // Read only while the dialog is built, so setMaxDate must be called before the dialog
            // is shown.
            dialog.getDatePicker().setMaxDate(maxDate.getTime());
        }
        return dialog;
    }

    private void onDateSet(DatePicker picker, int year, int month, int day) {
        // With no listener set the choice is dropped.
        if (listener != null) {
            Calendar date = Calendar.getInstance();
            // clear zeroes the time fields, so the result is midnight of the chosen day in the
            // default time zone; without it the current time of day would carry over.
            date.clear();
            date.set(year, month, day);
            listener.onDateSelected(date.getTimeInMillis());
        }
    }
}
