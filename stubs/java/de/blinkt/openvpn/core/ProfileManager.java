// Stand-in for the OpenVPN app's profile store; not the real code.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One per app. Profiles are kept by UUID; the list of UUIDs goes to the "VPNList" preferences and
 * each profile to its own file.
 */
public class ProfileManager {
    private static final String TAG = "ProfileManager";
    private static final String PREFS_NAME = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static final String LAST_CONNECTED_KEY = "lastConnectedProfile";

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager() {
    }

    /**
     * The instance; the first call loads the saved profiles.
     */
    public static synchronized ProfileManager d(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context.getApplicationContext());
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return d(context).profiles.get(uuid);
    }

    /**
     * Marks that no profile is connected any more.
     */
    public static void g(Context context) {
        prefs(context).edit().remove(LAST_CONNECTED_KEY).apply();
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED_KEY, profile.f().toString()).apply();
    }

    /**
     * The stored profiles, a live view: clearing it removes them all.
     */
    public Collection<VpnProfile> a() {
        return profiles.values();
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.f().toString(), profile);
    }

    /**
     * The profile with this name, or null.
     */
    public VpnProfile a(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.d)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Saves the list of profiles.
     */
    public void a(Context context) {
        prefs(context).edit().putStringSet(LIST_KEY, new HashSet<>(profiles.keySet())).apply();
    }

    /**
     * Saves one profile.
     */
    public void b(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(fileName(profile.f().toString()), Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            Log.e(TAG, "Could not save profile " + profile.d, e);
        }
    }

    /**
     * Removes a profile and its file, and saves the list.
     */
    public void a(Context context, VpnProfile profile) {
        if (profile == null) {
            return;
        }
        String uuid = profile.f().toString();
        profiles.remove(uuid);
        context.deleteFile(fileName(uuid));
        a(context);
    }

    private void load(Context context) {
        Set<String> uuids = prefs(context).getStringSet(LIST_KEY, Collections.emptySet());
        for (String uuid : uuids) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName(uuid)))) {
                profiles.put(uuid, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                Log.w(TAG, "Could not load profile " + uuid, e);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String fileName(String uuid) {
        return uuid + ".vp";
    }
}
