/*
 * Handles one Pangle bidding load and the auction steps after it. handleLoadedAd takes the SDK's
 * ad once. If the request already carries a bid response, the ad is priced at the floor and
 * delivered at once. Otherwise the ad's price extra becomes the bid, the ad is kept, and this
 * object is returned as the bid. loadAdContent later reports a win and delivers the kept ad,
 * noticeLoss reports a loss, and destroy drops the ad.
 */
package com.velvovik.adapters.pangle

import android.util.Log
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import java.util.Locale

abstract class PangleBidAd(
    bidRequest: MediationAdBidRequest
) : MediationAdBase(AdSourceId.PANGLE, ""),
    PAGLoadListener<Any?>, MediationAdBid {

    /**
     * Nulled by the first load result or error, so only one outcome reaches the request.
     */
    private var bidRequest: MediationAdBidRequest? = bidRequest
    /**
     * Set only on the price path of handleLoadedAd; loadAdContent, noticeLoss and isExpired depend
     * on it.
     */
    private var pangleAd: PangleAd? = null

    fun handleLoadedAd(pangleAd: PangleAd?) {
        val request = bidRequest ?: return
        bidRequest = null
        if (pangleAd == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }

        PangleRequestHelper.reportAdLoaded(request, pangleAd)
        // With a bid response, a floor of 1.5 gives costPerMille 1.5, and the ad is delivered
        // without waiting for an auction.
        if (request.bidResponse != null) {
            costPerMille = request.floor
            revenuePrecision = 1
            deliverAd(request, pangleAd)
            return
        }
        // The extra may be any Number, so 2 and 2.0 both become 2.0. A missing or non-numeric
        // value leaves the price null and falls through to the failure below.
        val price = pangleAd.getExtraInfo("price") as? Number
        val priceValue = price?.toDouble()
        if (priceValue != null) {
            costPerMille = priceValue
            revenuePrecision = 1
            this.pangleAd = pangleAd
            // The tag_id extra, as text, becomes the creative id that deliverAd later copies onto
            // the wrapper.
            creativeId = pangleAd.getExtraInfo("tag_id")?.toString()
            request.onSuccess(this)
            return
        }
        request.onFailure(AdError(10, "Not bidding placement"))
    }

    override fun onAdLoaded(ad: Any?) {
        // A null result passes the cast and ends as a no-fill in handleLoadedAd.
        handleLoadedAd(ad as PangleAd?)
    }

    final override fun onError(code: Int, message: String?) {
        PangleRequestHelper.reportError(bidRequest, code, message)
        bidRequest = null
    }

    final override fun getBidResponse(): String {
        return "Not used"
    }

    /**
     * Picks the wrapper by runtime type and copies this bid's creative id, precision and price
     * onto it. The request is narrowed to its banner, screen or native form for onSuccess. Any
     * other ad type fails the request.
     */
    private fun deliverAd(request: MediationAdUnitRequest, pangleAd: PangleAd) {
        when (pangleAd) {
            is PAGBannerAd -> {
                val bannerAd = PangleBannerAd(pangleAd, request.unitId)
                bannerAd.creativeId = creativeId
                bannerAd.revenuePrecision = revenuePrecision
                bannerAd.costPerMille = costPerMille
                request.forBannerAd().onSuccess(bannerAd)
            }
            is PAGInterstitialAd -> {
                val interstitialAd = PangleInterstitialAd(pangleAd, request.unitId)
                interstitialAd.creativeId = creativeId
                interstitialAd.revenuePrecision = revenuePrecision
                interstitialAd.costPerMille = costPerMille
                request.forScreenAd().onSuccess(interstitialAd)
            }
            is PAGRewardedAd -> {
                val rewardedAd = PangleRewardedAd(pangleAd, request.unitId)
                rewardedAd.creativeId = creativeId
                rewardedAd.revenuePrecision = revenuePrecision
                rewardedAd.costPerMille = costPerMille
                request.forScreenAd().onSuccess(rewardedAd)
            }
            is PAGAppOpenAd -> {
                val appOpenAd = PangleAppOpenScreenAd(pangleAd, request.unitId)
                appOpenAd.creativeId = creativeId
                appOpenAd.revenuePrecision = revenuePrecision
                appOpenAd.costPerMille = costPerMille
                request.forScreenAd().onSuccess(appOpenAd)
            }
            is PAGNativeAd -> {
                val nativeAd = PangleNativeAdContent(pangleAd, request.unitId)
                nativeAd.creativeId = creativeId
                nativeAd.revenuePrecision = revenuePrecision
                nativeAd.costPerMille = costPerMille
                request.forNativeAd().onSuccess(nativeAd)
            }
            else -> {
                request.onFailure(
                    AdError(
                        10,
                        "Loaded not supported ad type " + pangleAd.javaClass
                    )
                )
            }
        }
    }

    /**
     * Runs after this bid wins. A kept ad is reported to Pangle as won at the given price before
     * delivery; with no kept ad, as after destroy, the request fails.
     */
    final override fun loadAdContent(request: MediationAdContentRequest, price: Double, networkId: Int) {
        val pangleAd = pangleAd
        if (pangleAd == null) {
            request.onFailure(AdError(0, "Bid client is null"))
        } else {
            (pangleAd as PAGClientBidding).win(price)
            deliverAd(request, pangleAd)
        }
    }

    final override fun noticeLoss(lossReason: Int, winningPrice: Double, sourceNetworkId: Int) {
        val pangleAd = pangleAd
        if (pangleAd == null) {
            Log.e("CAS.AI", "Pangle Bid client is null")
            return
        }
        // Four networks get fixed short names. Any other id uses its display name in lower case,
        // so "Xyz Ads" becomes "xyz ads".
        var source = when (sourceNetworkId) {
            AdSourceId.GOOGLE_ADS -> "admob"
            AdSourceId.APPLOVIN -> "applovin"
            AdSourceId.IRONSOURCE -> "is"
            AdSourceId.AUDIENCE_NETWORK -> "fan"
            else -> AdNetwork.getDisplayName(sourceNetworkId).lowercase(Locale.ENGLISH)
        }
        // 102 and 103 both become "102", 100 and 2 keep their value, and any other code, such as
        // 5, becomes "1".
        var reason = when (lossReason) {
            100 -> "100"
            102, 103 -> "102"
            2 -> "2"
            else -> "1"
        }
        (pangleAd as PAGClientBidding).loss(winningPrice, reason, source)
    }

    final override fun isExpired(): Boolean {
        // A bid with no kept ad, whether never stored or cleared by destroy, counts as expired.
        return super.isExpired() || pangleAd == null
    }

    override fun destroy() {
        super.destroy()
        // Clearing the ad makes isExpired true and sends later loadAdContent calls to the failure
        // branch.
        pangleAd = null
    }
}
