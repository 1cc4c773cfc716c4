/*
 * Runs one ad load across a bidding flow and a waterfall, then reports either a single winning ad
 * or a single error to the pending request. loadAd stores the request, raises the price floor and
 * decides on bidding-only mode; startRequest then launches bidding and, if enabled, the waterfall.
 * Each unit completion reaches finishRequest, which waits until every bidding unit is done and the
 * waterfall is exhausted. It then compares the cached floors, notifies the winner and the loser,
 * and delivers the ad. If nothing loaded, a positive priority counter restarts the round instead
 * of reporting failure. The request field is cleared before any result is delivered.
 */
package com.velvovik.internal.mediation

import android.util.Log

import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.bidding.BiddingFlow
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal class MediationRequestController(
    @JvmField val format: AdFormat,
    @JvmField val bidding: BiddingFlow,
    @JvmField val waterfall: Waterfall,
    priority: Int,
    @JvmField val retryWaterfall: Boolean
) : DebugUnit, MediationAdLoaderWork {

    /**
     * This is the pending request. It is nulled once a result or error is delivered, so later
     * completions do not report it again.
     */
    @JvmField
    var request: AdContentRequest? = null

    /**
     * This counts the remaining restart rounds after a failed round. It is consumed by
     * consumePriority.
     */
    @JvmField
    var priority = priority

    @JvmField
    val unitStats = AdapterHolder<Any>(null)

    @JvmField
    var biddingOnly = false

    /**
     * The highest floor applied since the last selection. applyFloor only ever raises it, and
     * finishRequest resets it to 0.
     */
    @JvmField
    var floor = 0.0

    override fun getLogTag(): String =
        request?.logTag ?: format.label

    override fun loadAd(request: MediationAdUnitRequest) {
        // The cast throws ClassCastException for any request that is not an AdContentRequest.
        val request = request as AdContentRequest
        applyFloor(request.floor)
        // Bidding-only mode needs at least one bidding unit and the parameter to be present with
        // any non-null value.
        biddingOnly = bidding.units.size > 0
                && request.getParameter("cas_mediation_bid_only") != null
        if (biddingOnly && CAS.settings.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Request use Bidding Only mode")
        this.request = request
        startRequest()
    }

    fun requestNext() {
        // With retryWaterfall set, startRequest has already started the waterfall, so this path
        // goes straight to the completion check.
        if (!biddingOnly && !retryWaterfall) {
            waterfall.start(this)
        } else {
            finishRequest()
        }
    }

    fun startRequest() {
        if (request == null) return
        // In bidding-only mode, both counters are zeroed, so a failed round is reported at once
        // instead of being restarted.
        if (priority > 0) {
            if (biddingOnly) {
                bidding.priority = 0
                priority = 0
            } else if (CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Begin request with priority $priority")
        }
        // Cached bids and cached waterfall units raise the floor before the new round begins.
        bidding.findBestCached()?.also {
            applyFloor(it.request.floor)
        }

        if (!biddingOnly) {
            waterfall.findCachedUnit()?.also {
                applyFloor(it.request.floor)
            }
            if (retryWaterfall) {
                waterfall.start(this)
            }
        }
        bidding.mediation = this
        // Bidding is posted only when none of its units are still running. This avoids starting a
        // second bidding pass over one that is in progress.
        if (bidding.allUnitsDone()) {
            if (CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", "${bidding.logTag}: Begin request")
            bidding.running = true
            CASHandler.post(bidding)
        }
    }

    /**
     * Checking whether all units have finished loading and whether it is time
     * to complete the loading process.
     */
    fun finishRequest() {
        // This returns while any bidding unit is still loading.
        if (!bidding.allUnitsDone()) {
            if (CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "${bidding.logTag}: Waiting for completion")
            return
        }
        // The waterfall still has units left to try. In bidding-only mode the waterfall is ignored
        // here.
        if (!biddingOnly && waterfall.unitIndex < waterfall.units.size) {
            if (CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "${waterfall.logTag}: Waiting for completion")
            return
        }
        var availableRequest = request
        // The request or its callback is gone, so the request is dropped and reported as a main
        // error instead of being loaded.
        if (availableRequest == null || availableRequest.getLoadCallback() == null) {
            if (CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ad Container is not exist")
            request = null
            availableRequest?.reportMainError(null)
            return
        }

        var win = bidding.findBestCached()
        var lose = if (biddingOnly) null else waterfall.findCachedUnit()
        val winListener: WaterfallListener
        val loseListener: WaterfallListener
        // The waterfall wins only if bidding has nothing cached, or if its cached floor is
        // strictly higher. For example, a bid at 1.2 against a waterfall unit at 1.5 makes the
        // waterfall the winner. At 1.5 against 1.5, bidding wins.
        if (win == null || lose != null && win.request.floor < lose.request.floor) {
            winListener = waterfall
            loseListener = bidding
            // This swaps win and lose, so the former bidding winner becomes the loser.
            win = lose.also { lose = win }
        } else {
            winListener = bidding
            loseListener = waterfall
        }
        // Reset the applied price floor immediately after finding the best ad from the loaded entity units.
        floor = 0.0

        if (win != null) {
            if (CAS.settings.debugMode) Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: Ads status: Loaded"
            )
            // A success uses up the remaining priority at once, whatever its value.
            consumePriority(true)
            val ad = win.resolveAd()
            if (ad == null) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "$logTag: Win unit return null from free ad"
                )
                // This reruns the whole selection against whatever units are still cached.
                return finishRequest()
            }
            lose?.also {
                val adLose = it.ad
                if (CAS.settings.debugMode) Log.println(
                    Log.DEBUG, "CAS.AI", "${loseListener.logTag} > ${
                        if (adLose == null) "null"
                        else if (adLose.sourceId == AdSourceId.CUSTOM) adLose.sourceName
                        else AdNetwork.getDisplayName(adLose.sourceId)
                    }: Loss with \$${AppServices.priceFormat.format(it.request.floor)}"
                )
                loseListener.onUnitLost(win)
            }
            if (CAS.settings.debugMode) Log.println(
                Log.DEBUG,
                "CAS.AI",
                "${winListener.logTag} > ${
                    if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName
                    else AdNetwork.getDisplayName(ad.sourceId)
                }: Won with \$${AppServices.priceFormat.format(ad.costPerMille)}"
            )
            winListener.onUnitWon(win, lose)
            // The request is cleared before the callback. Any re-entrant call therefore finds no
            // request, and an exception thrown by the callback is only logged.
            request = null
            try {
                availableRequest.onAdLoaded(win.request, ad)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "$logTag: On Load success callback failed${ExceptionFormatter.format(e, StringBuilder(": "))}"
                )
            }
            return
        }

        // This picks the error with the highest code across all units. With unit codes 2 and 6 it
        // reports 6, and if no unit has an error it reports code 0.
        var error = AdError(0)
        for (i in bidding.units.indices) {
            val anotherError = bidding.units[i].error
            if (anotherError != null && error.code < anotherError.code)
                error = anotherError
        }
        for (i in waterfall.units.indices) {
            val anotherError = waterfall.units[i].error
            if (anotherError != null && error.code < anotherError.code)
                error = anotherError
        }
        // While priority remains, one round is consumed and the request restarts instead of
        // failing.
        if (consumePriority(false))
            return startRequest()

        if (CAS.settings.debugMode) Log.println(
            Log.DEBUG,
            "CAS.AI",
            "$logTag: Ads status: $error"
        )
        // The field is re-read and cleared before onFailure, so the failure is reported at most
        // once.
        availableRequest = request
        if (availableRequest != null) {
            request = null
            availableRequest.onFailure(error)
        }
    }

    fun notifyUnitEvent(unit: MediationEntry, listener: WaterfallListener) {
        // This does nothing when no handler is registered. Waterfall listeners are reported with
        // 2, and all others with 1.
        val eventHandler = MediationEntry.handlerRef?.get() ?: return
        eventHandler.onEvent(unit, if (listener is Waterfall) 2 else 1)
    }

    /**
     * Every unit of the listener whose source id matches networkID has its ad destroyed, is failed
     * with the error, and is reported to the event handler.
     */
    fun penalizeUnits(listener: WaterfallListener, networkID: Int, error: AdError) {
        for (i in 0 until listener.size()) {
            val unit = listener.getUnit(i)
            if (unit.info.source.id != networkID) continue
            unit.destroyAd()
            unit.failWith(error, true)
            notifyUnitEvent(unit, listener)
            Log.println(
                Log.WARN,
                "CAS.AI",
                "${unit.logTag}: Ad Unit get penalty with error: $error"
            )
        }
    }

    /**
     * With priority 2, a failed round leaves 1 and returns true, and the next leaves 0 and also
     * returns true. After that the method returns false. A force call or a value of 100 jumps
     * straight to 0. On reaching 0, the waterfall start index is reset (unless negative) and
     * bidding priority is zeroed.
     */
    fun consumePriority(force: Boolean): Boolean {
        val priority = priority
        if (priority <= 0) return false

        this.priority =
            if (force || priority == 100) 0
            else priority - 1
        if (this.priority == 0) {
            if (waterfall.startIndex >= 0) waterfall.startIndex = 0
            bidding.priority = 0
        }
        return true
    }

    /**
     * This keeps the maximum. From a floor of 0.5, a floor of 0.3 is ignored and 0.8 is applied.
     */
    fun applyFloor(floor: Double) {
        if (this.floor >= floor) return
        this.floor = floor
        if (CAS.settings.debugMode) Log.println(
            Log.DEBUG,
            "CAS.AI",
            "$logTag: Apply request floor $floor"
        )
    }
}
