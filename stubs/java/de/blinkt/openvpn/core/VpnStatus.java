package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenVPN library's status hub (see VpnProfile): it keeps the last connection
 * level and tells the listeners of each new one.
 */
public class VpnStatus {
    private static final String TAG = "VpnStatus";
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static void addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resid, level);
        }
    }

    public static ConnectionStatus getLastLevel() {
        return lastLevel;
    }

    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void logError(int resourceId) {
        // Writes only the bare resource id to logcat, whereas the library adds the entry to its
        // own VPN log.
        Log.e(TAG, "error, message resource " + resourceId);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "exception", e);
    }

    public static void logException(String context, Throwable e) {
        Log.e(TAG, context, e);
    }
}
