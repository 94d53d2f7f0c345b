/*
 * Builds the settings screen as a list of SettingRecords whose rows are drawn entirely by each
 * record's own SettingsItem. A tap forwards to that item's onClick with the adapter's
 * notifyDataSetChanged as the callback, so a changed setting redraws the list. Only the theme
 * entry is added.
 */
package net.syronix.metatrader5.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;

/** The settings screen: a list of SettingRecords, each drawn and changed by its SettingsItem. */
public class SettingsFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resource id 0 is fine because getView is fully overridden and never falls back to the
        // superclass's inflation.
        ArrayAdapter<SettingRecord> adapter = new ArrayAdapter<SettingRecord>(requireContext(), 0) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                SettingRecord record = getItem(position);
                // The item may reuse the recycled row; what it returns becomes the list row.
                return record.getItem().getView(record, row, parent);
            }
        };
        adapter.add(new SettingRecord(getString(R.string.settings_theme), new ThemeSettingsItem(requireContext())));
        ListView list = view.findViewById(R.id.settings_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) ->
                adapter.getItem(position).getItem().onClick(adapter::notifyDataSetChanged));
    }

    @Override
    public void onStart() {
        super.onStart();
        setupToolbar();
        setTitle(R.string.settings);
    }
}
