package ge.georgiandev.vpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.blinkt.openvpn.core.OpenVPNService;

import ge.georgiandev.vpn.activity.GhostMain;
import ge.georgiandev.vpn.activity.SplashActivity;
import ge.georgiandev.vpn.helpers.AdState;
import ge.georgiandev.vpn.helpers.AppPrefs;
import ge.wireguard.android.backend.GoBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs the app as its host does (see Start) against the API server stand-in: activities started
 * with Robolectric, the main looper run while the network answers, started activities followed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTestBase {
    protected Application app;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** What the app threw on its other threads, which on a device ends the app. */
    private final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws Exception {
        ValueAnimator.setDurationScale(0f);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        StubServer.start(null);
        app = RuntimeEnvironment.getApplication();
        AppPrefs.setServerUrl(app, StubServer.URL);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                Robolectric.buildService(OpenVPNService.class).create().get()
                        .onBind(new Intent("de.blinkt.openvpn.START_SERVICE")));
        GoBackend.stopRunningTunnel();
        AdState.sessionId = UUID.randomUUID().toString();
        AdState.connecting = false;
        AdState.connected = false;
        AdState.connectionFailed = false;
        AdState.openVpnConnected = false;
        AdState.awaitingPermission = false;
        AdState.blockedList = "";
        AdState.attempt = 0;
        AdState.confirmedAttempts.clear();
        AdState.showRating = true;
        StubServer.log.clear();
    }

    @After
    public void stopApp() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        if (!crashes.isEmpty()) {
            throw new AssertionError("the app crashed on another thread", crashes.get(0));
        }
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The activity leaves the screen and comes back, as when the screen on top of it closes. */
    protected void reopen(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
    }

    /** Waits for the app to start one of its activities and starts it as the host does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected) throws Exception {
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            fail("started " + next[0] + " instead of " + expected.getSimpleName());
        }
        return launch(expected, next[0]);
    }

    /** The dashboard as a returning user reaches it: the splash registers the device first. */
    protected GhostMain dashboard() throws Exception {
        AppPrefs.setFirstLaunch(app, false);
        launch(SplashActivity.class, null);
        return follow(GhostMain.class);
    }

    /** Lets the app run, its clock faster than real time, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; server: " + StubServer.log);
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (ActivityController<? extends Activity> controller : controllers) {
                computeScroll(controller.get().getWindow().getDecorView());
            }
        }
    }

    /** What drawing a frame does for scrolls in progress, such as the drawer sliding. */
    static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The text of the dashboard's connect button, which shows the connection's state. */
    protected static String button(GhostMain main) {
        return text(main.findViewById(R.id.dashboard_btn_connect));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The dialog shown on top of the activity, or null. */
    protected static Dialog dialog(Activity activity) {
        Dialog top = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                top = ((DialogFragment) fragment).getDialog();
            }
        }
        return top;
    }

    /** Clicks the view in the dialog on top that shows the text. */
    protected static void tapInDialog(Activity activity, String text) {
        View view = find(dialog(activity).getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A copy of the server's data with some lines replaced ("old=>new"), run in place of the default. */
    protected static void scenario(String name, String... edits) throws Exception {
        Path folder = Files.createDirectories(Paths.get("target/scenarios", name));
        for (String file : new String[]{"settings.properties", "servers.tsv", "de-udp.ovpn", "nl-udp.ovpn",
                "us-udp.ovpn", "de-tcp.ovpn", "nl-tcp.ovpn", "us-tcp.ovpn"}) {
            String content = Files.readString(Paths.get("stubs/server", file));
            for (String edit : edits) {
                content = content.replace(edit.split("=>")[0], edit.split("=>", 2)[1]);
            }
            Files.writeString(folder.resolve(file), content);
        }
        StubServer.start(folder.toString());
        StubServer.log.clear();
    }

    protected static long serverLines(String part) {
        synchronized (StubServer.log) {
            return StubServer.log.stream().filter(line -> line.contains(part)).count();
        }
    }
}
