/*
 * Checks the screens around the connect button: onboarding pages, the location chooser, the side
 * drawer, share, help, about, settings, the rating prompt and the ad placeholder. Most tests open
 * the dashboard or launch an activity, act through clicks or dialog taps, and then assert on
 * views, stored AppPrefs values, AdState flags, started intents or the stub server log. follow
 * enters activities the app starts, and reopen brings back an existing dashboard so state saved
 * elsewhere shows. regionTitles and openLocations serve the chooser tests, and date builds stored
 * rating dates relative to now.
 */
package ge.georgiandev.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import ge.georgiandev.vpn.activity.AboutUsActivity;
import ge.georgiandev.vpn.activity.GhostMain;
import ge.georgiandev.vpn.activity.HelpActivity;
import ge.georgiandev.vpn.activity.SettingsActivity;
import ge.georgiandev.vpn.activity.StepsActivity;
import ge.georgiandev.vpn.dialog.RegionChooserDialog;
import ge.georgiandev.vpn.helpers.AdState;
import ge.georgiandev.vpn.helpers.AppPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {

    @Test
    public void onboardingSlidesDotsPrivacyAndStart() throws Exception {
        StepsActivity steps = launch(StepsActivity.class, null);
        ViewPager pager = steps.findViewById(R.id.view_pager);
        LinearLayout dots = steps.findViewById(R.id.layoutDots);
        assertEquals(3, pager.getAdapter().getCount());
        // There are three pages and three dots. After moving to the last page, its dot takes the
        // active colour and the first dot keeps the inactive one.
        pager.setCurrentItem(2);
        int active = steps.getColor(R.color.btn_do_color_purple_light);
        assertEquals(3, dots.getChildCount());
        assertEquals(active, ((TextView) dots.getChildAt(2)).getCurrentTextColor());
        assertEquals(steps.getColor(R.color.green_dot_inactive), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        // The privacy label carries a URLSpan whose target must be the policy document.
        Spanned privacy = (Spanned) ((TextView) steps.findViewById(R.id.privacy_policy_label)).getText();
        URLSpan link = privacy.getSpans(0, privacy.length(), URLSpan.class)[0];
        assertEquals("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID", link.getURL());
        // Opening the steps screen has already cleared the first-launch flag, before start is
        // tapped.
        assertFalse(AppPrefs.isFirstLaunch(app));
        steps.findViewById(R.id.start_button).performClick();
        // Start must open the dashboard and finish the steps screen.
        follow(GhostMain.class);
        assertTrue(steps.isFinishing());
    }

    /**
     * Reads the title of each row view attached to the RecyclerView, so it covers only rows laid
     * out, not every adapter item.
     */
    private List<String> regionTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i).findViewById(R.id.location_title)));
        }
        return titles;
    }

    /**
     * Opens the chooser and waits for exactly the given number of rows, since regions load after
     * the dialog shows. The count is Best and Random plus one row per fetched region, which gives
     * five with the default stub data and two when none are fetched.
     */
    private RecyclerView openLocations(GhostMain main, int rows) throws Exception {
        main.findViewById(R.id.dashboard_btn_locations).performClick();
        waitFor("the chooser", () -> dialog(main) != null);
        RecyclerView list = dialog(main).findViewById(R.id.regions_recycler_view);
        waitFor("the regions", () -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void locationChooserListsTheServersRegionsAndConnectsToThePick() throws Exception {
        GhostMain main = dashboard();
        RecyclerView list = openLocations(main, 5);
        assertEquals(Arrays.asList("Best", "Random", "Germany", "Netherlands", "United States"), regionTitles(list));
        // The selected marker is on Best by default and not on a region row.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.location_selected_icon).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.location_selected_icon).getVisibility());
        // Picking a region stores its country and connects to that region's WireGuard server.
        tapInDialog(main, "Netherlands");
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
        assertEquals("nl", AppPrefs.getCountry(app));
        assertEquals("Netherlands", text(main.findViewById(R.id.dashboard_location_title)));
        assertEquals("nl-wg", AdState.serverName);
    }

    @Test
    public void randomPicksOneOfTheFetchedRegions() throws Exception {
        GhostMain main = dashboard();
        openLocations(main, 5);
        tapInDialog(main, "Random");
        // Random starts a connect at once, so waiting for connecting is enough before checking
        // that the stored country is one of the three fetched regions.
        waitFor("the pick", () -> AdState.connecting);
        assertTrue(Arrays.asList("de", "nl", "us").contains(AppPrefs.getCountry(app)));
        // This extra tap cancels the attempt still in progress.
        main.findViewById(R.id.dashboard_btn_connect).performClick();
    }

    @Test
    public void randomWithNoFetchedRegionTakesBest() throws Exception {
        // With no region rows left, only Best and Random show, and Random stores optimized even
        // though de was set before.
        scenario("no-regions", "ghost_wire=>ghost_none");
        AppPrefs.setCountry(app, "de");
        GhostMain main = dashboard();
        openLocations(main, 2);
        tapInDialog(main, "Random");
        waitFor("the pick", () -> AdState.connecting);
        assertEquals("optimized", AppPrefs.getCountry(app));
        main.findViewById(R.id.dashboard_btn_connect).performClick();
    }

    @Test
    public void chooserClosesAfterRejectedOrFailedLoads() throws Exception {
        GhostMain main = dashboard();
        // A rejected token makes the zone requests fail, and the chooser closes itself after nine
        // of them.
        AppPrefs.setAccessToken(app, "stale");
        main.findViewById(R.id.dashboard_btn_locations).performClick();
        waitFor("the chooser", () -> dialog(main) != null);
        waitFor("the chooser to close", () -> dialog(main) == null);
        assertEquals(9, serverLines("/zone"));
        // With the server stopped, the load fails outright. The non-recursive fragment callbacks
        // record the chooser being shown and then destroyed, in that order.
        StubServer.stop();
        List<String> seen = new ArrayList<>();
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                seen.add(fragment.getTag() + " shown");
            }

            @Override
            public void onFragmentDestroyed(FragmentManager manager, Fragment fragment) {
                seen.add(fragment.getTag() + " closed");
            }
        }, false);
        main.findViewById(R.id.dashboard_btn_locations).performClick();
        waitFor("the chooser to close", () -> seen.size() == 2);
        assertEquals(Arrays.asList(RegionChooserDialog.TAG + " shown", RegionChooserDialog.TAG + " closed"), seen);
    }

    @Test
    public void drawerItemsDoTheirActs() throws Exception {
        GhostMain main = dashboard();
        DrawerLayout drawer = main.findViewById(R.id.dashboard_drawer_layout);
        main.findViewById(R.id.menu_ic).performClick();
        waitFor("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        NavigationView menu = main.findViewById(R.id.nv);
        // Pairs each drawer item's id name with a substring of what it must launch: a target
        // activity class, a URL or mail address, or the support text carrying the version.
        String[][] acts = {
                {"contact", "mailto:info%40sampleapp.example"},
                {"share", "https://play.google.com/store/apps/details?id=ge.georgiandev.vpn"},
                {"rate", "market://details?id=ge.georgiandev.vpn"},
                {"about", AboutUsActivity.class.getName()},
                {"settings", SettingsActivity.class.getName()},
                {"support", "App Version: 1.9.53"},
                {"telegram", "https://t.me/sampleapp"},
                {"facebook", "https://www.facebook.com/sampleapp/"},
                {"instagram", "https://www.instagram.com/sampleapp/"},
                {"twitter", "https://twitter.com/sampleapp"},
                {"privacy_policy", "https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID"}};
        for (String[] act : acts) {
            menu.getMenu().performIdentifierAction(main.getResources().getIdentifier(act[0], "id", main.getPackageName()), 0);
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Share items arrive wrapped in a chooser, so the inner intent is taken out first.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // Explicit intents are matched by target class, and others by their data plus
            // EXTRA_TEXT, which turns into the word null when absent. For example, a plain link
            // gives its URL followed by " null".
            String seen = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.getDataString() + " " + intent.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(act[0] + ": " + seen, seen.contains(act[1]));
        }
        // The rate item also stores the rated flag, and the drawer closes after the items run.
        assertTrue(AppPrefs.isRated(app));
        waitFor("the drawer to close", () -> !drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void shareButtonOpensTheChooser() throws Exception {
        GhostMain main = dashboard();
        main.findViewById(R.id.share_label_button).performClick();
        // The share button wraps an ACTION_SEND intent, whose text holds the package's store id,
        // in a chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=ge.georgiandev.vpn"));
    }

    @Test
    public void helpIsSeenOnceOpened() throws Exception {
        GhostMain main = dashboard();
        // The badge shows until help is opened and dismissed; reopen redraws the dashboard so the
        // stored seen state is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.red_badge).getVisibility());
        main.findViewById(R.id.help_ic).performClick();
        HelpActivity help = follow(HelpActivity.class);
        help.findViewById(R.id.button_dismiss).performClick();
        assertTrue(help.isFinishing());
        reopen(main);
        assertEquals(View.GONE, main.findViewById(R.id.red_badge).getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutUsActivity about = launch(AboutUsActivity.class, null);
        // The label is V followed by the app's version name.
        assertEquals("V 1.9.53", text(about.findViewById(R.id.version_label)));
    }

    @Test
    public void settingsStoreTheChoiceAtOnce() {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        RadioButton auto = settings.findViewById(R.id.auto_radiobtn);
        RadioButton udp = settings.findViewById(R.id.oudp_radiobtn);
        RadioButton tcp = settings.findViewById(R.id.otcp_radiobtn);
        // Auto is checked at first, and each radio click writes the protocol and the auto flag at
        // once; choosing auto restores ghost_wire.
        assertTrue(auto.isChecked());
        udp.performClick();
        assertEquals("ghost_oudp", AppPrefs.getProtocol(app));
        assertFalse(AppPrefs.isAutoMode(app));
        tcp.performClick();
        assertEquals("ghost_otcp", AppPrefs.getProtocol(app));
        assertFalse(udp.isChecked() || auto.isChecked());
        auto.performClick();
        assertTrue(AppPrefs.isAutoMode(app));
        assertEquals("ghost_wire", AppPrefs.getProtocol(app));

        // With auto turned off and the protocol unchanged, a new settings screen must show auto
        // unchecked while ghost_wire stays stored.
        AppPrefs.setAutoMode(app, false);
        SettingsActivity restored = launch(SettingsActivity.class, null);
        assertFalse(((RadioButton) restored.findViewById(R.id.auto_radiobtn)).isChecked());
        assertEquals("ghost_wire", AppPrefs.getProtocol(app));
    }

    @Test
    public void leavingWireGuardWhileConnectedStopsTheTunnel() throws Exception {
        GhostMain main = dashboard();
        main.findViewById(R.id.dashboard_btn_connect).performClick();
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
        SettingsActivity settings = launch(SettingsActivity.class, null);
        // Switching to OpenVPN TCP while WireGuard is up disconnects with a toast, and the
        // reopened dashboard shows CONNECT.
        settings.findViewById(R.id.otcp_radiobtn).performClick();
        assertEquals("Your current VPN Connection is disconnected.", ShadowToast.getTextOfLatestToast());
        reopen(main);
        waitFor("the connect look", () -> button(main).equals("CONNECT"));
    }

    /**
     * Formats now minus the given days in the default time zone. One day is 86,400,000 ms, so
     * date(10) is 864,000,000 ms before now.
     */
    private String date(long daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    @Test
    public void ratingPromptOkNoAndRememberLater() throws Exception {
        // Marking onboarding done lets the rating prompt appear on the first dashboard.
        AppPrefs.setOnboarded(app, true);
        GhostMain main = dashboard();
        waitFor("the rating prompt", () -> dialog(main) != null);
        tapInDialog(main, "Ok");
        assertEquals("market://details?id=ge.georgiandev.vpn", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(AppPrefs.isRated(app));

        AppPrefs.setRated(app, false);
        // showRating is set again before each launch because answering the prompt clears it, as
        // the No branch asserts.
        AdState.showRating = true;
        GhostMain second = launch(GhostMain.class, null);
        waitFor("the rating prompt", () -> dialog(second) != null);
        tapInDialog(second, "No");
        waitFor("the prompt to close", () -> dialog(second) == null);
        assertFalse(AdState.showRating);

        AdState.showRating = true;
        GhostMain third = launch(GhostMain.class, null);
        waitFor("the rating prompt", () -> dialog(third) != null);
        // The tap text must match the button label exactly. This choice stores a last rating date
        // instead of a rating.
        tapInDialog(third, "Remeber Later");
        assertFalse(AppPrefs.getLastRatingDate(app).isEmpty());
    }

    @Test
    public void rememberLaterWaitsTenDays() throws Exception {
        AppPrefs.setOnboarded(app, true);
        // Nine days after the last prompt, one idle second passes with no dialog. At ten days a
        // new dashboard shows it, so the wait lies between nine and ten days.
        AppPrefs.setRatingDate(app, date(9));
        GhostMain main = dashboard();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(dialog(main));
        AppPrefs.setRatingDate(app, date(10));
        GhostMain later = launch(GhostMain.class, null);
        waitFor("the rating prompt", () -> dialog(later) != null);
    }

    @Test
    public void withAdsOnTheFrameStaysEmptyAndDisconnectWaits() throws Exception {
        // Turns ads on by flipping three stub flags. The ad frame is then visible but has no
        // children through the connect.
        scenario("ads-on", "mActive=false=>mActive=true", "dontFirstNat=true=>dontFirstNat=false",
                "dontAAO=true=>dontAAO=false");
        GhostMain main = dashboard();
        FrameLayout ad = main.findViewById(R.id.fl_adplaceholder);
        assertEquals(View.VISIBLE, ad.getVisibility());
        main.findViewById(R.id.dashboard_btn_connect).performClick();
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
        assertEquals(0, ad.getChildCount());
        main.findViewById(R.id.dashboard_btn_connect).performClick();
        waitFor("the disconnect dialog", () -> dialog(main) != null);
        tapInDialog(main, "DISCONNECT");
        // With ads on, the disconnect dialog stays open and its button reads Disconnecting....
        waitFor("the dialog to wait", () -> dialog(main).findViewById(R.id.disconnect_btn) != null
                && text(dialog(main).findViewById(R.id.disconnect_btn)).equals("Disconnecting..."));
        // After one idle second the button is tapped again, which finishes the disconnect and
        // closes the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        dialog(main).findViewById(R.id.disconnect_btn).performClick();
        waitFor("the disconnect", () -> dialog(main) == null && !AdState.connected);
        // Lets the remaining delayed tasks run before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
}
