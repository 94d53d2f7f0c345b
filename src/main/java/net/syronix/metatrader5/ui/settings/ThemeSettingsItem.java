/*
 * Lets the user pick the app's night mode in a three-choice dialog and stores the choice under the
 * "UI.Theme" setting. The row it draws shows the current mode as its hint. The dialog's positions
 * 0, 1 and 2 map to follow-system, light (MODE_NIGHT_NO) and dark (MODE_NIGHT_YES), and the same
 * mapping is reversed to preselect the stored mode. applySavedTheme reads that key back and
 * applies it as the process-wide default night mode.
 */
package net.syronix.metatrader5.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Settings;

/**
 * Settings item to choose application theme (System / Light / Dark).
 */
public class ThemeSettingsItem implements SettingsItem {
    /**
     * Used to look up strings, inflate the row and build the dialog, so it must be able to host an
     * AlertDialog when onClick runs.
     */
    private final Context context;

    public ThemeSettingsItem(Context context) {
        this.context = context;
    }

    /**
     * Reads the mode currently applied through AppCompatDelegate, not the stored setting. Any mode
     * other than NO or YES, including follow-system, is labelled as "system".
     */
    private String themeLabel(Resources resources) {
        final int mode = AppCompatDelegate.getDefaultNightMode();
        return switch (mode) {
            case AppCompatDelegate.MODE_NIGHT_NO ->
                    resources.getString(R.string.settings_theme_light);
            case AppCompatDelegate.MODE_NIGHT_YES ->
                    resources.getString(R.string.settings_theme_dark);
            default -> resources.getString(R.string.settings_theme_system);
        };
    }

    /**
     * Apply saved theme.
     */
    public static void applySavedTheme() {
        // When nothing is stored yet, the default follows the system setting.
        final int mode = Settings.getInt("UI.Theme",
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    @Override
    public void onClick(final SettingsItem.ThemeChangeCallback callback) {
        // which is the index of the tapped choice. The mode is saved before it is applied, so the
        // stored value and the live mode match by the time the callback runs. The callback is
        // optional.
        final DialogInterface.OnClickListener listener = (dialog, which) -> {
            dialog.dismiss();
            final int mode = switch (which) {
                case 1 -> AppCompatDelegate.MODE_NIGHT_NO;   // Light
                case 2 -> AppCompatDelegate.MODE_NIGHT_YES;  // Dark
                default -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; // System
            };
            Settings.setInt("UI.Theme", mode);
            AppCompatDelegate.setDefaultNightMode(mode);
            if (callback != null) {
                callback.onChanged();
            }
        };

        // mapping: 0 = System, 1 = Light, 2 = Dark
        final int saved = Settings.getInt("UI.Theme",
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Any stored value other than NO or YES, such as FOLLOW_SYSTEM, preselects position 0
        // (System).
        final int selected = switch (saved) {
            case AppCompatDelegate.MODE_NIGHT_NO -> 1;
            case AppCompatDelegate.MODE_NIGHT_YES -> 2;
            default -> 0;
        };

        final String[] items = new String[] {
                context.getString(R.string.settings_theme_system),
                context.getString(R.string.settings_theme_light),
                context.getString(R.string.settings_theme_dark)
        };
        // The cancel button has no listener, so it only closes the dialog and leaves the stored
        // mode unchanged.
        new AlertDialog.Builder(context)
                .setTitle(R.string.settings_choose_theme)
                .setSingleChoiceItems(items, selected, listener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public View getView(SettingRecord setting, View row, ViewGroup parent) {
        // Inflates a new row on every call; the row passed in is not reused.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.record_settings_checkbox, parent, false);

        TextView tv;

        tv = view.findViewById(R.id.title);
        if (tv != null) {
            tv.setText(setting.getTitle());
        }
        // The checkbox layout is reused for this row, so its check view is hidden because the item
        // only shows text.
        tv = view.findViewById(R.id.check);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
        final String summary = themeLabel(context.getResources());
        tv = view.findViewById(R.id.hint);
        if (summary != null && tv != null) {
            tv.setText(summary);
        }
        return view;
    }
}
