/*
 * Shows the terminal's symbol groups as an expandable list and lets the user add symbols from them
 * to the terminal's selected set. Folder names load on a background task as empty groups, and each
 * group's symbols are fetched on the UI thread the first time it is tapped. Typing in the search
 * view replaces the folders with grouped search results, and clearing the text reloads the
 * folders. Only one background task is tracked in searchTask: starting a new one cancels the
 * previous one, and each task clears the field only if it is still the current one. Filter events
 * from the injected channel navigate to the symbols screen with a SELECTED_FILTER argument.
 */
package net.syronix.metatrader5.ui.symbols;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.syronix.channels.SubscriptionChannel;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.terminal.TerminalSelected;
import net.syronix.metatrader5.terminal.TerminalSymbols;
import net.syronix.metatrader5.types.SymbolRecord;
import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Journal;

import unnamed.DebugLog;
import unnamed.IconTinter;
import unnamed.SymbolGroup;

public class SymbolsFoldersFragment extends HiltFragment {
    /**
     * Holds the one outstanding task, either a LoadFoldersTask or a SearchSymbolsTask, and is null
     * once the current task has posted its result.
     */
    private AsyncTask searchTask = null;
    private SearchView searchView;
    private View emptyMark;
    private View progressView;
    private FoldersAdapter adapter;
    private ExpandableListView symbolsList;

    /**
     * Set by HiltFragment.injectOnce during attach, so it is already filled when onViewCreated
     * registers the listener.
     */
    @Inject
    SubscriptionChannel filterChannel;

    public SymbolsFoldersFragment() {
        super(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_symbols_folder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        filterChannel.addListener(filterListener);
        super.onViewCreated(view, savedInstanceState);

        searchView = view.findViewById(R.id.filter);
        emptyMark = view.findViewById(R.id.empty_content_mark);
        progressView = view.findViewById(R.id.search_progress);
        // The spinner is visible from the start. It is hidden by the first task's onPostExecute,
        // even when that task returns null.
        progressView.setVisibility(View.VISIBLE);
        adapter = new FoldersAdapter(requireContext());

        symbolsList = view.findViewById(R.id.symbols_list);
        symbolsList.setAdapter(adapter);
        symbolsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The return value from selectSymbol tells the list whether the click was
                // consumed.
                return selectSymbol(groupPosition, childPosition);
            }
        });
        symbolsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false lets ExpandableListView toggle the group as usual. Returning
                // true consumes the tap after the group has just been filled.
                return loadGroupSymbols(groupPosition);
            }
        });

        // Clearing focus keeps the keyboard closed when the screen opens. Making the view
        // focusable in touch mode lets the search menu item pull focus into it later.
        searchView.clearFocus();
        searchView.setFocusableInTouchMode(true);
        searchView.setOnQueryTextListener(new SearchQueryListener(new QueryCallback() {
            @Override
            public void onTextChanged(String text) {
                applyQuery(text);
            }
        }));

        // Fills the list with folder names on first display. The empty query set in onStart leads
        // to the same path.
        loadFolders();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.add_symbol);
        setupToolbar();
        // Clears any leftover query each time the fragment starts. If the listener fires, the
        // empty text goes to applyQuery, which reloads the folders.
        searchView.setQuery("", true);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.menu_symbols_find, Menu.FIRST, R.string.search_symbols)
                .setIcon(new IconTinter(getContext()).tint(R.drawable.ic_search))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_symbols_find) {
            // The menu item only moves focus into the search view. The search itself starts from
            // text changes, not from here.
            searchView.requestFocus();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadFolders() {
        // cancel(true) also interrupts the background thread. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so its stale folders or results never reach the
        // adapter.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        LoadFoldersTask newTask = new LoadFoldersTask();
        newTask.execute();
        searchTask = newTask;
    }

    /**
     * A non-empty query shows search results, and null or "" shows folders. For example, typing
     * "EUR" runs a search, and deleting back to "" restores the folder list.
     */
    private void applyQuery(String query) {
        if (!TextUtils.isEmpty(query)) {
            startSearch(query);
        } else {
            loadFolders();
        }
    }

    private void startSearch(String query) {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        SearchSymbolsTask newTask = new SearchSymbolsTask();
        newTask.execute(query);
        searchTask = newTask;
    }

    private void openFilter(String filter) {
        Bundle args = new Bundle();
        args.putString("SELECTED_FILTER", filter);
        navigator.navigate(R.id.content, R.id.nav_symbols, args);
    }

    private boolean loadGroupSymbols(int groupPosition) {
        CharSequence query = searchView.getQuery();
        // During a search, the groups already hold the found symbols, so the tap is left to the
        // default expand and collapse behaviour.
        if (query != null && query.length() != 0) {
            return false;
        }
        SymbolGroup group = adapter.getSymbolGroup(groupPosition);
        // A group is filled only once. After that, returning false lets the list toggle it
        // normally.
        if (!group.symbols.isEmpty()) {
            return false;
        }
        TerminalSymbols symbolsBase = Terminal.getInstance();
        List<SymbolRecord> symbols = new ArrayList<>();
        // On error the journal entry is written but the method goes on. It adds whatever the list
        // holds, and if the group stays empty, a later tap tries again.
        if (symbolsBase == null || !symbolsBase.symbolsGet(group.name, symbols, false)) {
            Journal.add("SymbolsList", "Symbols base returned error, while trying to get symbols list");
        }
        for (SymbolRecord symbol : symbols) {
            group.add(symbol);
        }

        // Returning true after the refresh consumes the tap, so the list does not toggle this
        // group as part of the same click.
        adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Adds the tapped symbol to the terminal's selected set, saves that set at once, and removes
     * the row so the same symbol cannot be added twice from this list. It returns false when no
     * terminal is available or the add is rejected, and the row then stays.
     */
    private boolean selectSymbol(int groupPosition, int symbolPosition) {
        TerminalSelected selected = Terminal.getInstance();
        SymbolGroup group = adapter.getSymbolGroup(groupPosition);
        SymbolRecord symbol = group.symbols.get(symbolPosition);
        if (symbol == null || selected == null) {
            return false;
        }
        if (!selected.selectedAdd(symbol.symbol)) {
            return false;
        }
        DebugLog.log("selected add", symbol.symbol);
        selected.selectedSave();

        // The row is removed only after selectedAdd succeeded and the set was saved.
        group.symbols.remove(symbolPosition);
        adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * The parameter shadows the adapter field, and a null or empty adapter is treated as empty.
     * With no groups, the list is hidden and the empty mark is shown. The search view stays
     * visible only while it holds text, so the user can still edit a query that found nothing.
     * With groups, every group is expanded.
     */
    private void updateListVisibility(ExpandableListAdapter adapter) {
        // Task callbacks can arrive after the view is destroyed, and then there is nothing to
        // update.
        if (getView() == null || symbolsList == null) {
            return;
        }
        if (adapter == null || adapter.getGroupCount() == 0) {
            CharSequence query = searchView.getQuery();
            if (query == null) {
                query = "";
            }
            symbolsList.setVisibility(View.GONE);
            searchView.setVisibility(query.length() != 0 ? View.VISIBLE : View.GONE);
            emptyMark.setVisibility(View.VISIBLE);
        } else {
            symbolsList.setVisibility(View.VISIBLE);
            // expand all groups
            for (int i = 0, n = adapter.getGroupCount(); i < n; i++) {
                symbolsList.expandGroup(i);
            }
            searchView.setVisibility(View.VISIBLE);
            emptyMark.setVisibility(View.GONE);
        }
    }

    /**
     * Runs symbolsFind off the UI thread and groups the found records with
     * SymbolGroup.fromRecords. The query is kept in a field so onPostExecute can pass it to the
     * adapter with the groups.
     */
    private class SearchSymbolsTask extends AsyncTask<String, Void, List<SymbolGroup>> {
        private String query;

        @Override
        protected List<SymbolGroup> doInBackground(String... params) {
            TerminalSymbols symbolsBase = Terminal.getInstance();
            // A null result means no terminal, no arguments, an empty query or a failed find, and
            // onPostExecute then leaves the list unchanged.
            if (symbolsBase == null || params == null) {
                return null;
            }
            // Only the first argument is used, because startSearch always passes exactly one
            // query.
            query = params[0];
            if (TextUtils.isEmpty(query)) {
                return null;
            }
            List<SymbolRecord> symbols = new ArrayList<>();
            if (!symbolsBase.symbolsFind(query, symbols)) {
                Journal.add("Selected", "Symbols base returned error, while trying to find symbols list");
                return null;
            }

            return SymbolGroup.fromRecords(symbols);
        }

        @Override
        protected void onPostExecute(List<SymbolGroup> groups) {
            Activity activity = getActivity();
            // Results are dropped once the host activity is gone or finishing, and searchTask then
            // keeps pointing at this task.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // The field is cleared only if no newer task has replaced this one, so a newer task's
            // reference is not lost.
            if (searchTask == this) {
                searchTask = null;
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }

            if (groups == null) {
                return;
            }

            // BadTokenException from updating the list after the window has gone is ignored.
            try {
                adapter.setGroups(groups, query);
                adapter.notifyDataSetChanged();
                if (isAdded()) {
                    updateListVisibility(adapter);
                }
            } catch (WindowManager.BadTokenException ignore) {
            }
        }
    }

    /**
     * Fetches the folder names through symbolsGetGroups off the UI thread. Each name becomes an
     * empty SymbolGroup that loadGroupSymbols fills on first tap.
     */
    private class LoadFoldersTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> folders = new ArrayList<>();
            TerminalSymbols symbolsBase = Terminal.getInstance();
            if (symbolsBase == null || !symbolsBase.symbolsGetGroups(folders)) {
                return null;
            }

            return folders;
        }

        @Override
        protected void onPostExecute(List<String> groups) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (searchTask == this) {
                searchTask = null;
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (groups == null) {
                return;
            }

            List<SymbolGroup> finalGroups = new ArrayList<>(groups.size());
            for (String group : groups) {
                finalGroups.add(new SymbolGroup(group));
            }

            // A null query marks folder mode for the adapter, as opposed to the search mode used
            // by SearchSymbolsTask.
            adapter.setGroups(finalGroups, null);
            adapter.notifyDataSetChanged();
            updateListVisibility(adapter);
        }

        @Override
        protected void onPreExecute() {
            try {
                updateListVisibility(adapter);
            } catch (WindowManager.BadTokenException ignore) {
            }
        }
    }

    /**
     * Forwards every text change to the callback. Returning true from submit marks the query as
     * handled, so SearchView does not run its default submit action.
     */
    private static class SearchQueryListener implements SearchView.OnQueryTextListener {
        private QueryCallback callback;

        SearchQueryListener(QueryCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            callback.onTextChanged(newText);
            return true;
        }
    }

    private interface QueryCallback {
        void onTextChanged(String text);
    }

    /**
     * The listener is bound to this instance when the fragment is built, before onViewCreated
     * registers it with filterChannel.
     */
    private final SubscriptionChannel.FilterListener filterListener = this::openFilter;
}
