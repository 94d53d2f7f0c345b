package net.syronix.channels;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries a symbol filter, a search query the activity received, to the symbol screen that waits
 * for it. One instance serves the app. The screen that added its listener last, the one shown,
 * takes the filter; adding a listener again moves it to the end.
 */
public class SubscriptionChannel {
    public interface FilterListener {
        void onFilter(String filter);
    }

    private final List<FilterListener> listeners = new ArrayList<>();

    public synchronized void addListener(FilterListener listener) {
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void publish(String filter) {
        FilterListener listener;
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            }
            listener = listeners.get(listeners.size() - 1);
        }
        listener.onFilter(filter);
    }
}
