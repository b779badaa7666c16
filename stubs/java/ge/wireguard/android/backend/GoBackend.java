// Stand-in for the WireGuard app's Go backend; not the real code. No tunnel device is made: it
// only records which tunnel is up (at most one, as with a VPN).
package ge.wireguard.android.backend;

import com.wireguard.config.Config;

import ge.wireguard.android.model.Tunnel;

public class GoBackend implements Backend {
    private static final Object lock = new Object();
    private static Tunnel runningTunnel;

    /**
     * Brings the running tunnel, if any, down.
     */
    public static void stopRunningTunnel() {
        synchronized (lock) {
            runningTunnel = null;
        }
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) {
        synchronized (lock) {
            return runningTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
        }
    }

    /**
     * Bringing a tunnel up replaces any other running tunnel.
     */
    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        synchronized (lock) {
            if (state == Tunnel.State.UP) {
                if (config == null) {
                    throw new IllegalArgumentException("Tunnel " + tunnel.getName() + " has no config");
                }
                runningTunnel = tunnel;
                return Tunnel.State.UP;
            }
            if (runningTunnel == tunnel) {
                runningTunnel = null;
            }
            return Tunnel.State.DOWN;
        }
    }
}
