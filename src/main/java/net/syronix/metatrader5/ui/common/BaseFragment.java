/*
 * Gives every screen fragment shared action-bar helpers, a Navigator and DialogManager bound to
 * itself, and a Hilt fragment component manager exposed through GeneratedComponentManagerHolder.
 * Each toolbar helper looks the action bar up anew and does nothing when the fragment is detached
 * or the activity is not an AppCompatActivity. The framework's options-menu callback is forwarded
 * to onCreateMenu, so subclasses add their items there. applyBackground and restoreBackground work
 * as a pair that shares the saved window drawable and navigation bar colour.
 */
package net.syronix.metatrader5.ui.common;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base of the app's screens: the action bar title and menu, the navigator and dialog manager, and
 * the fragment component that the injecting subclasses take their dependencies from.
 */
public abstract class BaseFragment extends Fragment implements GeneratedComponentManagerHolder {
    protected final Navigator navigator = new Navigator(this);
    protected final DialogManager dialogManager = new DialogManager(this);
    /**
     * There is one manager per fragment instance, and generatedComponent() delegates to it.
     */
    private final FragmentComponentManager componentManager = new FragmentComponentManager(this);
    private Drawable savedBackground;
    private int savedNavigationBarColor;

    public BaseFragment() {
        // Without this the framework never calls onCreateOptionsMenu, so onCreateMenu would not
        // run.
        setHasOptionsMenu(true);
    }

    public BaseFragment(boolean menu) {
        setHasOptionsMenu(menu);
    }

    public BaseFragment(int mode) {
        // The mode is not passed on; the menu is enabled as with the no-argument constructor.
        this();
    }

    public BaseFragment(int mode, boolean menu) {
        this(menu);
    }

    @Override
    public GeneratedComponentManager<?> componentManager() {
        return componentManager;
    }

    @Override
    public Object generatedComponent() {
        return componentManager.generatedComponent();
    }

    /** Injects the subclass's dependencies; the injecting bases override it. */
    protected void injectOnce() {
    }

    private ActionBar getActionBar() {
        Activity activity = getActivity();
        // This is null when the fragment is detached or the host is not an AppCompatActivity.
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    public void setupToolbar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.show();
            // Clears any subtitle left by the previous screen; a screen that wants one, such as
            // the chart, sets it afterwards.
            bar.setSubtitle(null);
        }
    }

    public void resetToolbar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            // Falls back to the activity's own title.
            bar.setTitle(getActivity().getTitle());
            bar.setSubtitle(null);
        }
    }

    public void setTitle(int titleRes) {
        setTitle(getString(titleRes));
    }

    public void setTitle(String title) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void setSubtitle(String subtitle) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setSubtitle(subtitle);
        }
    }

    public void invalidateMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public void refreshMenu() {
        invalidateMenu();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The hook runs after the default handling and adds to the menu the framework passed in.
        onCreateMenu(menu, inflater);
    }

    /** The screen's own menu items. */
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
    }

    /** Paints the window with a drawable and the navigation bar with a colour, until restored. */
    public void applyBackground(int drawableRes, int colorRes) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Both values are captured before they are overwritten so restoreBackground can put them
        // back; a second apply before a restore would capture the applied values instead.
        savedBackground = activity.getWindow().getDecorView().getBackground();
        savedNavigationBarColor = activity.getWindow().getNavigationBarColor();
        activity.getWindow().setBackgroundDrawableResource(drawableRes);
        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public void restoreBackground() {
        Activity activity = getActivity();
        if (activity == null || savedBackground == null) {
            return;
        }
        activity.getWindow().setBackgroundDrawable(savedBackground);
        activity.getWindow().setNavigationBarColor(savedNavigationBarColor);
        // Cleared so that a repeated restore does nothing until the next apply.
        savedBackground = null;
    }
}
