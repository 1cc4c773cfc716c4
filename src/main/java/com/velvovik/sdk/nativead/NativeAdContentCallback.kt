package com.velvovik.sdk.nativead

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo

/**
 * Events of native ads; loaded and failed-to-load must be handled, the others are optional.
 */
abstract class NativeAdContentCallback {
    abstract fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo)

    abstract fun onNativeAdFailedToLoad(error: AdError)

    open fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {}

    open fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) {}
}
