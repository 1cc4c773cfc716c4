/*
 * Steps through an ordered array of MediationEntry units for a MediationRequestController until
 * one holds a cached ad that fits the controller's request, or until no units remain. start links
 * the controller, chooses where to resume and posts run through CASHandler. run skips units,
 * reports a usable cached ad, or starts one load and returns. onUnitResult moves past a failed
 * unit and posts run again, so the walk advances as a chain of posted steps. A unitIndex equal to
 * units.size means the waterfall is idle.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal class Waterfall(
    @JvmField val units: Array<MediationEntry>,
    noLock: Boolean
) : Runnable, WaterfallListener {

    override fun getLogTag(): String =
        (controller?.logTag ?: "Unlinked") + " > Waterfall"

    @JvmField
    var controller: MediationRequestController? = null
    /**
     * A value of -1 turns off position tracking; start then always resumes at -1 / 2, which is 0
     * in integer division.
     */
    @JvmField
    var startIndex = if (noLock) 0 else -1
    /**
     * Starting at units.size marks the waterfall idle, so the first start goes through the resume
     * branch.
     */
    @JvmField
    var unitIndex = units.size


    init {
        for (unit in units) {
            unit.attachWaterfall(this)
        }
    }

    override fun run() {
        val controller = controller ?: return
        // A postponed run leaves unitIndex unchanged, so a later post continues from the same
        // unit.
        if (AppServices.isPostponed(this)) {
            if (CAS.settings.debugMode) {
                Log.v("CAS.AI", "$logTag: Request was postponed")
            }
            return
        }
        val priority = controller.priority
        val floor = controller.floor
        val mainRequest = controller.request
        if (mainRequest == null) {
            if (CAS.settings.debugMode) {
                Log.d("CAS.AI", "$logTag: Skipped with no load params")
            }
            logState(controller)
            return
        }

        unit@ while (unitIndex < units.size) {
            val unit = units[unitIndex]
            // Units below the controller's priority level are passed over without being loaded.
            if (unit.info.lvl < priority) {
                unitIndex++
                continue
            }
            // The walk stops at the first unit priced under the controller's floor: with a floor
            // of 2.0, a unit at 1.5 ends the request and later units are not tried.
            if (floor > 0.0 && unit.request.floor < floor) {
                if (CAS.settings.debugMode) {
                    Log.d("CAS.AI", "$logTag: Skipped with floor $floor")
                }
                break
            }
            // Unit is still loading - wait for its result
            if (unit.state == 10) return

            if (unit.isSkipped) {
                unitIndex++
                continue@unit
            }
            // A cached ad that the current request cannot handle is destroyed and then reloaded in
            // the same step.
            if (unit.isAdCached) {
                if (mainRequest.canHandle(unit.request)) {
                    controller.notifyUnitEvent(unit, this)
                    controller.applyFloor(unit.request.floor)

                    // Unit completed
                    if (startIndex >= 0) {
                        // With tracking on, the winning position is kept: a win at index 6 makes
                        // the next walk resume at 3.
                        startIndex = unitIndex
                    }
                    break
                }
                if (CAS.settings.debugMode) {
                    Log.d(
                        "CAS.AI", "${unit.logTag}: The ad will be destroyed due " +
                                "to a change in the requested ad size."
                    )
                }
                unit.destroyAd()
            }
            // Request new Ad
            if (unit.state != 10) {
                // Old adapter and ad references are cleared and the state is set to 10 before
                // binding, so a second run sees the unit as loading and waits.
                unit.adapter = null
                unit.ad = null
                unit.state = 10

                unit.request.bindRequest(mainRequest)
                unit.request.setLoadCallback(unit)
                unit.request.initializeAdapter()
            }
            controller.notifyUnitEvent(unit, this)
            return
        }

        // When tracking is on and every unit was tried without a win, the resume point drops back
        // to 0.
        if (startIndex >= 0 && unitIndex >= units.size) {
            // All units completed with no result
            startIndex = 0
        }
        logState(controller)
    }


    fun start(controller: MediationRequestController) {
        this.controller = controller

        // Only an idle waterfall picks a new position; a walk that is still in progress is simply
        // posted again from its current unit.
        if (unitIndex >= units.size) {
            // Restart from half of the last successful position
            unitIndex = startIndex / 2
            if (CAS.settings.debugMode) {
                Log.v("CAS.AI", "$logTag: Begin request from place $unitIndex")
            }
        }
        CASHandler.post(this)
    }

    override fun onUnitLost(winner: MediationEntry) {}
    override fun onUnitWon(winner: MediationEntry, previous: MediationEntry?) {}

    override fun onUnitResult(unit: MediationEntry, success: Boolean) {
        val controller = controller ?: return
        val oldIndex = unitIndex
        if (!success) {
            // A failure advances the walk only when it comes from the current unit, so late
            // results from earlier units do not move the index.
            if (oldIndex < units.size && units[oldIndex] === unit) {
                // Move on to the next unit
                unitIndex = oldIndex + 1
                controller.notifyUnitEvent(unit, this)
            }
        } else {
            val ad = unit.ad
            // Bid ads are rejected with error code 10: the ad is destroyed and the unit is marked
            // failed.
            if (ad is MediationAdBid) {
                val error = AdError(10, "Bid Ad not supported in the processing")
                val sourceName = unit.ad?.let {
                    if (it.sourceId == AdSourceId.CUSTOM) it.sourceName
                    else AdNetwork.getDisplayName(it.sourceId)
                } ?: "null"
                Log.e("CAS.AI", "${unit.logTag} > $sourceName: $error")
                unit.destroyAd()
                unit.failWith(error, true)
                controller.notifyUnitEvent(unit, this)
            } else {
                controller.applyFloor(unit.request.floor)
            }
        }
        // run is posted again only while the walk is still active.
        if (oldIndex < units.size) {
            CASHandler.post(this)
        }
    }

    /**
     * Returns the first unit with a cached ad, in array order, whatever its priority or floor.
     */
    fun findCachedUnit(): MediationEntry? {
        for (unit in units) {
            if (unit.isAdCached) {
                return unit
            }
        }
        return null
    }

    override fun size(): Int = units.size

    override fun getUnit(index: Int): MediationEntry = units[index]

    /**
     * Marks the waterfall idle, prints one character per unit in debug mode, then ends the
     * controller's request; for example, units in states 1 and 10 followed by a cached unit print
     * as _~+.
     */
    private fun logState(controller: MediationRequestController) {
        unitIndex = units.size
        if (CAS.settings.debugMode) {
            val prefix = "$logTag: "
            if (units.isNotEmpty()) {
                Log.v("CAS.AI", buildString {
                    append(prefix)
                    for (unit in units) {
                        val char = when (unit.state) {
                            1, 15 -> '_'
                            10 -> '~'
                            16 -> '>'
                            else -> when {
                                unit.isAdCached -> '+'
                                unit.adapter == null -> '*'
                                else -> '-'
                            }
                        }
                        append(char)
                    }
                })
            }
        }
        controller.finishRequest()
    }
}
