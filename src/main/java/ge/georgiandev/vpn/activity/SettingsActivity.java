/*
 * Lets the user pick how the VPN protocol is chosen: auto mode, which takes the protocol AppPrefs
 * recommends, or a fixed "ghost_oudp" or "ghost_otcp" choice. onCreate first checks the radio
 * buttons to match the saved auto flag and protocol, and only then attaches the listeners, so that
 * setup does not save anything again. Each listener clears the other two buttons and stores the
 * auto flag and protocol in AppPrefs. If AdState.connected is set and a WireGuard tunnel is up
 * when an OpenVPN protocol is picked, it stops that tunnel through GoBackend and shows a toast.
 */
package ge.georgiandev.vpn.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import ge.georgiandev.vpn.R;
import ge.georgiandev.vpn.helpers.AdState;
import ge.georgiandev.vpn.helpers.ApiClient;
import ge.georgiandev.vpn.helpers.AppPrefs;
import ge.wireguard.android.backend.GoBackend;

public class SettingsActivity extends AppCompatActivity {

    /**
     * The three radio buttons are checked and unchecked by hand in every listener rather than by a
     * radio group, so each listener must clear the other two itself.
     */
    RadioButton autoRadioBtn;
    ImageView backBtn;
    RadioButton otcpRadioBtn;
    RadioButton oudpRadioBtn;


    private void showDisconnectingNotice() {
        Toast.makeText(getApplicationContext(), "Your current VPN Connection will be disconnected.", Toast.LENGTH_SHORT).show();
    }

    private void showDisconnectedNotice() {
        Toast.makeText(getApplicationContext(), "Your current VPN Connection is disconnected.", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);

        // Auto mode takes priority. A saved protocol is read only when auto mode is off.
        if (AppPrefs.isAutoMode(getApplicationContext())) {
            autoRadioBtn.setChecked(true);
            oudpRadioBtn.setChecked(false);
            otcpRadioBtn.setChecked(false);
        } else {
            String protocol = AppPrefs.getProtocol(getApplicationContext());
            if (protocol.equals("ghost_oudp")) {
                autoRadioBtn.setChecked(false);
                oudpRadioBtn.setChecked(true);
                otcpRadioBtn.setChecked(false);
            }
            if (protocol.equals("ghost_otcp")) {
                autoRadioBtn.setChecked(false);
                oudpRadioBtn.setChecked(false);
                otcpRadioBtn.setChecked(true);
            }
            // There is no button for "ghost_wire", so this case leaves all three unchecked. A
            // protocol matching none of these three strings leaves the buttons as the layout set
            // them.
            if (protocol.equals("ghost_wire")) {
                autoRadioBtn.setChecked(false);
                oudpRadioBtn.setChecked(false);
                otcpRadioBtn.setChecked(false);
            }
        }

        backBtn.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.enter, R.anim.exit);
        });

        // Each listener acts only when its button becomes checked. Its setChecked(false) calls on
        // the other buttons fire their listeners with isChecked false, and those return without
        // writing preferences.
        autoRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppPrefs.setAutoMode(getApplicationContext(), true);
                    autoRadioBtn.setChecked(true);
                    oudpRadioBtn.setChecked(false);
                    otcpRadioBtn.setChecked(false);
                    // Example: if the recommendation is "ghost_otcp" while a WireGuard tunnel is
                    // running, the tunnel is stopped and the disconnected toast shown. If it is
                    // "ghost_wire" and no WireGuard tunnel is up, only the warning toast appears
                    // and nothing is stopped here.
                    final String protocol = AppPrefs.getRecommendedProtocol(getApplicationContext());
                    if (AdState.connected) {
                        // a WireGuard tunnel is stopped when the chosen protocol is OpenVPN
                        if (ApiClient.isWireGuardActive(getApplicationContext())) {
                            if (protocol.equals("ghost_oudp") || protocol.equals("ghost_otcp")) {
                                GoBackend.stopRunningTunnel();
                                showDisconnectedNotice();
                            }
                        }
                        // Checked again after a possible stop. Only the "ghost_wire" case acts
                        // here, so a tunnel stopped above never also produces the warning toast.
                        if (!ApiClient.isWireGuardActive(getApplicationContext())) {
                            if (protocol.equals("ghost_wire")) {
                                showDisconnectingNotice();
                            }
                        }
                    }
                    // The protocol is saved whether or not a connection exists, so a later
                    // connection uses it.
                    AppPrefs.setProtocol(getApplicationContext(), protocol);
                }
            }
        });

        oudpRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppPrefs.setAutoMode(getApplicationContext(), false);
                    autoRadioBtn.setChecked(false);
                    oudpRadioBtn.setChecked(true);
                    otcpRadioBtn.setChecked(false);

                    // Picking an OpenVPN protocol only stops a running WireGuard tunnel. A
                    // connection that is not WireGuard is left alone here.
                    if (AdState.connected) {
                        if (ApiClient.isWireGuardActive(getApplicationContext())) {
                            GoBackend.stopRunningTunnel();
                            showDisconnectedNotice();
                        }
                    }
                    // Saved after any tunnel has been stopped, and also when disconnected.
                    AppPrefs.setProtocol(getApplicationContext(), "ghost_oudp");
                }
            }
        });

        otcpRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppPrefs.setAutoMode(getApplicationContext(), false);
                    autoRadioBtn.setChecked(false);
                    oudpRadioBtn.setChecked(false);
                    otcpRadioBtn.setChecked(true);

                    if (AdState.connected) {
                        if (ApiClient.isWireGuardActive(getApplicationContext())) {
                            GoBackend.stopRunningTunnel();
                            showDisconnectedNotice();
                        }
                    }
                    // Same order as the UDP listener: buttons updated, WireGuard stopped if
                    // active, then "ghost_otcp" stored.
                    AppPrefs.setProtocol(getApplicationContext(), "ghost_otcp");
                }
            }
        });

    }
}
