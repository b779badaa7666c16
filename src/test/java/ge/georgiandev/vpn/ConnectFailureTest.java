/*
 * Drives the dashboard's connect button against the stub server and checks how a connect recovers
 * from each kind of take reply. Each test opens the dashboard, sometimes alters the stub's data
 * with scenario first, taps connect and waits for the button text to settle. It then counts
 * matching lines in the server log with serverLines. The counts pin the retry limits: one 401 and
 * then a new token, one 420 and then a switch to the best region, nine 421 or 430 replies, and
 * five 429 replies.
 */
package ge.georgiandev.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ge.georgiandev.vpn.activity.GhostMain;
import ge.georgiandev.vpn.helpers.AdState;
import ge.georgiandev.vpn.helpers.AppPrefs;
import ge.georgiandev.vpn.views.views.lightview.LightView;

import org.junit.Test;

/**
 * The recovery paths of a connect: the take codes, their retry counters and the blocked list.
 */
public class ConnectFailureTest extends AppTestBase {

    private GhostMain main;

    /**
     * Clicks the button that connects, cancels a pending attempt or opens the disconnect dialog,
     * depending on the current state, so some tests call it twice.
     */
    private void connect() {
        main.findViewById(R.id.dashboard_btn_connect).performClick();
    }

    @Test
    public void code401RegistersAgainWithANewToken() throws Exception {
        main = dashboard();
        // The server rejects this token, so the first take gets 401, and afterwards the app must
        // hold a different token.
        AppPrefs.setAccessToken(app, "stale");
        connect();
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
        assertEquals(1, serverLines("/take first 401"));
        assertNotEquals("stale", AppPrefs.getAccessToken(app));
    }

    @Test
    public void code420SwitchesToBest() throws Exception {
        main = dashboard();
        AppPrefs.setCountry(app, "fr");
        connect();
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
        assertEquals(1, serverLines("/take first 420"));
        assertEquals(1, serverLines("/take switched 200"));
        // The stored country moves from fr to optimized and the title reads BEST, so the switch
        // after 420 is kept in the preferences.
        assertEquals("optimized", AppPrefs.getCountry(app));
        assertEquals("BEST", text(main.findViewById(R.id.dashboard_location_title)));
    }

    @Test
    public void nine421RepliesReportAnErrorAndShowRetry() throws Exception {
        // The scenario turns the stub's server row ending in 0 into one ending in 1, after which
        // every take in this test is answered 421.
        scenario("busy", "de-wg\tghost_wire\tde\t127.0.0.1\t51820\t18101\t0=>de-wg\tghost_wire\tde\t127.0.0.1\t51820\t18101\t1");
        main = dashboard();
        connect();
        waitFor("the retry look", () -> button(main).equals("Retry"));
        assertEquals(9, serverLines("/take first 421"));
        // The error report may arrive after the Retry look, so the test waits for it instead of
        // asserting it at once.
        waitFor("the error report", () -> serverLines("/take error 200") == 1);
        assertEquals(LightView.STATE_ERROR, ((LightView) main.findViewById(R.id.omr_bokeh)).type);
    }

    @Test
    public void nine430RepliesShowRetry() throws Exception {
        scenario("no-wireguard", "ghost_wire=>ghost_none");
        main = dashboard();
        connect();
        waitFor("the retry look", () -> button(main).equals("Retry"));
        assertEquals(9, serverLines("/take first 430"));
        // Unlike 421, running out of 430 retries sends no error report, and the connecting flag is
        // cleared.
        assertEquals(0, serverLines("/take error"));
        assertFalse(AdState.connecting);
    }

    @Test
    public void rateLimitedTakesAreRetriedFiveTimes() throws Exception {
        // The first connect must still succeed, so the limit is only hit on the take after a full
        // disconnect.
        scenario("rate-limit", "rateLimit=0=>rateLimit=2");
        main = dashboard();
        connect();
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
        connect();
        waitFor("the disconnect dialog", () -> dialog(main) != null);
        tapInDialog(main, "DISCONNECT");
        waitFor("the connect look", () -> button(main).equals("CONNECT") && dialog(main) == null);
        // Drains the tasks the disconnect left on the main looper, so they cannot run during the
        // next connect.
        shadowOf(Looper.getMainLooper()).idle();
        connect();
        waitFor("the retry look", () -> button(main).equals("Retry"));
        assertEquals(5, serverLines("/take first 429"));
    }

    @Test
    public void aReplyThatCannotBeReadShowsRetry() throws Exception {
        // With that string replaced by a dash, the take still answers 200, but the app shows Retry
        // after one try.
        scenario("no-key", "GTx488FAfH/XVPuov86c2OUlP3D5a6vtdcKCP4jmtWQ==>-");
        main = dashboard();
        connect();
        waitFor("the retry look", () -> button(main).equals("Retry"));
        assertEquals(1, serverLines("/take first 200"));
    }

    @Test
    public void unreachableServersAreBlockedUntilOneAnswers() throws Exception {
        // Both the de and nl rows move to another address, so each is retried before the test
        // expects us-wg to answer.
        scenario("unreachable", "de\t127.0.0.1=>de\t127.0.0.2", "nl\t127.0.0.1=>nl\t127.0.0.2");
        main = dashboard();
        connect();
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
        // There are two retried takes, one per unreachable region, and the blocked list is empty
        // again once a server answers.
        assertEquals(2, serverLines("/take retry 200"));
        assertEquals("us-wg", AdState.serverName);
        assertEquals("", AdState.blockedList);
    }

    @Test
    public void aTapWhileConnectingCancels() throws Exception {
        main = dashboard();
        connect();
        // Captured before the second tap, which must clear connecting and start a new session id.
        String session = AdState.sessionId;
        connect();
        assertFalse(AdState.connecting);
        assertNotEquals(session, AdState.sessionId);
        // The reply to the cancelled take still arrives, but the button must stay on CONNECT.
        waitFor("the take reply", () -> serverLines("/take first 200") == 1);
        assertEquals("CONNECT", button(main));
    }
}
