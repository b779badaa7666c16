/*
 * Static readers of device, SIM and network facts used when registering the device. Nothing is
 * stored here: each call asks the system again, and several results can be null when the system
 * has nothing to report.
 */
package ge.georgiandev.vpn.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.TimeZone;
import java.util.UUID;

/**
 * Device fields sent when the device registers with the API server.
 */
public class DeviceInfo {

    public static String generateGhostId() {
        // A new random UUID on every call, so a caller must store it, for example with
        // AppPrefs.setGhostId, to keep one id.
        return UUID.randomUUID().toString();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID as Android reports it for this app and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getSimIso(Context context) {
        return telephony(context).getSimCountryIso();
    }

    /**
     * The SIM operator code is the three-digit country code followed by the network code.
     */
    public static String getMcc(Context context) {
        String operator = telephony(context).getSimOperator();
        // The operator code is split at three characters, so "310260" gives "310". Codes shorter
        // than three characters, or a null code, give null.
        return operator == null || operator.length() < 3 ? null : operator.substring(0, 3);
    }

    public static String getMnc(Context context) {
        String operator = telephony(context).getSimOperator();
        // The remainder after the first three characters: "310260" gives "260". A code of exactly
        // three characters gives an empty string.
        return operator == null || operator.length() < 3 ? null : operator.substring(3);
    }

    public static String getConnectionCarrier(Context context) {
        return telephony(context).getNetworkOperatorName();
    }

    public static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The active network's type name, such as "WIFI" or "MOBILE", or null when no network is
        // active.
        return info == null ? null : info.getTypeName();
    }
}
