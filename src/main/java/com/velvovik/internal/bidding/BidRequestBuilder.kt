package com.velvovik.internal.bidding

import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat

/**
 * The request a bidding unit loads its bid with. It copies the size and settings of the request it
 * is bound to, and carries the id of the auction round it bids in. It serves every format, since an
 * adapter loads it through the request type of the bid's format.
 */
internal class BidRequestBuilder(format: AdFormat, casId: String) : BannerAdRequest(format, casId),
    MediationAppOpenAdRequest, MediationInterstitialAdRequest, MediationRewardedAdRequest,
    MediationAdBidRequest {

    /**
     * Empty until the auction round assigns it.
     */
    var auctionId = ""

    override fun onSuccess(ad: MediationScreenAd) {
        // Screen ads of app open, interstitial and rewarded loads take the same path as banner and
        // native ones, with no source.
        onAdLoaded(null, ad)
    }

    // A network that bids on the client side hands over its bid, whose content loads on a win.
    override fun onSuccess(bid: MediationAdBid) {
        onAdLoaded(null, bid)
    }
}
