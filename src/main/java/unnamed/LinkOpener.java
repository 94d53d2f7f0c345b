/*
 * Starts an activity that views the parsed URL. The new-task flag lets a caller whose context is
 * not an activity start it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens a link in the browser. */
public class LinkOpener {
    public void open(Context context, String url, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
