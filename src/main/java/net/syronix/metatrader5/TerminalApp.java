/*
 * Owns the application component that Hilt reaches through generatedComponent, and in onCreate
 * brings up the app-wide state in order.
 */
package net.syronix.metatrader5;

import android.app.Application;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.ui.charts.ChartSurface;
import net.syronix.metatrader5.ui.settings.ThemeSettingsItem;
import net.syronix.stubs.TradeServer;
import net.syronix.tools.Settings;

import dagger.hilt.internal.GeneratedComponentManager;

/** Starts the settings, the saved theme, the stand-in trade server and the terminal connected to it. */
public class TerminalApp extends Application implements GeneratedComponentManager<Object> {
    private final Components.AppComponent component = new Components.AppComponent();

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.init(this);
        ThemeSettingsItem.applySavedTheme();
        // The terminal must exist before ChartSurface.onTerminalLoad, and before any fragment
        // injection reads Terminal.getMail.
        Terminal.start(TradeServer.start());
        ChartSurface.onTerminalLoad();
    }

    @Override
    public Object generatedComponent() {
        return component;
    }
}
