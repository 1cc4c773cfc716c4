package com.velvovik.mediation.core

/**
 * Request for a bid of a network.
 */
interface MediationAdBidRequest : MediationAdUnitRequest {
    /**
     * Reports the bid. Failure goes through MediationAdRequest.onFailure.
     */
    fun onSuccess(bid: MediationAdBid)
}
