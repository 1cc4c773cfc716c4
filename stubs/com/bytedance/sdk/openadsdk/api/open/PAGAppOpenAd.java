// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.open): an app open ad, shown full screen.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.PAGBaseAd;
import com.bytedance.sdk.openadsdk.api.PAGLoadListener;
import com.bytedance.sdk.openadsdk.api.PAGRequest;

/**
 * Shows a dialog with the bid markup, else the text "App open ad", instead of a served creative.
 */
public class PAGAppOpenAd extends PAGBaseAd {

    public static void loadAd(String placementId, PAGRequest request, PAGLoadListener<? super PAGAppOpenAd> listener) {
        load(placementId, request, listener, PAGAppOpenAd::new);
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        showFullScreen(activity, "App open ad");
    }
}
