package com.velvovik.mediation.bidding

import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd

/**
 * Bidding unit an adapter creates in MediationAdapter.initBidding.
 */
interface BiddingUnit : DebugUnit {
    /**
     * Either value may be null, so callers check both before use.
     */
    val activeAd: MediationAd?

    val bid: BidResponse?

    fun sendNotice(notice: AuctionNotice)
}
