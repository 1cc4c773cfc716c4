/*
 * Loads one Google banner for the mediation request as soon as the object is built: the init block
 * sets the AdView's unit and size, registers the load object as its listener and starts the load.
 * When Google reports the load, the AdView's response info is applied and the request succeeds
 * with this ad. createView later hands out that same AdView with the request's layout.
 */
package com.velvovik.adapters.google

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdSourceId
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * A Google banner of one unit in its AdView, loading when constructed.
 */
internal class GoogleBannerAd(private val request: MediationBannerAdRequest) :
    MediationAdBase(AdSourceId.GOOGLE_ADS, request.unitId), MediationBannerAd, MediationAdLoader {

    /**
     * Declared before adView, but onAdLoaded can only run after loadAd in the init block, and by
     * then adView is set.
     */
    private val load = object : GoogleLoad(this, request) {
        override fun onAdLoaded() {
            applyResponse(adView.responseInfo)
            request.onSuccess(this@GoogleBannerAd)
        }
    }

    private val adView = AdView(request.context)

    init {
        adView.setAdUnitId(request.unitId)
        adView.setAdSize(AdSize(request.adSize.width, request.adSize.height))
        adView.setAdListener(load)
        adView.loadAd(load.adRequest)
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        adView.layoutParams = request.createAdLayout()
        return adView
    }

    override fun destroy() {
        super.destroy()
        adView.destroy()
        load.destroy()
    }
}
