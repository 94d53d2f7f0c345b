package net.syronix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import net.syronix.metatrader5_plus.R;

/** The app's spinner, whose adapter shows a title above the chosen value. */
public class MetaTraderSpinner extends AppCompatSpinner {
    public MetaTraderSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaTraderSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Items shown as their text; the chosen one under the title, in a view holding R.id.title. */
    public static class Adapter<T> extends ArrayAdapter<T> {
        private int title;

        public Adapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public void setTitle(int title) {
            this.title = title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView titleView = view.findViewById(R.id.title);
            if (titleView != null && title != 0) {
                titleView.setText(title);
            }
            return view;
        }
    }
}
