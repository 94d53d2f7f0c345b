package net.syronix.metatrader5.ui.common;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import net.syronix.metatrader5_plus.R;

/** Moves a fragment's screen through the navigation graph of the activity's containers. */
public class Navigator {
    private final Fragment fragment;

    public Navigator(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Opens a destination in the container; a container this layout lacks (the tablet's right
     * pane on a phone) falls back to the main one.
     */
    public void navigate(int containerId, int destinationId, Bundle args) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        Fragment host = activity.getSupportFragmentManager().findFragmentById(containerId);
        if (!(host instanceof NavHostFragment)) {
            host = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        }
        if (host instanceof NavHostFragment) {
            ((NavHostFragment) host).getNavController().navigate(destinationId, args);
        }
    }

    /** Takes the fragment's own screen off its back stack. */
    public void close(Fragment screen) {
        NavController controller = NavHostFragment.findNavController(screen);
        if (controller.getCurrentDestination() != null) {
            controller.popBackStack(controller.getCurrentDestination().getId(), true);
        }
    }

    /** Goes back to the previous screen. */
    public void back(Fragment screen) {
        NavHostFragment.findNavController(screen).popBackStack();
    }

    /** Stops telling a listener of destination changes about them; any other is ignored. */
    public void removeListener(Object listener) {
        if (listener instanceof NavController.OnDestinationChangedListener) {
            NavHostFragment.findNavController(fragment)
                    .removeOnDestinationChangedListener((NavController.OnDestinationChangedListener) listener);
        }
    }

    public void showDialog(DialogFragment dialog) {
        dialog.show(fragment.getChildFragmentManager(), dialog.getClass().getName());
    }
}
