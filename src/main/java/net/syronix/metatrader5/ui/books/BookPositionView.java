/*
 * Wraps an inflated close-by line layout in a frame and passes tag, alive, checked and redraw
 * requests to its close_by_record child, so callers can treat the frame as the record view. Each
 * forwarding method looks the child up by id and does nothing when it is absent.
 */
package net.syronix.metatrader5.ui.books;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import net.syronix.metatrader5.ui.trade.CloseByRecordView;
import net.syronix.metatrader5_plus.R;

public class BookPositionView extends FrameLayout {

    public BookPositionView(Context context) {
        super(context);
        inflate(context, R.layout.control_close_by_line, this);
    }

    public BookPositionView(Context context, AttributeSet attribute_set) {
        super(context, attribute_set);
        inflate(context, R.layout.control_close_by_line, this);
    }

    /**
     * Switches the divider background between the selected and normal list divider colours; a
     * layout without a divider is left alone.
     */
    protected void setDividerHighlighted(boolean highlighted) {
        // Set divider
        View divider = findViewById(R.id.divider);
        if (divider != null) {
            divider.setBackgroundResource(highlighted ? R.color.color_list_divider_selected : R.color.color_list_divider);
        }
    }

    @Override
    public Object getTag() {
        // The tag is kept on the record child, matching setTag; null when the child is missing.
        View v = findViewById(R.id.close_by_record);
        return v == null ? null : v.getTag();
    }

    /**
     * Only the record child is asked to redraw; the frame's own invalidate is not called.
     */
    @Override
    public void invalidate() {
        //  Call invalidate to record
        CloseByRecordView record_view = findViewById(R.id.close_by_record);
        if (record_view != null) {
            record_view.invalidate();
        }
    }

    public void setAlive(boolean is_alive) {
        // Set alive
        CloseByRecordView record_view = findViewById(R.id.close_by_record);
        if (record_view != null) {
            record_view.setAlive(is_alive);
        }
    }

    protected void setChecked(boolean is_checked) {
        // Set checked
        CloseByRecordView record_view = findViewById(R.id.close_by_record);
        if (record_view != null) {
            record_view.setChecked(is_checked);
        }
    }

    /**
     * Setting a tag also makes the record checkable.
     */
    @Override
    public void setTag(Object tag) {
        CloseByRecordView record_view = findViewById(R.id.close_by_record);
        if (record_view != null) {
            // Set tag
            record_view.setTag(tag);
        }
        if (record_view != null) {
            record_view.setCheckable(true);
        }
    }
}
