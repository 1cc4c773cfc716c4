/*
 * Checks that FormatUnitIterator walks the configured units in list order and yields those of the
 * given network index that have a positive weight in at least one format, and that it yields
 * nothing without a config.
 */
package com.velvovik.internal.content

import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationUnitInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class FormatUnitIteratorTest {

    @Test
    fun yieldsUnitsOfTheNetworkWithAPositiveWeightInAnyFormat() {
        val bigo = AdapterRegistry.getByIndex(19)
        val units = listOf(
            MediationUnitInfo(bigo, "a"),
            MediationUnitInfo(AdapterRegistry.getByIndex(24), "b"),
            MediationUnitInfo(bigo, "c"),
            MediationUnitInfo(bigo, "d"),
            MediationUnitInfo(bigo, "e")
        )
        val config = AdConfig()
        config.units = units
        // Weights are indexed by unit position. In format 1, unit 0 has 1, unit 3 has -1 and unit
        // 4 has none. In format 2, unit 2 has 2. So of the network 19 units, only 0 and 2 qualify.
        config.unitWeights[1] = floatArrayOf(1f, 1f, 0f, -1f)
        config.unitWeights[2] = floatArrayOf(0f, 0f, 2f)

        assertEquals(listOf(units[0], units[2]), FormatUnitIterator(config, 19).asSequence().toList())
        assertFalse(FormatUnitIterator(null, 19).hasNext())
    }
}
