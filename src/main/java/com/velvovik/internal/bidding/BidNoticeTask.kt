/*
 * Holds one auction notice for a bidding unit and sends it when run. run does nothing without a
 * unit, and dispatchNotice does nothing when the unit has no bid; otherwise it passes itself to
 * the unit's sendNotice. HTTP replies reach response as parsed JSON, or as a JSON built from the
 * error and status code when the body does not parse. response only logs them, at verbose level in
 * debug mode.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.http.HttpResponse
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

class BidNoticeTask(
    noticeType: Int,
    price: Double,
    reason: Int,
    @JvmField val unit: BiddingUnit?
) : AuctionNotice(noticeType, price, reason), Runnable {

    override fun getAd(): MediationAd? {
        return unit?.activeAd
    }

    override fun onReceiveHttpResponse(httpResponse: HttpResponse) {
        response(httpResponse.parseJson() ?: JSONObject()
            .put("error", httpResponse.error.toString())
            .put("code", httpResponse.statusCode))
    }

    override fun response(json: JSONObject?) {
        unit ?: return
        if (json == null || !CAS.settings.debugMode) return
        Log.println(Log.VERBOSE, "CAS.AI", "${unit.logTag}: Notice response: $json")
    }

    override fun run() {
        unit ?: return

        dispatchNotice(unit)
    }

    fun dispatchNotice(unit: BiddingUnit) {
        runCatching {
            // This return sits inside an inline runCatching block, so it leaves dispatchNotice
            // itself and produces no failure response for a missing bid.
            if (unit.bid == null) return
            unit.sendNotice(this)
        }.onFailure {
            response(JSONObject().put("error", it.toString()))
        }
    }
}
