/*
 * Process-wide values of the connect flow and the ads, kept in static volatile fields so a write
 * on one thread is visible to reads on others. They live until the process ends unless code
 * assigns them.
 */
package ge.georgiandev.vpn.helpers;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of the connect flow and the ads, shared by the screens for the life of the process.
 */
public class AdState {

    /**
     * A fresh random id on each process start.
     */
    public static volatile String sessionId = UUID.randomUUID().toString();
    public static volatile String pendingSessionId;
    public static volatile boolean connecting;
    public static volatile boolean connected;
    public static volatile boolean connectionFailed;
    public static volatile boolean openVpnConnected;
    public static volatile boolean awaitingPermission;
    public static volatile int attempt;
    /**
     * Backed by ConcurrentHashMap, so threads can add and look up attempts at the same time
     * without extra locking.
     */
    public static final Set<String> confirmedAttempts = ConcurrentHashMap.newKeySet();
    /**
     * Starts as an empty string rather than null.
     */
    public static volatile String blockedList = "";
    public static volatile String serverName;
    public static volatile String serverIp;
    public static volatile boolean nativeAdLoaded;
    /**
     * True until some code turns it off.
     */
    public static volatile boolean showRating = true;
    public static volatile boolean launchFlag;
}
