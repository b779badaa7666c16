// Stand-in for the WireGuard config library's Peer section; not the real code.
package g.b.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The [Peer] part of a tunnel config: allowed IPs, endpoint, keepalive and the public key.
 */
public final class x {
    private final List<String> allowedIps;
    private final String endpointHost;
    private final int endpointPort;
    private final int persistentKeepalive;
    private final byte[] publicKey;

    private x(b builder) {
        this.allowedIps = new ArrayList<>(builder.allowedIps);
        this.endpointHost = builder.endpointHost;
        this.endpointPort = builder.endpointPort;
        this.persistentKeepalive = builder.persistentKeepalive;
        this.publicKey = builder.publicKey;
    }

    public static final class b {
        private final List<String> allowedIps = new ArrayList<>();
        private String endpointHost;
        private int endpointPort;
        private int persistentKeepalive;
        private byte[] publicKey;

        /**
         * Adds comma-separated allowed IPs in CIDR form.
         */
        public b a(CharSequence allowedIpList) {
            for (String item : Parse.list(allowedIpList)) {
                allowedIps.add(Parse.network(item));
            }
            return this;
        }

        /**
         * Sets the endpoint, "host:port" or "[IPv6]:port".
         */
        public b a(String endpoint) {
            String text = endpoint.trim();
            String host;
            String port;
            if (text.startsWith("[")) {
                int close = text.indexOf("]:");
                if (close < 0) {
                    throw new IllegalArgumentException("Bad endpoint: " + endpoint);
                }
                host = text.substring(1, close);
                Parse.address(host);
                port = text.substring(close + 2);
            } else {
                int colon = text.lastIndexOf(':');
                if (colon <= 0 || text.indexOf(':') != colon) {
                    throw new IllegalArgumentException("Bad endpoint: " + endpoint);
                }
                host = text.substring(0, colon);
                port = text.substring(colon + 1);
            }
            endpointPort = Parse.number(port, 1, 65535);
            endpointHost = host;
            return this;
        }

        /**
         * Sets the persistent keepalive in seconds.
         */
        public b b(String seconds) {
            persistentKeepalive = Parse.number(seconds, 0, 65535);
            return this;
        }

        public b d(String key) {
            publicKey = Parse.key(key);
            return this;
        }

        public x a() {
            if (publicKey == null) {
                throw new IllegalArgumentException("Peer has no public key");
            }
            return new x(this);
        }
    }
}
