/*
 * Supplies an expandable list with symbol groups as its groups and each group's symbols as its
 * children. Positions index straight into the held group list and into each group's symbols list,
 * and those positions also serve as the ids. setGroups replaces the list reference without
 * notifying, so the caller must ask for a redraw afterwards.
 */
package net.syronix.metatrader5.ui.symbols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import net.syronix.metatrader5.types.SymbolRecord;
import net.syronix.metatrader5_plus.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.SymbolGroup;

/** The add-symbol screen's folders as groups, their symbols as children. */
class FoldersAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    /**
     * Starts empty so the counts are 0 before the first setGroups.
     */
    private List<SymbolGroup> groups = new ArrayList<>();

    FoldersAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    SymbolGroup getSymbolGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /** Shows these groups: the folders (query null) or the hits of the query. */
    void setGroups(List<SymbolGroup> groups, String query) {
        // The caller's list is held as-is and the query argument is not used here; later edits to
        // that list show up on the next redraw.
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).symbols.size();
    }

    @Override
    public SymbolGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public SymbolRecord getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).symbols.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they change when the groups change, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused, with only its text replaced.
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).name);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Child rows use the app's own symbol row layout, filled with the name and the
            // description.
            convertView = inflater.inflate(R.layout.record_symbol, parent, false);
        }
        SymbolRecord symbol = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.symbol_name)).setText(symbol.symbol);
        ((TextView) convertView.findViewById(R.id.symbol_description)).setText(symbol.description);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Letting every child be selected is what lets a click on a symbol row be delivered to the
        // list's child-click listener.
        return true;
    }
}
