// Stands in for AppLovin MAX's internals (com.applovin.impl.mediation.ads.b): the view tracker of a rendered native
// ad; counts its impression once and the clicks on its asset views.
package com.applovin.impl.mediation.ads;

import android.view.View;

import com.applovin.impl.d3;
import com.applovin.impl.sdk.k;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

public class b {

    private final MaxNativeAdView view;

    public b(d3 ad, MaxNativeAdView view, a.a listener, k sdk) {
        this.view = view;
        if (listener == null) return;
        for (View asset : view.getAssetViews()) {
            asset.setOnClickListener(v -> listener.onAdClicked(ad));
        }
        if (!ad.v0().getAndSet(true)) listener.onAdImpression(ad);
    }

    /** Releases the views. */
    public void a() {
        for (View asset : view.getAssetViews()) {
            asset.setOnClickListener(null);
        }
    }
}
