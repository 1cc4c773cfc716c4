// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.interstitial): an interstitial ad, shown full screen.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.PAGBaseAd;
import com.bytedance.sdk.openadsdk.api.PAGLoadListener;
import com.bytedance.sdk.openadsdk.api.PAGRequest;

/**
 * Shows a dialog with the bid markup, else the text "Interstitial ad", instead of a served
 * creative.
 */
public class PAGInterstitialAd extends PAGBaseAd {

    public static void loadAd(String placementId, PAGRequest request, PAGLoadListener<? super PAGInterstitialAd> listener) {
        load(placementId, request, listener, PAGInterstitialAd::new);
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        showFullScreen(activity, "Interstitial ad");
    }
}
