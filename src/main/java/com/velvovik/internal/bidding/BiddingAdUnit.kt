/*
 * Wraps one bidding ad source as a mediation entry. requestBid binds the main request and starts
 * the adapter with this unit as its load callback. onAdLoadSuccess then records the bid price as
 * the request floor and marks it valid for five minutes, and isAdCached drops the bid once that
 * time has passed. After the auction, loadAdContent hands the bid its clearing price and starts
 * the content load, while noticeLoss forwards a loss to the bid and clears it. clearAd resets
 * floor, bid response and expiry together with the ad.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.ContentLoadError
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal open class BiddingAdUnit(data: MediationUnitInfo, request: AdContentRequest) :
    BidAdBase(data, BidRequestBuilder(request.format, request.casId)) {

    /**
     * Copies the unit id, unit and adapter from the content request into the builder given to the
     * base class, then binds that request to it.
     */
    init {
        requestBuilder().unitId = request.unitId
        requestBuilder().unit = request.unit
        requestBuilder().adapter = request.adapter
        requestBuilder().bindRequest(request)
    }

    /**
     * The cast holds because the constructor hands a BidRequestBuilder to the base class; it
     * throws ClassCastException if request ever holds another type.
     */
    fun requestBuilder(): BidRequestBuilder = request as BidRequestBuilder

    final override fun getRevenuePrecision(): Int = ad?.revenuePrecision ?: 0

    /**
     * On top of the base check, a bid counts as cached only while expireTimeMillis is zero or
     * still in the future. Once it has expired, the ad listener is told, a bid ad gets a loss
     * notice with reason 102 and no price, and the unit is cleared before false is returned.
     */
    final override fun isAdCached(): Boolean {
        if (!super.isAdCached()) return false
        val expire = expireTimeMillis
        if (expire == 0L || expire > System.currentTimeMillis()) return true
        val ad = ad ?: return false
        ad.listener?.onAdExpired(ad)
        (ad as? MediationAdBid)?.apply {
            // A failure in the loss notice is logged and does not stop the clearing below.
            runCatching {
                noticeLoss(102, 0.0, AdSourceId.UNKNOWN)
            }.onFailure {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "${this@BiddingAdUnit.logTag}: Notice loss on expire${ExceptionFormatter.format(it, StringBuilder(": "))}"
                )
            }
        }
        clearAd()
        return false
    }

    /**
     * Rejects the call when the unit is busy or holds no ad. Otherwise it keeps the higher of the
     * stored and given clearing prices, reports the win in debug mode and hands the ad to the
     * request for loading.
     */
    final override fun loadAdContent(
        request: MediationAdContentRequest, price: Double, networkId: Int
    ) {
        val ad = ad
        if (isBusy() || ad == null) {
            request.onFailure(AdError(0, "Operation Load ad Content not applied"))
            return
        }

        state = 10
        if (clearingPrice < price) {
            clearingPrice = price
            winnerNetworkId = networkId
        }
        // Falls back to 80% of the bid floor when no clearing price is known; for example, floor
        // 2.5 with clearing price 0 and price 0 gives 2.0.
        if (clearingPrice < 0.0001) clearingPrice = this.request.floor * 0.8
        if (CAS.settings.debugMode) {
            val sourceName = if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            val wonPrice = "$" + AppServices.priceFormat.format(this.request.floor)
            val price = "$" + AppServices.priceFormat.format(clearingPrice)
            val network = AdapterRegistry.getByIndex(winnerNetworkId).displayName
            Log.println(
                Log.DEBUG, "CAS.AI", "$logTag > $sourceName: Won notice $wonPrice, clearing price $price from $network"
            )
        }
        // The unit gives up its bid here, so it no longer holds this ad unless the single-ad
        // branch below puts it back.
        expireTimeMillis = 0
        this.ad = null
        var releaseLoader = true

        // A MediationSingleAd stays on the unit with state 11 and is not released at the end; any
        // other ad is released once its load has been handed off.
        if (ad is MediationSingleAd) {
            state = 11
            releaseLoader = false
            this.ad = ad
        }
        // Smart cast so the request can be given the unit info, posted and used as a load target;
        // a request of another type throws here.
        request as AdContentRequest
        request.unit = info
        if (ad is MediationAdBid) {
            // Any earlier job of the request is cancelled before it is posted to CASHandler again.
            request.cancelJob()
            CASHandler.post(50_000, request)

            // A loader ad reports the start of loading to the request's callback before the
            // content load. Exceptions from the adapter reach the request as a ContentLoadError.
            try {
                val loader = ad as? MediationAdLoader
                if (loader != null) {
                    request.getLoadCallback()?.onAdLoadBegin(request, loader)
                }
                ad.loadAdContent(request, clearingPrice, winnerNetworkId)
            } catch (error: Throwable) {
                request.onFailure(ContentLoadError("Load ad content exception", error))
            }
        } else {
            // An ad that is not a bid is handed to the request as already loaded.
            request.onAdLoaded(null, ad)
        }
        // Runs last because clearAd resets the floor that the clearing price and the debug log
        // read above.
        if (releaseLoader) clearAd()
    }

    /**
     * Forwards a loss to the held bid ad and clears the unit. Non-bid ads are ignored, and a busy
     * unit only logs in debug mode.
     */
    final override fun noticeLoss(reason: Int, price: Double, networkId: Int) {
        val ad = ad as? MediationAdBid ?: return
        if (isBusy()) {
            if (CAS.settings.debugMode)
                Log.println(
                    Log.DEBUG, "CAS.AI", "$logTag: Operation Notice Loss not applied"
                )
            return
        }

        // Losses with reason 100 or above are skipped while the bid has not expired, so the bid
        // stays cached for a later auction. CAS_EXCHANGE and LIFTOFF_MONETIZE sources get the loss
        // whatever the expiry.
        if (reason >= 100
            && expireTimeMillis != 0L
            && info.source.id != AdSourceId.CAS_EXCHANGE
            && info.source.id != AdSourceId.LIFTOFF_MONETIZE
            && expireTimeMillis >= System.currentTimeMillis()
        ) return

        if (CAS.settings.debugMode) {
            val sourceName = if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            val network = AdapterRegistry.getByIndex(networkId).displayName
            val wonPrice = "$" + AppServices.priceFormat.format(price)
            Log.println(
                Log.DEBUG, "CAS.AI", "$logTag > $sourceName: Loss notice reason $reason, won $network:$wonPrice"
            )
        }
        // An exception from the bid's notice is only logged, so clearAd still runs.
        runCatching {
            ad.noticeLoss(reason, price, networkId)
        }.onFailure {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Loss notice${ExceptionFormatter.format(it, StringBuilder(": "))}")
        }
        clearAd()
    }

    /**
     * Takes the loaded ad's costPerMille as this unit's floor. A zero or negative price is
     * replaced by the cpm configured for this format. That value comes from the first config unit
     * with the same source whose label ends in Bid, at that unit's index, and the ad is then
     * marked with cas_bid_unknown and revenue precision 3. If no such cpm is found, the unit fails
     * with reason 9.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        val costPerMille = ad.costPerMille
        this.request.floor = costPerMille
        if (costPerMille <= 0.0) {
            val networkId = ad.sourceId
            val format = request.format
            MainAdapterRegistry.findAdapter(request.casId)?.initServices?.let { initService ->
                val unit = initService.config.units.withIndex().find { (index, unit) ->
                    unit.source.id == networkId && unit.label.endsWith("Bid")
                            && initService.config.cpmByFormat[format.value]?.getOrNull(index) != null
                }
                if (unit != null) {
                    // The non-null assertion holds because find only accepts an index whose cpm
                    // entry exists.
                    val cpm = initService.config.cpmByFormat[format.value]!![unit.index]
                    val sourceName = if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                    Log.println(
                        Log.WARN, "CAS.AI", "$logTag > $sourceName: Loaded encrypted price so used predefined value $cpm"
                    )
                    ad.costPerMille = cpm.toDouble()
                    ad.revenuePrecision = 3
                    this.request.floor = ad.costPerMille
                    ad.extras?.setParameter("cas_bid_unknown", 1)
                }
            }
            if (this.request.floor <= 0.0) {
                failWithReason(9)
                return
            }
        }

        val bid = ad as? MediationAdBid
        // A missing bid response is stored as Not Used rather than null.
        this.request.bidResponse = bid?.bidResponse ?: "Not Used"
        // Set price for 5 min
        expireTimeMillis = System.currentTimeMillis() + 300_000

        super.onAdLoadSuccess(request, ad)
    }

    final override fun setRevenuePrecision(precision: Int) {
        ad?.revenuePrecision = precision
    }

    /**
     * Resets the price state together with the ad, so a cleared unit reports floor 0, no bid
     * response and no expiry.
     */
    final override fun clearAd() {
        request.apply {
            bidResponse = null
            floor = 0.0
        }
        expireTimeMillis = 0L
        super.clearAd()
    }

    /**
     * Stores the auction id and floor on every call, even while a request is already running. Only
     * when state is not 10 does it drop the old adapter and ad, set state 10, rebind to the main
     * request and start adapter initialization.
     */
    override fun requestBid(mainRequest: AdContentRequest, auctionId: String, floor: Double) {
        (request as BidRequestBuilder).apply {
            this.auctionId = auctionId
            this.floor = floor
            bidResponse = null
        }

        if (state == 10) return
        adapter = null
        ad = null
        state = 10
        request.bindRequest(mainRequest)
        request.apply {
            // Receive the ad load callbacks on this unit.
            setLoadCallback(this@BiddingAdUnit)
            initializeAdapter()
        }
    }
}
