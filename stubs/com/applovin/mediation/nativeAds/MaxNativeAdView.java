// Stands in for AppLovin MAX (com.applovin.mediation.nativeAds): the view a native MAX ad renders into; it holds
// the app's layout, and rendering attaches a view tracker.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.impl.d3;
import com.applovin.impl.mediation.ads.a;
import com.applovin.impl.mediation.ads.b;
import com.applovin.impl.sdk.k;

import java.util.ArrayList;
import java.util.List;

public class MaxNativeAdView extends FrameLayout {

    private final MaxNativeAdViewBinder binder;
    private b adViewTracker;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        addView(binder.mainView);
    }

    public b getAdViewTracker() {
        return adViewTracker;
    }

    public void render(d3 nativeAd, a.a nativeListener, k sdk) {
        recycle();
        adViewTracker = new b(nativeAd, this, nativeListener, sdk);
    }

    public void recycle() {
        if (adViewTracker != null) adViewTracker.a();
        adViewTracker = null;
    }

    /** The asset views the binder names. */
    public List<View> getAssetViews() {
        List<View> views = new ArrayList<>();
        for (int id : binder.assetViewIds) {
            View view = id == -1 ? null : findViewById(id);
            if (view != null) views.add(view);
        }
        return views;
    }
}
