package ge.georgiandev.vpn.helpers;

/**
 * Decoding of the app's hidden strings. The decoder is not part of the recovered source, so the
 * server address has to come from the stored setting (AppPrefs.setServerUrl).
 */
public class MainHelper {

    public static String decode(String encoded, int mode) {
        throw new IllegalStateException("no server address is set");
    }
}
