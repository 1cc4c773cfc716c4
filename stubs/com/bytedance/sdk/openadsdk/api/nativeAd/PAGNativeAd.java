// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.nativeAd): a native ad whose assets the app
// renders; shown once its view is on screen, click on a registered view.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.PAGBaseAd;
import com.bytedance.sdk.openadsdk.api.PAGLoadListener;
import com.bytedance.sdk.openadsdk.api.PAGRequest;

import java.util.List;

/**
 * Reports a show once, when the container is attached, or later becomes attached, while a listener
 * is set; a tap on any click or creative view reports a click.
 */
public class PAGNativeAd extends PAGBaseAd {

    private final PAGNativeAdData data = new PAGNativeAdData(context());
    private boolean showed;

    public static void loadAd(String placementId, PAGRequest request, PAGLoadListener<? super PAGNativeAd> listener) {
        load(placementId, request, listener, PAGNativeAd::new);
    }

    public PAGNativeAdData getNativeAdData() {
        return data;
    }

    /**
     * This stub ignores dislikeView.
     */
    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           View dislikeView, PAGNativeAdInteractionListener listener) {
        this.listener = listener;
        View.OnClickListener click = v -> {
            if (this.listener != null) this.listener.onAdClicked();
        };
        for (View view : clickViews) view.setOnClickListener(click);
        for (View view : creativeViews) view.setOnClickListener(click);
        if (container.isAttachedToWindow()) {
            onShowed();
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    onShowed();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void onShowed() {
        if (!showed && listener != null) {
            showed = true;
            listener.onAdShowed();
        }
    }
}
