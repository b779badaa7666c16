// Stand-in for the WireGuard config library's Config class; not the real code.
package g.b.a;

import java.util.ArrayList;
import java.util.List;

/**
 * A tunnel config: one interface and its peers.
 */
public final class r {
    private final v iface;
    private final List<x> peers;

    private r(b builder) {
        this.iface = builder.iface;
        this.peers = new ArrayList<>(builder.peers);
    }

    public static final class b {
        private v iface;
        private final List<x> peers = new ArrayList<>();

        public b a(v iface) {
            this.iface = iface;
            return this;
        }

        public b a(x peer) {
            peers.add(peer);
            return this;
        }

        public r a() {
            if (iface == null) {
                throw new IllegalArgumentException("Config has no interface");
            }
            return new r(this);
        }
    }
}
