/*
 * Runs one bidding round over a fixed set of units for a mediation controller. run first checks
 * its preconditions; when one fails it clears running and asks the controller for the next step,
 * unless AppServices postpones the flow. Otherwise it reuses cached bids that fit the request and
 * calls requestBid on the other units, all under one auction id. Units report back through the
 * WaterfallListener callbacks, and each result passes its floor to the controller. The controller
 * moves on once running is false and no unit is in state 10, while onUnitWon and onUnitLost send
 * loss notices and set the winner's clearing price.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.mediation.MediationEntry
import com.velvovik.internal.mediation.MediationRequestController
import com.velvovik.internal.mediation.WaterfallListener
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.UUID

internal class BiddingFlow(@JvmField val units: Array<BidAdBase>, @JvmField var priority: Int) : WaterfallListener,
    Runnable {

    /**
     * Controller that drives this flow; run and onUnitResult do nothing while it is null.
     */
    @JvmField
    var mediation: MediationRequestController? = null

    /**
     * While true, allUnitsDone reports false, so a unit result that arrives during run cannot end
     * the round early.
     */
    @JvmField
    var running = false

    /**
     * Each unit reports its results back to this flow.
     */
    init {
        for (unit in units) unit.attachWaterfall(this)
    }

    override fun getLogTag(): String {
        return (mediation?.logTag ?: "Unlinked") + " > Bidding"
    }

    override fun run() {
        val mediation = mediation ?: return

        val request = mediation.request
        if (request == null) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Skipped with no load params")
            }
            running = false
            mediation.requestNext()
        } else if (units.isEmpty()) {
            if (CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Skip empty request")
            running = false
            mediation.requestNext()
        } else if (priority != mediation.priority) {
            if (CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Skip low priority request")
            running = false
            mediation.requestNext()
        } else if (request is MediationBannerAdRequest &&
            request.adSizeId == 3
        ) {
            if (CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Skipped with no support THIN size banner")
            running = false
            mediation.requestNext()
        } else if (AppServices.isPostponed(this)) {
            if (CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Flow was postponed")
        } else {
            // One auction id is shared by every unit requested in this pass.
            val auctionId = UUID.randomUUID().toString()
            for (unit in units) {
                if (unit.isBusy()) {
                    // Unit is already requesting bid
                    continue
                }

                // A cached bid is reused only if the new request can handle the unit's request;
                // otherwise it is cleared and a fresh bid is requested below.
                if (unit.isAdCached) {
                    if (request.canHandle(unit.request)) {
                        val ad = unit.ad
                        if (CAS.settings.debugMode) {
                            val network = if (ad == null) "null"
                            else if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                            val price = "$" + AppServices.priceFormat.format(unit.request.floor)
                            Log.println(
                                Log.DEBUG, "CAS.AI", "${unit.logTag} > $network: Cached Bid $price"
                            )
                        }
                        // Reuse the bid already cached by the unit.
                        mediation.notifyUnitEvent(unit, this)
                        // Its floor reaches the controller before later units in this loop read
                        // mediation.floor for their own requests.
                        mediation.applyFloor(unit.request.floor)
                        continue
                    } else {
                        // Unit already have bid ad cached, but ad size is mismatch requested size.
                        if (CAS.settings.debugMode) Log.println(
                            Log.DEBUG, "CAS.AI",
                            "${unit.logTag}: The ad will be destroyed due to a change in the requested ad size."
                        )
                        unit.clearAd()
                    }
                }

                // Request to get the bid price and load the ad from the ad source.
                unit.requestBid(request, auctionId, mediation.floor)
                mediation.notifyUnitEvent(unit, this)
            }

            // Clearing running first lets allUnitsDone succeed when every unit was reused or
            // finished during the loop.
            running = false
            if (allUnitsDone()) {
                mediation.requestNext()
            }
        }
    }

    /**
     * Returns the cached unit with the highest floor. On a tie the later unit wins, because a held
     * best is replaced unless it is strictly higher; floors 1.0, 2.0, 2.0 pick the third unit.
     */
    fun findBestCached(): MediationEntry? {
        var best: MediationEntry? = null
        for (entry in units) {
            if (entry.isAdCached) {
                if (best == null || !(best.request.floor > entry.request.floor)) {
                    best = entry
                }
            }
        }
        return best
    }

    /**
     * True only when running is false and no unit is in state 10; an empty unit array counts as
     * done.
     */
    fun allUnitsDone(): Boolean {
        if (running) return false
        for (unit in units) {
            if (unit.state == 10) {
                return false
            }
        }
        return true
    }

    /**
     * Each result is reported and its floor applied. The round is finished only after the last
     * pending unit reports, and that step is posted to CASHandler rather than run inline.
     */
    override fun onUnitResult(task: MediationEntry, animateBlock: Boolean) {
        val mediation = mediation ?: return
        mediation.notifyUnitEvent(task, this)
        mediation.applyFloor(task.request.floor)
        if (allUnitsDone()) {
            CASHandler.post {
                finishWithPrice(mediation, task)
            }
        }
    }

    /**
     * Sends reason 103 with the winner's floor and source to every unit of this flow.
     */
    override fun onUnitLost(winner: MediationEntry) {
        val wonPrice = winner.request.floor
        val sourceId = winner.sourceId
        for (unit in units) {
            unit.noticeLoss(103, wonPrice, sourceId)
        }
    }

    override fun getUnit(index: Int): MediationEntry {
        return units[index]
    }

    override fun size(): Int {
        return units.size
    }

    /**
     * The clearing price is the highest floor among the runner-up and the other cached units,
     * together with the source of that bid, and each of those units gets a reason 102 loss notice.
     * For example, a runner-up at 1.5 and another cached unit at 1.8 give clearing price 1.8 from
     * that unit's source. With no runner-up and no other cached unit, it stays 0.0 with UNKNOWN.
     */
    override fun onUnitWon(winner: MediationEntry, runnerUp: MediationEntry?) {
        winner as BidAdBase
        var clearingPrice = 0.0
        var clearingSourceId = AdSourceId.UNKNOWN
        if (runnerUp != null) {
            clearingPrice = runnerUp.request.floor
            runnerUp.ad?.let {
                clearingSourceId = it.sourceId
            }
        }
        for (unit in units) {
            if (unit != winner && unit.isAdCached) {
                val price = unit.request.floor
                if (clearingPrice < price) {
                    clearingPrice = price
                    clearingSourceId = unit.sourceId
                }
                unit.noticeLoss(
                    102,
                    winner.request.floor,
                    winner.sourceId
                )
            }
        }
        winner.winnerNetworkId = clearingSourceId
        winner.clearingPrice = clearingPrice
    }

    companion object {
        /**
         * Applies the entry's floor before asking the controller for the next step.
         */
        fun finishWithPrice(mediation: MediationRequestController, entry: MediationEntry) {
            mediation.applyFloor(entry.request.floor)
            mediation.requestNext()
        }
    }
}
