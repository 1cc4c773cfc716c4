package com.velvovik.adapters.chartboost

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Mediation
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat

/**
 * Entry of the Chartboost network (source 3): starts the Chartboost session with the configured
 * app id and creates one ChartboostAd per banner, interstitial or rewarded load; the ad starts
 * caching when it is constructed.
 */
class ChartboostAdapter : MediationAdapterBase() {

    // The mediation every Chartboost ad is requested for.
    private val mediation = Mediation("CAS", CAS.getSDKVersion(), CAS.getSDKVersion())

    // ChartboostAd loads a bid for a banner (MREC and leaderboard included), interstitial or rewarded.
    override fun supportBidding(): Int =
        0x400 or AdFormat.BANNER.bit or AdFormat.INTERSTITIAL.bit or AdFormat.REWARDED.bit

    /**
     * The state is Chartboost's own session state.
     */
    override fun isInitialized(): Boolean = Chartboost.isSdkStarted()

    /**
     * Success comes only from the start callback.
     */
    override fun initAds(request: MediationMutableInitAdRequest) {
        // Without an app id requireAppID has already failed the request.
        val appId = request.requireAppID() ?: return
        // Chartboost shows its full-screen ads in the activity it knows of.
        Chartboost.startWithAppId(request.uiContext ?: request.context, appId) { request.onSuccess() }
    }

    // No bidding token is collected: the endpoint bid is sent with an empty signal.
    override fun collectSignals(request: MediationAdSignalRequest) {
        request.onSuccess("")
    }

    /**
     * All three formats share one ChartboostAd class and one Mediation instance; the request type
     * decides the format.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader =
        ChartboostAd(request, mediation)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        ChartboostAd(request, mediation)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        ChartboostAd(request, mediation)
}
