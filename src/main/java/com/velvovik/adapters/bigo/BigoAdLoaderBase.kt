/*
 * Loads one Bigo ad for a mediation request and reports it as a bid or as a finished ad. A
 * subclass starts the load and supplies createAd and deliverAd. Bigo then calls onAdLoaded or
 * onError, and each answers the pending request once. For a bid request, the ad and its AdBid are
 * kept until noticeLoss or loadAdContent reports the auction result to Bigo; on a win,
 * loadAdContent also delivers the stored ad.
 */
package com.velvovik.adapters.bigo

import android.util.Log

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.AdBid
import sg.bigo.ads.api.AdLoadListener

internal abstract class BigoAdLoaderBase(
    request: MediationAdUnitRequest
) : MediationAdBase(), AdLoadListener, MediationAdBid, MediationAdLoader {

    private var bidResponse: String? = null

    final override fun getBidResponse(): String? = bidResponse

    private var adBid: AdBid? = null
    /**
     * Held until the first load callback answers it and null afterwards, so later callbacks answer
     * no request.
     */
    private var pendingRequest: MediationAdUnitRequest? = request
    private var mediationAd: MediationAd? = null

    final override fun isExpired(): Boolean {
        // A missing ad counts as expired, because null != false is true. So nothing is valid
        // before onAdLoaded or after destroy.
        return super.isExpired() || mediationAd?.isExpired() != false
    }

    final override fun onAdLoaded(ad: Ad) {
        val request = pendingRequest
        val bid = ad.bid?.price
        // The ad is accepted when a request is pending and either Bigo gave a bid price or the
        // request is not a bid request. An unpriced ad for a bid request falls to the else branch.
        if (request != null && (bid != null || request !is MediationAdBidRequest)) {
            bidResponse = "Not used"
            adBid = ad.bid
            val mediationAd = createAd(ad)
            this.mediationAd = mediationAd
            val price: Double
            // A Bigo price is used with precision 1. Otherwise the floor is used with precision 2,
            // so no bid and a floor of 1.5 gives costPerMille 1.5 at precision 2.
            if (bid != null) {
                revenuePrecision = 1
                price = bid
            } else {
                revenuePrecision = 2
                price = request.floor
            }
            costPerMille = price
            creativeId = ad.creativeId
            mediationAd.apply {
                creativeId = this@BigoAdLoaderBase.creativeId
                revenuePrecision = this@BigoAdLoaderBase.revenuePrecision
                costPerMille = this@BigoAdLoaderBase.costPerMille
            }
            // A bid request gets this loader as its bid and waits for noticeLoss or loadAdContent.
            // Other requests get the ad directly.
            if (request is MediationAdBidRequest) request.onSuccess(this)
            else deliverAd(request, mediationAd)
            pendingRequest = null
        } else {
            // Reached when no request is pending or a bid request got an unpriced ad. The ad is
            // destroyed, and only a bid request is logged and failed.
            try {
                ad.destroy()
            } catch (e: Throwable) {
                (request as? MediationAdBidRequest)?.let {
                    Log.println(
                        Log.WARN,
                        "CAS.AI",
                        it.logTag + ": Destroy ad failed" + ": " + Log.getStackTraceString(e)
                    )
                }
            }
            (request as? MediationAdBidRequest)?.onFailure(
                AdError(10, "Not bidding placement")
            )
        }
    }

    final override fun onError(error: sg.bigo.ads.api.AdError) {
        // Once the request is cleared, a late onAdLoaded destroys its ad instead of answering
        // again.
        pendingRequest?.onFailure(error.toCASError())
        pendingRequest = null
    }

    abstract fun createAd(ad: Ad): MediationAd

    abstract fun deliverAd(request: MediationAdUnitRequest, ad: MediationAd)

    final override fun noticeLoss(lossReason: Int, price: Double, winnerSource: Int) {
        val bidClient = adBid
        if (bidClient == null) {
            Log.e("CAS.AI", "Bigo Bid client is null")
        } else {
            // Loss reason code reported to Bigo
            val reason = when (lossReason) {
                // For example, loss reason 102 is sent as 101, and any code outside 100-103 is
                // sent as 1.
                100 -> 100
                101, 102, 103 -> 101
                else -> 1
            }
            bidClient.notifyLoss(price, mapNetworkName(winnerSource), reason)
        }
    }

    final override fun loadAdContent(
        request: MediationAdContentRequest,
        winPrice: Double,
        winnerId: Int
    ) {
        val bidClient = adBid
        // Both the bid and the ad are held only after an accepted load and before destroy.
        if (bidClient == null) {
            request.onFailure(AdError(0, "Bid client is null"))
            return
        }
        val ad = mediationAd
        if (ad == null) {
            request.onFailure(AdError(0, "Bid Ad is null"))
            return
        }
        // The win is reported to Bigo before the stored ad goes to the content request.
        bidClient.notifyWin(winPrice, mapNetworkName(winnerId))
        deliverAd(request, ad)
    }

    // Winner network name reported to Bigo for a CAS network id
    private fun mapNetworkName(adNetwork: Int): String? {
        return when (adNetwork) {
            AdSourceId.APPLOVIN -> "Applovin"
            AdSourceId.IRONSOURCE -> "ironSource"
            AdSourceId.LIFTOFF_MONETIZE -> "Liftoff"
            // A custom source is reported with no name, and unlisted ids use the library display
            // name.
            AdSourceId.CUSTOM -> null
            else -> AdNetwork.getDisplayName(adNetwork)
        }
    }

    override fun destroy() {
        super.destroy()
        // After this, noticeLoss only logs an error and loadAdContent fails.
        adBid = null
        mediationAd = null
    }
}
