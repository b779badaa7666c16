// Stand-in for the WireGuard app's backend interface; not the real code.
package ge.wireguard.android.backend;

import com.wireguard.config.Config;

import ge.wireguard.android.model.Tunnel;

public interface Backend {
    Tunnel.State getState(Tunnel tunnel);

    /**
     * Brings the tunnel up with the given config, or down, and returns its new state.
     */
    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception;
}
