/*
 * Follows successful connects over WireGuard and over OpenVPN, a disconnect, and a refused VPN
 * permission. Each test checks the button text, the LightView state, AdState flags and the stub
 * server's log. connectWireGuard is the shared path: open the dashboard, tap connect, check the
 * connecting look straight away, then wait for CONNECTED. The OpenVPN cases pass through the
 * LaunchVPN activity with follow before the app reports back.
 */
package ge.georgiandev.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.blinkt.openvpn.LaunchVPN;

import ge.georgiandev.vpn.activity.GhostMain;
import ge.georgiandev.vpn.helpers.AdState;
import ge.georgiandev.vpn.helpers.AppPrefs;
import ge.georgiandev.vpn.service.NotificationService;
import ge.georgiandev.vpn.views.views.lightview.LightView;
import ge.wireguard.android.Application;
import ge.wireguard.android.model.Tunnel;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends AppTestBase {

    private GhostMain main;

    /**
     * Reads the bokeh light's type field, which the tests compare against the LightView STATE_
     * constants.
     */
    private int bokeh() {
        return ((LightView) main.findViewById(R.id.omr_bokeh)).type;
    }

    private void connectWireGuard() throws Exception {
        main = dashboard();
        main.findViewById(R.id.dashboard_btn_connect).performClick();
        // Checked right after the click, before any waiting, so the click itself must set the
        // CANCEL text and the connecting light.
        assertEquals("CANCEL", button(main));
        assertEquals(LightView.STATE_CONNECTING, bokeh());
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
    }

    @Test
    public void connectsThroughWireGuardAfterProbingTheServer() throws Exception {
        connectWireGuard();
        assertEquals(LightView.STATE_CONNECTED, bokeh());
        assertEquals(1, serverLines("probe 200"));
        assertEquals("de-wg", AdState.serverName);
        assertTrue(AdState.connected);
        Intent service;
        // Started services are queued in order, and this loop skips the others until it reaches
        // NotificationService. If the queue runs out, the shadow returns null and the loop fails
        // on it instead of spinning.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!NotificationService.class.getName().equals(service.getComponent().getClassName()));
        assertEquals("Your network traffic is trusted now", service.getStringExtra("inputExtra"));
        // The update command comes after the connected look, so the test waits for it.
        waitFor("the update command", () -> serverLines("/take update 200") == 1);
    }

    @Test
    public void withTheProbeOffTheTimerConfirmsTheTunnel() throws Exception {
        // Switches the probe before activation off and raises the timer setting from 3 to 30. The
        // connect must then succeed with no probe and one proxied checkip request.
        scenario("probe-off", "beforeActMethod=true=>beforeActMethod=false",
                "afterActTimerTimeout=3=>afterActTimerTimeout=30");
        connectWireGuard();
        assertEquals(0, serverLines("probe 200"));
        assertEquals(1, serverLines("checkip.amazonaws.com/ proxy 200"));
    }

    @Test
    public void connectsThroughOpenVpn() throws Exception {
        main = dashboard();
        // Set before the tap, so the attempt uses OpenVPN TCP and reaches the de-tcp server.
        AppPrefs.setProtocol(app, "ghost_otcp");
        main.findViewById(R.id.dashboard_btn_connect).performClick();
        // Runs the LaunchVPN activity that the tap started, so the OpenVPN start can go on.
        follow(LaunchVPN.class);
        waitFor("the connected look", () -> button(main).equals("CONNECTED"));
        assertEquals("de-tcp", AdState.serverName);
        assertTrue(AdState.openVpnConnected);
        assertEquals(1, serverLines("18107/ probe 200"));
    }

    @Test
    public void disconnectDialogReturnsToConnect() throws Exception {
        connectWireGuard();
        main.findViewById(R.id.dashboard_btn_connect).performClick();
        waitFor("the disconnect dialog", () -> dialog(main) != null);
        tapInDialog(main, "DISCONNECT");
        waitFor("the connect look", () -> button(main).equals("CONNECT") && dialog(main) == null);
        assertFalse(AdState.connected);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A one-slot array lets the asynchronous callback pass the tunnel to the waiting lambda.
        // The first listed tunnel must be gevpn and down.
        Tunnel[] gevpn = new Tunnel[1];
        Application.getTunnelManager().loadTunnels(list -> gevpn[0] = (Tunnel) list.get(0));
        waitFor("the tunnel list", () -> gevpn[0] != null);
        assertEquals("gevpn", gevpn[0].getName());
        assertEquals(Tunnel.State.DOWN, gevpn[0].getState());
    }

    @Test
    public void refusedVpnPermissionCancelsTheAttempt() throws Exception {
        // A non-null prepare result makes the app ask for VPN permission through an activity
        // result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        main = dashboard();
        main.findViewById(R.id.dashboard_btn_connect).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        waitFor("the permission request", () -> (request[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && request[0].requestCode == 23491);
        // Refusing the WireGuard request must show a dialog and clear connecting before Ok is
        // tapped.
        shadowOf(main).receiveResult(request[0].intent, Activity.RESULT_CANCELED, null);
        waitFor("the refusal dialog", () -> dialog(main) != null);
        assertFalse(AdState.connecting);
        tapInDialog(main, "Ok");
        waitFor("the dialog to close", () -> dialog(main) == null);

        // Repeats the refusal on the OpenVPN UDP path, where LaunchVPN makes the request and
        // receives the cancelled result.
        AppPrefs.setProtocol(app, "ghost_oudp");
        main.findViewById(R.id.dashboard_btn_connect).performClick();
        LaunchVPN launch = follow(LaunchVPN.class);
        shadowOf(launch).receiveResult(android.net.VpnService.prepare(launch), Activity.RESULT_CANCELED, null);
        waitFor("the refusal dialog", () -> dialog(main) != null);
        assertFalse(AdState.connecting);
        assertTrue(button(main).equalsIgnoreCase("CONNECT"));
    }
}
