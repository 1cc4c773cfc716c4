/*
 * Loads one MAX native ad for a native request and turns it into content that the request
 * receives. Construction registers this object as both the native and the revenue listener and
 * starts the load at once, so the callbacks below can only come after init has run. The content
 * field links later click and revenue callbacks to the wrapped ad.
 */
package com.velvovik.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.velvovik.adapters.applovin.core.AppLovinAdapterHub
import com.velvovik.adapters.applovin.core.AppLovinAdapterHub.applyMaxAdData
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest

/**
 * Starts the MAX native load of the unit as soon as it is constructed; the loaded ad becomes an
 * AppLovinNativeAdContent, whose clicks and paid impressions reach its listener.
 */
internal class AppLovinNativeAdLoader(
    private val request: MediationNativeAdRequest
) : MediationAdLoader, MaxNativeAdListener, MaxAdRevenueListener {

    val nativeAdService = MaxNativeAdLoader(request.unitId, request.context)

    private var content: AppLovinNativeAdContent? = null

    init {
        nativeAdService.setNativeAdListener(this)
        nativeAdService.setRevenueListener(this)
        nativeAdService.loadAd()
    }

    override fun onNativeAdLoaded(adView: MaxNativeAdView?, ad: MaxAd) {
        val content = AppLovinNativeAdContent(ad.nativeAd!!, ad, this)
        content.applyMaxAdData(ad, null, request)
        // Stored before onSuccess, so a click or revenue callback that arrives after the success
        // finds the content.
        this.content = content
        request.forNativeAd().onSuccess(content)
    }

    override fun onNativeAdLoadFailed(ad: MaxAd, error: MaxError) {
        AppLovinAdapterHub.onAdLoadFailed(request, ad, AppLovinAdHelper.toAdError(error))
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        content?.let { it.listener?.onAdClicked(it) }
    }

    /**
     * A paid revenue event is reported as the impression of the content. Until loading succeeds,
     * content is null and the event is dropped.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        content?.let { it.listener?.onAdImpression(it) }
    }
}
