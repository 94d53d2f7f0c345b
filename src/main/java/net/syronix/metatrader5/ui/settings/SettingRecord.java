package net.syronix.metatrader5.ui.settings;

/** One entry of the settings list: its title and the item that shows and changes it. */
public class SettingRecord {
    private final String title;
    private final SettingsItem item;

    public SettingRecord(String title, SettingsItem item) {
        this.title = title;
        this.item = item;
    }

    public String getTitle() {
        return title;
    }

    public SettingsItem getItem() {
        return item;
    }
}
