package com.velvovik.adapters.facebook

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider

/**
 * Entry of Audience Network (source 9): initialises its SDK, gives the bidder token as signals and
 * creates the ad of each format it serves; every ad starts loading when it is constructed. The
 * placement ids carry the app, so no app id is needed.
 */
class FacebookAdapter : MediationAdapterBase() {

    /**
     * The state is Audience Network's own.
     */
    override fun isInitialized(): Boolean = AudienceNetworkAds.isInitialized()

    override fun initAds(request: MediationMutableInitAdRequest) {
        // Success comes only from the init callback.
        AudienceNetworkAds.initialize(request.context) { request.onSuccess() }
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        // The bidder token is read with the request's context and sent as the signal.
        request.onSuccess(BidderTokenProvider.getBidderToken(request.context))
    }

    /**
     * Only interstitial, rewarded and native loaders are given here.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        FacebookInterstitialAd(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        FacebookRewardedAd(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader =
        FacebookNativeAd(request)
}
