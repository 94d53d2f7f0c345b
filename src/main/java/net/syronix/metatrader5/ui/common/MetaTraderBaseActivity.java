package net.syronix.metatrader5.ui.common;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import net.syronix.metatrader5.Components;
import net.syronix.metatrader5.terminal.AccountsBase;
import net.syronix.metatrader5_plus.R;

import dagger.hilt.android.internal.Contexts;
import dagger.hilt.internal.GeneratedComponentManager;

import unnamed.OtpAvailability;

/**
 * The app's one activity: the action bar, the navigation host in R.id.content (and, on a tablet,
 * R.id.content_right) and the options
 * menu whose items, named by their destination ids, open the top screens.
 */
public class MetaTraderBaseActivity extends AppCompatActivity implements GeneratedComponentManager<Object> {
    private Components.ActivityComponent component;

    /** Draws text in a typeface and, when given, a size in pixels. */
    public static class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;
        private final int textSize;

        public FontSpan(Typeface typeface) {
            this(typeface, 0);
        }

        public FontSpan(Typeface typeface, int textSize) {
            this.typeface = typeface;
            this.textSize = textSize;
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            paint.setTypeface(typeface);
            if (textSize > 0) {
                paint.setTextSize(textSize);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            updateMeasureState(paint);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A tablet's layout has a right pane too; it starts on the chart.
        Fragment right = getSupportFragmentManager().findFragmentById(R.id.content_right);
        if (right instanceof NavHostFragment) {
            NavController controller = ((NavHostFragment) right).getNavController();
            NavGraph graph = controller.getNavInflater().inflate(R.xml.main_graph);
            graph.setStartDestination(R.id.nav_chart);
            controller.setGraph(graph);
        }
    }

    /** A search the system delivers goes to the symbol screen that waits for it. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            ((Components.ActivityComponent) generatedComponent()).subscriptionChannel()
                    .publish(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    public Object generatedComponent() {
        if (component == null) {
            GeneratedComponentManager<?> app = (GeneratedComponentManager<?>) Contexts.getApplication(getApplicationContext());
            component = new Components.ActivityComponent((Components.AppComponent) app.generatedComponent());
        }
        return component;
    }

    public NavController getNavController() {
        return ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.content)).getNavController();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        NavController controller = getNavController();
        if (controller.getGraph().findNode(item.getItemId()) != null) {
            // The keypad checks the one-time password when one is set, else it sets a first one.
            Bundle args = item.getItemId() == R.id.nav_otp_password
                    ? new OtpAvailability(!AccountsBase.getInstance().accountsOTPIsSet()).toBundle() : null;
            controller.navigate(item.getItemId(), args);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
