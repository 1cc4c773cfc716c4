package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdContentRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Bidding unit of an adapter that bids through its own BiddingUnit (MediationAdapter.initBidding).
 * The bid is loaded through the adapter like any client-side bid, on the wrapper's own request, so
 * its format can differ from the unit request's. A loaded ad with no price takes the price of the
 * unit's bid.
 */
internal class BiddingUnitWrapper(
    @JvmField val biddingUnit: BiddingUnit,
    request: AdContentRequest
) : BiddingAdUnit(requireNotNull(request.unit), request) {

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // Only a price of zero or below is replaced. A price the network reports is kept, and with
        // no unit bid the ad stays as it is.
        if (ad.costPerMille <= 0.0) {
            biddingUnit.bid?.let { ad.costPerMille = it.price }
        }
        // The price is settled before the base class handles the ad.
        super.onAdLoadSuccess(request, ad)
    }
}
