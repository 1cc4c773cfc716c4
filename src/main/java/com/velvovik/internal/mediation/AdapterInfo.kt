package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.MediationInitRequest
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One network entry of the registry. [id] is the network (source) id, [code] the index the entry
 * is registered under (equal to [id] for built-in networks). The adapter is the class
 * `com.velvovik.adapters.<key in lower case>.<key>Adapter` of the [key]; a network
 * whose adapter class is absent is not integrated and resolves to [AdapterState.NONE].
 * [requiredVersion] is the adapter version the configuration requires; empty means the SDK version.
 */
internal class AdapterInfo(
    @JvmField val id: Int,
    @JvmField val code: Int,
    @JvmField val displayName: String,
    @JvmField val key: String = displayName,
    @JvmField val requiredVersion: String = ""
) {

    @Volatile
    @JvmField
    var adapter: MediationAdapterBase? = null

    val adapterVersion: String
        get() = requiredVersion.ifEmpty { CAS.getSDKVersion() }

    fun className(): String = key

    /**
     * Returns the adapter, created on first use. With [allowInitialize] an adapter that is not
     * initialized yet starts its initialization for the current manager id.
     */
    fun adapterFor(allowInitialize: Boolean): MediationAdapterBase {
        // Double-checked creation, where the volatile read skips the lock once the adapter exists.
        val adapter = adapter ?: synchronized(registryLock) {
            adapter ?: createAdapter().also { adapter = it }
        }
        val casId = MainAdapterRegistry.currentCasId
        // Stubs start no initialization, and neither does any adapter while no manager id is set.
        if (allowInitialize && adapter !is AdapterStub && casId.isNotEmpty()) {
            // initWithCasId may return null, and then nothing starts.
            adapter.config.initWithCasId(casId, null)?.initialize()
        }
        return adapter
    }

    /**
     * The parameters of this network's adapter.
     */
    fun loadParams(): MediationInitRequest = adapterFor(false).config

    private fun createAdapter(): MediationAdapterBase {
        // For example, the key UnityAds gives com.velvovik.adapters.unityads.UnityAdsAdapter.
        val name = "com.velvovik.adapters." + key.lowercase() + "." + key + "Adapter"
        val created = try {
            // The class needs a no-argument constructor; a class that is not an adapter fails the
            // cast and lands in the Throwable branch.
            Class.forName(name).getDeclaredConstructor().newInstance() as MediationAdapterBase
        } catch (e: ClassNotFoundException) {
            // An absent class is expected and is not logged.
            return AdapterState.NONE
        } catch (e: Throwable) {
            Log.println(
                Log.WARN, "CAS.AI",
                "Service: $displayName adapter not integrated" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
            // Any other failure is logged and treated as not integrated; the stub is then cached
            // like a real adapter.
            return AdapterState.NONE
        }
        // Only a real adapter is bound to the network id; the shared stub keeps its own binding.
        created.config.setAdapter(id, created)
        return created
    }

    override fun toString(): String = displayName

    companion object {
        @JvmField
        val registryLock = Any()

        /**
         * The index is the network id; empty names mark unused ids.
         */
        private val keys = arrayOf(
            "Google", "Liftoff", "Kidoz", "Chartboost", "UnityAds", "AppLovin", "SuperAwesome",
            "StartIO", "Exchange", "Facebook", "InMobi", "DTExchange", "MyTarget", "CrossPromo",
            "IronSource", "YangoAds", "HyprMX", "", "Smaato", "Bigo", "Ogury", "Madex", "",
            "Mintegral", "Pangle", "YsoNetwork", "Prado", "Maticoo", "PubMatic", "Verve",
            "DSPExchange", "LastPage", "Custom"
        )

        @JvmField
        val unknownAdapter = AdapterInfo(AdSourceId.UNKNOWN, AdSourceId.UNKNOWN, AdNetwork.getDisplayName(AdSourceId.UNKNOWN), "Unknown")

        /**
         * Entries by registry index; the built-in networks sit at their ids, 17 and 22 are free.
         */
        @JvmField
        val registryList: MutableList<AdapterInfo?> = CopyOnWriteArrayList<AdapterInfo?>().apply {
            keys.forEachIndexed { id, key ->
                add(if (key.isEmpty()) null else AdapterInfo(id, id, AdNetwork.getDisplayName(id), key))
            }
            // The unknown entry is appended after the built-in networks, at index keys.size.
            add(unknownAdapter)
        }
    }
}
