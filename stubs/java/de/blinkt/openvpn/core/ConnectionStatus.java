// Stand-in for the OpenVPN app's connection levels; not the real code.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_PERM_DENIED
}
