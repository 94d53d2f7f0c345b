/*
 * Builds a check box and an underlined read link for each of a group's agreements, and reports
 * whether the mandatory ones are checked. setupAgreements rebuilds the views and the boxes list
 * together, so box i always pairs with agreements[i], and the mask methods rely on that. Clicks
 * are forwarded through fields read at click time, so listeners may be set before or after setup.
 */
package net.syronix.metatrader5.ui.accounts.controls;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syronix.metatrader5.types.ServerLabelInfo;
import net.syronix.metatrader5_plus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's agreements: a check box for each and a link to read it (the link's tag is its URL).
 * The click listener goes to the links, the checked listener to the boxes.
 */
public class AgreementsList extends LinearLayout {
    private final List<CheckBox> boxes = new ArrayList<>();
    private ServerLabelInfo.Agreement[] agreements = new ServerLabelInfo.Agreement[0];
    private OnClickListener linkListener;
    private OnClickListener checkedListener;

    public AgreementsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setupAgreements(ServerLabelInfo.Agreement[] list) {
        removeAllViews();
        boxes.clear();
        // A null list counts as no agreements, which leaves the view empty and makes isAllChecked
        // true, since both masks are 0.
        agreements = list == null ? new ServerLabelInfo.Agreement[0] : list;
        for (ServerLabelInfo.Agreement agreement : agreements) {
            CheckBox box = new CheckBox(getContext());
            box.setText(agreement.title);
            box.setOnClickListener(v -> {
                if (checkedListener != null) {
                    checkedListener.onClick(v);
                }
            });
            TextView link = new TextView(getContext());
            link.setText(R.string.agreement_read);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The URL rides on the link's tag, so the link listener can read it from the clicked
            // view.
            link.setTag(agreement.url);
            link.setOnClickListener(v -> {
                if (linkListener != null) {
                    linkListener.onClick(v);
                }
            });
            addView(box);
            addView(link);
            boxes.add(box);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The list itself never gets this listener; it is only forwarded from each link.
        linkListener = listener;
    }

    public void setOnChecked(OnClickListener listener) {
        checkedListener = listener;
    }

    /** Every mandatory agreement is checked. */
    public boolean isAllChecked() {
        // If agreements 0 and 2 are mandatory, the required mask is 0b101; with only box 0 checked
        // the checked mask is 0b001, so the result is false.
        return getMandatoryFlagCheckedMask() == mandatoryMask();
    }

    private int mandatoryMask() {
        int mask = 0;
        for (int i = 0; i < agreements.length; i++) {
            mask |= agreements[i].mandatory ? 1 << i : 0;
        }
        return mask;
    }

    /** Bit i: mandatory agreement i is checked. */
    public int getMandatoryFlagCheckedMask() {
        int mask = 0;
        for (int i = 0; i < agreements.length; i++) {
            // An optional agreement never sets a bit, so checking it changes nothing.
            mask |= agreements[i].mandatory && boxes.get(i).isChecked() ? 1 << i : 0;
        }
        return mask;
    }
}
