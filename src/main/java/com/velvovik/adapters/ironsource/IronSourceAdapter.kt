package com.velvovik.adapters.ironsource

import com.velvovik.adapters.ironsource.demand.IronSourceAdListener
import com.velvovik.adapters.ironsource.demand.IronSourceBannerAd
import com.velvovik.adapters.ironsource.demand.IronSourceDemandOnlyBannerAd
import com.velvovik.adapters.ironsource.demand.IronSourceInterstitialAd
import com.velvovik.adapters.ironsource.demand.IronSourceRewardedAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener

/**
 * Entry of IronSource (source 14): initialises LevelPlay with the configured app key and loads
 * interstitial, rewarded and banner ads: from a bid response through the bidding API, for Core
 * units through LevelPlay (where this SDK can serve as the custom network), and for waterfall
 * units through the demand-only instances.
 */
class IronSourceAdapter : MediationAdapterBase() {

    override fun isInitialized(): Boolean = LevelPlay.isInitialized()

    override fun initAds(request: MediationMutableInitAdRequest) {
        // Without an app key requireAppID has already failed the request.
        val appKey = request.requireAppID() ?: return
        LevelPlay.init(request.context, appKey, object : LevelPlayInitListener {
            override fun onInitSuccess() = request.onSuccess()

            // LevelPlay's init error is mapped to a CAS AdError.
            override fun onInitFailed(error: LevelPlayInitError) =
                request.onFailure(IronSourceAdMapper.fromLevelPlayInitError(error))
        })
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val bidResponse = request.bidResponse
        // A bid response wins over the unit label, so a "Core" unit with a bid loads through the
        // bidding API.
        return when {
            bidResponse != null -> IronSourceInterstitialAd(request, bidResponse)
            // The "Core" prefix is matched case-sensitively.
            request.unitLabel.startsWith("Core") -> InterstitialAdWrapper(request)
            else -> IronSourceAdListener.loadAd(request)
        }
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val bidResponse = request.bidResponse
        return when {
            bidResponse != null -> IronSourceRewardedAd(request, bidResponse)
            request.unitLabel.startsWith("Core") -> RewardedAdWrapper(request)
            else -> IronSourceAdListener.loadAd(request)
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        val bidResponse = request.bidResponse
        return when {
            bidResponse != null -> IronSourceBannerAd(request, bidResponse)
            request.unitLabel.startsWith("Core") -> LevelPlayBannerAd(request)
            else -> {
                // A demand-only banner needs an activity; without one the request has failed.
                val activity = request.requireUIContext() ?: return null
                // The demand-only banner reports its result to the request from its own callbacks.
                IronSourceDemandOnlyBannerAd(request, activity)
                // No loader is returned for a demand-only banner.
                null
            }
        }
    }
}
