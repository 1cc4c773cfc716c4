// Stands in for Meta's Audience Network SDK (com.facebook.ads): loading and lifetime every stand-in ad shares.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

abstract class BaseAd implements Ad {

    /** A loaded ad may be shown for one hour. */
    static final long LIFETIME_MS = 60 * 60 * 1000L;

    final Context context;
    final String placementId;
    AdListener listener;
    private long loadedAt = -1;
    private boolean used;

    BaseAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public void setExtraHints(String hints) {
    }

    /** Fills the ad with the plain creative, or reports the pending test failure, on the main thread. */
    void load(LoadAdConfig<?> config) {
        listener = config.listener;
        AdError error = AudienceNetworkAds.isInitialized()
                ? AudienceNetworkAds.takeLoadError()
                : new AdError(AdError.INTERNAL_ERROR_CODE, "Audience Network SDK is not initialized");
        // No network request is made here, unlike the real SDK.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (error != null) {
                listener.onError(this, error);
            } else {
                loadedAt = SystemClock.elapsedRealtime();
                used = false;
                listener.onAdLoaded(this);
            }
        });
    }

    /** Marks the ad as used, so it cannot be shown again. */
    void markUsed() {
        used = true;
    }

    @Override
    public boolean isAdInvalidated() {
        return loadedAt < 0 || used || SystemClock.elapsedRealtime() - loadedAt >= LIFETIME_MS;
    }

    @Override
    public void destroy() {
        listener = null;
        used = true;
    }
}
