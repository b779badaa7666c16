// Stand-in for the ad SDK's native ad; not the real code. No ad ever fills here, so nothing
// makes one.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable a();
    }

    // Destroys the ad.
    public abstract void a();

    // The call to action text.
    public abstract String d();

    // The headline.
    public abstract String e();

    // The icon.
    public abstract Image f();

    // Records an impression.
    public abstract void k();
}
