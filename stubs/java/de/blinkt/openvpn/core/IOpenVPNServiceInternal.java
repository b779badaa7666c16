// Stand-in for the OpenVPN app's service interface (an AIDL interface there); not the real code.
// It works in-process only: nothing is marshalled.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal extends IInterface {
    /**
     * Stops the VPN. Returns true if one was running.
     */
    boolean a(boolean replaceConnection) throws RemoteException;

    abstract static class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            if (binder instanceof IOpenVPNServiceInternal) {
                return (IOpenVPNServiceInternal) binder;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
