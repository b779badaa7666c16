/*
 * Shows a disconnect confirmation either around a native ad or in a plain layout, and reports to a
 * host that implements DisconnectListener. newInstance hands over the native ad and the
 * interstitial through setters. onViewCreated picks the native layout only when ads are enabled,
 * the shared AdState flag is set and an ad was given. In the native layout the disconnect button
 * acts at once; in the plain layout it may wait up to two seconds on a CountDownTimer for the
 * interstitial to load. Each disconnect path ends in disconnectAndDismiss.
 */
package ge.georgiandev.vpn.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import ge.georgiandev.vpn.R;
import ge.georgiandev.vpn.helpers.AdState;
import ge.georgiandev.vpn.helpers.AppPrefs;

public class DisconnectDialog extends DialogFragment {

    public static final String TAG = DisconnectDialog.class.getSimpleName();

    FrameLayout frameLayout;
    TextView disconnectLabel;

    private UnifiedNativeAd nativeAd;
    private InterstitialAd adLoader;
    /**
     * Held so that a second tap, the tick that sees the ad loaded, and onDetach can cancel it; it
     * stays null until the first timed tap.
     */
    CountDownTimer timer = null;

    private DisconnectListener listener;

    public static DisconnectDialog newInstance(UnifiedNativeAd nativeAd, InterstitialAd loader) {

        // The ad and the loader go into fields, not into the arguments bundle, which is left
        // empty.
        DisconnectDialog frag = new DisconnectDialog();
        Bundle args = new Bundle();
        frag.setNativeAd(nativeAd);
        frag.setAdLoader(loader);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.disconnect_dialog, container);
        return rootView;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // listener stays null when the host does not implement DisconnectListener;
        // disconnectAndDismiss and onAdShown call it without a check, so the host must implement
        // it.
        if (ctx instanceof DisconnectListener) {
            listener = (DisconnectListener) ctx;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling here stops later ticks or onFinish from reaching the listener after it is
        // cleared below.
        if (timer != null)
            timer.cancel();
        listener = null;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ButterKnife.bind(this, v);

        // Ads disabled, no ad given, or the shared flag already cleared by an earlier dialog all
        // lead to the plain layout.
        if (AppPrefs.isAdsEnabled(getContext().getApplicationContext())) {
            if (AdState.nativeAdLoaded && nativeAd != null) {
                showNativeAd();
            } else
                showAdlessLayout();

        } else {
            showAdlessLayout();
        }
    }

    private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView nativeAdView) {
        // The asset views are registered on the ad view before setNativeAd is called at the end of
        // this method.
        nativeAdView.setMediaView((MediaView) nativeAdView.findViewById(R.id.ad_media));
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headliner));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
        // The disconnect button in the ad layout disconnects at once, without the timer that the
        // plain layout uses.
        nativeAdView.findViewById(R.id.disconnect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectAndDismiss();
            }
        });

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        // A missing call to action hides its button with INVISIBLE, which keeps its space, while a
        // missing icon uses GONE, which frees its space.
        if (nativeAd.getCallToAction() == null) {
            nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }


        nativeAdView.setNativeAd(nativeAd);
        // Clearing the shared flag makes the check in onViewCreated fail for later dialogs until
        // the flag is set again.
        AdState.nativeAdLoaded = false;
        // The host hears of the ad once for each native ad populated here.
        onAdShown();
    }

    private void startDisconnectTimer() {
        // A second tap replaces the running timer instead of adding one.
        if (timer != null)
            timer.cancel();

        // Runs for 2000 ms with a tick every 100 ms, so there are at most about 20 checks. It
        // disconnects early on the first tick where adLoader.isLoaded() is true, and otherwise on finish.
        timer = new CountDownTimer(2000, 100) {
            @Override
            public void onTick(long l) {
                if (adLoader != null) {
                    if (adLoader.isLoaded()) {
                        // Cancelling before disconnecting stops onFinish from calling
                        // disconnectAndDismiss a second time.
                        if (timer != null)
                            timer.cancel();
                        disconnectAndDismiss();
                    }
                }
            }

            @Override
            public void onFinish() {
                disconnectAndDismiss();
            }
        };

        timer.start();
    }

    /**
     * The listener is told first, then dismiss() is called.
     */
    private void disconnectAndDismiss() {
        listener.onDisconnectConfirmed();
        dismiss();
    }

    private void showNativeAd() {
        // Inflated with no parent, then placed as the only child of the placeholder after
        // removeAllViews.
        UnifiedNativeAdView nativeAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_disconnect, null);
        populateNativeAd(nativeAd, nativeAdView);
        frameLayout.removeAllViews();
        frameLayout.addView(nativeAdView);
    }

    private void showAdlessLayout() {

        final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.adless_disconnect, null);
        final Button disconnectButton = (Button) layout.findViewById(R.id.disconnect_btn);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With ads enabled and the disconnect ad not skipped, the tap shows progress text
                // and waits on the timer; otherwise it disconnects at once.
                if (AppPrefs.isAdsEnabled(getContext().getApplicationContext())
                        && !AppPrefs.isDisconnectAdSkipped(getContext().getApplicationContext())) {
                    disconnectButton.setText("Disconnecting...");
                    startDisconnectTimer();
                } else
                    disconnectAndDismiss();
            }
        });
        frameLayout.removeAllViews();
        frameLayout.addView(layout);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setAdLoader(InterstitialAd adLoader) {
        this.adLoader = adLoader;
    }

    public void show(FragmentManager manager, String aTag) {

        // commitAllowingStateLoss lets the dialog be added even after the host has saved its
        // state, but such an add is not kept in that saved state.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, aTag);
        ft.commitAllowingStateLoss();
    }

    private void onAdShown() {
        listener.onAdDisplayed();
    }

    /**
     * onAdDisplayed comes from populateNativeAd, and onDisconnectConfirmed comes before each
     * dismiss in disconnectAndDismiss.
     */
    public interface DisconnectListener {
        void onAdDisplayed();

        void onDisconnectConfirmed();
    }
}
