package net.syronix.metatrader5.ui.settings;

import android.view.View;
import android.view.ViewGroup;

/** A row of the settings screen: its view and what a tap on it does. */
public interface SettingsItem {
    /** Told when a choice made in onClick has changed the setting, so the row can be redrawn. */
    interface ThemeChangeCallback {
        void onChanged();
    }

    void onClick(ThemeChangeCallback callback);

    View getView(SettingRecord setting, View row, ViewGroup parent);
}
