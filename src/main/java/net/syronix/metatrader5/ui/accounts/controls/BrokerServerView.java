/*
 * Shows a server's company on the first line and its name on the second; setBroker reads both
 * fields directly, so it needs a non-null record.
 */
package net.syronix.metatrader5.ui.accounts.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import net.syronix.metatrader5.types.ServerRecord;

/** The broker and the server an account is opened on. */
public class BrokerServerView extends AppCompatTextView {
    public BrokerServerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBroker(ServerRecord server) {
        setText(server.company + "\n" + server.name);
    }
}
