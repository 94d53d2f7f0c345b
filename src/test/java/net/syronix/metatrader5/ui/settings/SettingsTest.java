/*
 * Tests for the theme row in settings and for the saved theme being applied at start. Night mode
 * is static state in AppCompatDelegate that outlives a single test, so a hook runs both before and
 * after each test to reset it. The choice is saved through Settings under "UI.Theme" and is read
 * again by the application's onCreate.
 */
package net.syronix.metatrader5.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.util.Collection;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Activities of other tests in this sandbox stay registered with AppCompatDelegate, which
     * would recreate them on a night-mode change: forget them, and leave the mode as at start.
     */
    @Before
    @After
    public void forgetActivitiesAndFollowSystem() throws Exception {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // Follow-system is the mode the settings row shows as "System".
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static String text(ListView list, int id) {
        // Lays the list out again so row 0 reflects the latest value before it is read.
        return ((TextView) Screens.layOut(list).getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void themeIsChosenFromTheSettingsRow() {
        MetaTraderBaseActivity activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.nav_settings);
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof SettingsFragment);
        ListView list = activity.findViewById(R.id.settings_list);
        assertEquals("Theme", text(list, R.id.title));
        assertEquals("System", text(list, R.id.hint));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The theme dialog opens with entry 0, the system choice, checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Entry 2 selects dark mode. It is saved, applied as the default night mode, and shown in
        // the row's hint.
        shadowOf(dialog).clickOnItem(2);
        Screens.idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, Settings.getInt("UI.Theme", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", text(list, R.id.hint));
    }

    @Test
    public void savedThemeIsAppliedAtStart() {
        Settings.setInt("UI.Theme", AppCompatDelegate.MODE_NIGHT_NO);
        // Running the application's onCreate again shows that the saved mode is applied at start.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
