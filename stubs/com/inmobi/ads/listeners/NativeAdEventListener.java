// Stands in for InMobi's ads SDK (com.inmobi.ads.listeners): native ad events; apps override the ones they need.
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

public abstract class NativeAdEventListener {

    public void onAdLoadSucceeded(InMobiNative ad, AdMetaInfo info) {
    }

    public void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status) {
    }

    public void onAdClicked(InMobiNative ad) {
    }

    public void onAdImpression(InMobiNative ad) {
    }

    /** The ad opened content over the app. */
    public void onAdFullScreenDisplayed(InMobiNative ad) {
    }

    /** The content opened over the app was closed. */
    public void onAdFullScreenDismissed(InMobiNative ad) {
    }
}
