// Stands in for AppLovin MAX's internals (com.applovin.impl.mediation.ads.a): the native ad loader of a MAX ad unit,
// with its view tracker's listener nested as a.a. Written in Kotlin because Java cannot declare a nested type with
// the name of the class around it. Loads a plain native ad, answered on the main thread, unless a test failed the
// next load; renders it into a MaxNativeAdView, whose tracker's impression pays the revenue and whose clicks are
// reported.
package com.applovin.impl.mediation.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.impl.d3
import com.applovin.impl.mediation.MaxErrorImpl
import com.applovin.impl.y2
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk

open class a(private val adUnitId: String, private val context: Context) {

    /** The view tracker's listener. */
    interface a {
        fun onAdImpression(ad: d3)

        fun onAdClicked(ad: d3)
    }

    private var nativeAdListener: MaxNativeAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null

    private val trackerListener = object : a {
        override fun onAdImpression(ad: d3) {
            revenueListener?.onAdRevenuePaid(ad)
        }

        override fun onAdClicked(ad: d3) {
            nativeAdListener?.onNativeAdClicked(ad)
        }
    }

    fun setNativeAdListener(listener: MaxNativeAdListener?) {
        nativeAdListener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun loadAd() {
        val code = AppLovinSdk.takeLoadError()
        Handler(Looper.getMainLooper()).post {
            if (code != 0) {
                nativeAdListener?.onNativeAdLoadFailed(
                    y2(adUnitId, null, null, null, 0.0, "", emptyList()),
                    MaxErrorImpl(code, if (code == 204) "No Fill" else "Load failed")
                )
            } else {
                val name = AppLovinSdk.getNetworkName()
                nativeAdListener?.onNativeAdLoaded(
                    null, d3(
                        adUnitId, name, AppLovinSdk.getNetworkPlacement(),
                        "com.applovin.mediation.adapters.${name}MediationAdapter",
                        AppLovinSdk.getRevenue(), AppLovinSdk.getRevenuePrecision(), listOf(name),
                        MaxNativeAd("Native ad", "A plain native ad", name, "Open")
                    )
                )
            }
        }
    }

    /** Renders the ad into the view, which tracks its impression and clicks. */
    fun render(view: MaxNativeAdView, ad: MaxAd): Boolean {
        view.render(ad as d3, trackerListener, AppLovinSdk.getInstance(context).a())
        return true
    }

    fun destroy(ad: MaxAd) {
        (ad as d3).u0().set(true)
    }
}
