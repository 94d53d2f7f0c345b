package net.syronix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import net.syronix.metatrader5_plus.R;

/** The app's spinner. Its Adapter shows the spinner's title above the selected item. */
public class MetaTraderSpinner extends AppCompatSpinner {
    public MetaTraderSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Items shown by their text in textViewId of the layout; the title goes to its param_hint. */
    public static class Adapter<T> extends ArrayAdapter<T> {
        private String title;

        public Adapter(Context context, int layoutRes, int textViewId) {
            super(context, layoutRes, textViewId);
        }

        public void setTitle(int titleRes) {
            setTitleText(getContext().getString(titleRes));
        }

        public void setTitleText(String title) {
            this.title = title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView hint = view.findViewById(R.id.param_hint);
            if (hint != null && title != null) {
                hint.setText(title);
            }
            return view;
        }
    }
}
