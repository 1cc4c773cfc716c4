package com.velvovik.sdk.screen

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

/**
 * Events of a fullscreen ad; every method does nothing unless overridden.
 */
abstract class ScreenAdContentCallback {
    open fun onAdLoaded(ad: AdContentInfo) {}

    /**
     * Failures carry only the format, since no AdContentInfo exists for them.
     */
    open fun onAdFailedToLoad(format: AdFormat, error: AdError) {}

    open fun onAdShowed(ad: AdContentInfo) {}

    open fun onAdFailedToShow(format: AdFormat, error: AdError) {}

    open fun onAdClicked(ad: AdContentInfo) {}

    open fun onAdDismissed(ad: AdContentInfo) {}
}
