package io.pelronia.android;

import io.pelronia.android.model.ServerLocation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the server that the app shows and tells its listeners when it changes. currentState is
 * the shown server; pendingState is the server that the last connect was started for.
 */
public class ConnectionStateRegistry {
    public static ServerLocation currentState;
    public static ServerLocation pendingState;

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        /**
         * notify is true when the host should be told too, as on the user's own choice.
         */
        void onStateChanged(ServerLocation newState, boolean notify);
    }

    public static void addListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateState(ServerLocation vpn, boolean notify) {
        currentState = vpn;
        for (StateListener listener : listeners) {
            listener.onStateChanged(vpn, notify);
        }
    }

    /**
     * The user's choice of server, which the host is told of as well.
     */
    public static void setState(ServerLocation vpn) {
        updateState(vpn, true);
    }
}
