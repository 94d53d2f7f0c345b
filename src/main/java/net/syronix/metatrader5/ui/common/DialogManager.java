/*
 * Shows dialogs in a fragment's child fragment manager, tagged by class name, so the tag alone
 * finds an open dialog of that class.
 */
package net.syronix.metatrader5.ui.common;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** Shows a fragment's dialogs, one of each class, and dismisses them by class. */
public class DialogManager {
    private final Fragment fragment;

    public DialogManager(Fragment fragment) {
        this.fragment = fragment;
    }

    public void show(DialogFragment dialog) {
        // Any open dialog of the same class is dismissed first, so a repeat show replaces it.
        dismiss(dialog.getClass());
        dialog.show(fragment.getChildFragmentManager(), dialog.getClass().getName());
    }

    public void dismiss(Class<? extends DialogFragment> type) {
        FragmentManager manager = fragment.getChildFragmentManager();
        Fragment shown = manager.findFragmentByTag(type.getName());
        // Allowing state loss lets this run after the fragment's state is saved without throwing.
        if (shown instanceof DialogFragment) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
        }
    }
}
