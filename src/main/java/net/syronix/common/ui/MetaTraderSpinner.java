package net.syronix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/** The app's drop-down list; an adapter's title becomes the list's prompt. */
public class MetaTraderSpinner extends Spinner {
    public MetaTraderSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof Adapter && ((Adapter<?>) adapter).title != null) {
            setPrompt(((Adapter<?>) adapter).title);
        }
    }

    /** Items shown as text in the given item layout's text view. */
    public static class Adapter<T> extends ArrayAdapter<T> {
        private CharSequence title;

        public Adapter(Context context, int layoutRes, int textViewId) {
            super(context, layoutRes, textViewId);
        }

        public void setTitle(int titleRes) {
            title = getContext().getString(titleRes);
        }
    }
}
