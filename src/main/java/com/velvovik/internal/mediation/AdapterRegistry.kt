/*
 * Keeps AdapterInfo entries in AdapterInfo.registryList, indexed by network id, and finds them by
 * index or class name. It also builds entries from JSON and merges per-network JSON settings into
 * each adapter's config params. Index lookups fall back to AdapterInfo.unknownAdapter, while a
 * name lookup returns null when nothing matches. Changes to the list and adapter swaps happen
 * under AdapterInfo.registryLock, and parameter merges happen under each config's own configLock.
 * Mute changes reach only initialized adapters, either directly or deferred through CASHandler.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.toHashMap
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS

import org.json.JSONArray
import org.json.JSONObject

internal object AdapterRegistry {

    val ADMOB: AdapterInfo
        get() = getByIndex(AdSourceId.GOOGLE_ADS)

    val MAX: AdapterInfo
        get() = getByIndex(AdSourceId.APPLOVIN)

    val IS: AdapterInfo
        get() = getByIndex(AdSourceId.IRONSOURCE)

    // The last page ad network, which serves the hybrid Endless and LastPage entries.
    val mediationAdapter: AdapterInfo
        get() = getByIndex(AdSourceId.LAST_PAGE_AD)

    fun getDefault(): AdapterInfo = AdapterInfo.unknownAdapter

    /**
     * getOrNull covers a negative or too-large index, and the elvis covers a null padding slot, so
     * an id of -1 from a missing JSON field resolves to unknownAdapter.
     */
    fun getByIndex(index: Int): AdapterInfo {
        return AdapterInfo.registryList.getOrNull(index) ?: AdapterInfo.unknownAdapter
    }

    /**
     * Scans slots in order and skips null padding, so the first entry whose className() matches
     * wins.
     */
    fun findByName(name: String): AdapterInfo? {
        var i = 0
        val count = AdapterInfo.registryList.size
        while (i < count) {
            val registry = AdapterInfo.registryList[i]
            if (registry != null && registry.className() == name) {
                return registry
            }
            i++
        }
        return null
    }

    fun fromJson(json: JSONObject): AdapterInfo {
        val jsonId = json.optInt("id", -1)

        synchronized(AdapterInfo.registryLock) {
            // An entry already stored under this id is returned as is, so repeated JSON for one id
            // yields the same instance and ignores the new "net" value.
            val existing = AdapterInfo.registryList.getOrNull(jsonId)
            if (existing != null) {
                return existing
            }
            val type = json.opt("net")?.toString()
            val result = when (type) {
                "AdMob" -> AdapterInfo(
                    AdSourceId.DSP_EXCHANGE,
                    jsonId,
                    "DSPExchange"
                )

                else -> {
                    // A "net" value with no registered class name, or a missing one, becomes a
                    // CUSTOM entry named after that value or "Custom".
                    val known = if (type != null) findByName(type) else null
                    if (known == null) {
                        AdapterInfo(
                            AdSourceId.CUSTOM,
                            jsonId,
                            type ?: "Custom"
                        )
                    } else if (jsonId >= 0) {
                        // A known network with a valid id gets a copy of its id, name, key and
                        // requiredVersion, which is then stored under the JSON id slot.
                        AdapterInfo(
                            known.id,
                            jsonId,
                            known.displayName,
                            known.key,
                            known.requiredVersion
                        )
                    } else {
                        // With a known network and a negative id, the shared registered entry
                        // itself is returned and nothing is stored.
                        return known
                    }
                }
            }
            // The list is padded with nulls up to the id: for size 3 and id 5, slots 3, 4 and 5
            // are added, and then slot 5 is set.
            if (jsonId >= 0) {
                while (AdapterInfo.registryList.size <= jsonId) {
                    AdapterInfo.registryList.add(null)
                }
                AdapterInfo.registryList[jsonId] = result
            }
            return result
        }
    }

    fun configureAdapters(array: JSONArray?) {
        synchronized(AdapterInfo.registryLock) {
            // Reset all adapters settings
            AdapterInfo.registryList.forEach {
                // Clearing every params map first means a network absent from the new array keeps
                // no settings from an earlier call.
                it?.adapter?.config?.params = null
            }
        }

        if (array != null) {
            val count = array.length()
            for (i in 0 until count) {
                try {
                    val json = array.optJSONObject(i) ?: continue
                    val jsonId = json.optInt("id", -1)

                    val registry = getByIndex(jsonId)
                    val adapter = registry.adapterFor(false)
                    if (adapter === AdapterStub.disabledAdapter) {
                        continue
                    }
                    synchronized(adapter.config.configLock) {
                        val configParams = adapter.config.params
                        // A later array item with the same id merges its keys, lowercased, into
                        // the map built by the earlier item instead of replacing it.
                        if (configParams != null) {
                            for (key in json.keys()) {
                                configParams[key.lowercase()] = json[key]
                            }
                        } else {
                            adapter.config.params = json.toHashMap()
                        }
                    }
                } catch (e: Throwable) {
                    // A failure in one item is only logged, so the remaining items are still
                    // configured.
                    Log.e("CAS.AI", "Service: Configure adapter" + ExceptionFormatter.format(e, StringBuilder(": ")))
                }
            }
        }
    }

    /**
     * Class names with no registered entry are ignored; each match has its adapter replaced by the
     * disabled stub.
     */
    fun disableAdapters(classNames: List<String>, disabledBy: String) = synchronized(AdapterInfo.registryLock) {
        for (className in classNames) {
            val registry = findByName(className) ?: continue
            if (CAS.settings.debugMode) {
                Log.d("CAS.AI", "Service: ${registry.displayName} Adapter disabled by $disabledBy")
            }
            registry.adapter = AdapterStub.disabledAdapter
        }
    }

    fun setMuteAdSounds(mute: Boolean) {
        for (registry in AdapterInfo.registryList) {
            val adapter = registry?.adapter ?: continue
            try {
                // Each adapter is guarded on its own, so a throwing adapter does not stop the
                // update for the rest.
                if (adapter.isInitialized) {
                    adapter.onMuteAdSoundsChanged(mute)
                }
            } catch (e: Throwable) {
                Log.w("CAS.AI", "${adapter.logTag}: Update mute sounds" + ExceptionFormatter.format(e, StringBuilder(": ")))
            }
        }
    }

    fun postMuteAdSounds(mute: Boolean) {
        CASHandler.post { setMuteAdSounds(mute) }
    }
}
