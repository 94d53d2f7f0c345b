/*
 * Lays out a horizontal row with a title that takes the free width and a remove button that
 * reports the current attachment to the listener. The shown text and the button's visibility are
 * set only in refresh(), so a caller must call refresh() after setAttachment or setMode to show
 * the change.
 */
package net.syronix.metatrader5.ui.mail;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syronix.metatrader5.types.MailAttachment;
import net.syronix.metatrader5_plus.R;

/** A row showing an attached file's name and size; in the editable mode it can be removed. */
public class AttachView extends LinearLayout {
    public static final int MODE_VIEW = 0;
    public static final int MODE_EDITABLE = 1;

    /** What the owner does with the attachment. */
    public interface AttachmentListener {
        void onAttachmentOpened(MailAttachment attachment);

        void onAttachmentRemoved(MailAttachment attachment);

        void onAttachmentSaved(MailAttachment attachment);
    }

    private final TextView title;
    private final Button remove;
    private MailAttachment attachment;
    private int mode = MODE_VIEW;
    private AttachmentListener listener;

    public AttachView(Context context) {
        super(context);
        title = new TextView(context);
        // Zero width with weight 1 gives the title all the width the button leaves.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        remove = new Button(context);
        remove.setText(R.string.mail_remove_attachment);
        // Passes whatever attachment is set at click time, or null if none is set.
        remove.setOnClickListener(view -> {
            if (listener != null) {
                listener.onAttachmentRemoved(attachment);
            }
        });
        addView(remove);
        // This runs before any attachment or listener exists, leaving an empty title and the
        // button hidden.
        refresh();
    }

    /** False when there is no attachment to show. */
    public boolean setAttachment(MailAttachment attachment) {
        this.attachment = attachment;
        return attachment != null;
    }

    /**
     * The new mode takes effect only on the next refresh().
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOnSaveCallback(AttachmentListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        // The size shown in brackets after the name is the length of the attachment's data in
        // bytes, in the platform's short file-size format.
        title.setText(attachment == null ? null : attachment.name + " ("
                + Formatter.formatShortFileSize(getContext(), attachment.data.length) + ")");
        // Any mode other than MODE_EDITABLE hides the button and frees its space.
        remove.setVisibility(mode == MODE_EDITABLE ? View.VISIBLE : View.GONE);
    }
}
