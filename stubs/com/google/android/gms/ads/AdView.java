// Stands in for Google Mobile Ads (com.google.android.gms.ads): a banner view that loads an ad unit into itself: the mediated ad's view, or Google's own plain banner (impression once it is on screen, click on tap).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener listener = new AdListener() {
    };
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * In this stub the size can be set again; the real AdView throws IllegalStateException on a
     * second set.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * This stub does not check that the ad unit id and size were set; the real AdView throws
     * IllegalStateException when loadAd runs without them.
     */
    public void loadAd(AdRequest request) {
        MediationHost.load(getContext(), adUnitId, request, MediationHost.BANNER, null, new MediationHost.Fill() {
            @Override
            public Object fill(Object mediatedAd, ResponseInfo info) {
                responseInfo = info;
                removeAllViews();
                addView(mediatedAd != null
                        ? ((com.google.android.gms.ads.mediation.MediationBannerAd) mediatedAd).getView()
                        : ownBanner());
                listener.onAdLoaded();
                return new MediationHost.Relay(listener);
            }

            @Override
            public void fail(LoadAdError error) {
                listener.onAdFailedToLoad(error);
            }
        });
    }

    private View ownBanner() {
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(getContext());
        view.setText("Google banner ad");
        view.setGravity(Gravity.CENTER);
        view.setMinimumWidth(Math.round(adSize.getWidth() * density));
        view.setMinimumHeight(Math.round(adSize.getHeight() * density));
        view.setOnClickListener(v -> listener.onAdClicked());
        view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            private boolean impressed;

            @Override
            public void onViewAttachedToWindow(View v) {
                v.post(() -> {
                    if (!impressed && v.isAttachedToWindow()) {
                        impressed = true;
                        listener.onAdImpression();
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }

    public void destroy() {
        removeAllViews();
    }
}
