// Stand-in for the ad SDK's full-screen ad; not the real code. There is no ad network here, so it
// never loads and never shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Reports the failure to the listener on the main looper.
     */
    public void loadAd(AdRequest request) {
        AdLoader.postNoFill(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    // There is never an ad to show.
    public void show() {
    }
}
