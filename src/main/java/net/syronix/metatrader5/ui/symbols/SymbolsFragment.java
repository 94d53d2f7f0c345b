/*
 * Shows a flat list of symbols, either from one folder or from a search, and lets the user add
 * them to the terminal's selected set. onStart reads SELECTED_FILTER and SELECTED_FOLDER from the
 * arguments, and the filter wins when both are present. A tapped symbol is added to the selected
 * set and its row fades out, and the record leaves the adapter when the animation ends. The set is
 * saved in onPause if anything was added. While resumed, the fragment subscribes to Publisher
 * event 1006 and shows the marketwatch_full toast for it.
 */
package net.syronix.metatrader5.ui.symbols;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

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
import net.syronix.ui.Publisher;

import unnamed.DebugLog;
import unnamed.IconTinter;
import unnamed.PublisherCallback;

public class SymbolsFragment extends SymbolsBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * The adapter is created in onViewCreated but is attached to the ListView only by showResults
     * or showAdapter, once a task has delivered records.
     */
    private SymbolsAdapter adapter;
    /**
     * Becomes true on the first successful add and is never reset, so every later onPause saves
     * the selected set.
     */
    private boolean symbolSelected = false;
    private final AnimationEndListener animationEndListener = new AnimationEndListener();
    /**
     * Created up front so loadFolder can check its status. An AsyncTask can be executed only once,
     * which is why loadFolder replaces it.
     */
    private LoadSymbolsTask loadTask = new LoadSymbolsTask();
    /**
     * Non-null while a search is in flight. It is cleared on every path through
     * FindSymbolsTask.onPostExecute.
     */
    private FindSymbolsTask findTask = null;

    @Inject
    SubscriptionChannel filterChannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_symbols, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        filterChannel.addListener(filterListener);

        adapter = new SymbolsAdapter(getActivity());

        ListView symbolsList = view.findViewById(R.id.symbols_list);
        if (symbolsList != null) {
            symbolsList.setOnItemClickListener(this);
        }
        // The inline filter view from the layout is hidden. Searches here come from the arguments
        // or from the activity's search UI.
        View filterLayout = view.findViewById(R.id.filter);
        if (filterLayout != null) {
            filterLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.add_symbol);
        setupToolbar();

        String folder = null;
        String searchQuery = null;
        Bundle args = getArguments();
        if (args != null) {
            folder = args.getString("SELECTED_FOLDER");
            searchQuery = args.getString("SELECTED_FILTER");
        }
        // A filter takes precedence over a folder. With both arguments present, only the search
        // runs, and with neither, the list is left as it is.
        if (searchQuery != null) {
            setSubtitle(String.format("%s %s", getString(R.string.search_result_for), searchQuery));
            startSearch(searchQuery);
        } else if (folder != null) {
            loadFolder(folder);
        }
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, R.id.menu_symbols_find, Menu.FIRST, R.string.search_symbols);
        item.setIcon(new IconTinter(getContext()).tint(R.drawable.ic_search));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        if (item.getItemId() == R.id.menu_symbols_find) {
            Activity activity = getActivity();
            if (activity != null) {
                // Activity.startSearch opens the activity's search UI with no initial query and no
                // app data, and not as a global search.
                activity.startSearch(null, false, null, false);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        TerminalSelected selected = Terminal.getInstance();
        // The selected set is saved only if an add happened during this fragment's lifetime.
        if (selected != null && symbolSelected) {
            selected.selectedSave();
        }
        // Unsubscribing here pairs with the subscribe in onResume, so the toast callback is active
        // only while resumed.
        Publisher.unsubscribe(1006, marketFullCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unsubscribe in onPause so the toast callback is not registered twice.
        Publisher.subscribe(1006, marketFullCallback);
    }

    /**
     * Returns false and drops the filter while another search is running. A new search starts only
     * after the previous FindSymbolsTask has cleared findTask.
     */
    public boolean startSearch(String filter) {
        if (findTask != null) {
            return false;
        }
        FindSymbolsTask newTask = new FindSymbolsTask();
        newTask.execute(filter);
        findTask = newTask;
        return true;
    }

    private void openFilter(String filter) {
        Bundle args = new Bundle();
        args.putString("SELECTED_FILTER", filter);
        navigator.navigate(R.id.content, R.id.nav_symbols, args);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TerminalSelected selected = Terminal.getInstance();
        if (selected == null || adapter == null) {
            return;
        }
        final SymbolRecord symbol = adapter.getItem(position);
        // If the terminal rejects the add, the row stays and no animation runs.
        if (!selected.selectedAdd(symbol.symbol)) {
            return;
        }
        DebugLog.log("selected add", symbol.symbol);
        symbolSelected = true;
        // The row is not removed here. AnimationEndListener drops the record from the adapter once
        // the fade ends.
        Animation animation = new FadeOutAnimation(symbol);
        animation.setAnimationListener(animationEndListener);
        view.startAnimation(animation);
    }

    private void loadFolder(String folder) {
        // A PENDING task is reused as it is. A RUNNING one is cancelled so its result never posts,
        // and a FINISHED one is replaced, since calling execute again on it would throw.
        switch (loadTask.getStatus()) {
            case RUNNING:
                loadTask.cancel(true);
                loadTask = new LoadSymbolsTask();
                break;
            case FINISHED:
                loadTask = new LoadSymbolsTask();
                break;
        }
        loadTask.execute(folder);
    }

    /**
     * Like showResults, but the spinner is always hidden, even when the adapter passed in is null.
     */
    private void showAdapter(ListAdapter adapter, String title) {
        View view = getView();
        if (view == null) {
            return;
        }
        ListView symbolsList = view.findViewById(R.id.symbols_list);
        View emptyMark = view.findViewById(R.id.empty_content_mark);
        View searchProgress = view.findViewById(R.id.search_progress);

        // INVISIBLE rather than GONE keeps the mark's space in the layout.
        if (emptyMark != null && emptyMark.isShown()) {
            emptyMark.setVisibility(View.INVISIBLE);
        }
        if (symbolsList != null) {
            symbolsList.setAdapter(adapter);
        }
        if (searchProgress != null) {
            searchProgress.setVisibility(View.GONE);
        }

        setSubtitle(title);
    }

    private void showResults(ListAdapter adapter, String title) {
        View view = getView();
        if (view == null) {
            return;
        }
        ListView symbolsList = view.findViewById(R.id.symbols_list);
        View emptyMark = view.findViewById(R.id.empty_content_mark);
        View searchProgress = view.findViewById(R.id.search_progress);

        if (emptyMark != null && emptyMark.isShown()) {
            emptyMark.setVisibility(View.INVISIBLE);
        }
        if (symbolsList != null) {
            symbolsList.setAdapter(adapter);
        }
        if (searchProgress != null) {
            // A null adapter means a load is starting, so the spinner shows. A real adapter hides
            // it.
            searchProgress.setVisibility(adapter == null ? View.VISIBLE : View.GONE);
        }

        setSubtitle(title);
    }

    private class LoadSymbolsTask extends AsyncTask<String, Void, List<SymbolRecord>> {
        private String folder;

        @Override
        protected List<SymbolRecord> doInBackground(String... params) {
            final List<SymbolRecord> symbols = new ArrayList<>();
            final TerminalSymbols symbolsBase = Terminal.getInstance();
            if (symbolsBase == null) {
                return null;
            }
            // The folder is stored for onPostExecute, which shows it as the subtitle.
            folder = params[0];
            if (!symbolsBase.symbolsGet(folder, symbols, false)) {
                Journal.add("SymbolsList", "Symbols base returned error, while trying to get symbols list");
                return null;
            }
            return symbols;
        }

        @Override
        protected void onPostExecute(List<SymbolRecord> symbols) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            try {
                // On a null result, the list and spinner stay as onPreExecute left them: no
                // adapter, spinner visible.
                if (symbols != null) {
                    adapter.clear();
                    for (SymbolRecord symbol : symbols) {
                        adapter.add(symbol);
                    }
                    showResults(adapter, folder);
                }
            } catch (WindowManager.BadTokenException ignore) {
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // Detaches the adapter, shows the spinner and clears the subtitle while the folder
                // loads.
                showResults(null, null);
            } catch (WindowManager.BadTokenException ignore) {
            }
        }
    }

    private class FindSymbolsTask extends AsyncTask<String, Void, List<SymbolRecord>> {
        private String query;

        @Override
        protected List<SymbolRecord> doInBackground(String... params) {
            List<SymbolRecord> symbols = new ArrayList<>();
            TerminalSymbols symbolsBase = Terminal.getInstance();
            // Null means no terminal, an empty query or a failed find. onPostExecute then hides
            // the spinner and shows no list.
            if (symbolsBase == null || params == null) {
                return null;
            }
            query = params[0];
            if (TextUtils.isEmpty(query)) {
                return null;
            }
            if (!symbolsBase.symbolsFind(query, symbols)) {
                Journal.add("Selected", "Symbols base returned error, while trying to find symbols list");
                return null;
            }

            return symbols;
        }

        @Override
        protected void onPostExecute(List<SymbolRecord> symbols) {
            FragmentActivity activity = getActivity();
            // findTask is cleared even when the result is dropped, or startSearch would refuse
            // every later search.
            if (activity == null || activity.isFinishing()) {
                findTask = null;
                return;
            }

            try {
                if (symbols != null) {
                    adapter.clear();
                    for (SymbolRecord symbol : symbols) {
                        adapter.add(symbol);
                    }
                    if (query != null) {
                        Resources resources = activity.getResources();
                        // The subtitle string needs the fragment to still be attached, so results
                        // for a detached fragment are loaded into the adapter but not shown.
                        if (resources != null && isAdded()) {
                            showAdapter(adapter,
                                    String.format("%s %s", resources.getString(R.string.search_result_for), query));
                        }
                    }
                } else {
                    // Nothing was found: the spinner shown in onPreExecute goes.
                    showAdapter(null, null);
                }
            } catch (WindowManager.BadTokenException ignore) {
            }
            findTask = null;
        }

        @Override
        protected void onPreExecute() {
            try {
                showResults(null, null);
            } catch (WindowManager.BadTokenException ignore) {
            }
        }
    }

    /**
     * A single instance is shared by every row animation. It works out which record to remove from
     * the animation object, not from a list position.
     */
    private class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only FadeOutAnimation carries a record, so any other animation is ignored.
            if (animation instanceof FadeOutAnimation) {
                final FadeOutAnimation rowOut = (FadeOutAnimation) animation;
                try {
                    adapter.remove(rowOut.item);
                    // When the last row is removed, this listener is passed to
                    // navigator.removeListener.
                    if (adapter.getCount() == 0) {
                        navigator.removeListener(this);
                    }
                } catch (WindowManager.BadTokenException ignore) {
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Fades a row from full to zero opacity over 100 ms. It carries the record so the end listener
     * removes the right item even if positions shifted while it ran.
     */
    public static class FadeOutAnimation extends AlphaAnimation {
        public final SymbolRecord item;

        public FadeOutAnimation(SymbolRecord item) {
            super(1.0f, 0.0f);
            setDuration(100);
            this.item = item;
        }
    }

    /**
     * ArrayAdapter writes each record's toString into symbol_name. getView fills
     * symbol_description from the record's description.
     */
    private static class SymbolsAdapter extends ArrayAdapter<SymbolRecord> {
        public SymbolsAdapter(Context context) {
            super(context, R.layout.record_symbol, R.id.symbol_name);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            if (row != null) {
                SymbolRecord symbol = getItem(position);
                TextView desc = row.findViewById(R.id.symbol_description);
                desc.setText(symbol.description);
            }
            return row;
        }
    }

    /**
     * Ignores the event's type, id and data. It is registered only between onResume and onPause,
     * so getActivity is attached when the toast is made.
     */
    private final PublisherCallback marketFullCallback = new PublisherCallback() {
        @Override
        public void onEvent(int type, int id, Object data) {
            Toast.makeText(getActivity(), R.string.marketwatch_full, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The listener is bound to this instance at construction and registered with filterChannel in
     * onViewCreated. A filter event opens the symbols screen again with that filter.
     */
    private final SubscriptionChannel.FilterListener filterListener = this::openFilter;
}
