// Stand-in for an OpenVPN app class holding a device id string; not the real code.
package de.blinkt.openvpn.core;

public final class a {
    public static String c = "";

    private a() {
    }
}
