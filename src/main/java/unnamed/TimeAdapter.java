/*
 * Offers as spinner items the expiration types whose bit is set in the symbol's expiration flags,
 * and draws the chosen item with an extra time label. Callers set whether the time is editable and
 * what it is, and each setter redraws the views. Clicks on the label go to the listener given at
 * construction.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.metatrader5.types.SymbolInfo;
import net.syronix.metatrader5_plus.R;

/**
 * The expiration types the symbol allows (0 GTC, 1 today, 2 specified time, 3 specified day). The
 * chosen item shows its time, which a tap on it (R.id.expiration_time_change) asks to change.
 */
public class TimeAdapter extends MetaTraderSpinner.Adapter<Integer> {
    private static final int[] NAMES = {R.string.time_gtc, R.string.time_day, R.string.time_specified,
            R.string.time_specified_day};
    private final View.OnClickListener changeListener;
    private boolean timeEditable;
    private long timeValue;

    public TimeAdapter(Context context, SymbolInfo info, View.OnClickListener changeListener) {
        super(context, R.layout.record_expiration, android.R.id.text1);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.changeListener = changeListener;
        // Type n is kept when bit n of the flags is set. For example, flags 0b0101 keep types 0
        // and 2, in ascending order.
        for (int type = 0; type < NAMES.length; type++) {
            if ((info.tradeExpirationFlags & (1 << type)) != 0) {
                add(type);
            }
        }
    }

    public void setTimeEditable(boolean editable) {
        timeEditable = editable;
        notifyDataSetChanged();
    }

    public void setTimeValue(long time) {
        timeValue = time;
        notifyDataSetChanged();
    }

    public int findPosition(int timeType) {
        return getPosition(timeType);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(NAMES[getItem(position)]);
        TextView change = view.findViewById(R.id.expiration_time_change);
        int type = getItem(position);
        // The time label shows only for types 2 and 3, and only while editing is on.
        boolean dated = timeEditable && (type == 2 || type == 3);
        change.setVisibility(dated ? View.VISIBLE : View.GONE);
        CharSequence time = Formats.formatTime(timeValue);
        // A time of 0 shows an ellipsis. Otherwise type 3 shows the first ten characters of the
        // formatted time and type 2 shows all of it.
        change.setText(timeValue == 0 ? "..." : type == 3 ? time.subSequence(0, 10) : time);
        // The listener is set on every redraw, whichever item the view is reused for.
        change.setOnClickListener(changeListener);
        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        view = super.getDropDownView(position, view, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(NAMES[getItem(position)]);
        return view;
    }
}
