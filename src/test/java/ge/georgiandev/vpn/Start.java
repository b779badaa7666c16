/*
 * Start plays the part of the Android system around the app. run() reads one command at a time and
 * applies it, then run(millis) pumps the main looper in real time. On each tick hostStep() takes
 * the activities and services the app asked to start. It keeps the activities as a stack of
 * ActivityControllers, pops the ones that finish and records a pending VPN permission request
 * together with the activity that asked for it. The screen it prints, and the view a tap targets,
 * both come from a depth-first walk over the visible views of the top activity, or of its dialog
 * when one is open.
 */
package ge.georgiandev.vpn;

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

import androidx.fragment.app.FragmentActivity;

import de.blinkt.openvpn.core.OpenVPNService;

import ge.georgiandev.vpn.activity.SplashActivity;
import ge.georgiandev.vpn.helpers.AppPrefs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the app in Robolectric against the API server stand-in and does the host's part: runs the
 * main looper in real time, starts the activities and services the app asks for, binds
 * OpenVPNService, prints each screen as text and takes "tap <text>", "back" and "wait <seconds>"
 * from standard input, one line at a time once the app has settled.
 * Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    /**
     * The top activity is the last entry, and each entry was brought up with setup(). An empty
     * stack stands for the home screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The last screen text printed, so a screen is printed again only after it changes.
     */
    private String shown = "";
    /**
     * The last toast text printed, so the same toast is not printed on every tick.
     */
    private String toast;
    /** The system's VPN permission request that an activity is waiting on, and that activity. */
    private Intent permission;
    private Activity requester;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        // The exit status is 0 only when the run test succeeds.
        System.exit(core.run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Animations off, as in the device's developer options: Robolectric's clock can't run them.
        ValueAnimator.setDurationScale(0f);
        // The server is started and its URL stored before the first activity is built, so the
        // app's first requests already go to it.
        StubServer.start(null);
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.setServerUrl(app, StubServer.URL);
        // Every bindService for OpenVPNService gets the binder of this one service, which is
        // created once here. hostStep skips later startService calls for it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                Robolectric.buildService(OpenVPNService.class).create().get().onBind(new Intent("de.blinkt.openvpn.START_SERVICE")));
        stack.add(Robolectric.buildActivity(SplashActivity.class).setup());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // The loop starts with an empty line, so the first pass only lets the app settle before
        // any input is read. It ends when standard input ends.
        for (String line = ""; line != null; line = input.readLine()) {
            line = line.trim();
            // While a permission request is pending, only "tap OK" or "tap Cancel" answers it. OK
            // makes VpnService.prepare return null from then on and delivers RESULT_OK; Cancel
            // keeps prepare returning the request and delivers RESULT_CANCELED.
            if (permission != null && (line.equals("tap OK") || line.equals("tap Cancel"))) {
                ShadowVpnService.setPrepareResult(line.equals("tap OK") ? null : permission);
                shadowOf(requester).receiveResult(permission,
                        line.equals("tap OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                permission = null;
            } else if (stack.isEmpty() && line.equals("tap GeVPN")) {
                stack.add(Robolectric.buildActivity(SplashActivity.class).setup());
            } else if (stack.isEmpty()) {
                System.out.println("[on the home screen: tap GeVPN starts the app]");
            } else if (line.startsWith("tap ")) {
                tap(line.substring(4).trim());
            } else if (line.equals("back")) {
                // Back goes to the open dialog first, and to the activity only when no dialog is
                // shown.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
            }
            // "wait 3" gives 3000 ms; every other line gives 0, which still runs until the app has
            // been quiet for two seconds. A wait with a non-number argument throws
            // NumberFormatException and ends the run.
            run(line.startsWith("wait ") ? Long.parseLong(line.substring(5).trim()) * 1000 : 0);
        }
        StubServer.stop();
    }

    /** Lets the app run for at least the given time, and until nothing has changed for two seconds. */
    private void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long changed = System.currentTimeMillis();
        // For example, with 0 ms and a change at 0.5 s, the loop runs until about 2.5 s, because
        // every change restarts the two-second count.
        while (System.currentTimeMillis() < end || System.currentTimeMillis() - changed < 2000) {
            // Sleeping 20 ms and advancing the looper by 20 ms keeps the looper's clock close to
            // wall time, so replies from the server on other threads arrive at realistic times.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (!stack.isEmpty()) {
                AppTestBase.computeScroll(top().getWindow().getDecorView());
            }
            if (hostStep()) {
                changed = System.currentTimeMillis();
            }
        }
    }

    /** Starts, finishes and prints what the app asked for since the last step; true if anything changed. */
    private boolean hostStep() {
        Application app = RuntimeEnvironment.getApplication();
        boolean changed = false;
        // Every queued activity start is drained, and changed is set after each one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            Class<? extends Activity> cls = activityClass(intent);
            // A null class means an implicit intent or a class not on the classpath, such as the
            // VPN permission request, a settings screen or a store link.
            if (cls == null) {
                ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
                // This also takes the entry off the top activity's result queue. A for-result
                // start with the same intent object and a request code of 0 or more is taken as
                // the VPN permission request.
                if (request != null && request.intent == intent && request.requestCode >= 0) {
                    permission = intent;
                    requester = top();
                } else {
                    System.out.println("[opens] " + intent);
                }
                continue;
            }
            // CLEAR_TASK destroys the whole stack first; otherwise the previous top is only paused
            // and stopped, and restart().resume() brings it back later.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
            } else if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true) {
            if (intent.getComponent().getClassName().equals(OpenVPNService.class.getName())) {
                continue; // bound at start
            }
            try {
                // Each start makes a new service instance, created and started once with flags 0
                // and start id 1; it is never bound.
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
                System.out.println("[service] " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            } catch (ClassNotFoundException e) {
                System.out.println("[service?] " + intent);
            }
        }
        // This loops because the activity resumed below may itself be finishing, and it stops at
        // the home screen.
        while (!stack.isEmpty() && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
            changed = true;
        }
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
            toast = ShadowToast.getTextOfLatestToast();
            System.out.println("[toast] " + toast);
        }
        // The home screen comes first, then a pending permission request, which covers the app's
        // screen, and then the app's own views.
        String screen = stack.isEmpty() ? "== Home screen ==\n  GeVPN" : permission != null
                ? "== VPN permission request ==\n  GeVPN wants to set up a VPN connection | OK | Cancel" : screen();
        if (!screen.equals(shown)) {
            shown = screen;
            System.out.println(screen);
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return intent.getComponent() == null ? null
                    : (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private Dialog topDialog() {
        // AppTestBase.dialog is only asked for a FragmentActivity; any other activity counts as
        // having no dialog.
        return top() instanceof FragmentActivity ? AppTestBase.dialog(top()) : null;
    }

    private View topView() {
        Dialog dialog = topDialog();
        // When a dialog is open, both printing and tapping use its window, so views of the
        // activity behind it are out of reach.
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private String screen() {
        List<String> texts = new ArrayList<>();
        collect(topView(), texts, null);
        // For example, "SplashActivity > dialog" when the splash shows a dialog.
        String name = top().getClass().getSimpleName() + (topDialog() != null ? " > dialog" : "");
        return "== " + name + " ==\n  " + String.join(" | ", texts);
    }

    /** Collects the visible texts under view, or the first view that shows the given text. */
    private View collect(View view, List<String> texts, String find) {
        // A view that is not shown hides its whole subtree, so neither its texts nor its children
        // are collected or tappable.
        if (!view.isShown()) {
            return null;
        }
        // Line breaks become spaces and the match ignores case, so "tap retry" finds a view
        // showing "Retry".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            // The search is depth-first, and the first match is returned without being added to
            // the texts.
            if (find != null && text.equalsIgnoreCase(find)) {
                return view;
            }
            texts.add(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = collect(((ViewGroup) view).getChildAt(i), texts, find);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(String text) {
        View view = collect(topView(), new ArrayList<>(), text);
        // A text is often a label inside a clickable container, so the nearest clickable ancestor
        // gets the click. If there is none, the tap is reported as missing.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            System.out.println("[no view shows \"" + text + "\"]");
        } else {
            view.performClick();
        }
    }
}
