/*
 * Builds an alert dialog holding a date picker and, when the arguments ask for it, a 24-hour time
 * picker, both preset from the initial instant read in UTC. newInstance writes the arguments and
 * onCreateDialog reads them, so the dialog must be made through newInstance. The listener and the
 * minimum date are plain fields set afterwards. OK combines the pickers into one UTC instant and
 * Cancel sends 0, both through report.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Picks an order's expiration date (UTC) and, when asked, its time; cancel gives 0. */
public class ExpirationDialog extends DialogFragment {
    public interface Listener {
        void onExpirationTimeChanged(long expiration);
    }

    private Listener listener;
    /**
     * Epoch milliseconds; 0 until setMinDate is called, which leaves the clamp in the OK handler
     * with no effect on any later instant.
     */
    private long minDate;

    public static ExpirationDialog newInstance(int titleRes, Date initial, boolean withTime) {
        ExpirationDialog dialog = new ExpirationDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        // Kept as epoch milliseconds; onCreateDialog rebuilds a calendar from it.
        args.putLong("initial", initial.getTime());
        args.putBoolean("with_time", withTime);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMinDate(Date date) {
        minDate = date.getTime();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // In UTC, so the day shown and the instant reported do not depend on the device's time
        // zone; the OK handler reuses this same calendar.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(args.getLong("initial"));
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        DatePicker date = new DatePicker(requireContext());
        date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        layout.addView(date);
        // Built and preset even when it is not shown, so the OK handler can refer to it in both
        // modes.
        TimePicker time = new TimePicker(requireContext());
        time.setIs24HourView(true);
        time.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        time.setMinute(calendar.get(Calendar.MINUTE));
        if (args.getBoolean("with_time")) {
            layout.addView(time);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt("title"))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Without a time, hour and minute are 0, so a date alone reports midnight UTC
                    // of that day; seconds and milliseconds are cleared as well.
                    calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth(),
                            args.getBoolean("with_time") ? time.getHour() : 0,
                            args.getBoolean("with_time") ? time.getMinute() : 0, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // A day (without time) stands for itself; a time is not earlier than allowed.
                    report(args.getBoolean("with_time") ? Math.max(calendar.getTimeInMillis(), minDate)
                            : calendar.getTimeInMillis());
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> report(0))
                .create();
    }

    private void report(long expiration) {
        if (listener != null) {
            listener.onExpirationTimeChanged(expiration);
        }
    }
}
