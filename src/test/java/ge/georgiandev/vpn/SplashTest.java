/*
 * These tests run SplashActivity under Robolectric against the API server that StubServer starts,
 * using the AppTestBase helpers. Each test checks what the splash does next: which activity it
 * starts, which dialog it shows, which system screen it opens and which requests reach the server.
 * Server requests are checked by counting matching lines in the server's log, and screens by
 * waiting for dialogs and tapping their buttons by text.
 */
package ge.georgiandev.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import ge.georgiandev.vpn.activity.GhostMain;
import ge.georgiandev.vpn.activity.SplashActivity;
import ge.georgiandev.vpn.activity.StepsActivity;
import ge.georgiandev.vpn.helpers.AppPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SplashTest extends AppTestBase {

    @Test
    public void registersANewDeviceThenUpdatesIt() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, null);
        assertEquals("V 1.9.53", text(splash.findViewById(R.id.versionTv)));
        follow(StepsActivity.class);
        String ghostId = AppPrefs.getGhostId(app);
        String token = AppPrefs.getAccessToken(app);
        assertFalse(ghostId.isEmpty());
        assertFalse(token.isEmpty());
        // Exactly one "/me register" request, answered 200, is expected in the server's log on a
        // first launch.
        assertEquals(1, serverLines("/me register 200"));
        assertFalse(AppPrefs.isAdsEnabled(app));
        assertTrue(AppPrefs.isProbeEnabled(app));

        // Clearing the first-launch flag changes the next start: it leads to GhostMain instead of
        // StepsActivity, and the server's log then shows a "/me update" instead of a second
        // register.
        AppPrefs.setFirstLaunch(app, false);
        launch(SplashActivity.class, null);
        follow(GhostMain.class);
        assertEquals(1, serverLines("/me update 200"));
        assertEquals(ghostId, AppPrefs.getGhostId(app));
        // The update keeps the stored ghost id but replaces the access token.
        assertNotEquals(token, AppPrefs.getAccessToken(app));
    }

    @Test
    public void withoutNetworkOffersWifiMobileAndRetry() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A DISCONNECTED Wi-Fi network as the active one makes the splash see no connection, so it
        // shows the network dialog.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the network dialog", () -> dialog(splash) != null);
        tapInDialog(splash, "Wi-Fi");
        // getNextStartedActivity takes the intent off the queue, so the Mobile assertion below
        // sees only the intent its own tap started.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        tapInDialog(splash, "Mobile");
        assertEquals(Settings.ACTION_NETWORK_OPERATOR_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The network is connected before Retry is tapped, so the retry gets through and the
        // splash goes on to StepsActivity.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tapInDialog(splash, "Retry");
        follow(StepsActivity.class);
    }

    @Test
    public void fiveBadRepliesShowFailedWhoseRetryStartsAgain() throws Exception {
        // Under this scenario the splash gives up after five /me requests, as the count below
        // asserts, and then shows the failed dialog.
        scenario("bad-me", "vblocks=\n=>");
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the failed dialog", () -> dialog(splash) != null);
        assertEquals(5, serverLines("/me "));
        android.app.Dialog failed = dialog(splash);
        tapInDialog(splash, "Retry");
        // A further request plus a dialog object other than the first proves that Retry starts the
        // sequence again rather than showing the same dialog again.
        waitFor("a new request and the dialog again", () -> serverLines("/me ") > 5
                && dialog(splash) != null && dialog(splash) != failed);
    }

    @Test
    public void aBlockedVersionAsksForTheUpdate() throws Exception {
        // With this scenario the splash shows a version dialog whose Update button opens the app's
        // page in the store.
        scenario("blocked-version", "vblocks=\n=>vblocks=12,30\n");
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the version dialog", () -> dialog(splash) != null);
        tapInDialog(splash, "Update");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=ge.georgiandev.vpn", store.getDataString());
    }

    @Test
    public void urlAndRenewExtras() throws Exception {
        // With a url extra, the splash opens that address and finishes itself.
        SplashActivity splash = launch(SplashActivity.class,
                new Intent().putExtra("url", "https://example.org/news"));
        assertEquals("https://example.org/news", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());

        launch(SplashActivity.class, new Intent().putExtra("renew", "1"));
        Intent renewed = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), renewed.getComponent().getClassName());
        // With a renew extra, the splash starts itself again with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((renewed.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
