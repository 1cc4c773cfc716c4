/*
 * Starts a Bigo native load as soon as it is constructed, with itself as the listener, so results
 * reach the shared callbacks of BigoAdLoaderBase. Loaded ads are wrapped as BigoNativeAdContent
 * and delivered as a native ad.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest

import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.NativeAd
import sg.bigo.ads.api.NativeAdLoader
import sg.bigo.ads.api.NativeAdRequest

internal class BigoNativeAdLoader(
    request: MediationNativeAdRequest
) : BigoAdLoaderBase(request) {

    init {
        val adRequest = NativeAdRequest.Builder()
            .withSlotId(request.unitId)
        val bid = request.bidResponse
        // A bid token is attached only when it is non-empty.
        if (!bid.isNullOrEmpty()) {
            adRequest.withBid(request.bidResponse)
        }
        val adLoader = NativeAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(createExtras(request))
            .build()
        adLoader.loadAd(adRequest.build())
    }

    override fun createAd(ad: Ad): MediationAd {
        return createNativeAd(ad as NativeAd)
    }

    fun createNativeAd(ad: NativeAd): BigoNativeAdContent {
        return BigoNativeAdContent(ad, unitId).also {
            // The content becomes Bigo's interaction listener, so its impression and click
            // callbacks fire.
            ad.setAdInteractionListener(it)
        }
    }

    override fun deliverAd(request: MediationAdUnitRequest, ad: MediationAd) {
        request.forNativeAd().onSuccess(ad as BigoNativeAdContent)
    }
}
