package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdRequestBase
import com.velvovik.internal.content.FormatUnitIterator
import com.velvovik.internal.main.AdConfig
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError

internal abstract class MediationAdapterTask : AdRequestBase("") {

    // Network index, 33 stands for the main unit
    @JvmField
    var sourceId = AdSourceId.UNKNOWN

    // 10 while the adapter is initializing
    @JvmField
    @Volatile
    var initState = 1

    var appId = ""

    var error: AdError? = null
    var hybridFlow = true

    final override fun getLogTag(): String {
            // The source id is a registry index, so the display name comes from AdapterRegistry; 33
            // marks the main unit.
            val prefix = if (sourceId == AdSourceId.UNKNOWN) "Main"
                else AdapterRegistry.getByIndex(sourceId).displayName + "Adapter"
            val suffix = if (initState == 10) " > Initialization" else ""
            return prefix + suffix
        }

    final override fun getParameter(key: String): Any? {
        // Own parameters take precedence; the unit is only a fallback.
        return super.getParameter(key) ?: unit?.getParameter(key)
    }

    fun initAppId(config: AdConfig?, info: MediationUnitInfo?) {
        if (unit == null) {
            unit = info ?: FormatUnitIterator(config, sourceId).let { if (it.hasNext()) it.next() else null }
        }
        if (appId.isEmpty()) {
            // Network-specific keys are tried first, then the generic "appid", and finally empty.
            val value = when (sourceId) {
                AdSourceId.GOOGLE_ADS -> config?.defaultAppId
                AdSourceId.LIFTOFF_MONETIZE -> getStrParameter("ApplicationID")
                AdSourceId.UNITY_ADS -> getStrParameter("GameID")
                AdSourceId.APPLOVIN -> config?.bundleAppId
                AdSourceId.INMOBI -> getStrParameter("AccountID")
                else -> null
            } ?: getStrParameter("appid") ?: ""

            appId = value
        }
    }

    // Lock of the parameters, which AdapterRegistry merges the network settings under.
    val configLock: Any
        get() = lock

    /**
     * Lets a core loader retry at once an adapter whose initialization failed, instead of waiting
     * for the delayed restore.
     */
    fun reload(force: Boolean) {
        if (force && initState != 10) {
            error = null
            initState = 1
        }
    }

    fun updateHybridFlow(waterfallReady: Boolean) {
        // Once hybrid flow turns off it never turns back on for this task.
        if (hybridFlow) {
            hybridFlow = !waterfallReady && getIntParameter(
                "hybrid_flow", when (sourceId) {
                    // These sources default to hybrid flow on; the "hybrid_flow" parameter
                    // overrides the default, and a ready waterfall always turns it off.
                    AdSourceId.GOOGLE_ADS, AdSourceId.LIFTOFF_MONETIZE, AdSourceId.CHARTBOOST,
                    AdSourceId.BIGO, AdSourceId.PANGLE, AdSourceId.MATICOO, AdSourceId.INMOBI,
                    AdSourceId.DT_EXCHANGE, AdSourceId.IRONSOURCE, AdSourceId.YANGO_ADS -> 1
                    else -> 0
                }
            ) == 1
        }
    }
}
