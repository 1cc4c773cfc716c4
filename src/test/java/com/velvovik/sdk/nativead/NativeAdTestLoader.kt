package com.velvovik.sdk.nativead

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.screen.ScreenAdTestSdk
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A native loader of the SDK under test whose callback records into [ScreenAdTestSdk.events] and
 * keeps the loaded ads in [ads].
 */
class NativeAdTestLoader(private val sdk: ScreenAdTestSdk) : NativeAdContentCallback() {

    val ads = CopyOnWriteArrayList<NativeAdContent>()
    val loader = CASNativeLoader(sdk.activity, sdk.managerId, this).also {
        it.onImpressionListener = sdk.impressions
    }

    /** Loads [count] ads and waits until they arrive. */
    fun loadAds(count: Int): List<NativeAdContent> {
        loader.load(count)
        sdk.runUntil { ads.size >= count }
        return ads.toList()
    }

    override fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo) {
        ads += nativeAd
        sdk.events += "loaded ${ad.sourceUnitId}"
    }

    override fun onNativeAdFailedToLoad(error: AdError) {
        sdk.events += "load failed ${error.code}"
    }

    override fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {
        sdk.events += "show failed ${error.code}"
    }

    override fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) {
        sdk.events += "clicked"
    }
}
