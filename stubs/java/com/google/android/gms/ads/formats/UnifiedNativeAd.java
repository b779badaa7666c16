// Stand-in for the ad SDK's native ad; not the real code. No ad ever fills here, so nothing
// makes one.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public abstract void destroy();

    public abstract String getCallToAction();

    public abstract String getHeadline();

    public abstract Image getIcon();

    // Records an impression.
    public abstract void k();
}
