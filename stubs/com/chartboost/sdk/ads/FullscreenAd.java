// Stands in for Chartboost's ads SDK (com.chartboost.sdk.ads): an interstitial or rewarded ad, shown as a
// full-screen dialog with a Close button in the session's activity.
package com.chartboost.sdk.ads;

import android.app.Activity;
import android.app.Dialog;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.velvovik.stubs.AdDialog;

abstract class FullscreenAd implements Ad {

    private final AdCache cache;
    private final DismissibleAdCallback callback;
    private final String text;
    private Dialog dialog;

    FullscreenAd(String location, DismissibleAdCallback callback, String text) {
        this.cache = new AdCache(location, callback);
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void cache() {
        cache.cache();
    }

    @Override
    public void cache(String bidResponse) {
        // The bid payload is ignored here; Chartboost caches the ad the bid names.
        cache.cache();
    }

    @Override
    public void show() {
        String adId = cache.beginShow(dialog != null);
        if (adId == null) return;
        Activity activity = Chartboost.getActivity();
        if (activity == null) {
            callback.onAdShown(new ShowEvent(adId), new ShowError(ShowError.Code.PRESENTATION_FAILURE, null));
            return;
        }
        // A cached ad shows once.
        cache.adId = null;
        dialog = AdDialog.show(activity, text, () -> callback.onAdClicked(new ClickEvent(adId), null), () -> {
            this.dialog = null;
            onClosed(adId);
            callback.onAdDismiss(new DismissEvent(adId));
        });
        callback.onAdShown(new ShowEvent(adId), null);
        callback.onImpressionRecorded(new ImpressionEvent(adId));
    }

    /** The ad was closed; a rewarded ad grants its reward here. */
    void onClosed(String adId) {
    }

    @Override
    public void clearCache() {
        cache.adId = null;
    }
}
