/*
 * Starts a Bigo splash load as soon as the object is built. The request carries the slot id, the
 * app's logo and name, and any bid payload, and this object is the load listener. createAd wraps
 * the loaded splash in a BigoSplashAd, and deliverAd passes that wrapper to the request's
 * screen-ad callback.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAdRequest

import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.SplashAd
import sg.bigo.ads.api.SplashAdLoader
import sg.bigo.ads.api.SplashAdRequest

internal class BigoSplashAdLoader(request: MediationScreenAdRequest)
    : BigoAdLoaderBase(request) {

    init {
        // The logo is the application's logo resource id, which is 0 when the app declares no
        // logo. The name comes from the request targeting.
        val adRequestBuilder = SplashAdRequest.Builder().withSlotId(request.unitId)
            .withAppLogo(request.context.applicationInfo.logo)
            .withAppName(request.targeting.appName)
        // Null and empty bid payloads are both skipped.
        if (!request.bidResponse.isNullOrEmpty()) {
            adRequestBuilder.withBid(request.bidResponse)
        }

        val adLoaderBuilder = SplashAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(createExtras(request))

        adLoaderBuilder.build().loadAd(adRequestBuilder.build())
    }

    override fun createAd(ad: Ad): MediationAd {
        return BigoSplashAd(ad as SplashAd, unitId)
    }

    override fun deliverAd(request: MediationAdUnitRequest, ad: MediationAd) {
        // Throws ClassCastException for anything not created by createAd.
        ad as BigoSplashAd

        request.forScreenAd().onSuccess(ad)
    }

}
