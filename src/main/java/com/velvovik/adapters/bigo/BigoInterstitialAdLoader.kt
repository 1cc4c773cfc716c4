/*
 * Starts a Bigo interstitial load as soon as the object is built. The request carries the slot id
 * and any bid payload, and this object is the load listener. createAd wraps the loaded Bigo ad in
 * a BigoInterstitialAd, and deliverAd passes that wrapper to the request's screen-ad callback.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAdRequest

import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

internal class BigoInterstitialAdLoader(request: MediationScreenAdRequest)
    : BigoAdLoaderBase(request) {

    init {
        val adRequestBuilder = InterstitialAdRequest.Builder().withSlotId(request.unitId)
        // Null and empty bid payloads are both skipped.
        if (!request.bidResponse.isNullOrEmpty()) {
            adRequestBuilder.withBid(request.bidResponse)
        }

        val adLoaderBuilder = InterstitialAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(createExtras(request))

        adLoaderBuilder.build().loadAd(adRequestBuilder.build())
    }

    override fun createAd(ad: Ad): MediationAd {
        return BigoInterstitialAd(ad as InterstitialAd, unitId)
    }

    override fun deliverAd(request: MediationAdUnitRequest, ad: MediationAd) {
        // Throws ClassCastException for anything not created by createAd.
        ad as BigoInterstitialAd

        request.forScreenAd().onSuccess(ad)
    }

}
