/*
 * Static wrapper over one private SharedPreferences file named app_prefs. Each getter reads a key
 * with a fixed default, and each setter writes it with apply(), which updates the in-memory copy
 * at once and saves to disk later. Several methods are aliases of one key (token, serverUrl,
 * country, protocol). Some getters have names unlike their keys, such as isAdsEnabled reading
 * mActive or getRetryCount reading afterActTimeout. Nothing is cached here: every call goes back
 * to getSharedPreferences.
 */
package ge.georgiandev.vpn.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. Several names read or write the same key: the token, the server
 * address, the chosen region and the protocol each have more than one. The server's settings
 * that SplashActivity stores from "imp" are kept under their server names.
 */
public class AppPrefs {

    /**
     * getSharedPreferences returns the same instance for the same name within a process, so every
     * method here sees the others' apply() writes immediately.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static String getAccessToken(Context context) {
        // An empty string is the default when no token has been stored.
        return prefs(context).getString("token", "");
    }

    public static void setAccessToken(Context context, String value) {
        prefs(context).edit().putString("token", value).apply();
    }

    /**
     * Writes the same "token" key as setAccessToken.
     */
    public static void setToken(Context context, String value) {
        prefs(context).edit().putString("token", value).apply();
    }

    public static String getServerUrl(Context context) {
        return prefs(context).getString("serverUrl", "");
    }

    /**
     * Same key as getServerUrl and getApiBaseUrl, and empty until setServerUrl is called.
     */
    public static String getBaseUrl(Context context) {
        return prefs(context).getString("serverUrl", "");
    }

    public static String getApiBaseUrl(Context context) {
        return prefs(context).getString("serverUrl", "");
    }

    public static void setServerUrl(Context context, String value) {
        prefs(context).edit().putString("serverUrl", value).apply();
    }

    public static String getCountry(Context context) {
        // The default "optimized" stands for no chosen region. ApiClient.isRegionOptimized also
        // treats codes unknown to the region table this way.
        return prefs(context).getString("country", "optimized");
    }

    /**
     * Alias of getCountry: same key, same default.
     */
    public static String getSelectedRegion(Context context) {
        return prefs(context).getString("country", "optimized");
    }

    public static String getRegion(Context context) {
        return prefs(context).getString("country", "optimized");
    }

    public static void setCountry(Context context, String value) {
        prefs(context).edit().putString("country", value).apply();
    }

    /**
     * setCountry, setSelectedRegion and setRegion all overwrite the one "country" key.
     */
    public static void setSelectedRegion(Context context, String value) {
        prefs(context).edit().putString("country", value).apply();
    }

    public static void setRegion(Context context, String value) {
        prefs(context).edit().putString("country", value).apply();
    }

    public static String getProtocol(Context context) {
        // With no protocol stored, the default is the stored recommended protocol, which itself
        // defaults to "ghost_wire". On a fresh install this returns "ghost_wire", and
        // ApiClient.isVpnActive is true.
        return prefs(context).getString("protocol", getRecommendedProtocol(context));
    }

    public static String getDesiredProtocol(Context context) {
        return prefs(context).getString("protocol", getRecommendedProtocol(context));
    }

    /**
     * Once a value is stored here, later changes to recommendedProtocol no longer affect
     * getProtocol.
     */
    public static void setProtocol(Context context, String value) {
        prefs(context).edit().putString("protocol", value).apply();
    }

    public static String getRecommendedProtocol(Context context) {
        return prefs(context).getString("recommendedProtocol", "ghost_wire");
    }

    public static boolean isAutoMode(Context context) {
        // Auto mode is on until setAutoMode(false) is stored.
        return prefs(context).getBoolean("autoMode", true);
    }

    public static void setAutoMode(Context context, boolean value) {
        prefs(context).edit().putBoolean("autoMode", value).apply();
    }

    public static boolean isFirstLaunch(Context context) {
        // True until setFirstLaunch(false) is stored.
        return prefs(context).getBoolean("firstLaunch", true);
    }

    public static void setFirstLaunch(Context context, boolean value) {
        prefs(context).edit().putBoolean("firstLaunch", value).apply();
    }

    public static boolean isOnboarded(Context context) {
        return prefs(context).getBoolean("onboarded", false);
    }

    public static void setOnboarded(Context context, boolean value) {
        prefs(context).edit().putBoolean("onboarded", value).apply();
    }

    public static boolean isRated(Context context) {
        return prefs(context).getBoolean("rated", false);
    }

    public static void setRated(Context context, boolean value) {
        prefs(context).edit().putBoolean("rated", value).apply();
    }

    public static String getLastRatingDate(Context context) {
        // An empty string means no rating date has been stored.
        return prefs(context).getString("ratingDate", "");
    }

    public static void setRatingDate(Context context, String value) {
        prefs(context).edit().putString("ratingDate", value).apply();
    }

    /**
     * Reads the "helpSeen" key that setHelpSeen writes.
     */
    public static boolean isBadgeHidden(Context context) {
        return prefs(context).getBoolean("helpSeen", false);
    }

    public static void setHelpSeen(Context context, boolean value) {
        prefs(context).edit().putBoolean("helpSeen", value).apply();
    }

    /**
     * Empty until setGhostId stores an id, for example one from DeviceInfo.generateGhostId.
     */
    public static String getGhostId(Context context) {
        return prefs(context).getString("ghostId", "");
    }

    public static void setGhostId(Context context, String value) {
        prefs(context).edit().putString("ghostId", value).apply();
    }

    public static String getFbToken(Context context) {
        return prefs(context).getString("fbToken", "");
    }

    public static void setFbToken(Context context, String value) {
        prefs(context).edit().putString("fbToken", value).apply();
    }

    public static String getDeviceId(Context context) {
        return prefs(context).getString("deviceId", "");
    }

    public static void setDeviceId(Context context, String value) {
        prefs(context).edit().putString("deviceId", value).apply();
    }

    /**
     * Timezone, mcc and mnc are written here, but no method of this class reads them back.
     */
    public static void setTimezone(Context context, String value) {
        prefs(context).edit().putString("timezone", value).apply();
    }

    public static void setMcc(Context context, String value) {
        prefs(context).edit().putString("mcc", value).apply();
    }

    public static void setMnc(Context context, String value) {
        prefs(context).edit().putString("mnc", value).apply();
    }

    public static String getSimIso(Context context) {
        return prefs(context).getString("simIso", "");
    }

    public static void setSimIso(Context context, String value) {
        prefs(context).edit().putString("simIso", value).apply();
    }

    public static void setConnectionCarrier(Context context, String value) {
        prefs(context).edit().putString("connectionCarrier", value).apply();
    }

    public static void setConnectionType(Context context, String value) {
        prefs(context).edit().putString("connectionType", value).apply();
    }

    /**
     * Reads the "beforeActMethod" flag that setBeforeActMethod writes, and is false by default.
     */
    public static boolean isProbeEnabled(Context context) {
        return prefs(context).getBoolean("beforeActMethod", false);
    }

    public static void setBeforeActMethod(Context context, boolean value) {
        prefs(context).edit().putBoolean("beforeActMethod", value).apply();
    }

    /**
     * Reads "mActive", so it stays false until setActive(true) is stored.
     */
    public static boolean isAdsEnabled(Context context) {
        return prefs(context).getBoolean("mActive", false);
    }

    public static void setActive(Context context, boolean value) {
        prefs(context).edit().putBoolean("mActive", value).apply();
    }

    public static void setMId(Context context, String value) {
        prefs(context).edit().putString("mId", value).apply();
    }

    public static void setFirstInt(Context context, String value) {
        prefs(context).edit().putString("firstInt", value).apply();
    }

    public static void setFirstNat(Context context, String value) {
        prefs(context).edit().putString("firstNat", value).apply();
    }

    public static void setSecondInt(Context context, String value) {
        prefs(context).edit().putString("secondInt", value).apply();
    }

    /**
     * Reads "secondNat". The empty default makes ApiClient.getAdUnitId fall back to its built-in
     * unit name.
     */
    public static String getAdPlacement(Context context) {
        return prefs(context).getString("secondNat", "");
    }

    public static void setSecondNat(Context context, String value) {
        prefs(context).edit().putString("secondNat", value).apply();
    }

    /**
     * Reads "dontFirstInt", written by setDontFirstInt.
     */
    public static boolean hasSeenInterstitial(Context context) {
        return prefs(context).getBoolean("dontFirstInt", false);
    }

    public static void setDontFirstInt(Context context, boolean value) {
        prefs(context).edit().putBoolean("dontFirstInt", value).apply();
    }

    /**
     * Reads "dontSecondInt", written by setDontSecondInt.
     */
    public static boolean hasSeenDisconnectInterstitial(Context context) {
        return prefs(context).getBoolean("dontSecondInt", false);
    }

    public static void setDontSecondInt(Context context, boolean value) {
        prefs(context).edit().putBoolean("dontSecondInt", value).apply();
    }

    /**
     * Reads "dontFirstNat", written by setDontFirstNat.
     */
    public static boolean isAdFree(Context context) {
        return prefs(context).getBoolean("dontFirstNat", false);
    }

    public static void setDontFirstNat(Context context, boolean value) {
        prefs(context).edit().putBoolean("dontFirstNat", value).apply();
    }

    /**
     * Reads "dontAAO", written by setDontAAO.
     */
    public static boolean isDisconnectAdSkipped(Context context) {
        return prefs(context).getBoolean("dontAAO", false);
    }

    public static void setDontAAO(Context context, boolean value) {
        prefs(context).edit().putBoolean("dontAAO", value).apply();
    }

    public static void setPort(Context context, String value) {
        prefs(context).edit().putString("port", value).apply();
    }

    /**
     * No method of this class writes "portOverrideEnabled", so this reads false until that key is
     * stored.
     */
    public static boolean isPortOverrideEnabled(Context context) {
        return prefs(context).getBoolean("portOverrideEnabled", false);
    }

    public static void setPortOverride(Context context, String value) {
        prefs(context).edit().putString("portOverride", value).apply();
    }

    /**
     * Reads "beforeActTimeout", 10 by default. ApiClient.createDefaultClient uses it as seconds
     * for the connect, read and write timeouts, so the default gives 10-second limits.
     */
    public static int getReadTimeout(Context context) {
        return prefs(context).getInt("beforeActTimeout", 10);
    }

    public static void setBeforeActTimeout(Context context, int value) {
        prefs(context).edit().putInt("beforeActTimeout", value).apply();
    }

    /**
     * Reads "afterActTimeout", the key that setAfterActTimeout writes, with a default of 10.
     */
    public static int getRetryCount(Context context) {
        return prefs(context).getInt("afterActTimeout", 10);
    }

    public static void setAfterActTimeout(Context context, int value) {
        prefs(context).edit().putInt("afterActTimeout", value).apply();
    }

    /**
     * Reads "afterActTimerTimeout", with a default of 10.
     */
    public static int getTimerSeconds(Context context) {
        return prefs(context).getInt("afterActTimerTimeout", 10);
    }

    public static void setAfterActTimerTimeout(Context context, int value) {
        prefs(context).edit().putInt("afterActTimerTimeout", value).apply();
    }

    /**
     * The liset, livar, http1, cert, npool and exceps values are only written here. No getter in
     * this class reads them.
     */
    public static void setLiset(Context context, boolean value) {
        prefs(context).edit().putBoolean("liset", value).apply();
    }

    public static void setLivar(Context context, int value) {
        prefs(context).edit().putInt("livar", value).apply();
    }

    public static void setHttp1(Context context, boolean value) {
        prefs(context).edit().putBoolean("http1", value).apply();
    }

    public static void setCert(Context context, boolean value) {
        prefs(context).edit().putBoolean("cert", value).apply();
    }

    public static void setNpool(Context context, boolean value) {
        prefs(context).edit().putBoolean("npool", value).apply();
    }

    public static void setExceps(Context context, String value) {
        prefs(context).edit().putString("exceps", value).apply();
    }

    public static void setCountryAllowed(Context context, boolean value) {
        prefs(context).edit().putBoolean("countryAllowed", value).apply();
    }

    public static boolean isCustomDnsEnabled(Context context) {
        return prefs(context).getBoolean("customDnsEnabled", false);
    }

    public static String getCustomDns(Context context) {
        return prefs(context).getString("customDns", "");
    }

    /**
     * Writes 0 to "adCounter". No method of this class reads that key.
     */
    public static void resetAdCounter(Context context) {
        prefs(context).edit().putInt("adCounter", 0).apply();
    }
}
