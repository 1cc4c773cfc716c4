package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat

/**
 * Entry of the Pangle network (source 24): initialises the Pangle SDK with the configured app id
 * and starts the load of each format. The load listener (or, for a bid request, the bid) reports
 * the result to the request itself, so no loader is returned.
 */
class PangleAdapter : MediationAdapterBase(), MediationRtbAdapter {

    /**
     * Client-side bidding stays enabled unless this is set.
     */
    override var isClientRtbDisabled = false

    // Every format PangleBidAd serves can bid (banner, interstitial, rewarded, native, app open).
    override fun supportBidding(): Int =
        0x400 or AdFormat.BANNER.bit or AdFormat.INTERSTITIAL.bit or AdFormat.REWARDED.bit or AdFormat.NATIVE.bit or
            AdFormat.APP_OPEN.bit

    override fun isInitialized(): Boolean = PAGSdk.isInitSuccess()

    override fun initAds(request: MediationMutableInitAdRequest) {
        // Without an app id requireAppID has already failed the request.
        val appId = request.requireAppID() ?: return
        PangleRequestHelper.applyUserData(request)
        PAGSdk.init(request.context, appId) { request.onSuccess() }
    }

    // No bidding token is collected: the endpoint bid is sent with an empty signal.
    override fun collectSignals(request: MediationAdSignalRequest) {
        request.onSuccess("")
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        val adRequest = PAGBannerRequest(PangleRequestHelper.getBannerSize(request)).withBid(request)
        // listenerFor builds the plain listener only when the request is not a bid.
        PAGBannerAd.loadAd(request.unitId, adRequest, listenerFor(request) { PangleBannerLoadListener(request) })
        // The result reaches the request through the listener, so no loader is returned.
        return null
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val adRequest = PAGRequest().withBid(request)
        PAGInterstitialAd.loadAd(request.unitId, adRequest, listenerFor(request) { PangleInterstitialLoadListener(request) })
        return null
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val adRequest = PAGRequest().withBid(request)
        PAGRewardedAd.loadAd(request.unitId, adRequest, listenerFor(request) { PangleRewardedLoadListener(request) })
        return null
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        val adRequest = PAGRequest().withBid(request)
        PAGAppOpenAd.loadAd(request.unitId, adRequest, listenerFor(request) { PangleAppOpenLoadListener(request) })
        return null
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        val adRequest = PAGRequest().withBid(request)
        PAGNativeAd.loadAd(request.unitId, adRequest, listenerFor(request) { PangleNativeAdLoadListener(request) })
        return null
    }

    // A bid request is answered by a bid, which takes the loaded ad of any format.
    private fun <T> listenerFor(
        request: MediationAdUnitRequest,
        plain: () -> PAGLoadListener<in T>
    ): PAGLoadListener<in T> {
        // A bid request gets PangleFormatBid for every format, and [plain] is never called.
        if (request is MediationAdBidRequest) return PangleFormatBid(request)
        return plain()
    }

    // A bid payload is loaded in place of a plain placement request.
    private fun <T : PAGRequest> T.withBid(request: MediationAdUnitRequest): T = apply {
        // A request without a bid response sets adString to null, leaving a plain placement load.
        adString = request.bidResponse
    }
}

/**
 * The bid of one Pangle load; PangleBidAd wraps the loaded ad by its type.
 */
internal class PangleFormatBid(request: MediationAdBidRequest) : PangleBidAd(request)
