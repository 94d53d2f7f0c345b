/*
 * A spinner adapter whose items are fill-policy codes. Each row, closed or dropped down, shows the
 * string that its code indexes in NAMES.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.metatrader5_plus.R;

import java.util.List;

/** Fill policies: 0 fill or kill, 1 immediate or cancel, 2 return. */
public class FillAdapter extends MetaTraderSpinner.Adapter<Integer> {
    /**
     * Indexed by the fill code, so a code outside 0 to 2 throws when its row is drawn.
     */
    private static final int[] NAMES = {R.string.fill_fok, R.string.fill_ioc, R.string.fill_return};

    public FillAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Replaces the items with the given codes, in their order.
     */
    public void setFillTypes(List<Integer> types) {
        clear();
        addAll(types);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return label(super.getView(position, view, parent), position);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return label(super.getDropDownView(position, view, parent), position);
    }

    /**
     * Overwrites the text1 label that the base adapter set up.
     */
    private View label(View view, int position) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(NAMES[getItem(position)]);
        return view;
    }
}
