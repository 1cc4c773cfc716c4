/*
 * Starts a Bigo banner load as soon as the object is built. init builds a slot request sized from
 * adSizeId, adds any bid payload, and loads with this object as the load listener. createAd wraps
 * the Bigo ad, and deliverAd passes it to the request's banner callback.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest

import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

internal class BigoBannerAdLoader(request: MediationBannerAdRequest)
    : BigoAdLoaderBase(request) {

    init {
        val adRequestBuilder = BannerAdRequest.Builder().withSlotId(request.unitId)
            .withAdSizes(
                if (request.adSizeId == 2) {
                    AdSize.MEDIUM_RECTANGLE
                } else {
                    AdSize.BANNER
                }
            )
        // Null and empty bid payloads are both skipped, which leaves a plain slot load.
        if (!request.bidResponse.isNullOrEmpty()) {
            adRequestBuilder.withBid(request.bidResponse)
        }

        val adLoaderBuilder = BannerAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(createExtras(request))

        adLoaderBuilder.build().loadAd(adRequestBuilder.build())
    }

    override fun createAd(ad: Ad): MediationAd {
        return BigoBannerAd(ad as BannerAd, unitId)
    }

    override fun deliverAd(request: MediationAdUnitRequest, ad: MediationAd) {
        // Throws ClassCastException for anything not created by createAd.
        ad as BigoBannerAd

        request.forBannerAd().onSuccess(ad)
    }

}
