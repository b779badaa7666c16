// Stand-in helper for the WireGuard config classes (v, x, r): reads their text fields; not the
// real code.
package g.b.a;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Parse {
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    private Parse() {
    }

    /**
     * Splits a comma-separated list, trimming items and dropping empty ones.
     */
    static List<String> list(CharSequence text) {
        List<String> items = new ArrayList<>();
        for (String part : text.toString().split(",")) {
            String item = part.trim();
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Reads an IPv4 or IPv6 address literal. Host names are refused, so nothing is looked up.
     */
    static InetAddress address(String text) {
        try {
            Matcher matcher = IPV4.matcher(text);
            if (matcher.matches()) {
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int value = Integer.parseInt(matcher.group(i + 1));
                    if (value > 255) {
                        throw new IllegalArgumentException("Not an IP address: " + text);
                    }
                    bytes[i] = (byte) value;
                }
                return InetAddress.getByAddress(bytes);
            }
            if (IPV6.matcher(text).matches()) {
                // The brackets make it a literal that must parse; no name lookup is done.
                return InetAddress.getByName("[" + text + "]");
            }
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + text, e);
        }
        throw new IllegalArgumentException("Not an IP address: " + text);
    }

    /**
     * Reads "address/prefix" (the prefix defaults to the full length) and returns it in that form.
     */
    static String network(String text) {
        int slash = text.indexOf('/');
        InetAddress address = address(slash < 0 ? text : text.substring(0, slash));
        int maxPrefix = address instanceof Inet4Address ? 32 : 128;
        int prefix = slash < 0 ? maxPrefix : number(text.substring(slash + 1), 0, maxPrefix);
        return address.getHostAddress() + "/" + prefix;
    }

    /**
     * Reads a base64 key of 32 bytes.
     */
    static byte[] key(String text) {
        byte[] key;
        try {
            key = Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Key is not base64", e);
        }
        if (key.length != 32) {
            throw new IllegalArgumentException("Key must be 32 bytes, not " + key.length);
        }
        return key;
    }

    static int number(String text, int min, int max) {
        int value;
        try {
            value = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + text, e);
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException(value + " is not between " + min + " and " + max);
        }
        return value;
    }
}
