package com.velvovik.internal.content

import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.MediationUnitInfo

/**
 * Yields units of one source in list order, skipping any unit whose weight is missing or not
 * positive in every weight list.
 */
internal class SourceUnitIterator(
    private val config: AdConfig?,
    private val sourceId: Int
) : Iterator<MediationUnitInfo> {

    private var index = 0
    private var nextUnit: MediationUnitInfo? = null

    init {
        advance()
    }

    override fun hasNext() = nextUnit != null

    override fun next(): MediationUnitInfo {
        // Throws NullPointerException when called after hasNext() returns false.
        val value = nextUnit!!
        advance()
        return value
    }

    private fun advance() {
        nextUnit = null
        val config = config ?: return
        // index is advanced before the weight test, so a skipped unit is never revisited.
        while (index < config.units.size) {
            val unit = config.units[index]
            val i = index++
            if (unit.source.id == sourceId) {
                config.unitWeights.forEach { weight ->
                    if (weight != null && (weight.getOrNull(i) ?: 0f) > 0f) {
                        nextUnit = unit
                        return
                    }
                }
            }
        }
    }
}
