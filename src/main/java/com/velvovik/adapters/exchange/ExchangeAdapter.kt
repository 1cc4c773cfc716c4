package com.velvovik.adapters.exchange

import com.velvovik.adapters.exchange.bridge.ExchangeBannerAd
import com.velvovik.adapters.exchange.bridge.ExchangeNativeAdLoader
import com.velvovik.adapters.exchange.bridge.ExchangeScreenAd
import com.velvovik.adapters.exchange.nativead.NativeAdData
import com.velvovik.adapters.exchange.rendering.bidding.BidMarkup
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import org.json.JSONObject

/**
 * Entry of the SDK's own exchange (source 8), bid only: its units bid through the endpoint of the
 * adapter's "bid_endpoint" setting, and the won markup, macros applied, arrives as the request's
 * bidResponse, rendered by the exchange renderer. It has no SDK to start and no signals to give.
 */
class ExchangeAdapter : MediationAdapterBase() {

    /**
     * Always true: there is no SDK to start.
     */
    override fun isInitialized(): Boolean = true

    /**
     * Init succeeds at once.
     */
    override fun initAds(request: MediationMutableInitAdRequest) = request.onSuccess()

    /**
     * App open is not in the mask, so it never bids here.
     */
    override fun supportBidding(): Int =
        0x400 or AdFormat.BANNER.bit or AdFormat.INTERSTITIAL.bit or AdFormat.REWARDED.bit or AdFormat.NATIVE.bit

    // An empty signal: the base's failure would end each bid before it is sent.
    override fun collectSignals(request: MediationAdSignalRequest) = request.onSuccess("")

    /**
     * The won markup is parsed at load time, before the ad is created.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader =
        ExchangeBannerAd(request, BidMarkup(request.bidResponse))

    /**
     * Interstitial and rewarded share ExchangeScreenAd.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        ExchangeScreenAd(request, BidMarkup(request.bidResponse))

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        ExchangeScreenAd(request, BidMarkup(request.bidResponse))

    // Runs on the IO thread for source 8, where the loader may fetch the native assets.
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader =
        ExchangeNativeAdLoader(request, NativeAdData(JSONObject(request.bidResponse)))
}
