/*
 * Shows the launch screen, then registers or refreshes this device with a backend before moving
 * on. onCreate either forwards a non-empty "renew" or "url" extra, or animates the icon, sets
 * progress to 20 and after 4 s runs checkNetworkAndProceed. That method shows a network dialog
 * when offline, or builds a JSON device report (a new ghost id through registerNewDevice, or the
 * stored one through updateDeviceInfo) and posts it with sendToServer. The async callback retries
 * failures, stores the returned settings in AppPrefs, then opens the next screen or starts a Play
 * in-app update when build number 30 is in the blocked list. The retry counters are shared by
 * these callbacks, and activeTunnel is refreshed on each resume.
 */
package ge.georgiandev.vpn.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import ge.georgiandev.vpn.R;
import ge.georgiandev.vpn.dialog.InfoDialog;
import ge.georgiandev.vpn.dialog.InfoDialog.InfoDialogBuilder;
import ge.georgiandev.vpn.helpers.ApiClient;
import ge.georgiandev.vpn.helpers.AppPrefs;
import ge.georgiandev.vpn.helpers.DeviceInfo;
import ge.georgiandev.vpn.helpers.MainHelper;
import ge.wireguard.android.Application;
import ge.wireguard.android.model.Tunnel;
import ge.wireguard.android.util.KeyedList;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements InfoDialog.NetworkDialogListener, InfoDialog.DialogCallback
{

    public boolean ready;
    /**
     * The tunnel named "gevpn" if refreshTunnelState last saw it UP, otherwise null;
     * toggleTunnelAndRetry brings it down.
     */
    Tunnel activeTunnel;
    /**
     * Consecutive transport failures of the POST; reset on any response, and reaching 3 hands the
     * request to toggleTunnelAndRetry.
     */
    int networkRetries = 0;
    AppUpdateManager appUpdateManager;
    int tunnelRetries = 0;
    /**
     * Counts responses that could not be parsed or lacked code 200; the fifth shows the error
     * dialog instead of another delayed retry. Reset only after a fully parsed success.
     */
    int serverFailures = 0;
    /**
     * Main-looper handler created in onCreate; carries the delayed network check and the delayed
     * server retries, so both run on the UI thread.
     */
    Handler handler;
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    InfoDialog networkDialog = null;
    /**
     * Holds whichever of the error or unsupported-version dialogs was built last; onDialogButton
     * dismisses it before retrying.
     */
    InfoDialog errorDialog = null;
    /**
     * Public so other code can suppress the start-up check; while true the 4-second scheduled
     * check does nothing.
     */
    public boolean skipSplash = false;
    /**
     * Set by the first checkNetworkAndProceed call and not cleared here, so the scheduled check
     * only starts a check if none has begun.
     */
    private boolean checkInProgress = false;

    TextView versionTv;

    ImageView splashIcon;

    ProgressBar progressBar;


    /**
     * Runs on the UI thread from the response callback: fills the bar to 100, then leaves the
     * splash.
     */
    private void finishLoading()
    {
        runOnUiThread(() -> progressBar.setProgress(100));
        openNextScreen();
    }


    /**
     * Asks Play for update info; only an available update that allows the IMMEDIATE type launches
     * the full-screen flow. Every other success outcome, including a SendIntentException, shows
     * the unsupported-version dialog on the UI thread.
     */
    private void requestAppUpdate()
    {

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(updateInfo -> {

            Runnable performActions;

            if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
            {
                try
                {
                    // the result arrives in onActivityResult with request code 260
                    appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, this, 260);
                    // Skips the dialog because the flow has started; its outcome comes back
                    // through onActivityResult.
                    return;
                } catch (IntentSender.SendIntentException e)
                {
                    performActions = () -> showUnsupportedVersionDialog();
                }
            } else
            {
                performActions = () -> showUnsupportedVersionDialog();
            }

            runOnUiThread(performActions);


        });

    }

    /**
     * Called from onResume: if an immediate update started here is still in progress, the update
     * flow is shown again. When onCreate took the url/renew branch appUpdateManager is still null;
     * the resulting NullPointerException is caught by the outer catch and only printed.
     */
    private void resumeAppUpdate()
    {
        try
        {
            appUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(updateInfo -> {
                        if (updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                        {
                            try
                            {
                                appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, this, 260);
                            } catch (IntentSender.SendIntentException e)
                            {
                                e.printStackTrace();
                                runOnUiThread(() -> showUnsupportedVersionDialog());
                            }
                        }
                    });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True only when the stored ghost id equals the empty string; this picks registration over
     * update in checkNetworkAndProceed.
     */
    private boolean isGhostIdMissing()
    {
        String ghost = AppPrefs.getGhostId(getApplicationContext());

        if (ghost.equals(""))
        {
            return true;
        } else
        {
            return false;
        }
    }


    /**
     * Waits 4000 ms on the main handler, then runs the check only if none has started and
     * skipSplash is false.
     */
    private void scheduleNetworkCheck()
    {
        handler.postDelayed(() -> {

            if (!checkInProgress && !skipSplash)
            {
                runOnUiThread(() -> checkNetworkAndProceed());
            }
        }, 4000L);
    }

    /**
     * Builds the first-run report: a freshly generated ghost id plus device, SIM and connection
     * details, all saved to AppPrefs before the request is sent. Because the ghost id is stored
     * first, the next launch takes the updateDeviceInfo path even if this request fails.
     */
    private void registerNewDevice()
    {

        String ghostId = DeviceInfo.generateGhostId();
        String fbToken = AppPrefs.getFbToken(getApplicationContext());
        String deviceName = DeviceInfo.getDeviceName();
        String deviceId = DeviceInfo.getDeviceId(getApplicationContext());
        String sdk = DeviceInfo.getSdkVersion();
        // Hard-coded build number; the same 30 is what isVersionAllowed looks for in the server's
        // blocked list.
        String appVersion = String.valueOf(30);
        String timeZone = DeviceInfo.getTimezone();
        String simIso = DeviceInfo.getSimIso(getApplicationContext());
        String mnc = DeviceInfo.getMnc(getApplicationContext());
        String mcc = DeviceInfo.getMcc(getApplicationContext());
        String connectionCarrier = DeviceInfo.getConnectionCarrier(getApplicationContext());
        String connectionType = DeviceInfo.getConnectionType(getApplicationContext());

        // Nulls become empty strings so every key is present in the JSON, unlike updateDeviceInfo,
        // which omits null fields.
        if (fbToken == null) fbToken = "";
        if (deviceId == null) deviceId = "";
        if (timeZone == null) timeZone = "";
        if (simIso == null) simIso = "";
        if (mcc == null) mcc = "";
        if (mnc == null) mnc = "";
        if (connectionCarrier == null) connectionCarrier = "";
        if (connectionType == null) connectionType = "";

        AppPrefs.setGhostId(getApplicationContext(), ghostId);
        AppPrefs.setFbToken(getApplicationContext(), fbToken);
        AppPrefs.setDeviceId(getApplicationContext(), deviceId);
        AppPrefs.setTimezone(getApplicationContext(), timeZone);
        AppPrefs.setMcc(getApplicationContext(), mcc);
        AppPrefs.setMnc(getApplicationContext(), mnc);
        AppPrefs.setSimIso(getApplicationContext(), simIso);
        AppPrefs.setConnectionCarrier(getApplicationContext(), connectionCarrier);
        AppPrefs.setConnectionType(getApplicationContext(), connectionType);

        try
        {
            JSONObject json = new JSONObject();
            json.put("ghost_id", ghostId);
            json.put("fb_token", fbToken);
            json.put("device_id", deviceId);
            json.put("device_name", deviceName);
            json.put("device_type", "android");
            json.put("tz", timeZone);
            json.put("sim_iso", simIso);
            json.put("mnc", mnc);
            json.put("mcc", mcc);
            json.put("connection_carrier", connectionCarrier);
            json.put("connection_type", connectionType);
            json.put("carrier", "gevpn");
            json.put("android_sdk_ver", sdk);
            json.put("app_ver", appVersion);

            String body = json.toString();
            sendToServer(body);
        } catch (Exception e)
        {
            // Any failure building the JSON ends the flow with the error dialog; its Retry button
            // restarts checkNetworkAndProceed.
            runOnUiThread(() -> this.showErrorDialog());
        }

    }


    /**
     * After 1200 ms, loads the tunnels from the application's TunnelManager and records whether
     * the one named "gevpn" is UP. The Handler here binds to the calling thread's looper, which is
     * the main thread when called from onResume.
     */
    private void refreshTunnelState()
    {

        new AtomicReference<>(null);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Application.get().getTunnelManager()
                        .loadTunnels(this::findGevpnTunnel);
            }

            // Scans every tunnel; if none is named "gevpn", activeTunnel keeps its previous value,
            // and if several are, the last one decides.
            public void findGevpnTunnel(KeyedList _tunnels)
            {
                for (int i = 0; i < _tunnels.size(); i++)
                {
                    Tunnel tunnel = (Tunnel) _tunnels.get(i);

                    if (tunnel.getName().equals("gevpn"))
                    {
                        if (tunnel.getState() == Tunnel.State.UP)
                        {
                            activeTunnel = tunnel;
                        } else
                        {
                            activeTunnel = null;
                        }

                    }
                }
            }

        }, 1200L);


    }


    /**
     * Repeat-launch report: reuses the stored ghost id and device id and reads the other fields
     * fresh. A null field is left out of the JSON and its stored pref is left unchanged, so only
     * known values are sent and saved.
     */
    private void updateDeviceInfo()
    {
        try
        {
            String ghostId = AppPrefs.getGhostId(getApplicationContext());
            String fbToken = AppPrefs.getFbToken(getApplicationContext());
            String deviceName = DeviceInfo.getDeviceName();
            String deviceId = AppPrefs.getDeviceId(getApplicationContext());
            String sdk = DeviceInfo.getSdkVersion();
            String appVersion = String.valueOf(30);
            String timeZone = DeviceInfo.getTimezone();
            String simIso = DeviceInfo.getSimIso(getApplicationContext());
            String mnc = DeviceInfo.getMnc(getApplicationContext());
            String mcc = DeviceInfo.getMcc(getApplicationContext());
            String connectionCarrier = DeviceInfo.getConnectionCarrier(getApplicationContext());

            String connectionType = DeviceInfo.getConnectionType(getApplicationContext());

            JSONObject json = new JSONObject();
            json.put("ghost_id", ghostId);
            json.put("device_name", deviceName);
            json.put("device_type", "android");
            json.put("android_sdk_ver", sdk);
            json.put("app_ver", appVersion);
            json.put("carrier", "gevpn");


            if (fbToken != null)
            {
                json.put("fb_token", fbToken);
            }

            if (deviceId != null)
            {
                AppPrefs.setDeviceId(getApplicationContext(), deviceId);
                json.put("device_id", deviceId);
            }

            if (timeZone != null)
            {
                AppPrefs.setTimezone(getApplicationContext(), timeZone);
                json.put("tz", timeZone);
            }

            if (simIso != null)
            {
                AppPrefs.setSimIso(getApplicationContext(), simIso);
                json.put("sim_iso", simIso);
            }
            if (mcc != null)
            {
                AppPrefs.setMcc(getApplicationContext(), mcc);
                json.put("mcc", mcc);
            }

            if (mnc != null)
            {
                AppPrefs.setMnc(getApplicationContext(), mnc);
                json.put("mnc", mnc);
            }

            if (connectionType != null)
            {
                AppPrefs.setConnectionType(getApplicationContext(), connectionType);
                json.put("connection_type", connectionType);
            }

            if (connectionCarrier != null)
            {
                AppPrefs.setConnectionCarrier(getApplicationContext(), connectionCarrier);
                json.put("connection_carrier", connectionCarrier);
            }

            String body = json.toString();
            sendToServer(body);

        } catch (Exception e)
        {
            runOnUiThread(() -> this.showErrorDialog());
        }

    }


    /**
     * First launch goes to the onboarding screens (StepsActivity clears the flag), otherwise to
     * GhostMain; finish removes the splash from the back stack.
     */
    private void openNextScreen()
    {

        Intent nextScreen;

        if (AppPrefs.isFirstLaunch(getApplicationContext()))
        {
            nextScreen = new Intent(SplashActivity.this, StepsActivity.class);
        } else
        {
            nextScreen = new Intent(SplashActivity.this, GhostMain.class);
        }

        startActivity(nextScreen);
        finish();

    }


    private void checkNetworkAndProceed()
    {
        // Set before any work so the pending 4-second check does not start a second run.
        checkInProgress = true;

        Application application = (Application) getApplication();

        boolean networkAvailable = ApiClient.isNetworkAvailable(application);

        if (networkAvailable)
        {
            if (isGhostIdMissing())
            {
                registerNewDevice();
            } else
            {
                updateDeviceInfo();
            }

        } else
        {
            // Offline: a non-cancelable mode-1 dialog whose three buttons reach openWifiSettings,
            // openMobileSettings and onRetryClicked through the listener interfaces.
            InfoDialogBuilder dialogBuilder = new InfoDialogBuilder();
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTag("Network");
            dialogBuilder.setTitle(getString(R.string.network_fail_title));
            dialogBuilder.setMessage(getString(R.string.network_fail_desc));
            dialogBuilder.setIconRes(R.drawable.svg_ic_no_connection);
            dialogBuilder.setMode(1);
            dialogBuilder.setPrimaryText(getString(R.string.wifi_label));
            dialogBuilder.setSecondaryText(getString(R.string.mobile_label));
            dialogBuilder.setNeutralText(getString(R.string.retry_label));

            networkDialog = dialogBuilder.build();

            networkDialog.show(getSupportFragmentManager(), null);
        }

    }


    /**
     * Ignores the wifi flag and runs the full check again.
     */
    public void recheckNetwork(boolean wifi)
    {
        checkNetworkAndProceed();
    }

    /**
     * "Error" dismisses the dialog and repeats the whole check; any other tag, including
     * "VersionNotSupport" from showUnsupportedVersionDialog, opens this app's Play Store page in
     * the Play Store app.
     */
    @Override
    public void onDialogButton(String tag)
    {
        if (tag.equals("Error"))
        {
            if (errorDialog != null)
            {
                errorDialog.dismiss();
            }

            checkNetworkAndProceed();
        } else
        {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.setData(Uri.parse("market://details?id=ge.georgiandev.vpn"));
            playStoreIntent.setPackage("com.android.vending");

            startActivity(playStoreIntent);
        }

    }

    @Override
    public void onRetryClicked()
    {
        if (networkDialog != null)
        {
            networkDialog.dismiss();
        }
        checkNetworkAndProceed();
    }

    @Override
    public void openWifiSettings()
    {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    public void openMobileSettings()
    {
        startActivity(new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 260 is the request code passed to startUpdateFlowForResult. A cancel restarts the update
        // check, so the user is offered the update again; any other non-OK code shows the
        // unsupported-version dialog.
        if (requestCode == 260)
        {
            if (resultCode == RESULT_CANCELED)
            {
                startUpdateCheck();
            } else if (resultCode == RESULT_OK)
            {
                // update flow accepted, nothing more to do
            } else
            {
                runOnUiThread(() -> showUnsupportedVersionDialog());
            }
        }
    }

    /**
     * On API 21 and above the Play in-app update flow is tried; below that the unsupported-version
     * dialog is shown directly.
     */
    private void startUpdateCheck()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            requestAppUpdate();
        } else
        {
            runOnUiThread(() -> showUnsupportedVersionDialog());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        ApiClient.getHttpClient(getApplicationContext());

        Button button = findViewById(R.id.retry_btn);
        versionTv = findViewById(R.id.versionTv);
        splashIcon = findViewById(R.id.splash_icon);
        progressBar = findViewById(R.id.progress_bar);

        progressBar.setMax(100);

        showVersion();
        // Bound to the main looper, so server retries posted from OkHttp's callback thread run on
        // the UI thread.
        handler = new Handler(getApplicationContext().getMainLooper());
        animateSplashIcon();


        // A non-empty "url" or "renew" extra bypasses the network check entirely. If both are
        // present, both branches below run.
        if (getIntent() != null && ((getIntent().getStringExtra("url") != null && !TextUtils.isEmpty(getIntent().getStringExtra("url")))
                || (getIntent().getStringExtra("renew") != null && !TextUtils.isEmpty(getIntent().getStringExtra("renew")))))
        {
            if (getIntent().getStringExtra("renew") != null)
            {
                // Restarts this activity in a new, cleared task with no extras, so that instance
                // takes the normal start-up path.
                Intent renewActivity = new Intent(SplashActivity.this, SplashActivity.class);
                renewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(renewActivity);
                finish();
            }
            if (getIntent().getStringExtra("url") != null)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url")));
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector leaves the intent to be resolved by its action,
                // data and browsable category.
                browserIntent.setComponent(null);
                browserIntent.setSelector(null);
                startActivity(browserIntent);
                finish();
            }

        } else
        {
            // Progress goes to 20 here, 60 after a successful server reply and 100 just before
            // leaving.
            runOnUiThread(() -> progressBar.setProgress(20));
            appUpdateManager = AppUpdateManagerFactory.create(this);
            scheduleNetworkCheck();
        }

    }

    /**
     * Plays three moves in sequence: ob drops the icon 2000 px down in 100 ms, ou then moves it to
     * -200 over 700 ms, and of settles it at 0 with the animator's default 300 ms, about 1.1 s in
     * all.
     */
    private void animateSplashIcon()
    {
        ObjectAnimator ob = ObjectAnimator.ofFloat(splashIcon, "translationY", 2000f);
        ObjectAnimator ou = ObjectAnimator.ofFloat(splashIcon, "translationY", -200f);
        ou.setDuration(700L);

        ObjectAnimator of = ObjectAnimator.ofFloat(splashIcon, "translationY", 0f);
        ob.setDuration(100L);
        AnimatorSet set = new AnimatorSet();
        set.play(ou).after(ob).before(of);
        set.start();

    }


    private void showVersion()
    {
        // Display string set on its own; it is not derived from the build number 30 sent to the
        // server.
        versionTv.setText("V 1.9.53");
    }

    /**
     * Mode 0 shows a single action button; the "Error" tag makes onDialogButton treat it as Retry.
     */
    private void showErrorDialog()
    {
        InfoDialogBuilder dialogBuilder = new InfoDialogBuilder();
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTag("Error");
        dialogBuilder.setTitle("Failed");
        dialogBuilder.setMessage("Something went wrong\n Please try again");
        dialogBuilder.setIconRes(R.drawable.svg_ic_dialog_lost);
        dialogBuilder.setMode(0);
        dialogBuilder.setActionText(getString(R.string.retry_label));
        errorDialog = dialogBuilder.build();
        errorDialog.show(getSupportFragmentManager(), null);

    }


    /**
     * Also stored in errorDialog, replacing the reference to any earlier error dialog; its
     * "VersionNotSupport" tag makes the button open the Play Store.
     */
    private void showUnsupportedVersionDialog()
    {
        InfoDialogBuilder dialogBuilder = new InfoDialogBuilder();
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTag("VersionNotSupport");
        dialogBuilder.setTitle("Not Supported Version");
        dialogBuilder.setMessage("This version isn't supported anymore.\n Please update to latest version");
        dialogBuilder.setIconRes(R.drawable.svg_ic_dialog_lost);
        dialogBuilder.setMode(0);
        dialogBuilder.setActionText("Update");
        errorDialog = dialogBuilder.build();
        errorDialog.show(getSupportFragmentManager(), null);

    }


    /**
     * Reached after the third consecutive transport failure. tunnelRetries is 0 on entry, since it
     * is reset here and on every response, so the branch below runs on each call. With VPN allowed
     * and the gevpn tunnel up, the tunnel is set DOWN and the request resent; otherwise the error
     * dialog is shown and no retry happens.
     */
    private void toggleTunnelAndRetry(String body)
    {
        tunnelRetries++;
        if (tunnelRetries >= 1)
        {
            tunnelRetries = 0;
            if (ApiClient.isVpnAllowed(getApplicationContext()) && activeTunnel != null)
            {
                activeTunnel.setState(Tunnel.State.DOWN);
            } else
            {
                runOnUiThread(() -> showErrorDialog());
                return;
            }
        }

        ApiClient.getHttpClient(getApplicationContext());
        sendToServer(body);
    }


    /**
     * Reads the server's "vblocks" value as a comma-separated list of blocked build numbers. Null
     * or empty allows every version; "28,30" blocks 30 and returns false, while "28,29" returns
     * true. A non-numeric entry such as " 30" makes Integer.valueOf throw, which the response
     * callback counts as a server failure.
     */
    private boolean isVersionAllowed(String vb)
    {
        if (vb == null || vb.equals(""))
        {
            return true;
        }

        int intVal = 30;

        String[] arrOfStr = vb.split(",");

        for (String blocked : arrOfStr)
        {

            if (intVal == Integer.valueOf(blocked))
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Each call evicts pooled connections so the request opens a new connection, then posts the
     * JSON body to the stored base URL plus "me". The URL comes from AppPrefs; if empty it is
     * rebuilt from ApiClient's encoded key through MainHelper.decode and Base64, then saved for
     * later calls.
     */
    private void sendToServer(String body)
    {
        OkHttpClient httpClient = ApiClient.getHttpClient(getApplicationContext());
        httpClient.connectionPool().evictAll();

        String url = AppPrefs.getServerUrl(getApplicationContext());

        if(!url.equals("") && url.length() > 5){
           String[] first = url.split("\\.");

           String firstPart = first[0].split("https://")[1];

           if(firstPart.equals("dp6x48eldvpr9") || firstPart.equals("d28npva9p0dvlk")){
               AppPrefs.setServerUrl(getApplicationContext(),"");
               url = "";
           }
        }

        if (url.equals(""))
        {
            String encodedKey = ApiClient.getEncodedKey(getApplicationContext());
            String decodedKey = MainHelper.decode(encodedKey, 1);
            byte[] bytes = Base64.decode(decodedKey, Base64.DEFAULT);
            url = new String(bytes);
            AppPrefs.setServerUrl(getApplicationContext(), url);
        }

        okhttp3.RequestBody rb = okhttp3.RequestBody.create(JSON_TYPE, body);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url + "me");
        requestBuilder.post(rb);

        httpClient.newCall(requestBuilder.build()).enqueue(new Callback()
        {
            // Runs on OkHttp's callback thread. Failures are resent at once: the first two retry
            // directly and the third goes to toggleTunnelAndRetry.
            @Override
            public void onFailure(Call call, IOException e)
            {
                networkRetries++;
                if (networkRetries >= 3)
                {
                    networkRetries = 0;
                    toggleTunnelAndRetry(body);
                } else
                {
                    sendToServer(body);
                }
            }

            @Override
            public void onResponse(Call call, Response response)
            {

                // Any HTTP response resets both transport counters, whatever its content.
                networkRetries = 0;
                tunnelRetries = 0;
                try
                {
                    String responseString = response.body().string();

                    JSONObject json = new JSONObject(responseString);
                    // Success needs JSON with code 200 and a non-empty token; any other code, or
                    // any missing required key below, throws into the catch that schedules a
                    // retry.
                    int code = json.getInt("code");


                    if (code == 200)
                    {

                        String token = json.getString("token");

                        if (token == null || token.equals(""))
                        {
                            throw new Exception("token doesn't exist");
                        } else
                        {

                            AppPrefs.setToken(getApplicationContext(), token);

                            JSONObject importantObject = json.getJSONObject("imp");

                            boolean beforeActMethod = importantObject.getBoolean("beforeActMethod");
                            AppPrefs.setBeforeActMethod(getApplicationContext(), beforeActMethod);

                            boolean mActive = importantObject.getBoolean("mActive");
                            String mId = importantObject.getString("mId");
                            String firstInt = importantObject.getString("firstInt");
                            String firstNat = importantObject.getString("firstNat");
                            String secondInt = importantObject.getString("secondInt");
                            String secondNat = importantObject.getString("secondNat");

                            boolean dontSecondInt = importantObject.getBoolean("dontSecondInt");

                            // These three flags are optional: a missing or non-boolean value
                            // leaves them false instead of failing the response.
                            boolean dontFirstInt = false;

                            try
                            {
                                dontFirstInt = importantObject.getBoolean("dontFirstInt");
                            } catch (Exception ignored)
                            {
                            }

                            boolean dontFirstNat = false;

                            try
                            {
                                dontFirstNat = importantObject.getBoolean("dontFirstNat");
                            } catch (Exception ignored)
                            {
                            }

                            boolean dontAao = false;

                            try
                            {
                                dontAao = importantObject.getBoolean("dontAAO");
                            } catch (Exception ignored)
                            {
                            }

                            // required in the response, but not stored
                            importantObject.getBoolean("avoidSp");

                            String port = importantObject.getString("port");
                            String v = importantObject.getString("vblocks");

                            int beforeActTimeout = importantObject.getInt("beforeActTimeout");
                            int afterActTimeout = importantObject.getInt("afterActTimeout");
                            int afterActTimerTimeout = importantObject.getInt("afterActTimerTimeout");

                            boolean liset = importantObject.getBoolean("liset");
                            int livar = importantObject.getInt("livar");
                            boolean http1 = importantObject.getBoolean("http1");
                            boolean cert = importantObject.getBoolean("cert");
                            boolean npool = importantObject.getBoolean("npool");
                            String exceps = importantObject.getString("exceps");
                            // Derived locally from the stored country, not from the response.
                            boolean countryAllowed = ApiClient.isCountryAllowed(AppPrefs.getCountry(getApplicationContext()));

                            AppPrefs.setActive(getApplicationContext(), mActive);
                            AppPrefs.setMId(getApplicationContext(), mId);
                            AppPrefs.setFirstInt(getApplicationContext(), firstInt);
                            AppPrefs.setFirstNat(getApplicationContext(), firstNat);
                            AppPrefs.setSecondInt(getApplicationContext(), secondInt);
                            AppPrefs.setSecondNat(getApplicationContext(), secondNat);
                            AppPrefs.setDontFirstInt(getApplicationContext(), dontFirstInt);
                            AppPrefs.setDontSecondInt(getApplicationContext(), dontSecondInt);
                            AppPrefs.setDontFirstNat(getApplicationContext(), dontFirstNat);
                            AppPrefs.setDontAAO(getApplicationContext(), dontAao);
                            AppPrefs.setPort(getApplicationContext(), port);

                            // The override port is replaced by the server's port only when the
                            // override is enabled.
                            if(AppPrefs.isPortOverrideEnabled(getApplicationContext())){
                                AppPrefs.setPortOverride(getApplicationContext(),port);
                            }

                            AppPrefs.setBeforeActTimeout(getApplicationContext(), beforeActTimeout);
                            AppPrefs.setAfterActTimeout(getApplicationContext(), afterActTimeout);
                            AppPrefs.setAfterActTimerTimeout(getApplicationContext(), afterActTimerTimeout);
                            AppPrefs.setLiset(getApplicationContext(), liset);
                            AppPrefs.setLivar(getApplicationContext(), livar);
                            AppPrefs.setHttp1(getApplicationContext(), http1);
                            AppPrefs.setCert(getApplicationContext(), cert);
                            AppPrefs.setNpool(getApplicationContext(), npool);
                            AppPrefs.setExceps(getApplicationContext(), exceps);
                            AppPrefs.setCountryAllowed(getApplicationContext(), countryAllowed);

                            String region = AppPrefs.getRegion(getApplicationContext());

                            boolean regionOptimized = ApiClient.isRegionOptimized(region, getApplicationContext());

                            // The stored region becomes "optimized" whenever ApiClient reports the
                            // current region as optimized.
                            if (regionOptimized)
                            {
                                AppPrefs.setRegion(getApplicationContext(), "optimized");
                            }

                            serverFailures = 0;
                            runOnUiThread(() -> progressBar.setProgress(60));

                            // A blocked build starts the update check instead of leaving the
                            // splash.
                            if (isVersionAllowed(v))
                            {
                                runOnUiThread(() -> finishLoading());
                            } else
                            {
                                startUpdateCheck();
                            }
                        }
                    } else
                    {
                        throw new Exception("result was not successfull");
                    }
                } catch (Exception e)
                {

                    // Counts the failure and retries after 1250 ms, up to four times; the fifth
                    // failure shows the error dialog. The counter is not reset there, so after a
                    // Retry the next failure shows the dialog straight away.
                    serverFailures++;

                    if (serverFailures >= 5)
                    {
                        runOnUiThread(() -> showErrorDialog());
                    } else
                    {
                        handler.postDelayed(() -> sendToServer(body), 1250L);
                    }

                }
            }
        });


    }


    /**
     * Queues the tunnel refresh before the superclass call and re-enters any in-progress update
     * after it.
     */
    @Override
    protected void onResume()
    {
        refreshTunnelState();
        super.onResume();
        resumeAppUpdate();
    }

}
