// Stand-in for the OpenVPN app's config file parser; not the real code.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads OpenVPN config directives, one a line, and makes a profile from them. Blank lines and
 * lines starting with # or ; are skipped; inline blocks such as &lt;ca&gt;...&lt;/ca&gt; are
 * collected whole. Of the directives, client, dev, proto and remote are used.
 */
public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private static final int DEFAULT_PORT = 1194;

    private final Map<String, List<List<String>>> options = new LinkedHashMap<>();
    private final Map<String, String> inlineBlocks = new LinkedHashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#") || text.startsWith(";")) {
                continue;
            }
            if (text.startsWith("<") && text.endsWith(">") && !text.startsWith("</")) {
                String tag = text.substring(1, text.length() - 1);
                inlineBlocks.put(tag, readBlock(in, tag));
                continue;
            }
            // Arguments are split on whitespace only; quotes are kept as plain characters, unlike
            // the OpenVPN app's parser, which joins quoted words.
            List<String> words = Arrays.asList(text.split("\\s+"));
            options.computeIfAbsent(words.get(0), key -> new ArrayList<>())
                    .add(new ArrayList<>(words.subList(1, words.size())));
        }
    }

    /**
     * Makes the profile from what was parsed. The first remote is used.
     */
    public VpnProfile a() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null) {
            throw new ConfigParseError("No remote in the config");
        }
        List<String> dev = last("dev");
        if (dev != null && !argument(dev, 0, "dev").startsWith("tun")) {
            throw new ConfigParseError("Only tun devices are supported, not " + dev.get(0));
        }
        boolean useUdp = true;
        List<String> proto = last("proto");
        if (proto != null) {
            useUdp = isUdp(argument(proto, 0, "proto"));
        }
        // Only the first remote becomes the server; the OpenVPN app's parser keeps a connection
        // entry for every remote.
        List<String> remote = remotes.get(0);
        String host = argument(remote, 0, "remote");
        int port = remote.size() > 1 ? port(remote.get(1)) : DEFAULT_PORT;
        if (remote.size() > 2) {
            useUdp = isUdp(remote.get(2));
        }

        VpnProfile profile = new VpnProfile(host);
        profile.serverName = host;
        profile.serverPort = port;
        profile.useUdp = useUdp;
        profile.usePull = options.containsKey("client");
        profile.inlineFiles.putAll(inlineBlocks);
        return profile;
    }

    private static String readBlock(BufferedReader in, String tag) throws IOException, ConfigParseError {
        String end = "</" + tag + ">";
        StringBuilder block = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals(end)) {
                return block.toString();
            }
            block.append(line).append('\n');
        }
        throw new ConfigParseError("No " + end + " for <" + tag + ">");
    }

    private List<String> last(String directive) {
        List<List<String>> values = options.get(directive);
        return values == null ? null : values.get(values.size() - 1);
    }

    private static String argument(List<String> arguments, int index, String directive) throws ConfigParseError {
        if (arguments.size() <= index) {
            throw new ConfigParseError("Missing argument for " + directive);
        }
        return arguments.get(index);
    }

    private static boolean isUdp(String proto) throws ConfigParseError {
        switch (proto) {
            case "udp":
                return true;
            case "tcp":
            case "tcp-client":
                return false;
            default:
                throw new ConfigParseError("Unsupported proto " + proto);
        }
    }

    private static int port(String text) throws ConfigParseError {
        try {
            int port = Integer.parseInt(text);
            if (port >= 1 && port <= 65535) {
                return port;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ConfigParseError("Bad port " + text);
    }
}
