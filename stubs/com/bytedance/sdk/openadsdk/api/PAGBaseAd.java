// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api): what every stand-in ad shares (extra info,
// client bidding, the load answered on the main thread, the ad of a bid's markup, the full-screen dialog with a Close
// button).
package com.bytedance.sdk.openadsdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import com.velvovik.stubs.AdDialog;

public abstract class PAGBaseAd implements PangleAd, PAGClientBidding {

    private static final AtomicInteger creatives = new AtomicInteger();

    private final Map<String, Object> extraInfo = new HashMap<>();
    private Dialog dialog;
    protected PAGAdInteractionListener listener;
    /** The bid markup the ad was loaded from, shown as its content; null for a placement's own ad. */
    protected String markup;

    @Override
    public Object getExtraInfo(String key) {
        return extraInfo.get(key);
    }

    // The stand-in has no ad server to tell the auction outcome to, so it records it for tests.
    @Override
    public void win(Double price) {
        PAGSdk.notices.add("win " + price);
    }

    @Override
    public void loss(Double price, String reason, String winner) {
        PAGSdk.notices.add("loss " + price + " " + reason + " " + winner);
    }

    /** Fills the load with a new ad of [factory], or fails it, on the main thread. */
    protected static <T extends PAGBaseAd> void load(
            String placementId, PAGRequest request, PAGLoadListener<? super T> listener, Supplier<T> factory) {
        Object[] error = PAGSdk.isInitSuccess()
                ? PAGSdk.takeLoadError()
                : new Object[]{PAGSdk.ERROR_NOT_INITIALIZED, "Pangle SDK is not initialized"};
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                listener.onError((Integer) error[0], (String) error[1]);
                return;
            }
            T ad = factory.get();
            ((PAGBaseAd) ad).markup = request.getAdString();
            Map<String, Object> extraInfo = ((PAGBaseAd) ad).extraInfo;
            extraInfo.put("tag_id", placementId + "-" + creatives.incrementAndGet());
            Double price = PAGSdk.bidPrice(placementId);
            if (price != null) extraInfo.put("price", price);
            listener.onAdLoaded(ad);
        });
    }

    protected static Context context() {
        return PAGSdk.getContext();
    }

    /** Shows the ad as a full-screen dialog: a Close button above the ad text, which is clickable. */
    protected void showFullScreen(Activity activity, String text) {
        if (activity == null) {
            Log.w("PAGSdk", "No activity to show the ad in");
            return;
        }
        dialog = AdDialog.show(activity, markup != null ? markup : text, () -> {
            if (listener != null) listener.onAdClicked();
        }, () -> {
            this.dialog = null;
            onClosed();
        });
        if (listener != null) listener.onAdShowed();
    }

    /** The full-screen ad was closed. */
    protected void onClosed() {
        if (listener != null) listener.onAdDismissed();
    }

    public void destroy() {
        listener = null;
        if (dialog != null) dialog.dismiss();
    }
}
