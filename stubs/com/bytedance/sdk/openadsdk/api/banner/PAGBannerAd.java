// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.banner): a plain banner view; shown once it
// is on screen, click on tap.
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.PAGBaseAd;
import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

/**
 * Draws a plain "Banner ad" text view at the request's dp size times screen density (320x50 at
 * density 2 gives at least 640x100 px), and taps report a click.
 */
public class PAGBannerAd extends PAGBaseAd {

    private final PAGBannerSize size;
    private View bannerView;
    private boolean showed;

    PAGBannerAd(PAGBannerSize size) {
        this.size = size;
    }

    public static void loadAd(String placementId, PAGBannerRequest request, PAGLoadListener<? super PAGBannerAd> listener) {
        load(placementId, request, listener, () -> new PAGBannerAd(request.getSize()));
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        if (bannerView == null) {
            Context context = context();
            float density = context.getResources().getDisplayMetrics().density;
            TextView view = new TextView(context);
            view.setText("Banner ad");
            view.setGravity(Gravity.CENTER);
            view.setMinimumWidth(Math.round(size.getWidth() * density));
            view.setMinimumHeight(Math.round(size.getHeight() * density));
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked();
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // The show is reported once, and only when a listener is set; a view attached
                    // before setAdInteractionListener reports on a later attach.
                    if (!showed && listener != null) {
                        showed = true;
                        listener.onAdShowed();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            bannerView = view;
        }
        return bannerView;
    }
}
