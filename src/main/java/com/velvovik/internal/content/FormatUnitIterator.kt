/*
 * Iterates lazily over the units in a config that match formatCode. A unit is included only when
 * its source id equals formatCode and at least one weight list has a positive weight at that
 * unit's index. The next match is found ahead of time, so hasNext just checks it, and a null
 * config gives an empty iterator.
 */
package com.velvovik.internal.content

import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.MediationUnitInfo

internal class FormatUnitIterator(
    private val units: AdConfig?,
    private val formatCode: Int
) : Iterator<MediationUnitInfo> {

    private var index = 0
    private var nextUnit: MediationUnitInfo? = null

    init {
        // Prefetches the first match so hasNext is correct before any next call.
        advance()
    }

    override fun hasNext() = nextUnit != null

    override fun next(): MediationUnitInfo {
        // Throws if called after hasNext returned false.
        val value = nextUnit!!
        advance()
        return value
    }

    private fun advance() {
        nextUnit = null
        val units = units ?: return
        while (index < units.units.size) {
            val unit = units.units[index]
            // The current index is captured before incrementing, so weights are read at this
            // unit's own position while the next search starts after it.
            val i = index++
            if (unit.source.id == formatCode) {
                // A null list or an index beyond a list counts as weight 0. With weights [[0,2]],
                // the unit at index 1 qualifies and the unit at index 0 does not.
                units.unitWeights.forEach { weight ->
                    if (weight != null && (weight.getOrNull(i) ?: 0f) > 0f) {
                        nextUnit = unit
                        return
                    }
                }
            }
        }
    }
}
