package net.syronix.metatrader5;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5_plus.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: start the app as the launcher does and reach its screens. */
public final class Screens {
    private Screens() {
    }

    private static ActivityController<MetaTraderBaseActivity> started;

    public static MetaTraderBaseActivity start() {
        started = Robolectric.buildActivity(MetaTraderBaseActivity.class).setup();
        idle();
        return started.get();
    }

    /** Closes the started activity as leaving the app does, so that its charts stop being drawn. */
    public static void close() {
        started.close();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen shown in the activity's main container. */
    public static Fragment current(MetaTraderBaseActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Lays the list out so that its rows exist. */
    public static ListView layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Long-presses a row of the quotes list and picks an item of the menu that opens. */
    public static void pickFromQuotesMenu(MetaTraderBaseActivity activity, int row, int itemId) {
        ListView list = layOut(activity.findViewById(R.id.quotes_list));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        idle();
        ListView menu = popupList();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            if (item != null && item.getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /** The list inside the popup shown last (a popup menu's items). */
    public static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(popup.getContentView(), ListView.class);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
