package com.velvovik.mediation.bidding

import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

/**
 * Auction result to send to a bidder, with the price and the loss reason; the bidder's HTTP reply
 * comes back to onReceiveHttpResponse.
 */
abstract class AuctionNotice(
    @JvmField val noticeType: Int,
    @JvmField val price: Double,
    @JvmField val reason: Int
) : HttpResponseListener {
    /**
     * The ad the notice is about, if any.
     */
    open fun getAd(): MediationAd? = null

    /**
     * Called with the parsed reply of the bidder.
     */
    open fun response(json: JSONObject?) {}
}
