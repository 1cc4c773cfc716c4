package com.velvovik.adapters.applovin.core

import com.applovin.mediation.nativeAds.MaxNativeAd
import com.velvovik.mediation.MediationNativeAdContent

/**
 * A native ad of this SDK handed to MAX: MAX's assets of the [adContent] it wraps.
 */
internal class AppLovinNativeAd(val adContent: MediationNativeAdContent) : MaxNativeAd(
    adContent.headline, adContent.body, adContent.advertiser, adContent.callToAction
)
