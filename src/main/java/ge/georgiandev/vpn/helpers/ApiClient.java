package ge.georgiandev.vpn.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ge.georgiandev.vpn.adapter.RegionListAdapter;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import vpn.shared.core.api.model.Region;
import vpn.shared.core.ui.RegionInfo;

/**
 * HTTP clients for the API server and the checks around them: network state, protocol, regions.
 */
public class ApiClient {

    private static OkHttpClient httpClient;
    private static String clientSessionId;
    private static OkHttpClient sessionClient;

    /**
     * The protocol in use is WireGuard. The other protocols go through OpenVPN.
     */
    public static boolean isVpnActive(Context context) {
        return "ghost_wire".equals(AppPrefs.getProtocol(context));
    }

    public static boolean isWireGuardActive(Context context) {
        return isVpnActive(context);
    }

    public static boolean isVpnAllowed(Context context) {
        return isVpnActive(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static Locale getDeviceLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * The shared client of the app.
     */
    public static synchronized OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            httpClient = createDefaultClient(context);
        }
        return httpClient;
    }

    public static OkHttpClient getClient(Context context) {
        return getHttpClient(context);
    }

    public static OkHttpClient createDefaultClient(Context context) {
        return createClient(null, AppPrefs.getReadTimeout(context), context);
    }

    /**
     * One client per connect session, made anew when the session changes.
     */
    public static synchronized OkHttpClient getClientForServer(String sessionId, Context context) {
        if (sessionClient == null || !sessionId.equals(clientSessionId)) {
            clientSessionId = sessionId;
            sessionClient = createDefaultClient(context);
        }
        return sessionClient;
    }

    public static OkHttpClient createClient(String sessionId, int timeoutSeconds, Context context) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The client that checks a new tunnel, with the after-activation timeout.
     */
    public static OkHttpClient createProbeClient(String sessionId, int timeoutSeconds, Context context) {
        return createClient(sessionId, timeoutSeconds, context);
    }

    /**
     * The region of a code in the location table, or null for a code the table does not know.
     */
    public static Region regionFromCode(String code) {
        RegionInfo info = RegionListAdapter.regionNames.get(code);
        return info == null ? null : new Region(code, info.getTitle(), info.getIconRes());
    }

    /**
     * Like regionFromCode, but an unknown code gives the "Best" entry.
     */
    public static Region findRegion(String code) {
        Region region = regionFromCode(code);
        return region != null ? region : regionFromCode("bs");
    }

    public static boolean isRegionAvailable(String code, Context context) {
        return regionFromCode(code) != null;
    }

    /**
     * A stored region that is "optimized" or no longer in the table is treated as optimized.
     */
    public static boolean isRegionOptimized(String region, Context context) {
        return "optimized".equals(region) || regionFromCode(region) == null;
    }

    public static boolean isCountryAllowed(String country) {
        return "optimized".equals(country) || regionFromCode(country) != null;
    }

    /**
     * The ad unit of a placement; the server gives it, and an empty one falls back to the app's.
     */
    public static String getAdUnitId(String placement) {
        return placement == null || placement.equals("") ? "DISCONNECT_NATIVE_AD_UNIT_ID" : placement;
    }

    /**
     * The encoded server address is not part of the recovered source.
     */
    public static String getEncodedKey(Context context) {
        return "";
    }
}
