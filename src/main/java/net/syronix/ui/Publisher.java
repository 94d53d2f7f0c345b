/*
 * Routes events through a static registry of callback lists keyed by channel. subscribe,
 * unsubscribe, hasHandler and the copy taken in deliver all lock on the class, so subscriptions
 * may change from any thread. publish delivers inline on the main thread. From other threads it
 * lazily creates one main-thread Handler and posts the delivery, which then runs later in posting
 * order.
 */
package net.syronix.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.PublisherCallback;

/**
 * The app's event bus. A channel carries (int, int, Object) to the callbacks subscribed to it;
 * they are always called on the main thread.
 */
public final class Publisher {
    /**
     * A channel's list is created on its first subscribe and kept even after it empties.
     */
    private static final Map<Integer, List<PublisherCallback>> handlers = new HashMap<>();
    private static Handler mainHandler;

    private Publisher() {
    }

    public static synchronized void subscribe(int channel, PublisherCallback callback) {
        List<PublisherCallback> list = handlers.get(channel);
        if (list == null) {
            list = new ArrayList<>();
            handlers.put(channel, list);
        }
        // Null callbacks and repeats are ignored, so a callback runs at most once per event on a
        // channel.
        if (callback != null && !list.contains(callback)) {
            list.add(callback);
        }
    }

    public static synchronized void unsubscribe(int channel, PublisherCallback callback) {
        List<PublisherCallback> list = handlers.get(channel);
        if (list != null) {
            // Removing a callback that was never added does nothing.
            list.remove(callback);
        }
    }

    public static synchronized boolean hasHandler(int channel, PublisherCallback callback) {
        List<PublisherCallback> list = handlers.get(channel);
        return list != null && callback != null && list.contains(callback);
    }

    /** Delivers at once on the main thread, otherwise posts the delivery to it. */
    public static void publish(int channel, int arg1, int arg2, Object data) {
        Looper main = Looper.getMainLooper();
        // Here the callbacks have all run by the time publish returns; from another thread publish
        // returns once the delivery is queued.
        if (Looper.myLooper() == main) {
            deliver(channel, arg1, arg2, data);
            return;
        }
        // Locked so two threads publishing at once create a single handler.
        synchronized (Publisher.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(main);
            }
        }
        mainHandler.post(() -> deliver(channel, arg1, arg2, data));
    }

    private static void deliver(int channel, int arg1, int arg2, Object data) {
        List<PublisherCallback> list;
        synchronized (Publisher.class) {
            List<PublisherCallback> current = handlers.get(channel);
            if (current == null) {
                return;
            }
            // Callbacks run on a copy taken under the lock, so they may subscribe or unsubscribe
            // during delivery; one removed meanwhile is still called for this event.
            list = new ArrayList<>(current);
        }
        for (PublisherCallback callback : list) {
            callback.onEvent(arg1, arg2, data);
        }
    }
}
