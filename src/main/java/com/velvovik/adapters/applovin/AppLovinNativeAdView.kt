package com.velvovik.adapters.applovin

import android.content.Context
import com.applovin.impl.d3
import com.applovin.impl.mediation.ads.a
import com.applovin.impl.mediation.ads.b
import com.applovin.impl.sdk.k
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

/**
 * Native ad view that owns its own tracker: render drops any previous tracker and creates one for
 * the given ad, and recycle releases and clears it.
 */
internal class AppLovinNativeAdView(nativeBinder: MaxNativeAdViewBinder, context: Context) :
    MaxNativeAdView(nativeBinder, context) {

    private var adViewTracker: b? = null

    override fun getAdViewTracker(): b? {
        return adViewTracker
    }

    override fun render(nativeAd: d3, nativeListener: a.a?, sdk: k?) {
        recycle()
        // When both of the ad's flags are set, the view is left without a tracker, since recycle
        // has already run.
        if (nativeAd.v0().get() && nativeAd.u0().get())
            return
        adViewTracker = b(nativeAd, this, nativeListener, sdk)
    }

    override fun recycle() {
        adViewTracker?.a()
        adViewTracker = null
    }

}
