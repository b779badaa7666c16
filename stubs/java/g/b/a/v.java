// Stand-in for the WireGuard config library's Interface section; not the real code.
package g.b.a;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The [Interface] part of a tunnel config: addresses, DNS servers and the private key.
 */
public final class v {
    private final List<String> addresses;
    private final List<InetAddress> dnsServers;
    private final byte[] privateKey;

    private v(b builder) {
        this.addresses = new ArrayList<>(builder.addresses);
        this.dnsServers = new ArrayList<>(builder.dnsServers);
        this.privateKey = builder.privateKey;
    }

    public static final class b {
        private final List<String> addresses = new ArrayList<>();
        private final List<InetAddress> dnsServers = new ArrayList<>();
        private byte[] privateKey;

        /**
         * Adds comma-separated addresses in CIDR form.
         */
        public b a(CharSequence addressList) {
            for (String item : Parse.list(addressList)) {
                addresses.add(Parse.network(item));
            }
            return this;
        }

        /**
         * Adds comma-separated DNS server addresses.
         */
        public b b(CharSequence dnsServerList) {
            for (String item : Parse.list(dnsServerList)) {
                dnsServers.add(Parse.address(item));
            }
            return this;
        }

        public b c(String key) {
            privateKey = Parse.key(key);
            return this;
        }

        public v a() {
            if (privateKey == null) {
                throw new IllegalArgumentException("Interface has no private key");
            }
            return new v(this);
        }
    }
}
