/*
 * Tests of AdapterRegistry: how fromJson makes or reuses an entry for a network name and registry
 * index, and how configureAdapters hands each entry its settings. An entry that fromJson registers
 * can be found afterwards through getByIndex.
 */
package com.velvovik.internal.mediation

import com.velvovik.adapters.testnet.TestNetAdapter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdapterRegistryTest {

    @Test
    fun fromJsonRegistersEntriesByIndex() {
        // An unknown network name gets network id 32 while being filed under index 40.
        val custom = AdapterRegistry.fromJson(JSONObject("""{"net":"OwnNet","id":40}"""))
        assertEquals(32, custom.id)
        assertEquals("OwnNet", custom.displayName)
        assertSame(custom, AdapterRegistry.getByIndex(40))
        // The entry already registered under an id wins.
        assertSame(custom, AdapterRegistry.fromJson(JSONObject("""{"net":"Other","id":40}""")))

        // A known network under a new id keeps its network id; with no id the shared entry is used.
        val copy = AdapterRegistry.fromJson(JSONObject("""{"net":"Bigo","id":41}"""))
        // Bigo keeps its network id 19 under the new index 41, and without an id fromJson returns
        // the entry at index 19.
        assertEquals(19, copy.id)
        assertSame(copy, AdapterRegistry.getByIndex(41))
        assertSame(AdapterRegistry.getByIndex(19), AdapterRegistry.fromJson(JSONObject("""{"net":"Bigo"}""")))
    }

    @Test
    fun configureAdaptersSetsLowercasedSettingsOfEachNetwork() {
        val entry = AdapterRegistry.fromJson(JSONObject("""{"net":"TestNet","id":42}"""))
        // Both objects carry id 42, so their keys end up in one entry, lowercased: AppID becomes
        // appid and Zone becomes zone.
        AdapterRegistry.configureAdapters(
            JSONArray("""[{"id":42,"AppID":"app-1"},{"id":42,"Zone":7}]""")
        )
        assertTrue(entry.adapterFor(false) is TestNetAdapter)
        val params = entry.loadParams()
        assertEquals("app-1", params.getStrParameter("appid"))
        assertEquals(7, params.getIntParameter("zone", 0))

        // Every configuration starts from empty settings.
        AdapterRegistry.configureAdapters(JSONArray("""[{"id":42,"Zone":8}]"""))
        // The params object fetched earlier shows the new settings, so loadParams hands out the
        // entry's live settings rather than a snapshot.
        assertNull(params.getParameter("appid"))
        assertEquals(8, params.getIntParameter("zone", 0))
    }
}
