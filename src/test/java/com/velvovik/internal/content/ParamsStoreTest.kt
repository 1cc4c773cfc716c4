/*
 * Checks that ParamsStore finds keys in any letter case, converts values or falls back to
 * defaults, and runs loadParams only once across all the calls.
 */
package com.velvovik.internal.content

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ParamsStoreTest {

    private class Store : ParamsStore(null) {
        var loads = 0

        override fun loadParams() {
            loads++
            params = hashMapOf("delay" to "3.7", "flag" to 0)
        }
    }

    @Test
    fun looksUpKeysIgnoringCaseAfterOneLoad() {
        val store = Store()
        store.setParameter("Reload_Delay_Sec", 9)
        assertEquals(9, store.getIntParameter("RELOAD_DELAY_SEC", 6))
        // The string "3.7" stored under "delay" reads as the int 3.
        assertEquals(3, store.getIntParameter("Delay", 0))
        assertEquals(6, store.getIntParameter("missing", 6))
        store.setParameter("text", "abc")
        // A value that is not a number gives the default.
        assertEquals(5, store.getIntParameter("text", 5))
        assertEquals(false, store.getBooleanParameter("flag"))
        assertNull(store.getBooleanParameter("missing"))
        // A missing key is null as a boolean but true as a flag; the value 0 is false for both.
        assertTrue(store.getFlagParameter("missing"))
        assertFalse(store.getFlagParameter("flag"))
        // Setting null under a different letter case removes the loaded "delay".
        store.setParameter("DELAY", null)
        assertNull(store.getParameter("delay"))
        assertEquals(1, store.loads)
    }
}
