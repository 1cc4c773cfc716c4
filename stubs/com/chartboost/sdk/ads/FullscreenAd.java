// Stands in for Chartboost's ads SDK (com.chartboost.sdk.ads): an interstitial or rewarded ad, shown as a
// full-screen dialog with a Close button in the session's activity.
package com.chartboost.sdk.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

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
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        TextView content = new TextView(activity);
        content.setText(text);
        content.setOnClickListener(v -> callback.onAdClicked(new ClickEvent(adId), null));
        layout.addView(close);
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            this.dialog = null;
            onClosed(adId);
            callback.onAdDismiss(new DismissEvent(adId));
        });
        this.dialog = dialog;
        dialog.show();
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
