package com.velvovik.internal.mediation

import com.velvovik.mediation.DebugUnit

/**
 * One side of a request controller's auction, the waterfall or the bidding pool. The controller
 * reads its units and tells it the outcome; each unit reports back when it finishes loading.
 */
internal interface WaterfallListener : DebugUnit {

    /**
     * Units are read by index, from 0 to size() - 1.
     */
    fun size(): Int

    fun getUnit(index: Int): MediationEntry

    /**
     * This side won with [win]; [lose] is the best cached unit of the other side, if any.
     */
    fun onUnitWon(win: MediationEntry, lose: MediationEntry?)

    /**
     * The other side won with [win].
     */
    fun onUnitLost(win: MediationEntry)

    /**
     * Each unit calls this once its load finishes; success is false when the load failed.
     */
    fun onUnitResult(entry: MediationEntry, success: Boolean)
}
