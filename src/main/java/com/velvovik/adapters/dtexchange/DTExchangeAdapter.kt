package com.velvovik.adapters.dtexchange

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/**
 * Entry of the DT Exchange network (source 11): initialises the DT Exchange SDK with the
 * configured app id; banners load into an InneractiveBannerAd, interstitial and rewarded ads into
 * an InneractiveScreenAd, each starting its request when it is constructed.
 */
class DTExchangeAdapter : MediationAdapterBase() {

    /**
     * The state is DT Exchange's own.
     */
    override fun isInitialized(): Boolean = InneractiveAdManager.isInitialized()

    override fun initAds(request: MediationMutableInitAdRequest) {
        // Without an app id requireAppID has already failed the request.
        val appId = request.requireAppID() ?: return
        // Success is reported from the init callback, not when initialize returns.
        InneractiveAdManager.initialize(request.context, appId) { request.onSuccess() }
    }

    /**
     * Banners use InneractiveBannerAd; interstitial and rewarded share InneractiveScreenAd.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader =
        InneractiveBannerAd(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        InneractiveScreenAd(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        InneractiveScreenAd(request)
}
