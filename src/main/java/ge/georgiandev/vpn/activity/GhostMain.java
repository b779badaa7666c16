package ge.georgiandev.vpn.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.navigation.NavigationView;

import androidx.transition.TransitionManager;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import ge.georgiandev.vpn.R;
import ge.georgiandev.vpn.dialog.DisconnectDialog;
import ge.georgiandev.vpn.dialog.InfoDialog;
import ge.georgiandev.vpn.dialog.RegionChooserDialog;
import ge.georgiandev.vpn.helpers.AdState;
import ge.georgiandev.vpn.helpers.ApiClient;
import ge.georgiandev.vpn.helpers.AppPrefs;
import ge.georgiandev.vpn.helpers.DeviceInfo;
import ge.georgiandev.vpn.service.NotificationService;
import ge.georgiandev.vpn.views.DecorationHolder;
import ge.georgiandev.vpn.views.rating.RatingHelper;
import ge.georgiandev.vpn.views.views.lightview.LightView;
import vpn.shared.core.api.model.Region;
import ge.wireguard.android.Application;
import ge.wireguard.android.backend.Backend;
import ge.wireguard.android.backend.GoBackend;
import ge.wireguard.android.fragment.BaseFragment;
import ge.wireguard.android.model.Tunnel;
import ge.wireguard.android.model.TunnelManager;
import ge.wireguard.android.util.ErrorMessages;
import ge.wireguard.android.util.KeyedList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements the dialog and OpenVPN status callbacks itself, so the region chooser, info and
 * disconnect dialogs and VpnStatus all call straight back into this activity; the VpnStatus
 * listeners are added in onResume and removed in onStop.
 */
public class GhostMain extends AppCompatActivity implements RegionChooserDialog.RegionChooserListener,
        InfoDialog.NetworkDialogListener, InfoDialog.DialogCallback, DisconnectDialog.DisconnectListener,
        VpnStatus.ByteCountListener, VpnStatus.StateListener {
    private static final String TAG = "WireGuard/" + BaseFragment.class.getSimpleName();
    /**
     * Content type for every JSON POST body built here: the take request, the me request and the
     * command reports.
     */
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    private static androidx.transition.TransitionSet transitionSet;
    private static int[] statusMessages;
    public Button shareButton;
    static {
        transitionSet = new androidx.transition.TransitionSet();
        transitionSet.addTransition(new androidx.transition.Fade());
        // Pool of button captions for a retry attempt; buildRequestBody picks one at random, and
        // casting Math.random() * 3 to int gives index 0, 1 or 2, never 3.
        statusMessages = new int[]{R.string.status_a, R.string.status_b, R.string.status_c};
    }
    private TextView connectButton;
    private LinearLayout locationsButton;
    OkHttpClient httpClient;
    /**
     * Per-attempt verification timer from startConnectionTimer; the reset, failure and success
     * paths cancel it so its onFinish cannot block a server after the attempt has ended.
     */
    CountDownTimer connectionTimer = null;
    /**
     * Tunnel and requested up or down state parked while the system VPN permission screen is open;
     * onActivityResult applies and clears them. pendingTunnelUp is a boxed Boolean so that null
     * means nothing is pending.
     */
    private Tunnel pendingTunnel;
    private Boolean pendingTunnelUp;
    Tunnel tunnel;
    /**
     * Binding to the OpenVPN service: the binder becomes vpnService on connect and is dropped on
     * disconnect, and stopVpn acts only while it is non-null. It is bound in onResume and unbound
     * in onPause.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GhostMain.this.vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            GhostMain.this.vpnService = null;
        }
    };
    IOpenVPNServiceInternal vpnService;
    /**
     * Posts to the main thread; used for the 1250 ms rate-limit resend and the 100 ms delayed
     * button refresh in onResume.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler delayHandler = new Handler();
    /**
     * Retry counters that escalate at 3: takeFailureCount counts network failures of the take
     * request, tokenFailureCount those of the me request, clientRetryCount the escalations after
     * either, configRetryCount and switchRetryCount the 421 and 430 replies, and serverRetryCount
     * the escalations after those two, shared by both chains. rateLimitCount counts HTTP 429
     * replies and escalates at 5.
     */
    int takeFailureCount = 0;
    int clientRetryCount = 0;
    int tokenFailureCount = 0;
    int configRetryCount = 0;
    int serverRetryCount = 0;
    int switchRetryCount = 0;
    int rateLimitCount = 0;
    TextView statusLabel;
    View decorationView;
    View secondDecorationView;

    public InfoDialog ratingDialog;

    FrameLayout helpBtn;

    AppCompatImageView badgeIv;

    AppCompatImageView locationIcon;
    TextView locationTitle;
    /**
     * Kept so onDialogButton can dismiss the network and permission dialogs by their tags.
     */
    InfoDialog networkDialog = null;
    InfoDialog permissionDialog = null;

    private NavigationView navigationView;
    FrameLayout adFrameLayout;
    ViewGroup container;
    private DrawerLayout drawerLayout;
    /**
     * topNativeAd is the banner in the placeholder and is destroyed before being replaced;
     * disconnectNativeAd and the two interstitials are preloaded, then handed to the disconnect
     * dialog or shown after a connect.
     */
    private UnifiedNativeAd topNativeAd;
    private UnifiedNativeAd disconnectNativeAd;
    private InterstitialAd disconnectInterstitial;
    private InterstitialAd connectInterstitial;
    public View connectButtonBackground;
    LightView bokehView;

    public GhostMain() {
        new Handler();
        new Handler();
        new Runnable() {
            @Override
            public void run() {
            }
        };
        Runnable hideStatusLabel = () -> {
            TextView label = statusLabel;
            if (label != null && label.getVisibility() == View.VISIBLE) {
                TransitionManager.beginDelayedTransition(container, transitionSet);
                statusLabel.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Cancels the running attempt or tears down the connection and returns the button to idle.
     * Rotating the session id is the key step: the old id is captured first, a new UUID replaces
     * it, and every pending callback comparing against the old id then stops.
     */
    private void disconnect() {
        if (ApiClient.isVpnActive(getApplicationContext())) {
            if (tunnel != null && tunnel.getState() == Tunnel.State.UP) {
                // WireGuard mode lowers the tunnel only when it is up; in OpenVPN mode stopVpn
                // does the teardown.
                tunnel.setState(Tunnel.State.DOWN);
            }
        } else {
            stopVpn();
        }
        AdState.connectionFailed = false;
        AdState.connected = false;
        hideTrustedNotification();
        this.rateLimitCount = 0;
        // Cancels calls still queued or running on the shared httpClient.
        this.httpClient.dispatcher().cancelAll();
        AdState.connecting = false;
        AdState.blockedList = "";
        // attempt and confirmedAttempts are cleared together, because the timer checks look up the
        // current attempt number in that set.
        Set<String> set = AdState.confirmedAttempts;
        if (set != null) {
            set.clear();
        }
        AdState.attempt = 0;
        CountDownTimer countDownTimer = this.connectionTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // updateConnectUi is given the old id on purpose: it no longer matches AdState.sessionId,
        // so it takes the stale branch and shows the plain connect look. E.g. old id A, new id B:
        // A differs from B, so showConnectState runs.
        final String sessionId = AdState.sessionId;
        AdState.sessionId = UUID.randomUUID().toString();
        runOnUiThread(() -> updateConnectUi(sessionId));
        this.connectButton.setText("Connect");
        this.connectButton.setEnabled(true);
        this.locationsButton.setEnabled(true);
        AdState.connecting = false;
    }

    private void subscribeToTunnelState() {
        // Loads all tunnels asynchronously and keeps the one with the app's fixed name in tunnel,
        // so connectWireGuard reuses an existing tunnel instead of creating another.
        Application.getTunnelManager().loadTunnels(this::findGevpnTunnel);
    }

    /**
     * Returns to idle after a confirmed disconnect without changing the session id, unlike
     * disconnect. In WireGuard mode it calls tunnel.setState directly, so tunnel must already be
     * set there. With connecting, connected, openVpnConnected and connectionFailed all cleared,
     * the final updateConnectUi resolves to the connect look.
     */
    private void resetToDisconnected() {
        AdState.openVpnConnected = false;
        AdState.connected = false;
        hideTrustedNotification();
        CountDownTimer countDownTimer = this.connectionTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        AdState.connectionFailed = false;
        Set<String> set = AdState.confirmedAttempts;
        if (set != null) {
            set.clear();
        }
        AdState.connecting = false;
        AdState.attempt = 0;
        if (ApiClient.isVpnActive(getApplicationContext())) {
            tunnel.setState(Tunnel.State.DOWN);
        } else {
            stopVpn();
        }
        this.connectButton.setEnabled(true);
        this.locationsButton.setEnabled(true);
        this.connectButton.setText("CONNECT");
        runOnUiThread(() -> updateConnectUi(AdState.sessionId));
    }

    private void bindConnectViews() {
        this.connectButton = findViewById(R.id.dashboard_btn_connect);
        this.locationsButton = findViewById(R.id.dashboard_btn_locations);
    }

    /**
     * Hides or shows the badge from the stored preference; run on each resume.
     */
    private void updateBadgeVisibility() {
        if (AppPrefs.isBadgeHidden(getApplicationContext())) {
            this.badgeIv.setVisibility(View.GONE);
        } else {
            this.badgeIv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Preloads a native ad for the disconnect dialog, with the unit id picked from the stored
     * placement. Both the loaded and the failed callbacks set AdState.nativeAdLoaded, so the flag
     * marks a finished load rather than a successful one; on failure disconnectNativeAd keeps its
     * previous value.
     */
    private void loadNativeAd() {
        String str = ApiClient.getAdUnitId(AppPrefs.getAdPlacement(getApplicationContext()));
        AdLoader.Builder aVar = new AdLoader.Builder(this, str);
        aVar.forUnifiedNativeAd((UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) ad -> {
            AdState.nativeAdLoaded = true;
            this.disconnectNativeAd = ad;
        });
        aVar.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdState.nativeAdLoaded = true;
            }
        });
        aVar.build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * The connect interstitial object is created once and reused; each call only issues a new load
     * request, and onVpnConnected shows the ad later if loading has finished.
     */
    private void loadInterstitialAd() {
        if (this.connectInterstitial == null) {
            this.connectInterstitial = new InterstitialAd(this);
            this.connectInterstitial.setAdUnitId("CONNECT_INTERSTITIAL_AD_UNIT_ID");
            this.connectInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLoaded() {
                }
            });
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        this.connectInterstitial.loadAd(adRequest);
    }

    /**
     * Same shape as the connect interstitial, except that closing this ad runs resetToDisconnected
     * on the UI thread, which completes the disconnect when onDisconnectConfirmed has shown the ad
     * and returned early.
     */
    private void loadDisconnectInterstitialAd() {
        if (this.disconnectInterstitial == null) {
            this.disconnectInterstitial = new InterstitialAd(this);
            this.disconnectInterstitial.setAdUnitId("DISCONNECT_INTERSTITIAL_AD_UNIT_ID");
            this.disconnectInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                }

                @Override
                public void onAdClosed() {
                    runOnUiThread(() -> resetToDisconnected());
                }

                @Override
                public void onAdLoaded() {
                }
            });
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        this.disconnectInterstitial.loadAd(adRequest);
    }

    /**
     * Loads only when ads are on and the user has not yet seen this interstitial, both read from
     * AppPrefs.
     */
    private void maybeLoadInterstitial() {
        if (AppPrefs.isAdsEnabled(getApplicationContext()) &&
                !AppPrefs.hasSeenInterstitial(getApplicationContext())) {
            loadInterstitialAd();
        }
    }

    private void maybeLoadDisconnectInterstitial() {
        if (AppPrefs.isAdsEnabled(getApplicationContext()) &&
                !AppPrefs.hasSeenDisconnectInterstitial(getApplicationContext())) {
            loadDisconnectInterstitialAd();
        }
    }

    /**
     * Builds the take request body from the stored token, protocol and country. With a non-empty
     * blocked list it is a retry command that also carries blocked_list; otherwise it is a first
     * command. A JSON error returns null, and startConnecting then sends nothing.
     */
    private String buildRequestBody() {

        try {
            if (AdState.blockedList != null && !AdState.blockedList.equals("")) {
                // Posted to the UI thread because this can run on a network callback thread,
                // through addBlockedServer and startConnecting.
                runOnUiThread(() -> {
                    connectButton.setText(statusMessages[(int) (Math.random() * statusMessages.length)]);
                });
                JSONObject jsonTake = new JSONObject();
                String accessToken = AppPrefs.getAccessToken(getApplicationContext());
                String desiredCountry = AppPrefs.getCountry(getApplicationContext());
                jsonTake.put("access_token", accessToken);
                jsonTake.put("command_type", "retry");
                jsonTake.put("desired_protocol", AppPrefs.getProtocol(getApplicationContext()));
                jsonTake.put("country", desiredCountry);
                jsonTake.put("blocked_list", AdState.blockedList);
                return jsonTake.toString();
            } else {
                JSONObject jsonTake = new JSONObject();
                String accessToken = AppPrefs.getAccessToken(getApplicationContext());
                String desiredCountry = AppPrefs.getCountry(getApplicationContext());
                jsonTake.put("desired_protocol", AppPrefs.getProtocol(getApplicationContext()));
                jsonTake.put("access_token", accessToken);
                jsonTake.put("command_type", "first");
                jsonTake.put("country", desiredCountry);
                return jsonTake.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the top banner native ad; each load first resets the stored ad counter. On success the
     * previous ad is destroyed before the new one is kept, then a fresh ad layout is inflated,
     * filled and made the placeholder's only child. Video starts muted, and a failed load leaves
     * the old banner in place.
     */
    private void loadTopNativeAd() {
        AppPrefs.resetAdCounter(getApplicationContext());
        AdLoader.Builder aVar = new AdLoader.Builder(this, "TOP_NATIVE_AD_UNIT_ID");
        aVar.forUnifiedNativeAd((UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) ad -> {
            if (this.topNativeAd != null) {
                this.topNativeAd.destroy();
            }
            this.topNativeAd = ad;
            adFrameLayout = findViewById(R.id.fl_adplaceholder);
            UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                    .inflate(R.layout.ad_unified, null);
            populateNativeAd(ad, adView);
            adFrameLayout.removeAllViews();
            adFrameLayout.addView(adView);
        });
        VideoOptions.Builder videoBuilder = new VideoOptions.Builder();
        videoBuilder.setStartMuted(true);
        VideoOptions mVideo = videoBuilder.build();
        NativeAdOptions.Builder nativeBuilder = new NativeAdOptions.Builder();
        nativeBuilder.setVideoOptions(mVideo);
        aVar.withNativeAdOptions(nativeBuilder.build());
        aVar.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
            }
        });
        aVar.build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the stored country: the literal optimized maps to the optimal flag and the BEST title,
     * anything else is looked up with ApiClient.findRegion, which must return a region for it.
     */
    private void updateLocationLabel() {
        String country = AppPrefs.getCountry(getApplicationContext());
        if (country.equals("optimized")) {
            locationIcon.setImageResource(R.drawable.ic_flags_optimal);
            locationTitle.setText("BEST");
        } else {
            Region region = ApiClient.findRegion(country);
            locationIcon.setImageResource(region.getIconRes());
            locationTitle.setText(region.getTitle());
        }
    }

    /**
     * Shows the failed look and clears attempt state so the next press starts fresh: timer
     * cancelled, blocked list emptied so buildRequestBody sends a first command again, rate-limit
     * count, attempt and confirmed attempts reset, both buttons re-enabled.
     */
    private void showRetryState() {
        CountDownTimer countDownTimer = this.connectionTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        setRetryButton(1, false);
        this.connectButtonBackground.setBackgroundResource(R.drawable.connect_btn_error);
        this.bokehView.stopAnimation();
        this.bokehView.setState(LightView.STATE_ERROR);
        this.bokehView.setAnimationParams(1.29f, 0.51f, 2.82f, 1.35f, 1.2f);
        this.bokehView.startAnimation();
        if (AdState.blockedList != null) {
            AdState.blockedList = "";
        }
        this.rateLimitCount = 0;
        AdState.connecting = false;
        AdState.attempt = 0;
        Set<String> set = AdState.confirmedAttempts;
        if (set != null) {
            set.clear();
        }
        this.connectButton.setText("Retry");
        this.connectButton.setEnabled(true);
        this.locationsButton.setEnabled(true);
    }

    private void showConnectState() {
        setConnectButton(R.string.dashboard_btn_connect, true);
        this.connectButtonBackground.setBackgroundResource(R.drawable.connect_btn);
        this.bokehView.stopAnimation();
    }

    /**
     * Wires the connect button, the region chooser and the help screen; the chooser reports back
     * through onRegionChosen.
     */
    private void setupListeners() {
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GhostMain.this.onConnectClick();
            }
        });
        this.locationsButton.setOnClickListener(v -> {
            RegionChooserDialog dialog = RegionChooserDialog.newInstance();
            dialog.show(getSupportFragmentManager(), RegionChooserDialog.TAG);
        });
        this.helpBtn.setOnClickListener(v -> {
            Intent intent = new Intent(GhostMain.this, HelpActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        });
    }

    /**
     * Goes through onConnectClick, so choosing a region while an attempt runs cancels that
     * attempt, and while connected it opens the disconnect dialog instead of connecting.
     */
    @Override
    public void onRegionChosen(Region region) {
        updateLocationLabel();
        onConnectClick();
    }

    /**
     * Used after a 420 reply, once the stored country has been switched to optimized.
     */
    private void showOptimizedLocation() {
        this.connectButton.setText("Optimized Selection");
        updateLocationLabel();
    }

    /**
     * Non-cancelable dialog tagged Network; its button reaches onDialogButton, which dismisses it
     * and tries to connect again.
     */
    private void showNetworkError() {
        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder();
        builder.setCancelable(false);
        builder.setTag("Network");
        builder.setTitle(getString(R.string.network_fail_title));
        builder.setDescription(getString(R.string.network_fail_desc));
        builder.setIcon(R.drawable.svg_ic_no_connection);
        builder.setType(0);
        builder.setButtonText("retry");
        this.networkDialog = builder.build();
        this.networkDialog.show(this.getSupportFragmentManager(), null);
    }

    /**
     * Maps the code field of a non-200 reply: 401 registers the device and fetches a new token,
     * 430 goes to onSwitchRetry, 420 switches to the optimized country, and 421 goes to
     * onConfigRetry. Other codes take no action here.
     */
    private void handleErrorCode(int errorCode, String requestBody, String sessionId) {
        if (errorCode != 401) {
            if (errorCode != 430) {
                if (errorCode != 420) {
                    if (errorCode == 421) {
                        onConfigRetry(requestBody, sessionId);
                    }
                } else {
                    switchToOptimized(requestBody, sessionId);
                }
            } else {
                onSwitchRetry(requestBody, sessionId);
            }
        } else {
            requestDeviceRegistration(requestBody, sessionId);
        }
    }

    /**
     * Binds headline, call-to-action and icon views before handing the ad to the view. Spaces in
     * the call-to-action become line breaks, e.g. Install Now shows Install above Now; a missing
     * call-to-action hides the button but keeps its space (INVISIBLE), while a missing icon
     * removes it from the layout (GONE).
     */
    private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        TextView headlineView = (TextView) adView.getHeadlineView();
        headlineView.setText(nativeAd.getHeadline());
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            String callToAction = nativeAd.getCallToAction();
            int index = callToAction.indexOf(" ");
            if (index != -1) {
                callToAction = callToAction.replace(" ", "\n");
            }
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(callToAction);
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
        nativeAd.k();
    }

    /**
     * OpenVPN status callback. In WireGuard mode a connected OpenVPN session is shut down with
     * stopVpn and the attempt state reset. In OpenVPN mode the level drives the screen: permission
     * denied shows a dialog and disconnects, connected marks openVpnConnected and completes the
     * attempt through onVpnConnected, and not connected clears all attempt state and refreshes the
     * button.
     */
    @Override
    public void updateState(String status, String state, int i, ConnectionStatus level)
    {
        if (level == ConnectionStatus.LEVEL_CONNECTED && ApiClient.isVpnActive(getApplicationContext())) {
            AdState.openVpnConnected = false;
            CountDownTimer countDownTimer = this.connectionTimer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            AdState.connectionFailed = false;
            Set<String> set = AdState.confirmedAttempts;
            if (set != null) {
                set.clear();
            }
            AdState.connecting = false;
            AdState.attempt = 0;
            stopVpn();
            this.connectButton.setEnabled(true);
            this.locationsButton.setEnabled(true);
            this.connectButton.setText("CONNECT");
            runOnUiThread(() -> updateConnectUi(AdState.sessionId));
        }
        if (!ApiClient.isVpnActive(getApplicationContext())) {
            if (level == ConnectionStatus.LEVEL_PERM_DENIED) {

                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder();
                builder.setCancelable(false);
                builder.setTitle("Unable To Connect");
                builder.setDescription("You haven't granted VPN permission, please allow Unique VPN to connect VPN");
                builder.setTag("Perm");
                builder.setIcon(R.drawable.svg_ic_dialog_lost);
                builder.setType(0);
                builder.setButtonText("Ok");
                this.permissionDialog = builder.build();
                this.permissionDialog.show(getSupportFragmentManager(), null);
                disconnect();
            } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
                AdState.openVpnConnected = true;
                // openVpnConnected is set before onVpnConnected runs because updateConnectUi reads
                // it to pick the connected look.
                runOnUiThread(() -> onVpnConnected(AdState.sessionId));
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                AdState.connecting = false;
                AdState.openVpnConnected = false;
                CountDownTimer countDownTimer = this.connectionTimer;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (AdState.blockedList != null) {
                    AdState.blockedList = "";
                }
                AdState.connectionFailed = false;
                Set<String> set = AdState.confirmedAttempts;
                if (set != null) {
                    set.clear();
                }
                AdState.attempt = 0;
                runOnUiThread(() -> {
                    this.connectButton.setEnabled(true);
                    this.locationsButton.setEnabled(true);
                    updateConnectUi(AdState.sessionId);
                });
                runOnUiThread(() -> updateConnectUi(AdState.sessionId));
            }
        }
    }

    /**
     * Brings the WireGuard tunnel up or down. Only the Go backend is checked for the system VPN
     * permission: VpnService.prepare returns an intent when it has not been granted, and then the
     * tunnel, requested state and session id are parked and resumed in onActivityResult under
     * request code 23491. Otherwise the state is applied at once.
     */
    public void startTunnel(String sessionId, boolean willBeConnected, Backend backend) {
        if (backend instanceof GoBackend) {
            Intent intent = VpnService.prepare(getApplicationContext());
            if (intent != null) {
                AdState.awaitingPermission = true;
                AdState.pendingSessionId = sessionId;
                this.pendingTunnel = this.tunnel;
                this.pendingTunnelUp = willBeConnected;
                this.startActivityForResult(intent, 23491);
                return;
            }
        }
        setTunnelState(this.tunnel, willBeConnected, sessionId);
    }

    /**
     * Completion of a tunnel create or config update. On success the tunnel is remembered and, if
     * the session is still current, raised through the backend; on error the retry look is shown
     * for a current session.
     */
    private void onTunnelCreated(Tunnel createdTunnel, Throwable throwable, String sessionId) {
        if (throwable == null) {
            this.tunnel = createdTunnel;
            String string = getString(R.string.tunnel_create_success, this.tunnel.getName());
            Log.d(TAG, string);
            if (AdState.sessionId.equals(sessionId)) {
                scheduleTunnelUpdate(true, sessionId);
            }
        } else {
            String message = getString(R.string.tunnel_create_error, ErrorMessages.get(throwable));
            Log.e(TAG, message, throwable);
            if (AdState.sessionId.equals(sessionId)) {
                runOnUiThread(() -> showRetryState());
            }
        }
    }

    /**
     * Applies the state asynchronously. On success for the current session: with probing enabled
     * probeServer already checked the server, so the attempt completes at once; otherwise
     * startConnectionTimer verifies traffic first. awaitingPermission is cleared in both cases. On
     * failure the button returns to Connect and the error is logged.
     */
    private void setTunnelState(Tunnel tunnel, boolean state, String sessionId) {
        if (!AdState.sessionId.equals(sessionId)) {
            return;
        }
        tunnel.setState(Tunnel.State.of(state)).whenComplete((tun, throwable) -> {
            if (throwable == null) {
                if (AdState.sessionId.equals(sessionId)) {
                    if (AppPrefs.isProbeEnabled(getApplicationContext())) {
                        onVpnConnected(sessionId);
                    } else {
                        startConnectionTimer(sessionId);
                    }
                    AdState.awaitingPermission = false;
                }
            } else {
                String error = ErrorMessages.get(throwable);
                // Picks the up or down error text by the requested state; the message is only
                // logged.
                int messageResId = state ? R.string.error_up : R.string.error_down;
                String message = getApplicationContext().getString(messageResId, error);
                connectButton.setText("Connect");
                connectButton.setEnabled(true);
                Log.e(TAG, message, throwable);
            }
        });
    }

    /**
     * Escalation after three failed me requests. The first two calls store a per-session client in
     * httpClient when one is available and resend the token request; the third resets
     * clientRetryCount and sends nothing. E.g. count 0 to 1 resends, 1 to 2 resends, 2 to 3 resets
     * to 0.
     */
    private void onConnectRetry(String registrationBody, String requestBody, String sessionId) {
        if (!AdState.sessionId.equals(sessionId)) {
            return;
        }
        int retries = clientRetryCount + 1;
        clientRetryCount = retries;
        if (retries >= 3) {
            clientRetryCount = 0;
        } else {
            OkHttpClient client = ApiClient.getClientForServer(sessionId, getApplicationContext());
            if (client != null) {
                httpClient = client;
            }
            if (AdState.sessionId.equals(sessionId)) {
                requestAuthToken(registrationBody, requestBody, sessionId);
            }
        }
    }

    /**
     * OpenVPN server check: a plain HTTP GET to the server's API port, expecting exactly the body
     * Error: 404 after trimming. That body launches the OpenVPN profile; any other body or a
     * failed request adds the server to the blocked list and starts over.
     */
    private void checkServerReachable(String sessionId, String host, String port, String config) {
        String baseUrl = "http://" + host + ":" + port;
        int readTimeout = AppPrefs.getReadTimeout(getApplicationContext());

        // When the stored SIM country code equals ir ignoring case, the check goes through a
        // Volley queue instead of OkHttp; method 0 is Volley's GET, and Volley delivers its
        // callbacks on the main thread.
        if (!AppPrefs.getSimIso(getApplicationContext()).equals("") &&
                AppPrefs.getSimIso(getApplicationContext()).toLowerCase().equals("ir")) {
            com.android.volley.toolbox.Volley.newRequestQueue(this).add(new StringRequest(0, baseUrl,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if ("Error: 404".equals(response.trim())) {
                                launchOpenVpnProfile(config, sessionId);
                            } else {
                                addBlockedServer(sessionId);
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    runOnUiThread(() -> addBlockedServer(sessionId));
                }
            }));
            return;
        }

        // Other devices use a per-session OkHttp client with the stored read timeout; evicting
        // idle pooled connections makes the check open a new connection.
        OkHttpClient updatedClient = ApiClient.createClient(sessionId, readTimeout, getApplicationContext());
        if (updatedClient != null) {
            updatedClient.connectionPool().evictAll();
            if (AdState.sessionId.equals(sessionId)) {
                Request.Builder builder = new Request.Builder();
                builder.url(baseUrl);
                Request request = builder.build();
                updatedClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // OkHttp calls back on a background thread, hence the post to the UI
                        // thread.
                        runOnUiThread(() -> addBlockedServer(sessionId));
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        String bodyResponse = response.body().string().trim();
                        response.code();
                        if ("Error: 404".equals(bodyResponse)) {
                            launchOpenVpnProfile(config, sessionId);
                        } else {
                            addBlockedServer(sessionId);
                        }
                    }
                });
            }
        }
    }


    /**
     * Builds a WireGuard config from the server's reply and applies it. Any builder exception is
     * logged and shows the retry look.
     */
    private void connectWireGuard(String sessionId, String address, String privateKey, String dns, String endpoint, String publicKey) {
        if (!AdState.sessionId.equals(sessionId)) {
            return;
        }

        TunnelManager manager = Application.getTunnelManager();
        try {
            Interface.Builder interfaceBuilder = new Interface.Builder();
            interfaceBuilder.parseAddresses(address);
            interfaceBuilder.parsePrivateKey(privateKey);
            interfaceBuilder.parseDnsServers(dns);
            if (AppPrefs.isCustomDnsEnabled(getApplicationContext())) {
                interfaceBuilder.parseDnsServers(AppPrefs.getCustomDns(getApplicationContext()));
            }
            Interface interfaceConfig = interfaceBuilder.build();
            Peer.Builder peerBuilder = new Peer.Builder();
            // Routes all IPv4 and IPv6 traffic through the single peer and sends a keepalive every
            // 25 seconds.
            peerBuilder.parseAllowedIPs("0.0.0.0/0, ::/0");
            peerBuilder.parseEndpoint(endpoint);
            peerBuilder.parsePersistentKeepalive("25");
            peerBuilder.parsePublicKey(publicKey);
            Peer peerConfig = peerBuilder.build();
            Config.Builder configBuilder = new Config.Builder();
            configBuilder.setInterface(interfaceConfig);
            configBuilder.addPeer(peerConfig);
            Config config = configBuilder.build();
            if (AdState.sessionId.equals(sessionId)) {
                // Reuses the tunnel found by findGevpnTunnel or by an earlier create by replacing
                // its config; only when none exists is a new tunnel created under the fixed name.
                // Both paths end in onTunnelCreated.
                if (tunnel != null) {
                    tunnel.setConfig(config).whenComplete((updatedConfig, throwable) -> onTunnelCreated(tunnel, throwable, sessionId));
                } else {
                    manager.create("gevpn", config).whenComplete((createdTunnel, throwable) -> onTunnelCreated(createdTunnel, throwable, sessionId));
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
            runOnUiThread(() -> showRetryState());
        }
    }

    /**
     * WireGuard server check, used when probing is enabled: a GET to the server's API port must
     * return exactly the fixed JSON error body below, after trimming, before connectWireGuard
     * runs; any other body or a network failure blocks the server and restarts the attempt.
     */
    private void probeServer(String sessionId, String host, String address, String privateKey, String dns, String endpoint, String publicKey, String apiPort) {
        int readTimeout = AppPrefs.getReadTimeout(getApplicationContext());
        String baseUrl = "http://" + host + ":" + apiPort;

        OkHttpClient client = ApiClient.createClient(sessionId, readTimeout, getApplicationContext());
        if (client != null) {
            client.connectionPool().evictAll();
            if (AdState.sessionId.equals(sessionId)) {
                Request.Builder builder = new Request.Builder();
                builder.url(baseUrl);
                Request request = builder.build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        runOnUiThread(() -> addBlockedServer(sessionId));
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        String bodyResponse = response.body().string().trim();
                        response.code();
                        if ("{\"errors\":[{\"message\":\"Must provide query string.\"}]}".equals(bodyResponse)) {
                            connectWireGuard(sessionId, address, privateKey, dns, endpoint, publicKey);
                        } else {
                            addBlockedServer(sessionId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Parses a take reply. Success is judged by the code field inside the JSON body, not by the
     * HTTP status, which matters only when the body cannot be read. In WireGuard mode the key set
     * goes to probeServer or connectWireGuard; otherwise the OpenVPN config goes to
     * checkServerReachable.
     */
    private void handleServerResponse(Response response, String requestBody, String sessionId) {
        int statusCode = response.code();
        try {
            String responseBody = response.body().string();
            JSONObject jsonResponse = new JSONObject(responseBody);
            int resultCode = jsonResponse.getInt("code");
            if (resultCode == 200) {
                String result = jsonResponse.getString("result");
                String serverName = jsonResponse.getJSONObject("result").getString("serverName");
                String endpoint = jsonResponse.getJSONObject("result").getString("endpoint");
                if (ApiClient.isVpnActive(getApplicationContext())) {
                    String publicKey = jsonResponse.getJSONObject("result").getString("publicKey");
                    String privateKey = jsonResponse.getJSONObject("result").getString("privateKey");
                    String address = jsonResponse.getJSONObject("result").getString("address");
                    String dns = jsonResponse.getJSONObject("result").getString("dns");
                    String serverApiPort = jsonResponse.getJSONObject("result").getString("serverApiPort");
                    // A good reply resets the 421, server and 430 counters, and in this branch the
                    // rate-limit count too.
                    configRetryCount = 0;
                    serverRetryCount = 0;
                    switchRetryCount = 0;
                    rateLimitCount = 0;
                    String ip = endpoint.split(":")[0];
                    AdState.serverIp = ip;
                    AdState.serverName = serverName;
                    if (AdState.sessionId.equals(sessionId)) {
                        if (AppPrefs.isProbeEnabled(getApplicationContext())) {
                            probeServer(sessionId, ip, address, privateKey, dns, endpoint, publicKey, serverApiPort);
                        } else {
                            connectWireGuard(sessionId, address, privateKey, dns, endpoint, publicKey);
                        }
                    }
                } else {
                    String config = jsonResponse.getJSONObject("result").getString("config");
                    String serverApiPort = jsonResponse.getJSONObject("result").getString("serverApiPort");
                    this.configRetryCount = 0;
                    this.serverRetryCount = 0;
                    this.switchRetryCount = 0;
                    String ip = endpoint.split(":")[0];
                    AdState.serverIp = ip;
                    AdState.serverName = serverName;
                    if (AdState.sessionId.equals(sessionId)) {
                        // The config arrives with escaped newlines; each two-character backslash-n
                        // sequence becomes a real line break before the parser reads it line by
                        // line.
                        checkServerReachable(sessionId, ip, serverApiPort, config.replaceAll("\\\\n", "\n"));
                    }
                }
            } else if (AdState.sessionId.equals(sessionId)) {
                handleErrorCode(resultCode, requestBody, sessionId);
            }
        } catch (Exception e) {
            // A 429 with an unreadable body is resent after 1250 ms up to four times, and the
            // fifth ends in the retry look: rateLimitCount 1 to 4 resend, 5 stops. Any other
            // failure here shows the retry look at once.
            if (statusCode == 429) {
                rateLimitCount++;
                if (rateLimitCount >= 5) {
                    this.runOnUiThread(() -> showRetryState());
                } else {
                    mainHandler.postDelayed(() -> {
                        sendTakeRequest(requestBody, sessionId);
                    }, 1250);
                }
            } else {
                runOnUiThread(() -> showRetryState());
            }
        }
    }

    /**
     * Starts the foreground notification service through the application context, so it needs no
     * activity instance; hideTrustedNotification stops the same service.
     */
    public static void showTrustedNotification() {
        Intent serviceIntent = new Intent(Application.get().getApplicationContext(), NotificationService.class);
        serviceIntent.putExtra("inputExtra", "Your network traffic is trusted now");
        ContextCompat.startForegroundService(Application.get().getApplicationContext(), serviceIntent);
    }

    public static void hideTrustedNotification() {
        Intent serviceIntent = new Intent(Application.get().getApplicationContext(), NotificationService.class);
        Application.get().stopService(serviceIntent);
    }

    /**
     * Escalation after three 430 replies. Counts a server-level retry in serverRetryCount, which
     * reconnectOnError shares; at three the attempt is marked failed and updateConnectUi shows the
     * retry look. Below three switchRetryCount is reset and the take request resent, so each step
     * needs three more 430 replies and nine in a row end the attempt.
     */
    private void retryAfterSwitchFailures(String requestBody, String sessionId) {
        if (!AdState.sessionId.equals(sessionId)) {
            return;
        }

        serverRetryCount++;
        if (serverRetryCount >= 3) {
            if (AdState.sessionId.equals(sessionId)) {
                serverRetryCount = 0;
                runOnUiThread(() -> {
                    if (AdState.sessionId.equals(sessionId)) {
                        AdState.connectionFailed = true;
                        updateConnectUi(sessionId);
                    }
                });
            }
        } else if (AdState.sessionId.equals(sessionId)) {
            switchRetryCount = 0;
            OkHttpClient updatedClient = ApiClient.getClientForServer(sessionId, getApplicationContext());
            if (updatedClient != null) {
                httpClient = updatedClient;
            }
            sendTakeRequest(requestBody, sessionId);
        }
    }

    /**
     * Escalation after three 421 replies, on the same serverRetryCount as
     * retryAfterSwitchFailures. At three it reports the current server with an error command and
     * marks the attempt failed; below three configRetryCount is reset and the request resent.
     */
    private void reconnectOnError(String requestBody, String sessionId) {
        if (!AdState.sessionId.equals(sessionId)) {
            return;
        }

        serverRetryCount++;
        if (serverRetryCount >= 3) {
            if (AdState.sessionId.equals(sessionId)) {
                serverRetryCount = 0;
            }
            sendCommand(AdState.serverName, AppPrefs.getCountry(getApplicationContext()), "error");
            runOnUiThread(() -> {
                if (AdState.sessionId.equals(sessionId)) {
                    AdState.connectionFailed = true;
                    updateConnectUi(sessionId);
                }
            });
        } else if (AdState.sessionId.equals(sessionId)) {
            configRetryCount = 0;
            OkHttpClient updatedClient = ApiClient.getClientForServer(sessionId, getApplicationContext());
            if (updatedClient != null) {
                httpClient = updatedClient;
            }
            sendTakeRequest(requestBody, sessionId);
        }
    }

    /**
     * Fetches a fresh access token from the "me" endpoint. Three network failures in a row hand
     * off to onConnectRetry. A non-200 code, an empty token or an unreadable body shows the retry
     * look.
     */
    private void requestAuthToken(String registrationBody, String requestBody, String sessionId) {
        if (!AdState.sessionId.equals(sessionId)) {
            return;
        }
        // Each call builds a default client and evicts idle connections before posting the
        // registration body to the base URL plus me.
        OkHttpClient client = ApiClient.createDefaultClient(getApplicationContext());
        client.connectionPool().evictAll();
        okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, registrationBody);
        String baseUrl = AppPrefs.getBaseUrl(getApplicationContext());
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + "me");
        builder.post(body);
        client.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Network failures resend at once: failures one and two retry, the third resets
                // tokenFailureCount and escalates to onConnectRetry.
                if (AdState.sessionId.equals(sessionId)) {
                    tokenFailureCount++;
                    if (tokenFailureCount >= 3) {
                        tokenFailureCount = 0;
                        onConnectRetry(registrationBody, requestBody, sessionId);
                    } else {
                        requestAuthToken(registrationBody, requestBody, sessionId);
                    }
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                if (AdState.sessionId.equals(sessionId)) {
                    // Any reply resets both failure counters before the body is checked.
                    tokenFailureCount = 0;
                    clientRetryCount = 0;
                    try {
                        String responseBody = response.body().string();
                        JSONObject json = new JSONObject(responseBody);
                        if (json.getInt("code") != 200) {
                            throw new Exception("result was not successfull");
                        }
                        String token = json.getString("token");
                        if (token == null || token.equals("")) {
                            throw new Exception("token doesn't exist");
                        }
                        AppPrefs.setAccessToken(getApplicationContext(), token);
                        // The saved token replaces access_token in the pending take body, so the
                        // resent request carries it.
                        JSONObject retryBody = new JSONObject(requestBody);
                        retryBody.put("access_token", token);
                        sendTakeRequest(retryBody.toString(), sessionId);
                    } catch (Exception ex) {
                        runOnUiThread(() -> showRetryState());
                    }
                }
            }
        });
    }

    /**
     * Fire-and-forget report to the take endpoint with the given command_type; the callers here
     * send error, switched and update. The first parameter goes out as server_name and the stored
     * server IP as constant_ip. The response is closed unread to release its connection, and
     * failures or JSON errors are dropped.
     */
    private void sendCommand(String userToken, String desiredRegion, String command) {
        OkHttpClient updatedClient = ApiClient.createDefaultClient(getApplicationContext());
        updatedClient.connectionPool().evictAll();

        try {
            JSONObject body = new JSONObject();
            body.put("command_type", command);
            body.put("access_token", AppPrefs.getAccessToken(getApplicationContext()));
            body.put("server_name", userToken);
            body.put("country", desiredRegion);
            body.put("desired_protocol", AppPrefs.getProtocol(getApplicationContext()));
            String serverIp = AdState.serverIp;
            body.put("constant_ip", serverIp);
            boolean probeEnabled = AppPrefs.isProbeEnabled(getApplicationContext());
            String baseUrl = AppPrefs.getBaseUrl(getApplicationContext());
            String bodyReq = body.toString();
            okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, bodyReq);
            Request.Builder builder = new Request.Builder();
            builder.url(baseUrl + "take");
            builder.post(requestBody);
            Request request = builder.build();

            updatedClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    response.close();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Entry for the connect button, the light view, region choice and the network dialog. While an
     * attempt runs, a press cancels it. When a WireGuard tunnel is up or OpenVPN reports
     * connected, it preloads the disconnect interstitial and opens the disconnect dialog with the
     * ads loaded so far. Otherwise it preloads the connect interstitial and starts an attempt for
     * the current session id.
     */
    private void onConnectClick() {
        if(AdState.connecting) {
            disconnect();
            return;
        }

        String serverId = AdState.sessionId;
        if (ApiClient.isVpnActive(getApplicationContext()) && tunnel != null && tunnel.getState() == Tunnel.State.UP) {
            maybeLoadDisconnectInterstitial();
            DisconnectDialog.newInstance(this.disconnectNativeAd, this.disconnectInterstitial).show(this.getSupportFragmentManager(), DisconnectDialog.TAG);
            return;
        }

        if(!ApiClient.isVpnActive(getApplicationContext()) && AdState.openVpnConnected) {
            maybeLoadDisconnectInterstitial();
            DisconnectDialog.newInstance(this.disconnectNativeAd, this.disconnectInterstitial).show(this.getSupportFragmentManager(), DisconnectDialog.TAG);
            return;
        }
        maybeLoadInterstitial();
        startConnecting(serverId);
    }

    /**
     * Handles a 401 reply: gathers device details into a registration body and passes it to
     * requestAuthToken with the pending take body. Each non-null value is saved to AppPrefs and
     * added to the body; null values are left out. Any exception ends the method without sending a
     * request.
     */
    private void requestDeviceRegistration(String requestBody, String sessionId) {
        try {
            String ghostId = AppPrefs.getGhostId(getApplicationContext());
            String fbToken = AppPrefs.getFbToken(getApplicationContext());
            String name = DeviceInfo.getDeviceName();
            String deviceId = AppPrefs.getDeviceId(getApplicationContext());
            String sdkVersion = DeviceInfo.getSdkVersion();
            String vc = String.valueOf(30);
            String timezone = DeviceInfo.getTimezone();
            String simIso = DeviceInfo.getSimIso(getApplicationContext());
            String mnc = DeviceInfo.getMnc(getApplicationContext());
            String mcc = DeviceInfo.getMcc(getApplicationContext());
            String connectionCarrier = DeviceInfo.getConnectionCarrier(getApplicationContext());
            String connectionType = DeviceInfo.getConnectionType(getApplicationContext());
            JSONObject postBody = new JSONObject();
            postBody.put("ghost_id", ghostId);
            postBody.put("device_name", name);
            postBody.put("device_type", "android");
            postBody.put("android_sdk_ver", sdkVersion);
            postBody.put("app_ver", vc);
            postBody.put("carrier", "gevpn");
            if(fbToken != null) {
                AppPrefs.setFbToken(getApplicationContext(), fbToken);
                postBody.put("fb_token", fbToken);
            }
            if(deviceId != null) {
                AppPrefs.setDeviceId(getApplicationContext(), deviceId);
                postBody.put("device_id", deviceId);
            }
            if(timezone != null) {
                AppPrefs.setTimezone(getApplicationContext(), timezone);
                postBody.put("tz", timezone);
            }

            if(simIso != null) {
                AppPrefs.setSimIso(getApplicationContext(), simIso);
                postBody.put("sim_iso", simIso);
            }

            if(mcc != null) {
                AppPrefs.setMcc(getApplicationContext(), mcc);
                postBody.put("mcc", mcc);
            }

            if(mnc != null) {
                AppPrefs.setMnc(getApplicationContext(), mnc);
                postBody.put("mnc", mnc);
            }

            if(connectionType != null) {
                AppPrefs.setConnectionType(getApplicationContext(), connectionType);
                postBody.put("connection_type", connectionType);
            }

            if(connectionCarrier != null) {
                AppPrefs.setConnectionCarrier(getApplicationContext(), connectionCarrier);
                postBody.put("connection_carrier", connectionCarrier);
            }

            if (AdState.sessionId.equals(sessionId)) {
                requestAuthToken(postBody.toString(), requestBody, sessionId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles a 421 reply; the first argument is the take body. Replies one and two resend it; the
     * third escalates to reconnectOnError, which resets configRetryCount only when it resends.
     */
    private void onConfigRetry(String desiredRegion, String serverId) {
        if (!AdState.sessionId.equals(serverId)) {
            return;
        }
        configRetryCount++;
        if (configRetryCount >= 3) {
            if (AdState.sessionId.equals(serverId)) {
                reconnectOnError(desiredRegion, serverId);
            }
        } else {
            if (AdState.sessionId.equals(serverId)) {
                sendTakeRequest(desiredRegion, serverId);
            }
        }
    }


    /**
     * Handles a 430 reply the same way on switchRetryCount: two resends, then
     * retryAfterSwitchFailures.
     */
    private void onSwitchRetry(String desiredRegion, String serverId) {
        if(!AdState.sessionId.equals(serverId)) {
            return;
        }
        switchRetryCount++;
        if (switchRetryCount >= 3) {
            if (AdState.sessionId.equals(serverId)) {
                retryAfterSwitchFailures(desiredRegion, serverId);
            }
        } else {
            sendTakeRequest(desiredRegion, serverId);
        }
    }

    /**
     * Starts or restarts an attempt; the argument is compared with the session id, so it must be
     * the current id. Without network it only shows the network dialog. Otherwise it disables
     * region choice, sets connecting, shows the connecting look and sends a first or retry body
     * depending on the blocked list.
     */
    private void startConnecting(String desiredCountry) {
        if (!AdState.sessionId.equals(desiredCountry)) {
            return;
        }
        Application app = (Application) this.getApplication();
        if (ApiClient.isNetworkAvailable(app)) {
            AdState.connectionFailed = false;
            this.locationsButton.setEnabled(false);
            if(AdState.sessionId.equals(desiredCountry)) {
                AdState.connecting = true;
                runOnUiThread(() -> updateConnectUi(desiredCountry));
            }
            String requestBody = buildRequestBody();
            if (requestBody != null &&  !requestBody.equals("")) {
                sendTakeRequest(requestBody, desiredCountry);
            }
        } else {
            runOnUiThread(this::showNetworkError);
        }
    }

    /**
     * Escalation after three failed take requests: the first two calls resend the body, and the
     * third resets clientRetryCount and sends nothing.
     */
    private void onTokenRetry(String desiredRegion, String serverId) {
        if (!AdState.sessionId.equals(serverId)) {
            return;
        }
        clientRetryCount++;
        if (clientRetryCount >= 3) {
            clientRetryCount = 0;
        } else {
            httpClient = ApiClient.createDefaultClient(getApplicationContext());
            sendTakeRequest(desiredRegion, serverId);
        }
    }

    /**
     * The path is appended to the stored base URL as it stands, e.g. a base ending in /v1/ gives
     * /v1/take.
     */
    private Request buildTakeRequest(String requestBody) {
        okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, requestBody);
        String baseUrl = AppPrefs.getBaseUrl(getApplicationContext());
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseUrl + "take");
        requestBuilder.post(body);
        return requestBuilder.build();
    }

    /**
     * Sends one take request on a per-session client from ApiClient, with idle connections evicted
     * first. Network failures resend directly, and the third in a row resets takeFailureCount and
     * escalates to onTokenRetry. Any reply resets the take and client counters and goes to
     * handleServerResponse.
     */
    private void sendTakeRequest(String requestBody, String serverId) {
        OkHttpClient updatedClient = ApiClient.getClientForServer(serverId, getApplicationContext());
        updatedClient.connectionPool().evictAll();
        Request request = buildTakeRequest(requestBody);
        if (!AdState.sessionId.equals(serverId)) {
            return;
        }
        updatedClient.connectionPool().evictAll();
        updatedClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if (AdState.sessionId.equals(serverId)) {
                    takeFailureCount++;
                    if (takeFailureCount >= 3) {
                        takeFailureCount = 0;
                        onTokenRetry(requestBody, serverId);
                    } else {
                        sendTakeRequest(requestBody, serverId);
                    }
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                if (AdState.sessionId.equals(serverId)) {
                    takeFailureCount = 0;
                    clientRetryCount = 0;
                    handleServerResponse(response, requestBody, serverId);
                }
            }
        });
    }

    /**
     * Called from onVpnConnected after a success: clears the failure flag and blocked list,
     * refreshes the button, re-enables both buttons and, in WireGuard mode, starts the foreground
     * notification.
     */
    private void onVpnDisconnected(String sessionId) {
        if (!AdState.sessionId.equals(sessionId)) {
            return;
        }
        AdState.connectionFailed = false;
        if (AdState.blockedList != null) {
            AdState.blockedList = "";
        }
        runOnUiThread(() -> updateConnectUi(sessionId));
        this.connectButton.setEnabled(true);
        this.locationsButton.setEnabled(true);
        if (ApiClient.isVpnActive(getApplicationContext())) {
            showTrustedNotification();
        }
    }


    /**
     * Imports the OpenVPN config as the only stored profile and starts it through LaunchVPN. A
     * config that the parser rejects shows the retry look and launches nothing.
     */
    private void launchOpenVpnProfile(String config, String sessionId) {
        if (!AdState.sessionId.equals(sessionId)) {
            return;
        }

        ConfigParser cp;
        ProfileManager pm;
        ByteArrayInputStream bytes = null;
        try {
            // The config text is read through a UTF-8 byte stream so ConfigParser can take a
            // reader.
            bytes = new ByteArrayInputStream(config.getBytes(Charset.forName("UTF-8")));
        } catch (Exception ex) {
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(bytes));
        } catch (Exception ex2) {
        }
        try {
            cp = new ConfigParser();
            try {
                cp.parseConfig(br);
            } catch (Exception ex3) {
                runOnUiThread(() -> showRetryState());
                return;
            }
            VpnProfile profile = cp.a();
            profile.b0 = true;
            try {
                profile.d = android.os.Build.MODEL;
            } catch (Exception e) {
            }
            profile.B = "";
            profile.A = "";
            try {
                pm = ProfileManager.d(GhostMain.this);
                if (pm.a().size() > 0) {
                    pm.a().clear();
                }
                pm.addProfile(profile);
                pm.a((Context) GhostMain.this);
                pm.b((Context) GhostMain.this, profile);
                VpnProfile vpnProfile2 = pm.a(android.os.Build.MODEL);
                // LaunchVPN is started with the profile UUID extra and the MAIN action; OpenVPN
                // status then arrives through updateState.
                Intent startVPN = new Intent(getApplicationContext(), LaunchVPN.class);
                startVPN.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vpnProfile2.f().toString());
                startVPN.setAction("android.intent.action.MAIN");
                startActivity(startVPN);
            } catch (Exception e2) {
                Log.i("PROFILE_FAIL", e2.getMessage());
            }
        } catch (Exception ex5) {
            Log.i("PROFILE_FAIL2", ex5.getMessage());
            runOnUiThread(() -> showRetryState());
        }
    }

    /**
     * Blocks the server of the current attempt and retries. In WireGuard mode a tunnel that is up
     * is lowered, the timer is cancelled and attempt is incremented, so confirmations stored for
     * the old number no longer count. serverName is appended to the comma-separated list, e.g.
     * empty then s1 gives s1, then s2 gives s1,s2; startConnecting sends a retry body with that
     * list.
     */
    private void addBlockedServer(String serverId) {
        if (!AdState.sessionId.equals(serverId)) {
            return;
        }
        if (ApiClient.isVpnActive(getApplicationContext()) && tunnel != null && tunnel.getState() == Tunnel.State.UP) {
            tunnel.setState(Tunnel.State.DOWN);
        }
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }
        if (AdState.sessionId.equals(serverId)) {
            AdState.attempt++;
        }
        String countryToAdd = AdState.serverName;

        if(AdState.blockedList != null && AdState.blockedList != "") {
            String separator = "," + countryToAdd;
            countryToAdd = AdState.blockedList + separator;
        }

        AdState.blockedList = countryToAdd;
        if (AdState.sessionId.equals(serverId)) {
            startConnecting(serverId);
        }
    }


    /**
     * Handles a 420 reply: the stored country becomes optimized, the server gets a switched
     * command, the label updates on the UI thread and the pending body is resent with country
     * replaced. A JSON error ends the method without a request.
     */
    private void switchToOptimized(String desiredRegion, String deviceId) {
        try {
            if (!AdState.sessionId.equals(deviceId)) {
                return;
            }
            AppPrefs.setCountry(getApplicationContext(), "optimized");
            sendCommand(AdState.serverName, AppPrefs.getCountry(getApplicationContext()), "switched");
            runOnUiThread(() -> {
                if (AdState.sessionId.equals(deviceId)) {
                    showOptimizedLocation();
                }
            });
            JSONObject json = new JSONObject(desiredRegion);
            json.put("country", "optimized");
            sendTakeRequest(json.toString(), deviceId);
        } catch (Exception e) {
        }
    }

    /**
     * Completes an attempt: cancels the timer, clears connecting and attempt state, sets
     * connected, reports update for the server, refreshes the UI through onVpnDisconnected and
     * shows the connect interstitial if ads are on, it has not been seen and it has loaded.
     */
    private void onVpnConnected(final String desiredCountry) {
        if (!AdState.sessionId.equals(desiredCountry)) {
            return;
        }
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }

        if (AdState.sessionId.equals(desiredCountry)) {
            AdState.connecting = false;
            AdState.connected = true;
            AdState.attempt = 0;
            Set<String> set = AdState.confirmedAttempts;
            if (set != null) {
                set.clear();
            }
            sendCommand(AdState.serverName, AppPrefs.getCountry(getApplicationContext()), "update");
            onVpnDisconnected(desiredCountry);
            boolean adEnabled = AppPrefs.isAdsEnabled(getApplicationContext());
            boolean interstitialSeen = AppPrefs.hasSeenInterstitial(getApplicationContext());
            if (adEnabled && !interstitialSeen) {
                InterstitialAd interstitial = this.connectInterstitial;
                if (interstitial != null && interstitial.isLoaded()) {
                    this.connectInterstitial.show();
                }
            }
        }
    }

    /**
     * UI priority for the current session: failed, then connecting, then connected (OpenVPN, or a
     * confirmed WireGuard tunnel that is still up), then
     * idle. A stale id always shows the idle connect state.
     */
    private void updateConnectUi(final String data) {
        // showRetryState runs on the calling thread, while the other looks are posted to the UI
        // thread.
        if (AdState.sessionId.equals(data)) {
            if (AdState.connectionFailed) {
                showRetryState();
            } else {
                // E.g. connecting false, openVpnConnected false, connected true and the tunnel UP
                // give the connected look; the same with the tunnel DOWN gives the connect look.
                runOnUiThread((!AdState.connecting) ? (AdState.openVpnConnected || (AdState.connected && tunnel != null && tunnel.getState() == Tunnel.State.UP) ? (() -> setConnectedState(false)) : () -> showConnectState()) : (() -> showConnectingState()));
            }
        } else {
            showConnectState();
        }
    }

    /**
     * Cancel caption plus the connecting animation; a press now cancels through onConnectClick.
     */
    public void showConnectingState() {
        setCancelButton(false);
        this.bokehView.stopAnimation();
        this.connectButtonBackground.setBackgroundResource(R.drawable.connect_btn);
        this.bokehView.setState(LightView.STATE_CONNECTING);
        this.bokehView.setAnimationParams(1.29f, 0.51f, 2.82f, 1.35f, 1.2f);
        this.bokehView.startAnimation();
    }

    /**
     * Shuts down the OpenVPN side only while the service binder from serviceConnection is present;
     * without it nothing happens. Remote and profile errors are caught here.
     */
    public void stopVpn() {
        if (this.vpnService != null) {
            try {
                this.vpnService.a(false);
            } catch (RemoteException e) {
                Bundle params = new Bundle();
                params.putString("device_id", de.blinkt.openvpn.core.a.c);
                params.putString("exception", "MA18" + e.toString());
            }
            OpenVPNService.N = true;
            ProfileManager.g((Context) this);
            try {
                ProfileManager profileManager = ProfileManager.d((Context) this);
                VpnProfile vp = profileManager.a(android.os.Build.MODEL);
                profileManager.a((Context) this, vp);
            } catch (Exception e2) {
                Bundle params2 = new Bundle();
                params2.putString("device_id", de.blinkt.openvpn.core.a.c);
                params2.putString("exception", "MA17" + e2.toString());
            }
        }
    }

    /**
     * Both branches use the same background; clickable picks the grey text, otherwise dark blue.
     */
    public void setConnectButton(int textId, boolean clickable) {
        Drawable bg;
        int textColor;
        if (clickable) {
            bg = ContextCompat.getDrawable(this, R.drawable.bg_button_connect_blue);
            textColor = ContextCompat.getColor(this, R.color.not_connected_grey);
        } else {
            bg = ContextCompat.getDrawable(this, R.drawable.bg_button_connect_blue);
            textColor = ContextCompat.getColor(this, R.color.connected_dark_blue);
        }
        this.connectButton.setBackground(bg);
        this.connectButton.setTextColor(textColor);
        this.connectButton.setText(textId);
    }

    @Override
    public void updateByteCount(long nvm1, long nvm2, long nvm3, long nvm4) {

    }

    /**
     * Builds and shows the cancelable rating dialog after 300 ms on delayHandler, keeping it in
     * ratingDialog so the rating callbacks can dismiss it.
     */
    public void showRatingDialog(Context context, FragmentManager fragmentManager) {
        int delay = 300;
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder();
                builder.setCancelable(true);
                builder.setTag("Rate");
                builder.setTitle("Rate Us");
                builder.setDescription("Please support us by a 5 star");
                builder.setIcon(R.drawable.svg_rating);
                builder.setType(1);
                builder.setNegativeText("No");
                builder.setPositiveText("Ok");
                builder.setNeutralText("Remeber Later");
                ratingDialog = builder.build();

                ratingDialog.show(fragmentManager, null);
            }
        }, delay);
    }

    @Override
    public void onRegionSelectedPlaceholderUnused() {
    }

    /**
     * Keeps the tunnel with the fixed name; if several match the last one wins, and if none match
     * tunnel keeps its previous value, possibly null.
     */
    public void findGevpnTunnel(KeyedList allList) {
        for (int i = 0; i < allList.size(); i++) {
            Tunnel nameObj = (Tunnel) allList.get(i);
            if (!(nameObj.getName().equals("gevpn"))) {
                continue;
            }
            this.tunnel = nameObj;
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Waits for the WireGuard backend asynchronously, then startTunnel applies the state; true
     * means up.
     */
    public void scheduleTunnelUpdate(boolean status, String deviceId) {
        Application.getBackendAsync().thenAccept(backend -> startTunnel(deviceId, status, backend));
    }

    /**
     * Connected look: connected caption, connected background and the light view's connected
     * animation.
     */
    public void setConnectedState(boolean status) {
        setConnectButton(R.string.dashboard_btn_connected, false);
        this.connectButtonBackground.setBackgroundResource(R.drawable.connect_btn_connected);
        this.bokehView.setState(LightView.STATE_CONNECTED);
        this.bokehView.setAnimationParams(1.29f, 0.51f, 2.82f, 1.35f, 1.2f);
        this.bokehView.startAnimation();
    }

    public void setRetryButton(int textId, boolean clickable) {
        setConnectButton(R.string.dashboard_btn_retry, false);
    }

    public void setCancelButton(boolean clickable) {
        setConnectButton(R.string.dashboard_btn_cancel, false);
    }

    /**
     * Routes dialog buttons by tag: Network dismisses its dialog and tries to connect again, Perm
     * only dismisses the permission dialog.
     */
    @Override
    public void onDialogButton(String tag) {
        if (tag.equals("Error")) {

        }

        if (tag.equals("Network")) {
            if (networkDialog != null) {
                networkDialog.dismiss();
            }
            onConnectClick();
        }

        if (tag.equals("Perm")) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }
        }
    }

    /**
     * Verifies a WireGuard tunnel when no probe ran. A GET to a public IP-check URL is sent on a
     * probe client for this session; a reply while still connecting records the attempt number in
     * confirmedAttempts. A timer of getTimerSeconds seconds ticks every 100 ms: a tick that finds
     * the attempt confirmed completes it, and at the end an unconfirmed attempt blocks the server
     * and retries. E.g. 10 seconds gives 10000 ms and about 100 ticks.
     */
    public void startConnectionTimer(String desiredCountry) {
        if (!AdState.sessionId.equals(desiredCountry)) {
            return;
        }

        // The attempt number is captured now, so a reply arriving after addBlockedServer has
        // incremented attempt confirms only the old number, which no later check looks for.
        String uid = String.valueOf(AdState.attempt);
        String desiredUrl = "http://checkip.amazonaws.com/";
        int retryCount = AppPrefs.getRetryCount(getApplicationContext());
        int maxTimeout = AppPrefs.getTimerSeconds(getApplicationContext()) * 1000;
        OkHttpClient probeClient = ApiClient.createProbeClient(desiredCountry, retryCount, getApplicationContext());
        probeClient.connectionPool().evictAll();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(desiredUrl);
        probeClient.newCall(requestBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                response.body().string();
                if (AdState.connecting) {
                    AdState.confirmedAttempts.add(uid);
                }
            }
        });

        connectionTimer = new CountDownTimer(maxTimeout, 100) {
            @Override
            public void onFinish() {
                if (AdState.sessionId.equals(desiredCountry)) {
                    String sessionCode = String.valueOf(AdState.attempt);
                    if (AdState.confirmedAttempts.contains(sessionCode)) {
                        onVpnConnected(desiredCountry);
                    } else {
                        addBlockedServer(desiredCountry);
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (AdState.sessionId.equals(desiredCountry)) {
                    String oSessionCode = String.valueOf(AdState.attempt);
                    if (AdState.confirmedAttempts.contains(oSessionCode)) {
                        onVpnConnected(desiredCountry);
                    }
                } else {
                    // A tick after the session changed stops the timer.
                    GhostMain.this.connectionTimer.cancel();
                }
            }
        };
        if (AdState.sessionId.equals(desiredCountry)) {
            connectionTimer.start();
        }
    }

    /**
     * Declining clears the in-memory showRating flag and closes the dialog.
     */
    @Override
    public void onRatingDismissed() {
        AdState.showRating = false;
        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }
    }

    /**
     * Stores the current time in the format onCreate parses; within 10 days of it the prompt is
     * skipped.
     */
    @Override
    public void onRatingRemindLater() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(currentTime);
        AppPrefs.setRatingDate(this.getApplicationContext(), formattedDate);
        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }
    }

    /**
     * Marks the app rated in AppPrefs, clears showRating and hands off to RatingHelper before
     * closing the dialog.
     */
    @Override
    public void onRatingRated() {
        AdState.showRating = false;
        AppPrefs.setRated(this.getApplicationContext(), true);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName()));
        RatingHelper.launch(this, "");
        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }
    }

    /**
     * After an ad is displayed, a new native ad is preloaded for the next disconnect dialog.
     */
    @Override
    public void onAdDisplayed() {
        loadNativeAd();
    }

    /**
     * If the disconnect interstitial is allowed and loaded it is shown and the method returns; its
     * onAdClosed listener then runs resetToDisconnected.
     */
    @Override
    public void onDisconnectConfirmed() {

        resetToDisconnected();
        boolean adEnabled = AppPrefs.isAdsEnabled(getApplicationContext());
        boolean interstitialSeen = AppPrefs.hasSeenDisconnectInterstitial(getApplicationContext());
        if (adEnabled && !interstitialSeen) {
            InterstitialAd interstitial = this.disconnectInterstitial;
            if (interstitial != null && interstitial.isLoaded()) {
                this.disconnectInterstitial.show();
                return;
            }
        }
        resetToDisconnected();
    }

    /**
     * Toggles the navigation drawer at the start edge.
     */
    public void launchMenuActivity(View v) {
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Result of the VPN permission screen started by startTunnel under 23491. Granted: the parked
     * tunnel and state are applied with the parked session id, so setTunnelState drops a session
     * that changed meanwhile, and the pending fields are cleared. Denied: a permission dialog is
     * shown and the attempt is disconnected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23491) {
            if (resultCode == Activity.RESULT_OK) {
                if (this.pendingTunnel != null && this.pendingTunnelUp != null) {
                    setTunnelState(this.pendingTunnel, this.pendingTunnelUp.booleanValue(), AdState.pendingSessionId);
                    this.pendingTunnel = null;
                    this.pendingTunnelUp = null;
                }
            } else {
                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder();
                builder.setCancelable(false);
                builder.setTitle("Unable To Connect");
                builder.setDescription("You haven't granted VPN permission, please allow GeVPN to connect VPN");
                builder.setTag("Perm");
                builder.setIcon(R.drawable.svg_ic_dialog_lost);
                builder.setType(0);
                builder.setButtonText("Ok");
                this.permissionDialog = builder.build();
                this.permissionDialog.show(this.getSupportFragmentManager(), null);
                this.disconnect();
            }
        }
    }

    /**
     * Sets up views, listeners and the drawer, then creates the first session id and the shared
     * HTTP client before any connect can run. The rating prompt shows only once onboarding is
     * stored, while unrated and showRating is set, and only when no remind-later date exists or it
     * is at least 10 days old.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        AdState.launchFlag = false;
        new DecorationHolder(this.decorationView);
        new DecorationHolder(this.secondDecorationView);
        this.shareButton = (Button) this.findViewById(R.id.share_label_button);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_gevpn));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_gevpn) + "\n" + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_gevpn_title)));
            }
        });

        // The button background and the light view form the connect control; tapping the light
        // view also calls onConnectClick.
        connectButtonBackground = findViewById(R.id.btn_omr);
        bokehView = findViewById(R.id.omr_bokeh);
        bokehView.setColorEnabled(true);
        connectButtonBackground.setBackgroundResource(R.drawable.connect_btn);
        bokehView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClick();
            }
        });

        drawerLayout = findViewById(R.id.dashboard_drawer_layout);
        navigationView = findViewById(R.id.nv);
        navigationView.setItemIconTintList(null);
        navigationView.getMenu();

        // Each drawer item closes the drawer and opens mail, share, rating, info, settings or an
        // external page; every item, listed or not, reports the selection as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.contact:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "info@sampleapp.example", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Inner Contact From App : ");
                        startActivity(Intent.createChooser(emailIntent, "Contact With GeVPN"));
                        return true;

                    case R.id.share:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.select_all));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.step_2) + "\n" + "https://play.google.com/store/apps/details?id=" +
                                getApplicationContext().getPackageName());
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.account)));
                        return true;

                    case R.id.rate:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        AdState.showRating = false;
                        AppPrefs.setRated(GhostMain.this.getApplicationContext(), true);
                        RatingHelper.launch(GhostMain.this, "");
                        return true;

                    case R.id.about:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent intent = new Intent(GhostMain.this, AboutUsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        return true;

                    case R.id.settings:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent intentt = new Intent(GhostMain.this, SettingsActivity.class);
                        startActivity(intentt);
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        return true;

                    case R.id.support:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent emailIntent2 = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "info@sampleapp.example", null));
                        // The support mail prefills carrier, language, network type, a fixed app
                        // version string, SDK level and device model between two marker lines,
                        // after blank lines left for the user's text.
                        TelephonyManager tm = (TelephonyManager) GhostMain.this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                        String carrierName = "Carrier: " + tm.getNetworkOperatorName() + "\n";
                        String locale = "Language: " + ApiClient.getDeviceLocale(getApplicationContext()).getLanguage() + "\n";
                        String connectionType = "Network Type: " + DeviceInfo.getConnectionType(getApplicationContext()) + "\n";
                        String appVersion = "App Version: " + "1.9.53" + "\n";
                        String os = "OS: " + android.os.Build.VERSION.SDK_INT + "\n";
                        String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
                        String mDevice = "Device: " + model + "\n";
                        emailIntent2.putExtra(Intent.EXTRA_SUBJECT, "Inner App Suport : ");
                        emailIntent2.putExtra(Intent.EXTRA_TEXT,
                                "\n\n\n\n\n\n\n\n\n\n\n--- Don't edit anyrhing below ---\n" +
                                        carrierName +
                                        locale +
                                        connectionType +
                                        appVersion +
                                        os +
                                        mDevice +
                                        "--- Don't edit anyrhing above ---"

                        );
                        startActivity(Intent.createChooser(emailIntent2, "Get Online Support By GeVPN"));
                        return true;

                    case R.id.telegram:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sampleapp"));
                        startActivity(telegram);
                        return true;

                    case R.id.facebook:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp/"));
                        startActivity(facebook);
                        return true;

                    case R.id.instagram:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sampleapp/"));
                        startActivity(instagram);
                        return true;

                    case R.id.twitter:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleapp"));
                        startActivity(twitter);
                        return true;

                    case R.id.privacy_policy:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID"));
                        startActivity(policy);
                        return true;
                    default:
                        return true;
                }
            }
        });

        this.bindConnectViews();
        this.setupListeners();
        // A fresh session id for each activity creation; every request and callback on this screen
        // is keyed to it.
        AdState.sessionId = UUID.randomUUID().toString();
        httpClient = ApiClient.createDefaultClient(getApplicationContext());
        if (AppPrefs.isOnboarded(this.getApplicationContext())) {
            if (!AppPrefs.isRated(this.getApplicationContext())) {
                if (AdState.showRating) {
                    String lastRatingDate = AppPrefs.getLastRatingDate(this.getApplicationContext());
                    // A stored reminder date under 10 days old suppresses the prompt by replacing
                    // the string with a non-empty value, while 10 or more days clears it so the
                    // prompt shows. E.g. 3 days gives no prompt, 12 days gives the prompt.
                    if (!lastRatingDate.equals("")) {
                        Date currentDate = Calendar.getInstance().getTime();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date lastDate = null;
                        try {
                            lastDate = dateFormat.parse(lastRatingDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        long duration = currentDate.getTime() - lastDate.getTime();
                        long days = TimeUnit.DAYS.convert(duration, TimeUnit.MILLISECONDS);
                        if (days < 10) {
                            lastRatingDate = currentDate.toString();
                        } else {
                            lastRatingDate = "";
                        }
                    }
                    if (lastRatingDate.equals("")) {
                        showRatingDialog(this, getSupportFragmentManager());
                        // Clearing the flag stops a later onCreate from prompting again while it
                        // stays false.
                        AdState.showRating = false;
                    }
                }
            }
        } else {
            // First launch only records onboarding and shows no prompt.
            AppPrefs.setOnboarded(this.getApplicationContext(), true);
        }
    }

    /**
     * Unbinds the OpenVPN service bound in onResume, pairing each resume with one pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unbindService(serviceConnection);
    }

    /**
     * Reloads the tunnel, refreshes the badge and, in WireGuard mode while no permission screen is
     * pending, redraws the button now and again 100 ms later; then registers the status listeners,
     * binds the OpenVPN service, shows or hides the top banner and relabels the location.
     */
    @Override
    protected void onResume() {
        super.onResume();
        subscribeToTunnelState();
        updateBadgeVisibility();
        if (ApiClient.isVpnActive(getApplicationContext()) && !AdState.awaitingPermission) {
            updateConnectUi(AdState.sessionId);
            mainHandler.postDelayed(() -> updateConnectUi(AdState.sessionId), 100);
        }
        try {
            VpnStatus.addStateListener((VpnStatus.StateListener) this);
            VpnStatus.addByteCountListener((VpnStatus.ByteCountListener) this);

            Intent connectIntent = new Intent(this, OpenVPNService.class);
            connectIntent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(connectIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {

        }
        boolean adEnabled = AppPrefs.isAdsEnabled(getApplicationContext());
        // The banner shows only when ads are on and the user is not ad-free.
        if (!adEnabled || AppPrefs.isAdFree(getApplicationContext())) {
            adFrameLayout.setVisibility(View.GONE);
        } else {
            adFrameLayout.setVisibility(View.VISIBLE);
            loadTopNativeAd();
        }
        updateLocationLabel();
    }

    /**
     * Removes the status listeners added in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        VpnStatus.removeStateListener((VpnStatus.StateListener) this);
        VpnStatus.removeByteCountListener((VpnStatus.ByteCountListener) this);
    }


}
