/*
 * Keeps the auction outcome for a bidding mediation entry: the clearing price, the winning
 * network, the expiry time and the extras. The MediationAdBid accessors mostly read or write
 * fields of the shared content request. Subclasses supply requestBid, and a rejected bid goes
 * through failWithReason.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.mediation.MediationEntry
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import com.velvovik.sdk.AdSourceId

internal abstract class BidAdBase(
    data: MediationUnitInfo,
    request: AdContentRequest
) : MediationEntry(data, request), MediationAdBid {

    var clearingPrice = 0.0
    var parameters: MediationParameters? = null
    var expireTimeMillis = 0L
    var winnerNetworkId = 33
    /**
     * Holds the listener only through a WeakReference, so getListener returns null once the
     * listener has been collected.
     */
    val listenerRef = AdapterHolder<MediationAdListener>(null)

    override fun isExpired(): Boolean = !isAdCached()

    final override fun getBidResponse(): String? = request.bidResponse

    override fun getCreativeId(): String? = ad?.creativeId

    final override fun getExtras(): MediationParameters? = parameters

    final override fun getListener(): MediationAdListener? =
        listenerRef.reference?.get()

    final override fun getUnitId(): String = request.unitId

    override fun setCreativeId(value: String?) {
        ad?.creativeId = value
    }

    final override fun setExtras(value: MediationParameters?) {
        parameters = value
    }

    final override fun setListener(value: MediationAdListener?) {
        listenerRef.reference = if (value != null) WeakReference(value) else null
    }

    final override fun setUnitId(value: String) {
        request.unitId = value
    }

    /**
     * Turns a rejection code into text (9 gives "Missing bid price", 5 gives "Invalid bid with
     * reason 5"). It then sends a loss notice with zero price and an unknown winner before
     * reporting the load failure with error code 0.
     */
    fun failWithReason(reason: Int) {
        val reasonText = when (reason) {
            3 -> "Invalid Bid response"
            7 -> "Missing ad markup"
            9 -> "Missing bid price"
            10 -> "Missing minimum data, or invalid currency"
            else -> "Invalid bid with reason $reason"
        }
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Failed: $reasonText")
        }
        state = 2
        noticeLoss(reason, 0.0, AdSourceId.UNKNOWN)
        onAdLoadFailure(request, AdError(0, reasonText))
    }

    /**
     * Returns this entry only while its ad is still cached, otherwise null.
     */
    final override fun resolveAd(): MediationAd? = if (isAdCached()) this else null

    final override fun getPenaltySeconds(): Int {
        return info.source.loadParams().getIntParameter("bid_penalty_sec", 0)
    }

    abstract fun requestBid(mainRequest: AdContentRequest, auctionId: String, price: Double)
}
