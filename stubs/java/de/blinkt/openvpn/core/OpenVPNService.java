// Stand-in for the OpenVPN app's VPN service; not the real code. No VPN device or OpenVPN
// process is made: it records which profile is running and reports the state changes.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    // Set by the app before it stops the VPN; nothing here reads it.
    public static boolean N;

    private static final Object lock = new Object();
    private static String runningUuid;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean a(boolean replaceConnection) {
            return stopVpn();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    /**
     * Marks the profile as the running one and reports it connected.
     */
    public static void startVpn(Context context, VpnProfile profile) {
        String uuid = profile.f().toString();
        synchronized (lock) {
            runningUuid = uuid;
        }
        ProfileManager.setConnectedVpnProfile(context, profile);
        VpnStatus.setConnectedVPN(uuid);
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
    }

    private static boolean stopVpn() {
        synchronized (lock) {
            if (runningUuid == null) {
                return false;
            }
            runningUuid = null;
        }
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }
}
