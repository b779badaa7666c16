// Stand-in for the OpenVPN app's status hub; not the real code.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the last VPN state and tells the listeners. Listeners are called on the caller's thread.
 */
public final class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final Object lock = new Object();
    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new ArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = 0;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() {
    }

    /**
     * Adds the listener and tells it the current state at once.
     */
    public static void addStateListener(StateListener listener) {
        String state;
        String message;
        int resId;
        ConnectionStatus level;
        synchronized (lock) {
            if (stateListeners.contains(listener)) {
                return;
            }
            stateListeners.add(listener);
            state = lastState;
            message = lastMessage;
            resId = lastResId;
            level = lastLevel;
        }
        listener.updateState(state, message, resId, level);
    }

    public static void removeStateListener(StateListener listener) {
        synchronized (lock) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Byte-count listeners are stored here but never called, since nothing in this stub reports
     * traffic; the OpenVPN app's VpnStatus passes them byte counts.
     */
    public static void addByteCountListener(ByteCountListener listener) {
        synchronized (lock) {
            if (!byteCountListeners.contains(listener)) {
                byteCountListeners.add(listener);
            }
        }
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        synchronized (lock) {
            byteCountListeners.remove(listener);
        }
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        List<StateListener> listeners;
        synchronized (lock) {
            lastState = state;
            lastMessage = message;
            lastResId = resId;
            lastLevel = level;
            listeners = new ArrayList<>(stateListeners);
        }
        for (StateListener listener : listeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static void setConnectedVPN(String uuid) {
        List<StateListener> listeners;
        synchronized (lock) {
            listeners = new ArrayList<>(stateListeners);
        }
        for (StateListener listener : listeners) {
            listener.setConnectedVPN(uuid);
        }
    }
}
