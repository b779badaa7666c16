// Stand-in for the OpenVPN app's VPN profile; not the real code.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    // A flag the app sets on import; nothing here reads it.
    public boolean b0;
    // The profile's name.
    public String d;
    // Credential strings the app clears to "".
    public String B;
    public String A;

    public String serverName;
    public int serverPort = 1194;
    public boolean useUdp = true;
    public boolean usePull;
    // Inline blocks of the config, such as <ca>, by tag name.
    public final LinkedHashMap<String, String> inlineFiles = new LinkedHashMap<>();

    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.d = name;
    }

    public UUID f() {
        return uuid;
    }
}
