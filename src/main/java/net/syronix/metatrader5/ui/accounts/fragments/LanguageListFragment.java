/*
 * Shows a single-choice list of fifteen fixed language codes and hands the tapped one back to an
 * earlier screen through the navigation back stack, then closes. The caller must pass both
 * arguments: the code to check first and the id of the back stack destination to write into.
 */
package net.syronix.metatrader5.ui.accounts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.LanguageItem;

/**
 * The languages to choose from, "INITIAL_LANGUAGE" checked. The choice goes back to the
 * "BACK_STACK_ENTRY" destination as a LanguageItem under the saved-state key "language".
 */
public class LanguageListFragment extends BaseFragment {
    private static final String[] LANGUAGES =
            {"ar", "cs", "de", "el", "en", "es", "fr", "id", "it", "ja", "pl", "pt", "ru", "tr", "zh"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setId(R.id.language_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        List<LanguageItem> items = new ArrayList<>();
        for (String language : LANGUAGES) {
            items.add(new LanguageItem(new Locale(language)));
        }
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, items));
        String initial = requireArguments().getString("INITIAL_LANGUAGE");
        for (int i = 0; i < items.size(); i++) {
            // Matches on Locale.toString, which for a bare language code is the code itself, e.g.
            // "de". An initial value such as "de_DE", or none at all, checks nothing.
            list.setItemChecked(i, items.get(i).getLocale().toString().equals(initial));
        }
        list.setOnItemClickListener((parent, row, position, id) -> choose(items.get(position)));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        setTitle(R.string.language);
    }

    private void choose(LanguageItem item) {
        NavController controller = NavHostFragment.findNavController(this);
        controller.getBackStackEntry(requireArguments().getInt("BACK_STACK_ENTRY"))
                .getSavedStateHandle().set("language", item);
        controller.popBackStack();
    }
}
