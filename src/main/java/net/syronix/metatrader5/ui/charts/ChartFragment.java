/*
 * Hosts a ChartSurface and keeps one history-chart id for it across view recreation and saved
 * state, and passes that id to every terminal query and to the indicator screen. On view creation
 * the id comes from the field, else from the saved bundle; when it is still unset and a symbol was
 * passed, that symbol is written to ChartStorage before the surface is given the id. The surface
 * then reports the id it uses. Period picks from the menu go through the surface, are written back
 * to ChartStorage and retitle the bar, while the surface's state callbacks set the subtitle.
 */
package net.syronix.metatrader5.ui.charts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;

import unnamed.ChartStorage;
import unnamed.TimeFrames;
import unnamed.TradeFormatter;

/**
 * The chart screen: a ChartSurface bound to a chart of the symbol it was opened for (argument
 * "symbol"), else of the last chart's symbol. Its menu picks the period and the ruler and opens
 * the chart's Moving Average; its title shows the symbol and period, its subtitle the chart's
 * cursor mode.
 */
public class ChartFragment extends BaseFragment implements ChartSurface.ToolbarListener, ChartSurface.StateListener {
    /**
     * The indicator screen reads the same "chart_id" key from its arguments.
     */
    private static final String CHART_ID = "chart_id";
    private ChartSurface surface;
    /**
     * -1 means no chart yet; the field outlives the view, so a recreated view reuses it before the
     * saved bundle is consulted.
     */
    private int chartId = -1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        surface = view.findViewById(R.id.chart_surface);
        surface.setToolbarListener(this);
        surface.setStateListener(this);
        // The bundle supplies the id only when the field is still unset; a live field wins.
        if (chartId < 0 && savedInstanceState != null) {
            chartId = savedInstanceState.getInt(CHART_ID, -1);
        }
        String symbol = getArguments() == null ? null : getArguments().getString("symbol");
        // With no chart yet, the passed symbol is stored with the last saved period (0 when
        // nothing was saved), so the stored entry names the requested symbol when the surface is
        // given the id below.
        if (chartId < 0 && symbol != null) {
            ChartStorage saved = ChartStorage.load(requireContext());
            ChartStorage.save(requireContext(), symbol, saved == null ? 0 : saved.period);
        }
        surface.setChartId(chartId);
        // Takes whatever id the surface reports, so later terminal calls and the saved state use
        // the surface's id rather than the one passed in.
        chartId = surface.getChartId();
        save();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CHART_ID, chartId);
    }

    @Override
    public void onStart() {
        super.onStart();
        setupToolbar();
        showTitle();
        Terminal terminal = Terminal.getInstance();
        // With no terminal the state is 0, which clears the subtitle.
        onChartStateChanged(terminal == null ? 0 : terminal.historyChartState(chartId));
    }

    /** Remembers this chart as the one a new chart starts from. */
    private void save() {
        Terminal terminal = Terminal.getInstance();
        // A chart with no symbol is not stored, so the last saved entry stays in place.
        if (terminal != null && terminal.historyChartSymbol(chartId) != null) {
            ChartStorage.save(requireContext(), terminal.historyChartSymbol(chartId), surface.getPeriod());
        }
    }

    private void showTitle() {
        Terminal terminal = Terminal.getInstance();
        String symbol = terminal == null ? null : terminal.historyChartSymbol(chartId);
        // Without a terminal or a symbol the title is the generic chart string; otherwise it reads
        // "symbol, period", with the period formatted as in the period menu.
        setTitle(symbol == null ? getString(R.string.chart)
                : symbol + ", " + TradeFormatter.formatPeriod(surface.getPeriod()));
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chart, menu);
        SubMenu periods = menu.findItem(R.id.menu_period).getSubMenu();
        for (int i = 0; i < TimeFrames.values.length; i++) {
            // Each period item carries the time frame value as its item id and the shared group
            // id, with the array index as its order; onOptionsItemSelected relies on both to
            // recognise a period pick and pass the id straight to the surface.
            periods.add(R.id.menu_period, TimeFrames.values[i], i, TradeFormatter.formatPeriod(TimeFrames.values[i]));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Terminal terminal = Terminal.getInstance();
        // The match is by group rather than by item id, because each period item has its own id.
        if (item.getGroupId() == R.id.menu_period) {
            surface.setPeriod(item.getItemId());
            save();
            showTitle();
            return true;
        }
        if (item.getItemId() == R.id.menu_ruler && terminal != null) {
            // Toggles the ruler: mode 1 goes to 0, and any other mode goes to 1.
            terminal.historyChartCursorMode(chartId, terminal.historyChartCursorMode(chartId) == 1 ? 0 : 1);
            return true;
        }
        if (item.getItemId() == R.id.menu_indicators) {
            Bundle args = new Bundle();
            // The indicator screen opens in the main content container with this chart's id.
            args.putInt(CHART_ID, chartId);
            navigator.navigate(R.id.content, R.id.nav_indicators, args);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChartStateChanged(int state) {
        // The subtitle follows the state: 1 shows the ruler label, 2000 the crosshair label, and
        // any other value shows none.
        setSubtitle(state == 1 ? getString(R.string.ruler) : state == 2000 ? getString(R.string.crosshair) : null);
    }

    @Override
    public boolean onSingleTap(ChartSurface surface, float x, float y) {
        return false;
    }

    /** Names the trade level under a long press. */
    @Override
    public boolean onObjectTapped(ChartSurface surface, String key) {
        Toast.makeText(requireContext(), key, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onCursorModeEntered() {
    }

    @Override
    public void onScaleChanged() {
    }

    @Override
    public boolean isPanBlocked() {
        return false;
    }

    @Override
    public void onScrolled() {
    }

    @Override
    public void onChartSelected() {
    }
}
